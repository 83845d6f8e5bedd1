package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public class ResolutionUtils {
    /** dp to whole pixels, rounded, by the application's screen density. */
    public static int dip2Px(float dpValue) {
        float density = RuntimeContext.sApplicationContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
