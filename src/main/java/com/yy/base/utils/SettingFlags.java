/*
 * Reads and writes typed values in one private SharedPreferences file named setting_flags. Every
 * getter and setter goes through getPref, which caches the preferences object and reopens it when
 * the application context object changes. Getters fall back to the given default when the stored
 * value has another type; setters write with apply.
 */
package com.yy.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.base.env.RuntimeContext;

/**
 * Key/value settings kept in the SharedPreferences of RuntimeContext.sApplicationContext.
 * Until the application context is set, reads give the default and writes are dropped.
 */
public class SettingFlags {
    private static final String PREF_NAME = "setting_flags";
    /**
     * sPref and sPrefContext form a pair: the context is compared by identity, so a replaced
     * application context makes getPref open the preferences again.
     */
    private static volatile SharedPreferences sPref;
    private static volatile Context sPrefContext;

    public static boolean hasInited() {
        return getPref() != null;
    }

    private static SharedPreferences getPref() {
        Context context = RuntimeContext.sApplicationContext;
        if (context == null) {
            return null;
        }
        // The unlocked check lets most calls skip the lock; the recheck under the lock keeps two
        // threads from both reloading.
        if (sPref == null || sPrefContext != context) {
            synchronized (SettingFlags.class) {
                if (sPref == null || sPrefContext != context) {
                    sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    sPrefContext = context;
                }
            }
        }
        return sPref;
    }

    private static SharedPreferences.Editor edit() {
        SharedPreferences pref = getPref();
        return pref != null ? pref.edit() : null;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = getPref();
        try {
            // getBoolean throws ClassCastException when the key holds another type, for example an
            // int written by setIntValue; that case also yields defValue.
            return pref != null ? pref.getBoolean(key, defValue) : defValue;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // an immediate read sees the new value.
            editor.putBoolean(key, value).apply();
        }
    }

    public static int getIntValue(String key, int defValue) {
        SharedPreferences pref = getPref();
        try {
            return pref != null ? pref.getInt(key, defValue) : defValue;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void setIntValue(String key, int value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putInt(key, value).apply();
        }
    }

    public static long getLongValue(String key, long defValue) {
        SharedPreferences pref = getPref();
        try {
            return pref != null ? pref.getLong(key, defValue) : defValue;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void setLongValue(String key, long value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putLong(key, value).apply();
        }
    }

    public static String getStringValue(String key) {
        // A missing key reads as the empty string.
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String defValue) {
        SharedPreferences pref = getPref();
        try {
            return pref != null ? pref.getString(key, defValue) : defValue;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void setStringValue(String key, String value) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putString(key, value).apply();
        }
    }

    public static void removeKey(String key) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            // After removal, every getter returns its caller's default for this key.
            editor.remove(key).apply();
        }
    }
}
