package com.yy.grace;

/**
 * Stand-in for the maker's Grace HTTP library (not served): one request, run by {@link Grace}.
 */
public final class Call<T> {
    private final Grace grace;
    private final Request<T> request;

    Call(Grace grace, Request<T> request) {
        this.grace = grace;
        this.request = request;
    }

    /** Runs the request on the Grace executor; the callback is told there. */
    public void enqueue(Callback<T> callback) {
        grace.enqueue(this, request, callback);
    }
}
