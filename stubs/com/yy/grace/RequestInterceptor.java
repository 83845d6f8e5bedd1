package com.yy.grace;

/**
 * Stand-in for the maker's Grace HTTP library (not served): the app's hook that may change every
 * request (headers, url...) before it is sent.
 */
public interface RequestInterceptor {
    okhttp3.Request intercept(okhttp3.Request request);
}
