/*
 * Looks up strings and drawables by resource id, so RuntimeContext.sApplicationContext must be set
 * before any call.
 */
package com.yy.base.utils;

import android.graphics.drawable.Drawable;

import com.yy.base.env.RuntimeContext;

/** Resources of the application context. */
public class ResourceUtils {

    public static String getString(int id) {
        return RuntimeContext.sApplicationContext.getResources().getString(id);
    }

    public static Drawable getDrawable(int id) {
        return RuntimeContext.sApplicationContext.getDrawable(id);
    }
}
