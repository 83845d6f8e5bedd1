package com.yy.base.env;

/** Constants chosen by the app's build. */
public class TargetBuildConstant {
    /** 1: HTTP/2 allowed; 2: HTTP/1.1 only. */
    public static int enableHttp2 = 1;
}
