package com.yy.base.utils;

public class SystemUtils {
    /** The setting that turns on the test-environment mode. */
    public static final String KEY_SHOW_ENV_SETTING = "key_show_env_setting";

    /** The test-environment mode (extra logging and checks); off unless the setting is on. */
    public static boolean isShowEnvSetting() {
        return SettingFlags.getBoolean(KEY_SHOW_ENV_SETTING, false);
    }
}
