package com.yy.grace;

/**
 * Stand-in for the maker's Grace HTTP library (not served): a successful response's converted body.
 */
public final class Response<T> {
    private final T body;

    Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
