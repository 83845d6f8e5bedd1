/*
 * Wraps Context.getSystemService with typed getters for common platform services, so every lookup
 * passes through one private method. That method first reports the requested service name to an
 * optional static listener. When SystemUtils.isShowEnvSetting() returns true, it then records a
 * PerfActionLog entry named "IPC_" plus the name, and finally performs the real lookup on the
 * given context. Lookups are reported only after a listener has been set via
 * setOnMonitorSystemServiceOperate.
 */
package com.yy.base.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import com.yy.base.logger.perf.PerfActionLog;

public class SystemServiceUtils {
    /**
     * One process-wide listener: a later setter call replaces the earlier one, and setting null
     * turns reporting off.
     */
    private static OnMonitorSystemServiceOperate mOnMonitorSystemServiceOperate;

    public static void setOnMonitorSystemServiceOperate(OnMonitorSystemServiceOperate onMonitorSystemServiceOperate) {
        mOnMonitorSystemServiceOperate = onMonitorSystemServiceOperate;
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)getSystemService(context, Context.NOTIFICATION_SERVICE);
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager)getSystemService(context, Context.AUDIO_SERVICE);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager)getSystemService(context, Context.ALARM_SERVICE);
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager)getSystemService(context, Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the legacy android.text.ClipboardManager type; getClipboardManager2 casts the same
     * CLIPBOARD_SERVICE result to android.content.ClipboardManager instead.
     */
    public static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager)getSystemService(context, Context.CLIPBOARD_SERVICE);
    }

    public static android.content.ClipboardManager getClipboardManager2(Context context) {
        return (android.content.ClipboardManager)getSystemService(context, Context.CLIPBOARD_SERVICE);
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater)getSystemService(context, Context.LAYOUT_INFLATER_SERVICE);
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager)getSystemService(context, Context.WINDOW_SERVICE);
    }

    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager)getSystemService(context, Context.ACTIVITY_SERVICE);
    }

    public static AppOpsManager getAppOpsManager(Context context) {
        return (AppOpsManager)getSystemService(context, Context.APP_OPS_SERVICE);
    }

    public static SensorManager getSensorManager(Context context) {
        return (SensorManager)getSystemService(context, Context.SENSOR_SERVICE);
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager)getSystemService(context, Context.POWER_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager)getSystemService(context, Context.CONNECTIVITY_SERVICE);
    }

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager)getSystemService(context, Context.WIFI_SERVICE);
    }

    public static LocationManager getLocationManager(Context context) {
        return (LocationManager)getSystemService(context, Context.LOCATION_SERVICE);
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager)getSystemService(context, Context.INPUT_METHOD_SERVICE);
    }

    public static Vibrator getVibrator(Context context) {
        return (Vibrator)getSystemService(context, Context.VIBRATOR_SERVICE);
    }

    public static AccessibilityManager getAccessibilityManager(Context context) {
        return (AccessibilityManager)getSystemService(context, Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Each typed getter casts the Object returned here; a null result from the context passes
     * through the cast as null, while an object of another type would make the getter throw
     * ClassCastException.
     */
    private static Object getSystemService(Context context, String name) {
        if (mOnMonitorSystemServiceOperate != null) {
            // Reported before the lookup, so the listener sees the request even if the lookup
            // itself throws.
            mOnMonitorSystemServiceOperate.onGetSystemService(name);
        }
        if (SystemUtils.isShowEnvSetting()) {
            // For example, getAudioManager records "IPC_audio", since Context.AUDIO_SERVICE is the
            // string "audio".
            PerfActionLog.add("IPC_" + name);
        }
        return context.getSystemService(name);
    }

    /**
     * Receives the Context service-name constant that was requested, such as
     * Context.WINDOW_SERVICE, on whichever thread called the getter.
     */
    public interface OnMonitorSystemServiceOperate {
        void onGetSystemService(String systemServiceName);
    }
}
