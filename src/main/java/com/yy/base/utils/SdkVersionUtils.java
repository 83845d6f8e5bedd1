package com.yy.base.utils;

import android.os.Build;

public class SdkVersionUtils {

    public static boolean hasR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 10 (Q) and above: apps save shared media through MediaStore. */
    public static boolean hasScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
