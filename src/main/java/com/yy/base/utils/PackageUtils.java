/*
 * Checks a package's ApplicationInfo for FLAG_EXTERNAL_STORAGE using the application context's
 * PackageManager.
 */
package com.yy.base.utils;

import android.content.pm.ApplicationInfo;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

public class PackageUtils {

    /**
     * 应用是否安装在 SDCARD 上；包不存在时返回 false
     */
    public static boolean isInstallOnSDCard(String packageName) {
        try {
            ApplicationInfo info = RuntimeContext.sApplicationContext.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            // A bit test, so other flags set alongside this one do not change the result.
            return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } catch (Exception e) {
            MLog.error("PackageUtils", "isInstallOnSDCard " + packageName, e);
            return false;
        }
    }
}
