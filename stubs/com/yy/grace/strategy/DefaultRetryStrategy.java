package com.yy.grace.strategy;

import com.yy.grace.Request;

import java.io.IOException;

/**
 * Stand-in for the maker's Grace HTTP library (not served): decides whether a failed request is
 * sent again, and how many times at most.
 */
public class DefaultRetryStrategy {
    /**
     * code is the HTTP status of a failed response, or -1 when none came back. A server error
     * (5xx) or an I/O failure is retried; a client error (4xx) or a body that could not be read
     * as its type is not.
     */
    public boolean enableRetry(int code, Throwable throwable, Request.Group group) {
        if (code > 0) {
            return code >= 500;
        }
        return throwable instanceof IOException;
    }

    public int retryTimes() {
        return 1;
    }
}
