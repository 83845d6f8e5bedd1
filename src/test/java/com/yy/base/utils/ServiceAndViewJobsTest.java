/*
 * Tests SystemServiceUtils' typed service getters and its monitor hook, and PrintViewUtils' text
 * dumps of a view tree. The monitor is told the service name of each lookup; tearDown clears it so
 * it does not outlive the test. A small tree, a FrameLayout holding a LinearLayout with two
 * TextViews plus one sized TextView, gives five views for the breadth-first hierarchy dump and the
 * indented layer dump.
 */
package com.yy.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.printview.PrintViewUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Typed system services with a monitor, and view hierarchy dumps. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndViewJobsTest {

    @After
    public void tearDown() {
        SystemServiceUtils.setOnMonitorSystemServiceOperate(null);
    }

    @Test
    public void systemServicesAreTypedAndMonitored() {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        List<String> seen = new ArrayList<>();
        // seen::add receives the Context service name of each lookup in call order;
        // getClipboardManager2 reports CLIPBOARD_SERVICE.
        SystemServiceUtils.setOnMonitorSystemServiceOperate(seen::add);
        assertNotNull(SystemServiceUtils.getAudioManager(app));
        assertNotNull(SystemServiceUtils.getConnectivityManager(app));
        assertNotNull(SystemServiceUtils.getClipboardManager2(app));
        assertEquals(List.of(Context.AUDIO_SERVICE, Context.CONNECTIVITY_SERVICE, Context.CLIPBOARD_SERVICE), seen);

        // In the test-environment mode each lookup is also written to the perf log.
        SettingFlags.setBoolean(SystemUtils.KEY_SHOW_ENV_SETTING, true);
        // Clearing the shadow log first makes sure a match comes from this getPowerManager call.
        ShadowLog.clear();
        SystemServiceUtils.getPowerManager(app);
        boolean logged = ShadowLog.getLogsForTag("PerfActionLog").stream().anyMatch(l -> l.msg.endsWith("IPC_power"));
        // The flag is turned off before asserting, so a failed check does not leave it on for
        // other tests.
        SettingFlags.setBoolean(SystemUtils.KEY_SHOW_ENV_SETTING, false);
        assertTrue(logged);
    }

    @Test
    public void printsViewHierarchyBreadthFirstAndLayersByDepth() {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(c);
        LinearLayout row = new LinearLayout(c);
        row.addView(new TextView(c));
        row.addView(new TextView(c));
        root.addView(row);
        root.addView(new TextView(c), new ViewGroup.LayoutParams(10, 10));

        // Breadth first: the root "0", its children "0-0" and "0-1", then the row's children
        // "0-0-0" and "0-0-1", so the last line is "0-0-1"; a limit of 1 keeps the root and its
        // two direct children.
        String[] all = PrintViewUtils.printViewHierarchy(root, 5).split("\n");
        assertEquals(5, all.length);
        assertTrue(all[0].contains("0 FrameLayout"));
        assertTrue(all[1].contains("0-0 LinearLayout"));
        assertTrue(all[2].contains("0-1 TextView"));
        assertTrue(all[4].contains("0-0-1 TextView"));
        assertEquals(3, PrintViewUtils.printViewHierarchy(root, 1).split("\n").length);

        String[] layers = PrintViewUtils.printViewLayer(root).split("\n");
        assertEquals(5, layers.length);
        assertTrue(layers[2].startsWith("    - TextView"));
        assertTrue(layers[4].startsWith("  - TextView"));
        assertEquals(1, PrintViewUtils.printViewLayer(root, 0).split("\n").length);
    }
}
