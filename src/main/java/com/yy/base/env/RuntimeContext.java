/*
 * Holds process-wide runtime state in static fields, with helpers that track launch counts,
 * foreground time, install and upgrade status, crash markers and the user's current voice rooms.
 * Counters and markers are persisted through SettingFlags so they survive restarts.
 * resetAppStartedFlag runs at a start to bump the run and daily-open counts. onForeGroundChanged
 * adds up foreground time per process run and per day, and initStartFlags lazily compares the
 * saved version with the installed one. Room state lives in two ChannelHeartItem slots, a main
 * room and a coexisting one, which the cid-keyed setters find through getChannelItem; each item
 * also times separate activities.
 */
package com.yy.base.env;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseLongArray;

import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.DateFormatUtils;
import com.yy.base.utils.FP;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.SystemUtils;
import com.yy.base.utils.VersionUtil;
import com.yy.base.utils.memory.MemoryUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * All state is static and shared by the whole process; many fields are public and are written
 * directly by callers, so the getters here are not the only path to them.
 */
public class RuntimeContext {
    /**
     * Values stored in sPhoneType, which starts at PHONE_LOW until something assigns it.
     */
    public static final int PHONE_HIGH = 3;
    public static final int PHONE_LOW = 1;
    public static final int PHONE_MIDDLE = 2;
    /**
     * Keys into ChannelHeartItem's timing maps; pass one of these as the speaking argument of
     * startRecord, stopRecord and consumeRecordTime so each activity is timed separately.
     */
    public static final int TIME_RECORD_ON_MIC = 3;
    public static final int TIME_RECORD_ON_SEAT = 2;
    public static final int TIME_RECORD_SPEAKING = 1;
    public static boolean closeFacebookFix = true;
    public static boolean hasMainBottomChannel = false;
    public static String initUri = "";
    public static String action = null;
    public static boolean sIsHagoApp = true;
    public static boolean sHappenLowMemWarn = false;
    public static boolean useStartOptimize = false;
    public static boolean openIpcPerfOpt = true;
    private static boolean sShowAndroidLog = false;
    public static boolean sIsMainProcess = false;
    public static boolean sIsActivityStarted = false;
    public static String sPackageName = null;
    public static String sCurProcessName = null;
    /**
     * -1 here and in the other start timestamps marks a value that has not been recorded yet.
     */
    public static long sProcessStartConsumeTime = -1;
    public static Context sApplicationContext = null;
    public static boolean sIsDebuggable = false;
    /**
     * resetAppStartedFlag copies this into sLastStartTime as the start of the first foreground
     * span, so it must be on the SystemClock.uptimeMillis scale. If it is still -1 then, that
     * first span is not counted, because the span code requires sLastStartTime > 0.
     */
    public static long sMainActivityStartTime = -1;
    public static long sAppOncreateTime = -1;
    public static long sAppOncreateEndTime = -1;
    private static boolean sIsInGray = false;
    public static boolean sIsModuleAfterEnvInit = false;
    public static String sAppid = null;
    public static boolean s64SoInsteadOf32So = false;
    /**
     * Main and coexisting room slots, replaced by setChannel and setCoexistenceChannel under the
     * class lock.
     */
    private static ChannelHeartItem sMainChannel = null;
    private static ChannelHeartItem sCoexistence = null;
    public static String sPreLoadGameId = "";
    public static String sFirstGameDeepLink = "";
    public static boolean sIsAppStarted = false;
    /**
     * Volatile so a write on one thread is seen by readers on others without a lock; onAppExit
     * clears all four.
     */
    public static volatile boolean sIsAppStartFinishAfterTenSecond = false;
    public static volatile boolean sIsAppStartFinishAfterFiveSecond = false;
    public static volatile boolean sIsAppStartFinishAfterThreeSecond = false;
    public static volatile boolean sIsAppStartFinishAfterOneSecond = false;
    public static boolean sIsAppExisting = false;
    public static int sStartType = -1;
    public static boolean sIsForeground = false;
    public static boolean sIsInitForeGrounded = false;
    public static int sPhoneType = PHONE_LOW;
    public static boolean sPhoneSuperLow = false;
    public static boolean sIsAutoTesting = false;
    public static Object vv = null;
    public static Object sv = null;
    /**
     * Gates initStartFlags so the version comparison runs once; onAppExit clears it together with
     * the two install flags.
     */
    private static boolean sStartFlagsInited = false;
    private static boolean sIsStartAtFirstInstalled = false;
    private static boolean sIsStartAtCoverInstalled = false;
    private static String sLastVer = null;
    public static boolean sIsColdLaunch = true;
    public static boolean sIsCrashedInLastRun = false;
    private static int sRuntimes = 0;
    /**
     * -1 means not loaded yet, which getTodayOpenTimes checks before reading storage.
     */
    private static int sTodayOpenTimes = -1;
    private static long sForeRunTime = 0;
    private static long sTodayForeRunTime = 0;
    /**
     * Uptime at which the current foreground span began, or -1 after a switch to background; only
     * values above zero count as an open span.
     */
    private static long sLastStartTime = 0;
    /**
     * Uses SystemClock.elapsedRealtime, unlike the uptime-based durations, and is 0 while in
     * foreground.
     */
    private static long sSwitchToBackgroundTime = 0;
    private static String sLastAppVer = "";
    public static long sYesterdayForeRunTime = 0;
    public static String sLastDebugVer = "";
    public static volatile boolean sCrashTestLiteAppRun = false;
    public static volatile boolean sCrashTestLiteAppRunEnd = false;
    public static volatile boolean sCrashTestMyAppRun = false;
    public static volatile boolean sCrashTestMyAppRunEnd = false;
    /**
     * Volatile so a game set on one thread is seen by onCrash, which saves it.
     */
    private static volatile String sCurPlayingGameName = null;
    public static long sStartAtFirstInstalledTime = 0;
    public static String sCurWin = "";
    private static boolean sUseOldRoom = false;
    private static boolean sShowToast = true;
    public static volatile boolean sIsAppStartFinished = false;
    public static volatile boolean sIsServicesInited = false;
    public static boolean sIsMoveTaskToBack = false;
    private static boolean sAdABTest = false;

    public static int getPhoneType() {
        return sPhoneType;
    }

    public static boolean isPhoneSuperLow() {
        return sPhoneSuperLow;
    }

    public static boolean showAndroidLog() {
        // Both must be true; sIsDebuggable alone does not enable it.
        return sIsDebuggable && sShowAndroidLog;
    }

    /**
     * The order matters. sTodayOpenTimes is loaded first, so updateTodayOpenTimes adds one to the
     * stored count through getTodayOpenTimes rather than rereading. Example: stored runtimes 4
     * gives sRuntimes 5, and a stored '<today> 2' leaves today's count at 3.
     */
    public static void resetAppStartedFlag() {
        sForeRunTime = 0L;
        // The first foreground span begins at the main activity's start time rather than now;
        // sForeRunTime restarts at zero for this process run.
        sLastStartTime = sMainActivityStartTime;
        sRuntimes = SettingFlags.getIntValue("runtimes", 0) + 1;
        sTodayOpenTimes = readTodayOpenTimes();
        sTodayForeRunTime = readTodayForegroundRunTime();
        SettingFlags.setIntValue("runtimes", sRuntimes);
        updateTodayOpenTimes();
        initCrashedInLastRunFlag();
    }

    /**
     * Parses the persisted 'yyyy-MM-dd count' pair. Returns 0 when nothing is stored, the value
     * does not split into exactly two parts, the date is not today, or the count fails to parse.
     * Example: '<today> 7' gives 7, while the same count under an earlier date gives 0, which is
     * how the daily count rolls over.
     */
    private static int readTodayOpenTimes() {
        String value = SettingFlags.getStringValue("key_today_open_app_times", "");
        if (FP.empty(value)) {
            return 0;
        }
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", " readTodayOpenTimes :%s", value);
        }
        String[] data = value.split(" ");
        if (data.length != 2) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        String todayDate = DateFormatUtils.dateToString(today.getTime(), "yyyy-MM-dd");
        if (!StringUtils.equalsIgnoreCase(data[0], todayDate)) {
            return 0;
        }
        int count = 0;
        try {
            count = Integer.parseInt(data[1].trim());
        } catch (Exception e) {
            MLog.error("RuntimeContext", "readTodayOpenTimes ex: %s", e);
        }
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", "readTodayOpenTimes count: %s", count);
        }
        return count;
    }

    /**
     * Same 'yyyy-MM-dd millis' format as the open count, but a value from another day is not
     * simply dropped. If its date is exactly yesterday, its millis are saved under the yesterday
     * key before today's total restarts at 0.
     */
    private static long readTodayForegroundRunTime() {
        String value = SettingFlags.getStringValue("key_today_foreground_run_time", "");
        if (FP.empty(value)) {
            return 0L;
        }
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", " readTodayForegroundRunTime :%s", value);
        }
        String[] data = value.split(" ");
        if (data.length != 2) {
            return 0L;
        }
        Calendar today = Calendar.getInstance();
        String todayDate = DateFormatUtils.dateToString(today.getTime(), "yyyy-MM-dd");
        long count = 0;
        if (!StringUtils.equalsIgnoreCase(data[0], todayDate)) {
            Date date = DateFormatUtils.stringtoDate(data[0], "yyyy-MM-dd");
            // Adding one day to the stored date and asking DateUtils.isToday tells whether the
            // stored date was yesterday in local time.
            boolean isYesterday = DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
            if (isYesterday) {
                SettingFlags.setLongValue("key_yesterday_foreground_run_time", Long.parseLong(data[1].trim()));
            }
        } else {
            try {
                count = Long.parseLong(data[1].trim());
            } catch (Exception e) {
                MLog.error("RuntimeContext", "readTodayForegroundRunTime ex: %s", e);
            }
        }
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", "readTodayForegroundRunTime count: %s", count);
        }
        // Read whether or not it was just written, so a stored value from two or more days back
        // leaves whatever yesterday total was saved earlier.
        sYesterdayForeRunTime = SettingFlags.getLongValue("key_yesterday_foreground_run_time", 0L);
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", "readYesterdayForegroundRunTime: %s", sYesterdayForeRunTime);
        }
        return count;
    }

    /**
     * Writes today's date with the count plus one. On a new day the loaded count is 0, so the
     * first open of the day writes 1.
     */
    private static void updateTodayOpenTimes() {
        Calendar today = Calendar.getInstance();
        String todayDate = DateFormatUtils.dateToString(today.getTime(), "yyyy-MM-dd");
        sTodayOpenTimes = getTodayOpenTimes() + 1;
        String data = todayDate + " " + sTodayOpenTimes;
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", "updateTodayOpenTimes %s", data);
        }
        SettingFlags.setStringValue("key_today_open_app_times", data);
    }

    private static void updateTodayForegroundRunTime() {
        Calendar today = Calendar.getInstance();
        String todayDate = DateFormatUtils.dateToString(today.getTime(), "yyyy-MM-dd");
        // Stores today's accumulated total, which onForeGroundChanged has already advanced by the
        // period just closed.
        sTodayForeRunTime = getTodayForegroundRunTime();
        String data = todayDate + " " + sTodayForeRunTime;
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", "updateTodayForegroundRunTime %s", data);
        }
        SettingFlags.setStringValue("key_today_foreground_run_time", data);
    }

    /**
     * Called on each foreground/background switch. Entering foreground opens a span at the current
     * uptime; leaving closes it and adds its length to both the process total and today's total.
     * Example: foreground at uptime 10,000 and background at 70,000 add 60,000 ms to each and
     * store 60,000 as the last span.
     */
    public static void onForeGroundChanged(boolean bForegoround) {
        if (bForegoround) {
            sLastStartTime = SystemClock.uptimeMillis();
            sSwitchToBackgroundTime = 0L;
            // Wall-clock time is stored here, unlike the uptime used for spans, so the value stays
            // meaningful after a reboot.
            SettingFlags.setLongValue("key_last_foreground_time", System.currentTimeMillis());
        } else {
            // Skips the sums when no span is open, such as on a repeated background call after
            // sLastStartTime was set to -1.
            if (sLastStartTime > 0) {
                long timeNow = SystemClock.uptimeMillis();
                sForeRunTime += timeNow - sLastStartTime;
                SettingFlags.setLongValue("key_last_foreground_run_time", timeNow - sLastStartTime);
                sTodayForeRunTime += timeNow - sLastStartTime;
            }
            sSwitchToBackgroundTime = SystemClock.elapsedRealtime();
            // Set before updateTodayForegroundRunTime, so getTodayForegroundRunTime cannot add the
            // just-closed span a second time even if sIsForeground is still true.
            sLastStartTime = -1L;
            updateTodayForegroundRunTime();
        }
    }

    /**
     * Length of the most recent closed foreground span, or -1 if none was ever stored.
     */
    public static long getLastForeGroundRunTime() {
        return SettingFlags.getLongValue("key_last_foreground_run_time", -1L);
    }

    public static long getSwtichToBackgroundTime() {
        return sSwitchToBackgroundTime;
    }

    /**
     * Adds the open span only when both sIsForeground is set and a span is open, so the result
     * grows while the app is visible; otherwise only closed spans are counted.
     */
    public static long getForeGroundRunTime() {
        if (sIsForeground && sLastStartTime > 0) {
            return sForeRunTime + (SystemClock.uptimeMillis() - sLastStartTime);
        }
        return sForeRunTime;
    }

    public static int getRunTimes() {
        return sRuntimes;
    }

    public static int getTodayOpenTimes() {
        if (sTodayOpenTimes == -1) {
            sTodayOpenTimes = readTodayOpenTimes();
        }
        return sTodayOpenTimes;
    }

    /**
     * Same rule as getForeGroundRunTime, applied to today's total, which includes earlier runs
     * today loaded by resetAppStartedFlag.
     */
    public static long getTodayForegroundRunTime() {
        if (sIsForeground && sLastStartTime > 0) {
            return sTodayForeRunTime + (SystemClock.uptimeMillis() - sLastStartTime);
        }
        return sTodayForeRunTime;
    }

    /**
     * Compares the installed version name with the one saved under 'appversion'. No saved value
     * means a fresh install, a different one means an install over another version, and an equal
     * one means a normal start. When they differ the old value moves to 'lastappversion' and the
     * new one is saved, so the next start sees them equal. With an empty local version name both
     * flags stay false and nothing is stored.
     */
    private static void initStartFlags() {
        String lastver = null;
        if (!sStartFlagsInited) {
            String localVer = VersionUtil.getLocalName(sApplicationContext);
            String verStr = "";
            // Debug builds also keep the previous display version in sLastDebugVer and log it five
            // seconds later on the task executor.
            if (sIsDebuggable) {
                sLastDebugVer = SettingFlags.getStringValue("appversiondebug", "");
                VersionUtil.Ver ver = VersionUtil.getLocalVer(sApplicationContext);
                verStr = ver.aboutDisplayName(sApplicationContext);
                SettingFlags.setStringValue("appversiondebug", verStr);
                final String verDebugNow = ver.toString();
                YYTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (MLog.isLogLevelBlowInfo()) {
                            MLog.info("RuntimeContext", " lastver Debug:%s now ver:%s", RuntimeContext.sLastDebugVer, verDebugNow);
                        }
                    }
                }, 5000L);
            }
            if (StringUtils.isNotEmpty(localVer)) {
                lastver = SettingFlags.getStringValue("appversion", null);
                if (StringUtils.isEmpty(lastver)) {
                    sIsStartAtFirstInstalled = true;
                    sIsStartAtCoverInstalled = false;
                } else {
                    sIsStartAtFirstInstalled = false;
                    sIsStartAtCoverInstalled = !StringUtils.equals(localVer, lastver);
                }
                // On a fresh install the value written as the last version is the null lastver
                // read above.
                if (!StringUtils.equals(localVer, lastver)) {
                    SettingFlags.setStringValue("lastappversion", lastver);
                    SettingFlags.setStringValue("appversion", localVer);
                }
                // sLastVer is set to the current local version name, which getLastVer then
                // returns.
                sLastVer = localVer;
            }
            final String fVerSaved = lastver;
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info("RuntimeContext", " lastver:%s sIsStartAtFirstInstalled %d sIsStartAtCoverInstalled %d", fVerSaved != null ? fVerSaved : "", RuntimeContext.sIsStartAtFirstInstalled ? 1 : 0, RuntimeContext.sIsStartAtCoverInstalled ? 1 : 0);
                    }
                }
            }, 5000L);
            // Upgrades and fresh installs both rewrite install_time, so readInstallTime gives the
            // time of the latest install of any version, while key_first_install_time is written
            // only on a fresh install.
            if (sIsStartAtFirstInstalled || sIsStartAtCoverInstalled) {
                sStartAtFirstInstalledTime = System.currentTimeMillis();
                SettingFlags.setLongValue("install_time", System.currentTimeMillis());
            }
            if (sIsStartAtFirstInstalled) {
                SettingFlags.setLongValue("key_first_install_time", System.currentTimeMillis());
            }
            sStartFlagsInited = true;
        }
    }

    /**
     * These queries run initStartFlags first, so whichever is called first triggers the one-time
     * version check.
     */
    public static boolean isStartAtFirstInstalled() {
        initStartFlags();
        return sIsStartAtFirstInstalled;
    }

    public static boolean isStartAtCoverInstalled() {
        initStartFlags();
        return sIsStartAtCoverInstalled;
    }

    public static String getLastVer() {
        return sLastVer != null ? sLastVer : "";
    }

    /**
     * True when no earlier version string is stored under 'lastappversion'; initStartFlags runs
     * first so that key reflects this start.
     */
    public static boolean isNewInstalled() {
        initStartFlags();
        String lastVersionCode = SettingFlags.getStringValue("lastappversion");
        return TextUtils.isEmpty(lastVersionCode);
    }

    /**
     * Resets per-launch state when the process outlives an app exit. The next initStartFlags
     * rereads storage, and because 'appversion' now matches, both install flags come back false.
     * sIsColdLaunch stays false so later starts in this process count as warm.
     */
    public static void onAppExit() {
        sStartFlagsInited = false;
        sIsStartAtFirstInstalled = false;
        sIsStartAtCoverInstalled = false;
        sIsColdLaunch = false;
        sMainActivityStartTime = -1L;
        sIsAppStarted = false;
        sStartType = -1;
        sIsAppStartFinished = false;
        sIsServicesInited = false;
        sIsAppStartFinishAfterTenSecond = false;
        sIsAppStartFinishAfterFiveSecond = false;
        sIsAppStartFinishAfterThreeSecond = false;
        sIsAppStartFinishAfterOneSecond = false;
    }

    public static boolean isLocalBuild() {
        return FP.eq("origin/hiyo-android_3.43.0_to_huawei_sdk_feature", "unknown");
    }

    /**
     * Decided from a fixed build string: treated as a release unless that string contains
     * SNAPSHOT.
     */
    public static boolean isReleaseBuild() {
        return !"origin/hiyo-android_3.43.0_to_huawei_sdk_feature".contains("SNAPSHOT");
    }

    /**
     * Writes only when sIsCrashedInLastRun is set, which covers a marker loaded at start and one
     * set by onCrash during this run.
     */
    public static void resetCrashedInLastRunFlag() {
        if (sIsCrashedInLastRun) {
            SettingFlags.setBoolean("crashinlastrun", false);
        }
    }

    /**
     * Persists the crash marker plus the game and room in use so the next start can report them;
     * initCrashedInLastRunFlag reads the marker back during resetAppStartedFlag.
     */
    public static void onCrash(String crashId, boolean isNative) {
        SettingFlags.setBoolean("crashinlastrun", true);
        if (StringUtils.isNotEmpty(sCurPlayingGameName)) {
            SettingFlags.setStringValue("gameincrash", sCurPlayingGameName);
        }
        if (StringUtils.isNotEmpty(getChannelId())) {
            SettingFlags.setStringValue("roomincrash", getChannelId());
        }
        MLog.error("RuntimeContext", "game:%s, room:%s, crashid %s isNative %d", sCurPlayingGameName == null ? "" : sCurPlayingGameName, getChannelId() == null ? "" : getChannelId(), crashId, isNative ? 1 : 0);
        sIsCrashedInLastRun = true;
    }

    static void initCrashedInLastRunFlag() {
        sIsCrashedInLastRun = SettingFlags.getBoolean("crashinlastrun", false);
    }

    public static long readInstallTime() {
        return SettingFlags.getLongValue("install_time", 0L);
    }

    /**
     * Records the game for crash reports and logs memory details at this boundary; onGameStoped
     * clears it.
     */
    public static void onGameStarted(String gameId) {
        sCurPlayingGameName = gameId;
        if (sIsDebuggable && MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", " onGameStarted:%s", gameId);
        }
        MemoryUtil.logForMemoryDetail("onGameStarted" + gameId);
    }

    public static String getCurPlayingGame() {
        return sCurPlayingGameName;
    }

    public static void onGameStoped() {
        sCurPlayingGameName = null;
        if (sIsDebuggable && MLog.isLogLevelBlowInfo()) {
            MLog.info("RuntimeContext", " onGameStoped");
        }
        MemoryUtil.logForMemoryDetail("onGameStoped");
    }

    /**
     * Parses the stored previous version and caches its code without the snapshot part. Nothing is
     * cached when nothing is stored or parsing fails, so the lookup repeats on each call until a
     * value is found.
     */
    public static String getLastAppVersion() {
        if (TextUtils.isEmpty(sLastAppVer)) {
            VersionUtil.Ver ver = null;
            initStartFlags();
            String verStrInfo = SettingFlags.getStringValue("lastappversion");
            if (StringUtils.isNotEmpty(verStrInfo)) {
                try {
                    ver = VersionUtil.getVerFromStr(verStrInfo);
                } catch (Exception e) {
                    ver = null;
                }
                if (ver != null) {
                    sLastAppVer = ver.getVersionCodeWithoutSnapshot();
                }
            }
        }
        return sLastAppVer != null ? sLastAppVer : "";
    }

    /**
     * Uses the class lock shared with setChannel and the synchronized cid setters; returns an
     * empty string when no main room is set.
     */
    public static synchronized String getVoiceRoomId() {
        return sMainChannel != null ? sMainChannel.voiceRoomId : "";
    }

    /**
     * Channel id and voice room id are the same value here.
     */
    public static String getChannelId() {
        return getVoiceRoomId();
    }

    public static ChannelHeartItem getCurMainChannel() {
        return sMainChannel;
    }

    public static ChannelHeartItem getCoexistenceChannel() {
        return sCoexistence;
    }

    /**
     * Stores the caller's object itself, not a copy, so later changes through the cid setters are
     * seen by anyone holding that item.
     */
    public static synchronized void setChannel(ChannelHeartItem channel) {
        if (channel == null) {
            sMainChannel = null;
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info("ChannelHeartItem_Main", "set to null");
            }
        } else {
            sMainChannel = channel;
            sMainChannel.logSelf("ChannelHeartItem_Main");
        }
    }

    public static synchronized void setCoexistenceChannel(ChannelHeartItem channel) {
        if (channel == null) {
            sCoexistence = null;
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info("ChannelHeartItem_Coexistence", "set to null");
            }
        } else {
            sCoexistence = channel;
            sCoexistence.logSelf("ChannelHeartItem_Coexistence");
        }
    }

    /**
     * Checks the main room before the coexisting one, so if both share an id the main one wins. An
     * empty id or no match gives null, which turns every cid setter into a no-op. The synchronized
     * callers hold the class lock while it reads both slots.
     */
    private static ChannelHeartItem getChannelItem(String cid) {
        if (StringUtils.isEmpty(cid)) {
            return null;
        }
        if (sMainChannel != null && StringUtils.equal(cid, sMainChannel.voiceRoomId)) {
            return sMainChannel;
        }
        if (sCoexistence != null && StringUtils.equal(cid, sCoexistence.voiceRoomId)) {
            return sCoexistence;
        }
        return null;
    }

    /**
     * getChannelPluginId reads only the main room, so setting the id for the coexisting room
     * changes that item alone.
     */
    public static synchronized void setChannelPluginId(String cid, String id) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.channelPluginId = id;
        }
    }

    public static synchronized String getChannelPluginId() {
        return sMainChannel != null ? sMainChannel.channelPluginId : "";
    }

    public static synchronized void setVoiceRoomInMic(String cid, boolean sVoiceRoomInMic) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.voiceRoomInMic = sVoiceRoomInMic;
        }
    }

    public static synchronized void setSeatIndex(String cid, int index) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.seatIndex = index;
        }
    }

    /**
     * Starts timing one activity in the matching room; an unknown room id is ignored.
     */
    public static synchronized void startRecord(String cid, int speaking) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.startRecord(speaking);
        }
    }

    public static synchronized void stopRecord(String cid, int speaking) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.stopRecord(speaking);
        }
    }

    public static synchronized void setPlayingBackgroundMusic(String cid, boolean isPlaying) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.isPlayingBackgroundMusic = isPlaying;
        }
    }

    public static synchronized boolean isChannelOpenVideo() {
        return sMainChannel != null && sMainChannel.channelOpenVideo;
    }

    public static synchronized void setChannelOpenVideo(String cid, boolean channelOpenVideo) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.channelOpenVideo = channelOpenVideo;
        }
    }

    public static void setSameCityChannel(String cid, boolean isSameCity) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.sameCityChannel = isSameCity;
        }
    }

    public static void setPkType(String cid, int channelPkType) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.pkType = channelPkType;
        }
    }

    public static void setChannelType(String cid, int channelType) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.channelType = channelType;
        }
    }

    /**
     * All three link-mic fields are written together after a single lookup.
     */
    public static void setLinkMicInfo(String cid, int linkMicType, long linkMicId, int linkMicUidType) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.linkMicType = linkMicType;
            item.linkMicId = linkMicId;
            item.linkMicUidType = linkMicUidType;
        }
    }

    /**
     * Debug builds count as gray, and so does the env-setting switch, whatever setInGrayFlag was
     * given.
     */
    public static boolean isInGray() {
        return sIsDebuggable || sIsInGray || SystemUtils.isShowEnvSetting();
    }

    public static void setInGrayFlag(boolean inGray) {
        sIsInGray = inGray;
    }

    public static boolean useOldRoom() {
        return sUseOldRoom;
    }

    public static boolean openVideoLiveOpt() {
        return true;
    }

    public static void setUseOldRoom(boolean userOldRoom) {
        sUseOldRoom = userOldRoom;
    }

    public static void setShowToast(boolean flag) {
        sShowToast = flag;
    }

    public static boolean isShowToast() {
        return sShowToast;
    }

    public static void setChannelTagId(String cid, String channelTagId) {
        ChannelHeartItem item = getChannelItem(cid);
        if (item != null) {
            item.channelTagId = channelTagId;
        }
    }

    /**
     * One joined room: ids, flags and link-mic details set through RuntimeContext, plus
     * per-activity timers. The timer maps are keyed by the TIME_RECORD_* constants.
     * recordStartTime holds the elapsedRealtime at which a running span began, with 0 meaning
     * stopped, and recordTime holds the banked milliseconds.
     */
    public static class ChannelHeartItem {
        protected String voiceRoomId = "";
        protected String lastVoiceRoomJoinSession = "";
        protected String channelPluginId = "";
        protected String channelTagId = "";
        protected String recommendToken = "";
        protected boolean voiceRoomInMic = false;
        protected boolean channelOpenVideo = false;
        protected boolean sameCityChannel = false;
        protected String subType;
        protected int pkType = 0;
        protected int linkMicType = 0;
        protected int linkMicUidType = 0;
        protected long linkMicId = 0;
        protected int channelType = 0;
        protected int seatIndex = -1;
        private SparseLongArray recordTime = new SparseLongArray();
        private SparseLongArray recordStartTime = new SparseLongArray();
        private boolean isPlayingBackgroundMusic = false;

        /**
         * Copies every field. The two timer maps are cloned while holding the source's monitor,
         * the lock its synchronized record methods use, so the pair is taken between updates; the
         * other fields are read without that lock.
         */
        public void copy(ChannelHeartItem itemToCopy) {
            this.voiceRoomId = itemToCopy.voiceRoomId;
            this.lastVoiceRoomJoinSession = itemToCopy.lastVoiceRoomJoinSession;
            this.channelPluginId = itemToCopy.channelPluginId;
            this.channelTagId = itemToCopy.channelTagId;
            this.recommendToken = itemToCopy.recommendToken;
            this.voiceRoomInMic = itemToCopy.voiceRoomInMic;
            this.channelOpenVideo = itemToCopy.channelOpenVideo;
            this.sameCityChannel = itemToCopy.sameCityChannel;
            this.subType = itemToCopy.subType;
            this.pkType = itemToCopy.pkType;
            this.linkMicType = itemToCopy.linkMicType;
            this.linkMicUidType = itemToCopy.linkMicUidType;
            this.linkMicId = itemToCopy.linkMicId;
            this.channelType = itemToCopy.channelType;
            this.seatIndex = itemToCopy.seatIndex;
            synchronized (itemToCopy) {
                this.recordTime = itemToCopy.recordTime.clone();
                this.recordStartTime = itemToCopy.recordStartTime.clone();
            }
            this.isPlayingBackgroundMusic = itemToCopy.isPlayingBackgroundMusic;
        }

        /**
         * Returns an empty string; logSelf is the way to print the fields.
         */
        @Override
        public String toString() {
            return "";
        }

        /**
         * Debug builds log the recommend token as well; other builds leave it out.
         */
        public void logSelf(String tag) {
            if (RuntimeContext.sIsDebuggable) {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(tag, "cid:%s,joinSession:%s,pluginId:%s,tagId:%s,token:%s,inMic:%d,openVideo:%d,sameCityChannel:%d,subType:%s,pkType:%d,linkMicType:%d,linkMicUidType:%d,linkMicId:%d,seatIndex:%d", this.voiceRoomId, this.lastVoiceRoomJoinSession, this.channelPluginId, this.channelTagId, this.recommendToken, this.voiceRoomInMic ? 1 : 0, this.channelOpenVideo ? 1 : 0, this.sameCityChannel ? 1 : 0, this.subType, this.pkType, this.linkMicType, this.linkMicUidType, this.linkMicId, this.seatIndex);
                }
            } else if (MLog.isLogLevelBlowInfo()) {
                MLog.info(tag, "cid:%s,joinSession:%s,pluginId:%s,tagId:%s,inMic:%d,openVideo:%d,sameCityChannel:%d,subType:%s,pkType:%d,linkMicType:%d,linkMicUidType:%d,linkMicId:%d,seatIndex:%d", this.voiceRoomId, this.lastVoiceRoomJoinSession, this.channelPluginId, this.channelTagId, this.voiceRoomInMic ? 1 : 0, this.channelOpenVideo ? 1 : 0, this.sameCityChannel ? 1 : 0, this.subType, this.pkType, this.linkMicType, this.linkMicUidType, this.linkMicId, this.seatIndex);
            }
        }

        public String getRoomId() {
            return this.voiceRoomId;
        }

        public String getSubType() {
            return this.subType;
        }

        public String getChannelTagId() {
            return this.channelTagId;
        }

        public String getRecommendToken() {
            return this.recommendToken;
        }

        public boolean isSameCityChannel() {
            return this.sameCityChannel;
        }

        public boolean isChannelOpenVideo() {
            return this.channelOpenVideo;
        }

        public boolean isVoiceRoomInMic() {
            return this.voiceRoomInMic;
        }

        public String getLastVoiceRoomJoinSession() {
            return this.lastVoiceRoomJoinSession;
        }

        public String getChannelPluginId() {
            return this.channelPluginId;
        }

        public int getPkType() {
            return this.pkType;
        }

        public int getLinkMicType() {
            return this.linkMicType;
        }

        public int getLinkMicUidType() {
            return this.linkMicUidType;
        }

        public int getChannelType() {
            return this.channelType;
        }

        public long getLinkMicId() {
            return this.linkMicId;
        }

        public int getSeatIndex() {
            return this.seatIndex;
        }

        /**
         * Returns the time banked so far, including a span still running, and resets the bank to
         * zero. A running span is restarted at now so it keeps counting after the reset; a stopped
         * timer stays stopped. Example: 5,000 ms banked and a span started at 100,000 read at
         * 103,000 returns 8,000, leaving the bank 0 and the start 103,000.
         */
        public synchronized long consumeRecordTime(int speaking) {
            long preStartTime = this.recordStartTime.get(speaking, 0L);
            if (preStartTime == 0) {
                return stopRecord(speaking, true);
            }
            return startRecord(speaking, true);
        }

        public synchronized void startRecord(int speaking) {
            startRecord(speaking, false);
        }

        public synchronized void stopRecord(int speaking) {
            stopRecord(speaking, false);
        }

        /**
         * Closes any open span into the bank and opens a new one at now, so a repeated start loses
         * no time. Returns the bank including the closed span; when consuming, the stored bank is
         * set to 0 instead.
         */
        private long startRecord(int speaking, boolean isConsume) {
            long tempTime;
            long preStartTime = this.recordStartTime.get(speaking, 0L);
            // elapsedRealtime keeps counting during deep sleep, unlike the uptime clock used for
            // foreground time.
            long nextStartTime = SystemClock.elapsedRealtime();
            if (preStartTime == 0) {
                tempTime = 0;
            } else {
                tempTime = nextStartTime - preStartTime;
            }
            this.recordStartTime.put(speaking, nextStartTime);
            long preSpeakingTime = this.recordTime.get(speaking, 0L);
            this.recordTime.put(speaking, isConsume ? 0L : preSpeakingTime + tempTime);
            return preSpeakingTime + tempTime;
        }

        /**
         * Adds the open span, if any, to the bank and marks the timer stopped with 0, so a second
         * stop adds nothing. Example: 2,000 banked and a span started at 50,000 stopped at 54,000
         * gives 6,000.
         */
        private long stopRecord(int speaking, boolean isConsume) {
            long tempTime;
            long preStartTime = this.recordStartTime.get(speaking, 0L);
            long currentTime = SystemClock.elapsedRealtime();
            if (preStartTime == 0) {
                tempTime = 0;
            } else {
                tempTime = currentTime - preStartTime;
            }
            this.recordStartTime.put(speaking, 0L);
            long preSpeakingTime = this.recordTime.get(speaking, 0L);
            this.recordTime.put(speaking, isConsume ? 0L : preSpeakingTime + tempTime);
            return preSpeakingTime + tempTime;
        }

        public boolean isPlayingBackgroundMusic() {
            return this.isPlayingBackgroundMusic;
        }
    }

    /**
     * A plain in-memory flag with no persistence; onAppExit does not reset it.
     */
    public static boolean isAdABTest() {
        return sAdABTest;
    }

    public static void setAdABTest(boolean mAdABTest) {
        sAdABTest = mAdABTest;
    }
}
