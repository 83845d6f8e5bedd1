/*
 * Tests the metric switches in SettingFlagBaseKeys, GuidImpl's creation and reuse of a GUID, and
 * SharedPreferencesExecutor's cap on tasks running at once. The switches depend on SettingFlags
 * values and on RuntimeContext fields: phone type, gray flag and debuggable. setUp resets those
 * fields and calls onPerformanceConfigDataUpdated so the sampled switches are recomputed from
 * clean values, and tests call it again after changing percents. tearDown puts the RuntimeContext
 * fields back.
 */
package com.yy.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.env.RuntimeContext;
import com.yy.base.guid.GuidImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Metric switches, the GUID and SharedPreferencesExecutor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        RuntimeContext.setInGrayFlag(false);
        // Recomputes the sampled switches from the reset fields and current settings.
        SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
    }

    @After
    public void tearDown() {
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_LOW;
        RuntimeContext.setInGrayFlag(false);
        RuntimeContext.sIsDebuggable = false;
    }

    @Test
    public void metricSwitchesFollowSettingsAndGates() {
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_HIGH;
        // With the unified switch off, the HTTP and ws switches sample on their own.
        SettingFlags.setBoolean(SettingFlagBaseKeys.KEY_NORMAL_METRIC_SWITCH, false);
        // With the unified switch off and the HTTP percent at 0 the sample misses; after the
        // update the stored select value 3 is expected to read -1.
        SettingFlags.setIntValue(SettingFlagBaseKeys.KEY_HTTP_METRIC_PERCENT, 0);
        SettingFlags.setIntValue(SettingFlagBaseKeys.KEY_HTTP_METRIC_PERCENT_SELECT, 3);
        SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
        assertFalse(SettingFlagBaseKeys.isHttpMetricSwitchOn());
        assertEquals(-1, SettingFlags.getIntValue(SettingFlagBaseKeys.KEY_HTTP_METRIC_PERCENT_SELECT, -1));
        // Gray builds report even when the sample missed.
        RuntimeContext.setInGrayFlag(true);
        assertTrue(SettingFlagBaseKeys.isHttpMetricSwitchOn());
        assertTrue(SettingFlagBaseKeys.isHttpErrorCollectSwitchOn());
        // Low-end phones collect nothing unless their own setting allows it.
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_LOW;
        assertFalse(SettingFlagBaseKeys.isWsMetricSwitchOn());
        // This setting lets a low-end phone report ws metrics.
        SettingFlags.setBoolean("lowend_ws_metric_switch", true);
        assertTrue(SettingFlagBaseKeys.isWsMetricSwitchOn());
        // Debug builds always report unless the env flag is off.
        RuntimeContext.setInGrayFlag(false);
        RuntimeContext.sIsDebuggable = true;
        assertTrue(SettingFlagBaseKeys.isHttpMetricSwitchOn());
        // Turning off KEY_DEBUG_MODE_FROM_ENV stops even a debuggable build from reporting.
        SettingFlags.setBoolean(SettingFlagBaseKeys.KEY_DEBUG_MODE_FROM_ENV, false);
        assertFalse(SettingFlagBaseKeys.isHttpMetricSwitchOn());
    }

    @Test
    public void unsetPercentsHitEveryCall() {
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_HIGH;
        // With nothing set, the unified switch is on and the HTTP switch off; after turning the
        // unified one off and recomputing, the unset HTTP percent counts as a hit.
        assertTrue(SettingFlagBaseKeys.isNormalMetricSwitchOn());
        // The unified switch steps the HTTP one aside; with it off, the unset HTTP percent hits.
        assertFalse(SettingFlagBaseKeys.isHttpMetricSwitchOn());
        SettingFlags.setBoolean(SettingFlagBaseKeys.KEY_NORMAL_METRIC_SWITCH, false);
        SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
        assertTrue(SettingFlagBaseKeys.isHttpMetricSwitchOn());
    }

    @Test
    public void guidIsMadeOnceKeptAndReused() throws Exception {
        // init saves the GUID on a worker, so the loop waits up to 5 seconds for "guidnew" to be
        // stored before reading it.
        GuidImpl first = new GuidImpl();
        first.init();
        long end = System.currentTimeMillis() + 5000;
        // The worker sets the field before it saves: wait for the saved value.
        while (SettingFlags.getStringValue("guidnew").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        String guid = first.getGuid();
        // 36 characters of lowercase hex and dashes, the shape of a textual UUID, and the same
        // value as stored.
        assertTrue(guid, guid.matches("[0-9a-f-]{36}"));
        assertEquals(guid, SettingFlags.getStringValue("guidnew"));

        // A fresh instance is expected to reuse the stored value rather than make a new one.
        GuidImpl second = new GuidImpl();
        second.init();
        assertEquals(guid, second.getGuid());
    }

    @Test
    public void preferencesExecutorCapsConcurrencyAndFreesSlotsOfFailedTasks() throws Exception {
        // Expected cap: 10 slots with more than 4 cores, otherwise 6; queuing max + 5 tasks puts
        // five more than the cap.
        int max = HardwareUtils.getCpuCoreCount() > 4 ? 10 : 6;
        SharedPreferencesExecutor executor = new SharedPreferencesExecutor();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger started = new AtomicInteger();
        int count = max + 5;
        CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            executor.addTask(() -> {
                started.incrementAndGet();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                done.countDown();
            });
        }
        // All tasks block on release, so after 300 ms at most max of them may have started.
        Thread.sleep(300);
        assertTrue(started.get() <= max);
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // Failing tasks give their slots back, so a task queued behind them still runs.
        for (int i = 0; i < max; i++) {
            // These failures fill every slot; the last task can only run if each failing task
            // gives its slot back.
            executor.addTask(() -> {
                throw new IllegalStateException("boom");
            });
        }
        CountDownLatch last = new CountDownLatch(1);
        executor.addTask(last::countDown);
        assertTrue(last.await(5, TimeUnit.SECONDS));
    }
}
