/*
 * Builds app storage directories from one of four roots (internal or external, cache or files),
 * tracks whether external storage is mounted, measures free space off the calling path and judges
 * it against a 60M threshold, and stores strings and serialized objects in a "filecache"
 * directory. All callers share one instance from getInstance, while the resolved root paths are
 * cached in static fields the first time each is asked for. Every directory request goes through
 * getDir, which joins a root from getRootDir with the given name and an optional uid segment and
 * creates the result under a lock on the path. setAppContext should come first: the receiver that
 * watches mount changes can only be registered once a context is set.
 */
package com.yy.base.utils.filestorage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.PackageUtils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 存储相关接口
 */
public class FileStorageUtils extends OldFileStorageUtils {

    public static final String TAG = "FileStorageUtils";
    /**
     * 存储空间不足的阈值（60M）
     */
    public static final long STORAGE_THREE_TEN_M = 60 * 1024 * 1024L;

    /**
     * Optional hook that getDir calls with the requested name just before it creates a directory
     * that does not exist yet.
     */
    private IMigrateChecker mMigrateChecker;
    /**
     * Optional source of the current uid; user-area directories get a uid subfolder only while
     * this is set and returns a value above zero.
     */
    private IUIDFetcher       mUIDFetcher;


    public void setMigrateChecker(IMigrateChecker migrateChecker) {
        mMigrateChecker = migrateChecker;
    }

    public void setUIDFetcher(IUIDFetcher uidFetcher) {
        mUIDFetcher = uidFetcher;
    }

    /**
     * The single shared instance keeps a Context in mContext, so the lint warning about static
     * fields holding a Context is silenced here.
     */
    @SuppressLint("StaticFieldLeak")
    private static final FileStorageUtils sInstance = new FileStorageUtils();

    public static FileStorageUtils getInstance(){
        return sInstance;
    }

    /**
     * 外部存储是否可用
     */
    volatile boolean mExternalStorageAvailable = false;
    /**
     * 外部存储是否可写
     */
    volatile boolean mExternalStorageWriteable = false;
    private Context mContext;
    /**
     * Makes startExternalState run its work once per instance; it is set only after the first
     * mount check and the receiver scheduling are done.
     */
    private volatile boolean mExternalStorageChecked = false;


    /**
     * Sets the context and starts the mount check plus the delayed receiver registration, which
     * needs this context when it runs.
     */
    public void setAppContext(Context context) {
        mContext = context;
        startExternalState();
    }

    /**
     * debug版本发生环境切换时，清除之前的文件夹
     */
    public void clearRootDirByChangeEnvSetting() {
        // Clears only in debuggable builds: it empties both internal roots and, while external
        // storage counts as available, the files inside all four roots.
        if (RuntimeContext.sIsDebuggable) {
            Context context = mContext == null ? RuntimeContext.sApplicationContext : mContext;
            YYFileUtils.removeDir(context.getFilesDir());
            YYFileUtils.removeDir(context.getCacheDir());
            if (FileStorageUtils.getInstance().isExternalStorageAvailable()) {
                YYFileUtils.removeFilesInDir(getExternalCacheRootDir());
                YYFileUtils.removeFilesInDir(getExternalFileRootDir());
                YYFileUtils.removeFilesInDir(getInternalFileRootDir());
                YYFileUtils.removeFilesInDir(getInternalCacheRootDir());
            }
        }

    }


    /**
     * Root paths cached the first time they are resolved and never recomputed afterwards, so a
     * later context or mount change does not alter them.
     */
    private static String sInternalCacheDir;
    private static String sInternalFileDir;
    private static String sExternalCacheDir;
    private static String sExternalFileDir;

    public String getInternalCacheRootDir() {

        Context context = mContext == null ? RuntimeContext.sApplicationContext : mContext;
        // The context is only used on the first call; after that the cached path is returned as
        // is.
        if (sInternalCacheDir == null) {
            try {
                sInternalCacheDir = context.getCacheDir().getAbsolutePath();
            } catch (Exception e) {
                // If the internal cache directory cannot be read, the external cache root is used
                // instead, so the method still returns a path.
                sInternalCacheDir = getExternalCacheRootDir();
                MLog.error(TAG, "getInternalCacheRootDir error", e);
            }
        }
        return sInternalCacheDir;
    }

    public String getInternalFileRootDir() {
        Context context = mContext == null ? RuntimeContext.sApplicationContext : mContext;
        if (sInternalFileDir == null) {
            try {
                sInternalFileDir = context.getFilesDir().getAbsolutePath();
            } catch (Exception e) {
                // Same fallback as the cache case: a failure to read the internal files directory
                // yields the external files root.
                sInternalFileDir = getExternalFileRootDir();
                MLog.error(TAG, "getInternalFileRootDir error", e);
            }
        }
        return sInternalFileDir;
    }

    public String getExternalFileRootDir() {
        Context context = mContext == null ? RuntimeContext.sApplicationContext : mContext;
        if (sExternalFileDir == null) {
            // getExternalFilesDir returns null when shared storage is not ready; the internal
            // files path is then used, taken from the cache if it is already set.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                sExternalFileDir = sInternalFileDir != null ? sInternalFileDir : context.getFilesDir().getAbsolutePath();
            } else {
                sExternalFileDir = externalFilesDir.getAbsolutePath();
            }
        }
        return sExternalFileDir;
    }

    public String getExternalCacheRootDir() {
        Context context = mContext == null ? RuntimeContext.sApplicationContext : mContext;
        if (sExternalCacheDir == null) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                // With no external cache dir the internal cache path takes its place, and that
                // choice stays cached even if storage is mounted later.
                sExternalCacheDir = sInternalCacheDir != null ? sInternalCacheDir : context.getCacheDir().getAbsolutePath();
            } else {
                sExternalCacheDir = externalCacheDir.getAbsolutePath();
            }
        }
        return sExternalCacheDir;
    }

    /**
     * Resolves root + name (+ uid), for example root ".../files", name "img", uid 123 give
     * ".../files/img/123", and creates the folder when it is missing.
     */
    @Override
    public File getDir(String uniqueDirName, boolean createNotExist, boolean internal, boolean userArea, int dirType) {
        if (StringUtils.isEmpty(uniqueDirName))
            throw new IllegalArgumentException("dir name can not be null");

        // Only checks the name's shape in debuggable builds, and a bad name is printed rather than
        // rejected.
        validateDir(uniqueDirName);

        String rootDir = getRootDir(internal, dirType);

        String dirPath = rootDir + File.separator + uniqueDirName;

        // The uid segment is added only when a fetcher is set, the caller asked for the user area,
        // and getUid is above zero; otherwise all users share the folder.
        if (mUIDFetcher != null && userArea && mUIDFetcher.getUid() > 0) {
            dirPath += File.separator + mUIDFetcher.getUid();
        }

        File dir;
        // Interned strings give one lock object per distinct path, so concurrent calls for the
        // same path do not race between the existence check and mkdirs.
        synchronized (dirPath.intern()) {
            dir = new File(dirPath);
            if (!YYFileUtils.isDirExisted(dir)) {
                // Runs only for folders about to be created; folders that already exist skip the
                // migrate check.
                if(mMigrateChecker != null){
                    mMigrateChecker.checkLock(uniqueDirName);
                }
                boolean result = dir.mkdirs();
                if (!result) {
                    String tips = String.format("Can't create dir: %s", dir.getAbsolutePath());
                    // In debuggable builds a failed mkdirs throws; in release builds it is logged
                    // and a File that may not exist is still returned.
                    if (RuntimeContext.sIsDebuggable) {

                        throw new RuntimeException(tips);
                    } else {
                        MLog.error(TAG, tips);
                    }
                }
            }
        }

        return dir;
    }

    /**
     * Debuggable builds resolve the name under the external cache root, release builds under the
     * internal cache root.
     */
    public File getCacheDirWithDebug(String uniqueDirName) {
        if(RuntimeContext.sIsDebuggable){
            return getExternalCacheDir(uniqueDirName);
        }else{
            return getInternalCacheDir(uniqueDirName);
        }
    }

    /**
     * Same build-based split as getCacheDirWithDebug, but for the files roots.
     */
    public File getFileDirWithDebug(String uniqueDirName) {
        if(RuntimeContext.sIsDebuggable){
            return getExternalFileDir(uniqueDirName);
        }else{
            return getInternalFileDir(uniqueDirName);
        }
    }

    /**
     * In the eight wrappers below the last argument picks the root kind (0 cache, 1 files), and
     * the third and fourth pick internal and user area.
     */
    @Override
    public File getInternalCacheDir(String uniqueDirName) {
        return getDir(uniqueDirName, true, true, false, 0);
    }

    @Override
    public File getInternalFileDir(String uniqueDirName) {
        return getDir(uniqueDirName, true, true, false, 1);
    }

    @Override
    public File getInternalCacheDirWithUserArea(String uniqueDirName) {
        return getDir(uniqueDirName, true, true, true, 0);
    }

    @Override
    public File getInternalFileDirWithUserArea(String uniqueDirName) {
        return getDir(uniqueDirName, true, true, true, 1);
    }

    @Override
    public File getExternalCacheDir(String uniqueDirName) {
        return getDir(uniqueDirName, true, false, false, 0);
    }

    @Override
    public File getExternalFileDir(String uniqueDirName) {
        return getDir(uniqueDirName, true, false, false, 1);
    }

    @Override
    public File getExternalCacheDirWithUserArea(String uniqueDirName) {
        return getDir(uniqueDirName, true, false, true, 0);
    }

    @Override
    public File getExternalFileDirWithUserArea(String uniqueDirName) {
        return getDir(uniqueDirName, true, false, true, 1);
    }

    /**
     * Temporary folders always sit under the external cache root without a uid segment.
     */
    @Override
    public File getTempDir() {
        return getDir("tmp", true, false, false, 0);
    }

    @Override
    public File getTempDir(String uniqueDirName) {
        // "tmp" counts toward the depth limit checked by validateDir, so "tmp/a/b" is already at
        // the maximum of three.
        return getDir("tmp" + File.separator + uniqueDirName, true, false, false, 0);

    }

    private void validateDir(String uniqueDirName) {
        if (RuntimeContext.sIsDebuggable) {
            try {
                // A leading or trailing separator would give an empty segment or a doubled
                // separator in the joined path.
                if (uniqueDirName.startsWith(File.separator)) {
                    throw new IllegalArgumentException("uniqueDirName can not start with '/'");
                }
                if (uniqueDirName.endsWith(File.separator)) {
                    throw new IllegalArgumentException("uniqueDirName can not end with '/'");
                }

                // Each separator-split segment is one level, e.g. "a/b/c/d" splits into four parts
                // and is reported as too deep.
                String[] depths = uniqueDirName.split(File.separator);
                if (depths.length > 3) {
                    throw new IllegalArgumentException(String.format("dir max depth is over 3 : %s", uniqueDirName));
                }
            } catch (Exception e) {
                // All three checks land here, so a bad name is printed but getDir still goes on
                // with it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps dirType 0 to the cache root and 1 to the files root; any other value reaches the throw
     * at the end.
     */
    @SuppressLint("IfUsage")
    private String getRootDir(boolean internal, int dirType) {
        if (internal) {
            if (dirType == 0) {
                return getInternalCacheRootDir();
            } else if (dirType == 1) {
                return getInternalFileRootDir();
            }
        } else {
            if (dirType == 0) {
                return getExternalCacheRootDir();
            } else if (dirType == 1) {
                return getExternalFileRootDir();
            }
        }

        throw new IllegalArgumentException(String.format("can not get root dir: internal %s , dirType %s", internal, dirType));
    }

    /**
     * 外部存储是否可用
     */
    public boolean isExternalStorageAvailable() {
        // Calling startExternalState first means the flags hold a real reading on the first query,
        // even if setAppContext was never called.
        startExternalState();
        return mExternalStorageAvailable;
    }

    /**
     * 外部存储是否可写
     */
    public boolean isExternalStorageWriteable() {
        startExternalState();
        return mExternalStorageWriteable;
    }

    public void startExternalState() {
        if (!mExternalStorageChecked) {
            updateExternalStorageState();
            // Receiver registration is posted to the main thread with 10000L; if mContext is still
            // null at that point, it logs and registers nothing.
            YYTaskExecutor.postToMainThread(this::startWatchingExternalStorage,10000L);
            mExternalStorageChecked = true;
        }
    }


    /**
     * Try getting state of external storage
     */
    public void updateExternalStorageState() {
        // Mounted sets both flags, mounted read-only sets only availability, and every other state
        // (removed, unmounted and so on) clears both.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    /**
     * Kept so stopWatchingExternalStorage can unregister the same receiver object.
     */
    BroadcastReceiver mExternalStorageReceiver;

    private void startWatchingExternalStorage() {
        if (mContext == null) {
            MLog.error(TAG, "mContext null when startWatchingExternalStorage");
            return;
        }

        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MLog.isLogLevelBlowInfo())
                    MLog.info("ExternalStorageReceiver", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media mount broadcasts carry a file URI, and a filter without a data scheme matches only
        // intents that carry no data, so this line is needed for the receiver to fire.
        filter.addDataScheme("file");
        mContext.registerReceiver(mExternalStorageReceiver, filter);
    }

    /**
     * Unregisters only a receiver that startWatchingExternalStorage actually registered; without a
     * context it just logs.
     */
    public synchronized void stopWatchingExternalStorage() {
        if (mContext == null) {
            MLog.error(TAG, "mContext null when stopWatchingExternalStorage");
            return;
        }

        if (mExternalStorageReceiver != null) {
            mContext.unregisterReceiver(mExternalStorageReceiver);
        }
    }


    /**
     * Size cache written by the measuring task; -1 means not measured yet, and the two sdcard
     * fields stay -1 whenever external storage is unavailable.
     */
    private volatile long sSystemTotalSize = -1;
    private volatile long sSystemAvailableSize = -1;
    private volatile long sSdcardAvailableSize = -1;
    private volatile long sSdcardTotalSize = -1;
    /**
     * True only between the end of a measurement and the start of the next, which tells
     * getAvailableSize whether cached sizes can be returned directly.
     */
    private volatile boolean sAvailableSizeHasChecked = false;
    /**
     * One shared measuring task, created once, so it can be found and removed from the executor
     * before it is submitted again.
     */
    private volatile Runnable mCheckAvailableSizeRunnalbe = null;

    private void checkAvailableSize(IGetAvailableSize callBack) {
        if (mCheckAvailableSizeRunnalbe == null) {
            mCheckAvailableSizeRunnalbe = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that callers arriving during a measurement start a new
                    // check instead of reading half-updated fields.
                    sAvailableSizeHasChecked = false;
                    sSystemTotalSize = YYFileUtils.getSystemTotalSize();
                    sSystemAvailableSize = YYFileUtils.getSystemAvailable();
                    if (isExternalStorageAvailable()) {
                        sSdcardAvailableSize = YYFileUtils.getSDCardAvailableSize();
                        sSdcardTotalSize = YYFileUtils.getSDCardTotalSize();
                    } else {
                        sSdcardAvailableSize = -1;
                        sSdcardTotalSize = -1;
                    }
                    sAvailableSizeHasChecked = true;

                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, " sSystemTotalSize %s sSystemAvailableSize %s sSdcardTotalSize %s sSdcardAvailableSize %s", sSystemTotalSize, sSystemAvailableSize, sSdcardTotalSize, sSdcardAvailableSize);
                    }

                }
            };
        } else {
            // Any pending copy of the shared task is removed so that repeated calls do not queue
            // it more than once.
            YYTaskExecutor.removeTask(mCheckAvailableSizeRunnalbe);
        }
        // Submits the measuring task together with a runnable that passes the stored sizes to the
        // callback, using a 5 * 1000 argument; a null callback is skipped.
        YYTaskExecutor.execute(mCheckAvailableSizeRunnalbe, new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onCallBackInMainThread(sSystemTotalSize, sSystemAvailableSize, sSdcardTotalSize, sSdcardAvailableSize);
                }
            }
        }, 5 * 1000);
    }


    /**
     * With no completed measurement this starts one and answers later; otherwise it returns the
     * cached sizes on the main thread, inline if already there.
     */
    public void getAvailableSize(IGetAvailableSize callBack) {
        if (!sAvailableSizeHasChecked) {
            checkAvailableSize(callBack);
        } else {
            if (callBack != null) {
                Runnable commnad = new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onCallBackInMainThread(sSystemTotalSize, sSystemAvailableSize, sSdcardTotalSize, sSdcardAvailableSize);
                        }
                    }
                };
                if (YYTaskExecutor.isMainThread()) {
                    commnad.run();
                } else {
                    YYTaskExecutor.postToMainThread(commnad);
                }
            }
        }
    }

    public interface IGetAvailableSize {
        void onCallBackInMainThread(long systemTotalSize, long systemAvailableSize, long sdcardTotalSize, long sdcardAvailableSize);
    }

    /**
     * Reports false only when storage is short: the app is not on the SD card, there is no SD card
     * (total <= 0) and system space is below 60M, or an SD card exists with under 60M free.
     */
    public void hasEnoughAvailableSize(IHasEnoughAvailableSize callBack) {

        getAvailableSize(new IGetAvailableSize() {
            @Override
            public void onCallBackInMainThread(long systemTotalSize, long systemAvailableSize, long sdcardTotalSize, long sdcardAvailableSize) {
                // Sizes that are not positive, such as the -1 of an unmeasured system, are treated
                // as enough space and reported true.
                if (systemTotalSize > 0 && systemAvailableSize > 0 && (sdcardAvailableSize <= 0 || sdcardAvailableSize > 0)) {
                    // && binds tighter than ||, so for example system 50M free, SD total 0 and not
                    // installed on SD gives false, and likewise SD total 64G with 40M free.
                    if (!isHagoInstallOnSDCard() && systemAvailableSize < STORAGE_THREE_TEN_M && sdcardTotalSize <= 0
                            || sdcardTotalSize > 0 && sdcardAvailableSize < STORAGE_THREE_TEN_M) {
                        //未安装到SDCARD且无SDCARD时主存可用空间小于60M，或者SDCARD可用空间小于60M，存储不足
                        if (callBack != null) {
                            callBack.onCallBackInMainThread(false);
                        }
                    } else {
                        //SDCARD不存在，主存可用空间大于60M
                        //或者SDCARD总空间大于0M且SDCARD可用空间大于60M,主存忽略
                        if (callBack != null) {
                            callBack.onCallBackInMainThread(true);
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onCallBackInMainThread(true);
                    }
                }
            }
        });
    }

    public interface IHasEnoughAvailableSize {
        void onCallBackInMainThread(boolean hasEnoughAvailableSize);
    }

    /**
     * Like the other overload, but also says which storage is short: (false, true, false) for
     * system space, (false, false, true) for the SD card, otherwise (true, false, false).
     */
    public void hasEnoughAvailableSize(IHasEnoughAvailableSizeTwo callBack) {

        getAvailableSize(new IGetAvailableSize() {
            @Override
            public void onCallBackInMainThread(long systemTotalSize, long systemAvailableSize, long sdcardTotalSize, long sdcardAvailableSize) {
                // The guard also needs SD free space above zero whenever an SD card is reported,
                // e.g. SD total 64G with 0 free falls to the else branch and is reported as
                // enough.
                if (systemTotalSize > 0 && systemAvailableSize > 0 && (sdcardTotalSize <= 0 || sdcardAvailableSize > 0)) {
                    //SDCARD存在且SDCARD总空间存在，或者SDCARD空间不存在（当手机不支持SDCARD时，以下判断需要通过，SDCARD可用空间大小不应该为0）
                    if (!isHagoInstallOnSDCard() && (sdcardTotalSize <= 0 || sdcardAvailableSize <= 0) && systemAvailableSize < STORAGE_THREE_TEN_M) {
                        //未安装到SDCARD且SDCARD不可用，主存可用空间小于60M
                        if (callBack != null) {
                            // System shortage: not installed on SD, no usable SD card, and under
                            // 60M of system space free.
                            callBack.onCallBackInMainThread(false, true, false);
                        }

                    } else if (sdcardTotalSize > 0 && sdcardAvailableSize > 0 && sdcardAvailableSize < STORAGE_THREE_TEN_M) {
                        //SDCARD可用空间小于60M
                        if (callBack != null) {
                            // SD card present with free space above zero but under 60M; system
                            // space is not considered in this case.
                            callBack.onCallBackInMainThread(false, false, true);
                        }

                    } else {
                        //存储空间充足
                        if (callBack != null) {
                            callBack.onCallBackInMainThread(true, false, false);
                        }
                    }
                } else {
                    if (callBack != null) {
                        // Missing or non-positive sizes are reported as enough, with neither
                        // shortage flag set.
                        callBack.onCallBackInMainThread(true, false, false);
                    }
                }
            }
        });
    }

    public interface IHasEnoughAvailableSizeTwo {
        void onCallBackInMainThread(boolean hasEnoughAvailableSize, boolean systemNotEnough, boolean sdcardNotEnough);
    }

    /**
     * Memoized result of the install-location check; the second flag marks that the check has
     * already been done.
     */
    private static volatile boolean sHagoInstallOnSDCard = false;
    private static volatile boolean sJudgeHagoInstallOnSDCard = false;
    /**
     * Must be set before the first isHagoInstallOnSDCard call, since that result is cached for the
     * whole process.
     */
    public static String APP_PACKAGE_NAME;

    /**
     * 判断hago 是否安装在SDCARD上
     */
    public static boolean isHagoInstallOnSDCard() {
        if (sJudgeHagoInstallOnSDCard) {
            return sHagoInstallOnSDCard;
        }

        sHagoInstallOnSDCard = PackageUtils.isInstallOnSDCard(APP_PACKAGE_NAME);
        sJudgeHagoInstallOnSDCard = true;
        return sHagoInstallOnSDCard;
    }

    /**
     * Refreshes the size cache each time the app comes to the foreground, with no callback to
     * notify.
     */
    public void onForeGroundChange(boolean fore) {
        if (fore) {
            checkAvailableSize(null);
        }
    }

    private static final String DIR = "filecache";

    /**
     * Reads from filecache under internal files when isPrivateInternal is true, otherwise under
     * external cache; a missing file or read error gives "", the same as an empty file.
     */
    public synchronized String getStrFromFile(boolean isPrivateInternal, String filename) {
        File file = FileStorageUtils.getInstance().getDirAndCreate(isPrivateInternal, DIR, false);
        final File f = new File(file, filename);
        String data = "";
        if (f.exists()) {
            try {
                // Decoded with the platform default charset, matching the getBytes() used in
                // saveToFile.
                data = new String(YYFileUtils.getBytesFromFile(f));
                if (RuntimeContext.sIsDebuggable && MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "get file %s str length %d", f.getAbsolutePath(), data.length());
                }
            } catch (IOException e) {
                MLog.error("FileStorageUtils", e);
            }
        }
        return data;
    }

    /**
     * Always returns "", whether or not a file existed and was deleted.
     */
    public synchronized String removeFile(boolean isPrivateInternal, String filename) {
        File file = FileStorageUtils.getInstance().getDirAndCreate(isPrivateInternal, DIR, false);
        final File f = new File(file, filename);
        if (f.exists()) {
            YYFileUtils.delete(f);
        }
        return "";
    }

    /**
     * Objects always go to the internal files filecache folder, and the object must be
     * Java-serializable for writeObject to succeed.
     */
    public synchronized boolean saveObject(Object object, String fileName) {

        if (StringUtils.isEmpty(fileName))
            return false;

        if (object == null) {
            return false;
        }
        File file = FileStorageUtils.getInstance().getDirAndCreate(true, DIR, false);
        File mFile = new File(file, fileName);
        ObjectOutputStream oos = null;

        try {
            // The old file is deleted and recreated so each save replaces earlier contents.
            mFile.delete();
            mFile.createNewFile();
            oos = new ObjectOutputStream(new FileOutputStream(mFile));
            oos.writeObject(object);
            // The finally block closes the stream before true is returned, and a failure during
            // close is only printed, so the result is still true.
            return true;
        } catch (IOException e) {
            MLog.error("FileStorageUtils", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 获取文件中存储的对象
     *
     * @param fileName 文件名
     * @return 对象
     */
    public synchronized Object getObject(String fileName) {

        if (StringUtils.isEmpty(fileName))
            return null;

        // Reads from the same internal filecache folder that saveObject writes to.
        File file = FileStorageUtils.getInstance().getDirAndCreate(true, DIR, false);
        File mFile = new File(file, fileName);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(mFile);
            ois = new ObjectInputStream(fis);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives null, including a missing file, corrupt data or a class that
            // cannot be loaded, so callers cannot tell these apart from each other.
            return null;
        } finally {
            try {
                // Closing the object stream also closes the file stream; the file stream is closed
                // directly only when the object stream was never built.
                if (null != ois) {
                    ois.close();
                } else if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean saveToFile(boolean isPrivateInternal, String data, String filename) {

        if (StringUtils.isEmpty(filename))
            return false;
        // Null data is written as an empty file rather than refused.
        if (data == null) {
            data = "";
        }
        File file = FileStorageUtils.getInstance().getDirAndCreate(isPrivateInternal, DIR, false);
        final File f = new File(file, filename);
        try {
            YYFileUtils.writeBytesToFile(f, data.getBytes(), false);
            if (RuntimeContext.sIsDebuggable && MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "save file %s str length %d", f.getAbsolutePath(), data.length());
            }
            return true;
        } catch (IOException e) {
            MLog.error("FileStorageUtils", e);
        }
        return false;
    }

    /**
     * 判断内部可用存储是否小于配置的文件存储阈值，默认30M
     *
     * @return 小于设置值返回true
     */
    public static boolean isAvailableInternalStorgeNotEnough() {
        // The "checksasize" flag can turn the check off, in which case storage is always reported
        // as enough.
        if (!SettingFlags.getBoolean("checksasize", true)) {
            MLog.error("DiskCacheChecker", "switch off!");
            return false;
        }

        // The setting is multiplied by 1024, e.g. the default 30 gives 30720, and anything above
        // 100 * 1024 is capped, so 200 (204800) becomes 102400.
        int minNum = SettingFlags.getIntValue("storage_warning_value", 30) * 1024;

        if (minNum > 100 * 1024) {
            minNum = 100 * 1024;
        }

        if (RuntimeContext.sIsDebuggable) {
            // Debuggable builds replace the value with "checkstoragetestvalue" and skip the cap;
            // zero or negative falls back to 30 * 1024.
            minNum = SettingFlags.getIntValue("checkstoragetestvalue", 30) * 1024;
            if (minNum <= 0)
                minNum = 30 * 1024;
        }

        long available = YYFileUtils.getAvailableInternalStorgeSize();

        // A size of zero or less is treated as unknown and reported as enough; both results are
        // logged at error level.
        if (available > 0 && available < minNum) {
            MLog.error("DiskCacheChecker", "AvailableInternalStorgeSize %d not enough, check size %d!", (int) available, minNum);
            return true;
        }
        MLog.error("DiskCacheChecker", "AvailableInternalStorgeSize %d enough, check size %d!", (int) available, minNum);
        return false;
    }

    /**
     * 是否有存储权限
     * @param context context
     * @return 是否有授权
     */
    public static boolean isStoragePermissionGranted(Context context) {
        // Only WRITE_EXTERNAL_STORAGE is checked; read permission is not looked at.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
