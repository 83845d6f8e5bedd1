/*
 * Tests of the static RuntimeContext under Robolectric: launch counters, foreground time, install
 * classification, the crash flag and channel heart items, checked through its static fields and
 * the SettingFlags values it writes. setUp points RuntimeContext at the Robolectric application,
 * clears the foreground flag and calls onAppExit, then sets Robolectric's clock to the real wall
 * clock so that dates from day() match what RuntimeContext stores. Elapsed times are driven with
 * ShadowSystemClock.advanceBy, so durations such as 1500 ms come out exact. State lives in
 * statics, so the tests that set a channel or game clear them before returning.
 */
package com.yy.base.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.yy.base.utils.DateFormatUtils;
import com.yy.base.utils.SettingFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

/** Launch counters, foreground time, install flags, crash flag, channel heart items. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeContextTest {

    /**
     * Setting keys whose values the tests read and write as a date, a space and a number, as in
     * day(0) + " 2".
     */
    private static final String TODAY_OPENS = "key_today_open_app_times";
    private static final String TODAY_FORE = "key_today_foreground_run_time";

    @Before
    public void setUp() {
        // RuntimeContext keeps this state in static fields, so the fields are set directly before
        // onAppExit runs.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsForeground = false;
        RuntimeContext.onAppExit();
        // DateUtils.isToday reads Robolectric's clock: align it with the real date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * The date offsetMs away from now, in the yyyy-MM-dd form the stored values use;
     * day(-86400000L) is 24 hours back, yesterday.
     */
    private static String day(long offsetMs) {
        return DateFormatUtils.dateToString(new Date(System.currentTimeMillis() + offsetMs), "yyyy-MM-dd");
    }

    /**
     * Changes the versionName Robolectric's package manager reports for this app, which is what
     * the install checks compare between runs.
     */
    private static void setVersionName(String name) {
        Context c = RuntimeContext.sApplicationContext;
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionName = name;
    }

    @Test
    public void countsLaunchesAndTodaysOpens() {
        // Each call counts as one launch: two calls give two runs, and today's count is stored as
        // day(0) + " 2".
        RuntimeContext.resetAppStartedFlag();
        RuntimeContext.resetAppStartedFlag();
        assertEquals(2, RuntimeContext.getRunTimes());
        assertEquals(2, RuntimeContext.getTodayOpenTimes());
        assertEquals(day(0) + " 2", SettingFlags.getStringValue(TODAY_OPENS));

        // A count from another day, or a value of another shape, starts today's count again.
        SettingFlags.setStringValue(TODAY_OPENS, day(-86400000L) + " 7");
        // Yesterday's count of 7 is not carried over, so today's count restarts at 1; the same
        // holds for the unparsable value below, while getRunTimes keeps growing to 4 over the four
        // launches.
        RuntimeContext.resetAppStartedFlag();
        assertEquals(1, RuntimeContext.getTodayOpenTimes());
        SettingFlags.setStringValue(TODAY_OPENS, "garbage");
        RuntimeContext.resetAppStartedFlag();
        assertEquals(1, RuntimeContext.getTodayOpenTimes());
        assertEquals(4, RuntimeContext.getRunTimes());
    }

    @Test
    public void addsForegroundTimeAndRollsYesterdayOver() {
        // At launch, yesterday's 500 ms moves into sYesterdayForeRunTime and today's total starts
        // again from 0.
        SettingFlags.setStringValue(TODAY_FORE, day(-86400000L) + " 500");
        RuntimeContext.resetAppStartedFlag();
        assertEquals(500, RuntimeContext.sYesterdayForeRunTime);
        assertEquals(0, RuntimeContext.getTodayForegroundRunTime());

        RuntimeContext.sIsForeground = true;
        RuntimeContext.onForeGroundChanged(true);
        // 1500 ms on Robolectric's clock while in the foreground; getForeGroundRunTime already
        // counts them before the switch to the background.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(1500, RuntimeContext.getForeGroundRunTime());
        RuntimeContext.sIsForeground = false;
        RuntimeContext.onForeGroundChanged(false);
        // A second switch to the background adds nothing.
        RuntimeContext.onForeGroundChanged(false);
        assertEquals(1500, RuntimeContext.getForeGroundRunTime());
        assertEquals(1500, RuntimeContext.getLastForeGroundRunTime());
        assertEquals(1500, RuntimeContext.getTodayForegroundRunTime());
        assertEquals(day(0) + " 1500", SettingFlags.getStringValue(TODAY_FORE));
    }

    @Test
    public void classifiesFirstCoverAndNormalStarts() {
        // A first run at 1.0.0 counts as a first install and records an install time above 0.
        setVersionName("1.0.0");
        assertTrue(RuntimeContext.isStartAtFirstInstalled());
        assertTrue(RuntimeContext.isNewInstalled());
        assertTrue(RuntimeContext.readInstallTime() > 0);

        // onAppExit ends the run; with the version now 1.1.0 the next checks see a cover install
        // and report 1.0.0 as the last version.
        RuntimeContext.onAppExit();
        setVersionName("1.1.0");
        assertTrue(RuntimeContext.isStartAtCoverInstalled());
        assertFalse(RuntimeContext.isStartAtFirstInstalled());
        assertFalse(RuntimeContext.isNewInstalled());
        assertEquals("1.0.0", RuntimeContext.getLastAppVersion());

        // A further run at the same 1.1.0 is neither a first nor a cover install.
        RuntimeContext.onAppExit();
        assertFalse(RuntimeContext.isStartAtCoverInstalled());
    }

    @Test
    public void crashIsReportedOnTheNextStartOnly() {
        // onCrash stores the room id of the current channel and the started game under roomincrash
        // and gameincrash.
        RuntimeContext.setChannel(new Item("room1"));
        RuntimeContext.onGameStarted("game1");
        RuntimeContext.onCrash("c1", false);
        assertEquals("room1", SettingFlags.getStringValue("roomincrash"));
        assertEquals("game1", SettingFlags.getStringValue("gameincrash"));

        // The flag is cleared by hand so that the assertion below shows resetAppStartedFlag
        // setting it from the recorded crash.
        RuntimeContext.sIsCrashedInLastRun = false;
        RuntimeContext.resetAppStartedFlag();
        assertTrue(RuntimeContext.sIsCrashedInLastRun);
        // After resetCrashedInLastRunFlag the next launch reports no crash, so a crash shows on
        // one start only.
        RuntimeContext.resetCrashedInLastRunFlag();
        RuntimeContext.resetAppStartedFlag();
        assertFalse(RuntimeContext.sIsCrashedInLastRun);
        // Game and channel are cleared because the static state would otherwise carry into other
        // tests.
        RuntimeContext.onGameStoped();
        RuntimeContext.setChannel(null);
    }

    @Test
    public void channelUpdatesReachOnlyTheMatchingItemAndRecordTimesAreConsumed() {
        Item main = new Item("r1");
        Item co = new Item("r2");
        RuntimeContext.setChannel(main);
        RuntimeContext.setCoexistenceChannel(co);
        // Updates go by room id: r2 reaches only the coexistence item, "other" matches neither,
        // and main keeps its seat index of -1.
        RuntimeContext.setSeatIndex("r2", 3);
        RuntimeContext.setSeatIndex("other", 5);
        RuntimeContext.setChannelOpenVideo("r1", true);
        assertEquals(3, co.getSeatIndex());
        assertEquals(-1, main.getSeatIndex());
        assertTrue(RuntimeContext.isChannelOpenVideo());
        assertEquals("r1", RuntimeContext.getChannelId());

        // Trace: recording starts at 0; a consume at 1500 ms returns 1500 and counts on from
        // there; the stop at 2000 ms leaves 500; the 700 ms after the stop are not counted, so a
        // second consume gives 0.
        RuntimeContext.startRecord("r1", RuntimeContext.TIME_RECORD_SPEAKING);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(1500, main.consumeRecordTime(RuntimeContext.TIME_RECORD_SPEAKING));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        RuntimeContext.stopRecord("r1", RuntimeContext.TIME_RECORD_SPEAKING);
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        assertEquals(500, main.consumeRecordTime(RuntimeContext.TIME_RECORD_SPEAKING));
        assertEquals(0, main.consumeRecordTime(RuntimeContext.TIME_RECORD_SPEAKING));
        RuntimeContext.setChannel(null);
        RuntimeContext.setCoexistenceChannel(null);
        assertEquals("", RuntimeContext.getChannelId());
    }

    /**
     * A ChannelHeartItem whose constructor sets voiceRoomId, the room id that the tests pass to
     * setSeatIndex, setChannelOpenVideo and startRecord.
     */
    static class Item extends RuntimeContext.ChannelHeartItem {
        Item(String roomId) {
            voiceRoomId = roomId;
        }
    }
}
