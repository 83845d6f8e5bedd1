/*
 * Checks ToastUtils under Robolectric, reading what was shown through ShadowToast. Each test first
 * points RuntimeContext at the Robolectric application. tearDown puts back the static state the
 * tests change: the faked SDK_INT, the custom toast, the debug flag and the show-toast switch, so
 * one test's settings do not carry into the next. The first test covers plain showing and
 * suppression. The second fakes API levels and plugs in a recording ICustomToast to see whether
 * the styled view, the plain toast or the hack path is taken.
 */
package com.yy.base.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Toasts from any thread, by text or string id, custom style view and custom hack. */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {
    private Application app;
    /**
     * Read when the test object is built, before any test fakes the level, so tearDown can put the
     * real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the shared static context a live application for the code under test.
        RuntimeContext.sApplicationContext = app;
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ToastUtils.setCustomToast(null);
        RuntimeContext.sIsDebuggable = false;
        RuntimeContext.setShowToast(true);
    }

    @Test
    public void showsTextAndStringIdToastsFromAnyThread() throws Exception {
        ToastUtils.showToast(app, "hello", Toast.LENGTH_SHORT);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ToastUtils.showToast(app, android.R.string.ok);
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());

        // The call runs off the main thread. join makes sure it has returned, and idle then runs
        // whatever it queued on the main looper, so the assertions below see the worker's toast.
        Thread worker = new Thread(() -> ToastUtils.showToast(app, "from worker", Toast.LENGTH_LONG));
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Empty text shows nothing, nor does a debuggable build with toasts turned off.
        ToastUtils.showToast(app, "", Toast.LENGTH_SHORT);
        RuntimeContext.sIsDebuggable = true;
        RuntimeContext.setShowToast(false);
        ToastUtils.showToast(app, "hidden", Toast.LENGTH_SHORT);
        // Three toasts were shown: "hello", the ok string and "from worker". The empty text and
        // the call made while debuggable with toasts off added none.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void customStyleUsesTheToastLayoutBelowRAndTheHackOnApi25() {
        List<CharSequence> hacked = new ArrayList<>();
        // Custom style is on and the hack is off, so in the next two calls only the API level
        // decides the view.
        ToastUtils.setCustomToast(new Custom(hacked, false));
        // Q is API 29, one below R (30), so the styled path inflates a view that holds toastText.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        ToastUtils.showToast(app, "styled", Toast.LENGTH_SHORT, -1);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
        assertEquals("styled", text.getText().toString());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        ToastUtils.showToast(app, "plain", Toast.LENGTH_SHORT, -1);
        // At R the styled view is not used: the toast carries only its text and has no custom
        // view.
        assertNull(ShadowToast.getLatestToast().getView());
        assertEquals("plain", ShadowToast.getTextOfLatestToast());

        // With canHack true and API 25 (N_MR1), the text goes to the custom showToast and is
        // recorded in hacked, instead of being shown as a Toast.
        ToastUtils.setCustomToast(new Custom(hacked, true));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        ToastUtils.showToast(app, "hacked", Toast.LENGTH_SHORT, -1);
        assertEquals(1, hacked.size());
        assertEquals("hacked", hacked.get(0));
        assertTrue(ToastUtils.needToHack());
        // The count is still two, "styled" and "plain"; the hacked call added nothing to
        // ShadowToast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Records each text it is handed into a list owned by the test, always claims custom style,
     * and reports the hack flag it was built with.
     */
    private static class Custom implements ToastUtils.ICustomToast {
        private final List<CharSequence> shown;
        private final boolean hack;

        Custom(List<CharSequence> shown, boolean hack) {
            this.shown = shown;
            this.hack = hack;
        }

        @Override
        public void showToast(CharSequence info, int duration) {
            shown.add(info);
        }

        @Override
        public boolean isCustomStyle() {
            return true;
        }

        @Override
        public boolean canHack() {
            return hack;
        }
    }
}
