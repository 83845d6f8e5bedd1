package com.yy.base.dynamicswitch;

import com.yy.base.utils.SettingFlags;

/**
 * Switches the server can turn at run time, kept in settings. useHttp ("image_use_http", off by
 * default) keeps image URLs on http until the https strategy has switched them over.
 */
public class DynamicSwitchFactory {
    public interface IDynamicSwitch {
        boolean useHttp();
    }

    private static final IDynamicSwitch sSwitch =
            () -> SettingFlags.getBoolean("image_use_http", false);

    public static IDynamicSwitch getIDynamicSwitch() {
        return sSwitch;
    }
}
