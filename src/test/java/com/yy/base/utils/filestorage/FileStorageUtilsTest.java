/*
 * Tests the FileStorageUtils singleton under Robolectric, faking disk sizes with ShadowStatFs and
 * the external storage state with ShadowEnvironment. The singleton keeps its root dirs and check
 * flags in fields across tests, so setUp clears them by reflection through set() and drops any UID
 * fetcher or migrate checker left behind. storageJob runs one long scenario whose steps depend on
 * their order: dirs, then storage broadcasts, then sizes, then file I/O, then the env-switch
 * clear. The other tests inject cached sizes, drive the static internal-storage warning through
 * SettingFlags, and check how dir names, the user area and the file helpers treat bad or missing
 * input.
 */
package com.yy.base.utils.filestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.YYFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FileStorageUtilsTest {

    /**
     * The L makes MB a long, so a product such as 4000 * MB (4,194,304,000) does not overflow int,
     * whose maximum is 2,147,483,647.
     */
    private static final long MB = 1024 * 1024L;
    private Context ctx;
    private FileStorageUtils fs;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = ctx;
        RuntimeContext.sIsDebuggable = true;
        fs = FileStorageUtils.getInstance();
        // the roots and checks are cached for the process: start each test from a fresh one
        for (String f : new String[]{"sInternalCacheDir", "sInternalFileDir", "sExternalCacheDir", "sExternalFileDir"}) {
            set(null, f, null);
        }
        set(fs, "mExternalStorageChecked", false);
        set(fs, "sAvailableSizeHasChecked", false);
        // A fetcher or checker set by an earlier test would otherwise add a uid segment or record
        // locks in this one.
        fs.setUIDFetcher(null);
        fs.setMigrateChecker(null);
        // Each test starts with external storage mounted; storageJob changes the state further
        // down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void storageJob() throws Exception {
        // Internal data has 1000 MB total and 200 MB free; external has 4000 MB total and 3000 MB
        // free. getAvailableSize hands these back in that order, in bytes.
        statMb(Environment.getDataDirectory(), 1000, 200);
        statMb(Environment.getExternalStorageDirectory(), 4000, 3000);
        fs.setAppContext(ctx);
        // The uid 42 becomes the last path segment of the user-area dirs, as in cfg/42 and
        // music/42.
        fs.setUIDFetcher(() -> 42L);
        assertTrue(fs.isExternalStorageAvailable());
        assertTrue(fs.isExternalStorageWriteable());

        String extCache = ctx.getExternalCacheDir().getAbsolutePath();
        assertDir(ctx.getCacheDir() + "/img", fs.getInternalCacheDir("img"));
        assertDir(ctx.getFilesDir() + "/cfg/42", fs.getInternalFileDirWithUserArea("cfg"));
        assertDir(ctx.getExternalFilesDir(null) + "/music/42", fs.getExternalFileDirWithUserArea("music"));
        // Temp dirs live under the external cache, and the optional name is nested under tmp.
        assertDir(extCache + "/tmp", fs.getTempDir());
        assertDir(extCache + "/tmp/up", fs.getTempDir("up"));
        // The flag picks the root: true gives internal files, false gives the external cache.
        assertDir(ctx.getFilesDir() + "/old", fs.getDirAndCreate(true, "old"));
        assertDir(extCache + "/old", fs.getDirAndCreate(false, "old"));

        // the storage watcher starts 10 s later and follows mount/removal broadcasts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The shadow state is set first so it matches what the broadcast announces. The broadcast
        // is handled on the main looper, so idle() has to run before the state is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File(extCache))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fs.isExternalStorageAvailable());
        // A read-only mount counts as available but not writeable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(extCache))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fs.isExternalStorageAvailable());
        assertFalse(fs.isExternalStorageWriteable());

        // sizes are measured after a delay and handed back on the main thread
        AtomicReference<List<Object>> sizes = new AtomicReference<>();
        // The callback also records the looper it ran on, which proves it was called on the main
        // thread.
        fs.getAvailableSize((st, sa, dt, da) -> sizes.set(Arrays.asList(st, sa, dt, da, Looper.myLooper())));
        // Pumps the main looper every 20 ms until the callback fires or 15 s pass, at most about
        // 750 rounds, because the measurement is delayed.
        long end = System.currentTimeMillis() + 15000;
        while (sizes.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Sizes arrive in bytes, so 1000 MB of internal storage is 1,048,576,000.
        assertEquals(Arrays.asList(1000 * MB, 200 * MB, 4000 * MB, 3000 * MB, Looper.getMainLooper()), sizes.get());
        List<Object> enough = new ArrayList<>();
        // The cast selects the one-argument callback; the next call uses the three-argument one.
        // With 200 MB free internally and 3000 MB free on the sdcard, they give true, and then
        // true, false, false.
        fs.hasEnoughAvailableSize((FileStorageUtils.IHasEnoughAvailableSize) enough::add);
        fs.hasEnoughAvailableSize((a, b, c) -> enough.addAll(Arrays.asList(a, b, c)));
        assertEquals(Arrays.asList(true, true, false, false), enough);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());

        assertTrue(fs.saveToFile(true, "hello 你好", "greeting"));
        assertEquals("hello 你好", fs.getStrFromFile(true, "greeting"));
        assertTrue(fs.saveToFile(false, "ext", "greeting"));
        assertEquals("ext", fs.getStrFromFile(false, "greeting"));
        // Reading a removed file gives an empty string rather than an error.
        fs.removeFile(true, "greeting");
        assertEquals("", fs.getStrFromFile(true, "greeting"));
        // saveObject and getObject take only a name, with no root flag; the list comes back equal.
        assertTrue(fs.saveObject(new ArrayList<>(Arrays.asList("a", "b")), "list"));
        assertEquals(Arrays.asList("a", "b"), fs.getObject("list"));

        // debug env switch: internal dirs go, external roots are emptied
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refreshes the cached state before the clear, because the read-only mount above left it
        // as not writeable.
        fs.updateExternalStorageState();
        // Internal subdirs created above are deleted outright, while the external cache root stays
        // as an empty directory.
        fs.clearRootDirByChangeEnvSetting();
        assertFalse(new File(ctx.getFilesDir(), "cfg").exists());
        assertFalse(new File(ctx.getCacheDir(), "img").exists());
        assertTrue(new File(extCache).isDirectory());
        assertEquals(0, new File(extCache).list().length);
    }

    @Test
    public void sizeThresholds() throws Exception {
        // {systemTotal, systemAvailable, sdTotal, sdAvailable} -> form one, form two
        Object[][] cases = {
                {1000, 50, -1, -1, false, Arrays.asList(false, true, false)},
                {1000, 50, 4000, 20, false, Arrays.asList(false, false, true)},
                {1000, 50, 4000, 100, true, Arrays.asList(true, false, false)},
                {1000, 50, 4000, 0, false, Arrays.asList(true, false, false)},
                {1000, 70, -1, -1, true, Arrays.asList(true, false, false)},
                {-1, -1, -1, -1, true, Arrays.asList(true, false, false)},
        };
        // Each row feeds sizes straight into the cached fields, with -1 for unknown, and checks
        // both callback forms. For example, row three has 50 MB free internally but 100 MB free on
        // the sdcard, and reports enough: true, then true, false, false.
        for (Object[] c : cases) {
            String[] names = {"sSystemTotalSize", "sSystemAvailableSize", "sSdcardTotalSize", "sSdcardAvailableSize"};
            for (int i = 0; i < 4; i++) {
                // A negative entry is kept as -1 rather than scaled to bytes; any other entry
                // becomes v * MB.
                int v = (Integer) c[i];
                set(fs, names[i], v < 0 ? -1L : v * MB);
            }
            set(fs, "sAvailableSizeHasChecked", true);
            // With sAvailableSizeHasChecked set just above, both calls answer at once from the
            // injected fields, and got is read straight after.
            List<Object> got = new ArrayList<>();
            fs.hasEnoughAvailableSize((FileStorageUtils.IHasEnoughAvailableSize) got::add);
            List<Object> two = new ArrayList<>();
            fs.hasEnoughAvailableSize((a, b, d) -> two.addAll(Arrays.asList(a, b, d)));
            // The row, printed as the message, names the failing case.
            assertEquals(Arrays.toString(c), Arrays.asList(c[4], c[5]), Arrays.asList(got.get(0), two));
        }
    }

    @Test
    public void internalStorageWarning() {
        File data = Environment.getDataDirectory();
        RuntimeContext.sIsDebuggable = false;
        SettingFlags.setBoolean("checksasize", true);
        // With a 30 MB threshold, 20 MB free is too little and 40 MB is enough.
        SettingFlags.setIntValue("storage_warning_value", 30);
        statMb(data, 1000, 20);
        assertTrue(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        statMb(data, 1000, 40);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        // release builds cap the setting at 100 MB
        SettingFlags.setIntValue("storage_warning_value", 200);
        // The 200 is capped to 100, so 150 MB free passes and 90 MB fails.
        statMb(data, 1000, 150);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        statMb(data, 1000, 90);
        assertTrue(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        // an unknown (0) size counts as enough; the switch turns the check off
        statMb(data, 0, 0);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        statMb(data, 1000, 1);
        SettingFlags.setBoolean("checksasize", false);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        // debug builds take the test value, uncapped, and 30 MB when it is not positive
        SettingFlags.setBoolean("checksasize", true);
        RuntimeContext.sIsDebuggable = true;
        // In debug, 200 MB applies as is, so 150 MB free is too little. After -1, the 30 MB
        // fallback makes 150 MB enough and 20 MB not.
        SettingFlags.setIntValue("checkstoragetestvalue", 200);
        statMb(data, 1000, 150);
        assertTrue(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        SettingFlags.setIntValue("checkstoragetestvalue", -1);
        assertFalse(FileStorageUtils.isAvailableInternalStorgeNotEnough());
        statMb(data, 1000, 20);
        assertTrue(FileStorageUtils.isAvailableInternalStorgeNotEnough());
    }

    @Test
    public void dirNamesAndUserArea() throws Exception {
        fs.setAppContext(ctx);
        assertThrows(IllegalArgumentException.class, () -> fs.getInternalCacheDir(""));
        assertThrows(IllegalArgumentException.class, () -> fs.getDir("x", true, true, false, 2));
        // too deep a name is only reported
        assertDir(ctx.getCacheDir() + "/a/b/c/d", fs.getInternalCacheDir("a/b/c/d"));

        // no uid segment without a logged-in user; the migrate lock is checked only before creating
        List<String> locks = new ArrayList<>();
        // Each name handed to the migrate checker is recorded, to count how often the lock is
        // checked.
        fs.setMigrateChecker(locks::add);
        fs.setUIDFetcher(() -> 0L);
        assertDir(ctx.getFilesDir() + "/u", fs.getInternalFileDirWithUserArea("u"));
        // The second call finds the dir already there, so the checker sees "u" only once.
        fs.getInternalFileDirWithUserArea("u");
        assertEquals(Arrays.asList("u"), locks);

        // a plain file in the way: debug builds throw, release builds hand back the missing dir
        YYFileUtils.writeBytesToFile(new File(ctx.getFilesDir(), "blocker"), new byte[]{1}, false);
        // blocker is a plain file, so blocker/sub cannot be created under it.
        assertThrows(RuntimeException.class, () -> fs.getInternalFileDir("blocker/sub"));
        RuntimeContext.sIsDebuggable = false;
        assertFalse(fs.getInternalFileDir("blocker/sub").exists());
    }

    @Test
    public void missingFilesAndBadInput() throws Exception {
        fs.setAppContext(ctx);
        // Missing files read as an empty string, and removing a missing file also returns an empty
        // string.
        assertEquals("", fs.getStrFromFile(true, "none"));
        assertEquals("", fs.removeFile(false, "none"));
        // Missing and empty names give null instead of throwing.
        assertNull(fs.getObject("none"));
        assertNull(fs.getObject(""));
        // A null object or an empty name is refused with false rather than an exception.
        assertFalse(fs.saveObject(null, "obj"));
        assertFalse(fs.saveObject("x", ""));
        assertFalse(fs.saveToFile(true, "x", ""));
        // Null text, by contrast, is saved as an empty file.
        assertTrue(fs.saveToFile(true, null, "empty"));
        assertEquals("", fs.getStrFromFile(true, "empty"));
        // a later save replaces the whole content
        fs.saveToFile(true, "longer text", "t");
        fs.saveToFile(true, "short", "t");
        assertEquals("short", fs.getStrFromFile(true, "t"));

        File src = new File(ctx.getCacheDir(), "src.bin");
        YYFileUtils.writeBytesToFile(src, new byte[]{1, 2}, false);
        // The second write appends, so src holds 1, 2, 3.
        YYFileUtils.writeBytesToFile(src, new byte[]{3}, true);
        File dst = new File(ctx.getCacheDir(), "x/y/dst.bin");
        // copyFile creates the missing x/y parents of dst.
        YYFileUtils.copyFile(src, dst);
        assertEquals(Arrays.toString(new byte[]{1, 2, 3}), Arrays.toString(YYFileUtils.getBytesFromFile(dst)));
        // Deleting x also removes its subdirs and the file in them, as dst shows below.
        assertTrue(YYFileUtils.delete(new File(ctx.getCacheDir(), "x")));
        assertFalse(dst.exists());
        // Reading or copying a missing file throws IOException instead of giving an empty result.
        assertThrows(IOException.class, () -> YYFileUtils.getBytesFromFile(dst));
        assertThrows(IOException.class, () -> YYFileUtils.copyFile(dst, src));
    }

    private static void statMb(File path, int totalMb, int availableMb) {
        // Sizes are given in whole MB. With the shadow's 4096-byte blocks, 256 blocks make 1 MB,
        // so 1000 MB is 256,000 blocks. Free and available blocks get the same count.
        ShadowStatFs.registerStats(path, totalMb * 256, availableMb * 256, availableMb * 256);
    }

    private static void assertDir(String expected, File dir) {
        // Checks both the exact absolute path and that the getter left a real directory there,
        // with the path as the failure message.
        assertEquals(expected, dir.getAbsolutePath());
        assertTrue(expected, dir.isDirectory());
    }

    /**
     * Writes a private field of FileStorageUtils, with a null target for the static ones. The
     * value's type has to fit the field: a Long for the sizes, a Boolean for the flags.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = FileStorageUtils.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
