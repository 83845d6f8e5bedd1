package com.yy.base.okhttp.builder;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * What every request builder holds: the client, url, tag (OkHttpUtils.cancelTag matches it) and
 * headers. build() gives the client's Call for the request.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected final OkHttpClient mClient;
    protected String mUrl;
    protected Object mTag;
    protected final Headers.Builder mHeaders = new Headers.Builder();

    protected OkHttpRequestBuilder(OkHttpClient client) {
        mClient = client;
    }

    @SuppressWarnings("unchecked")
    public T url(String url) {
        mUrl = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T tag(Object tag) {
        mTag = tag;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String name, String value) {
        mHeaders.add(name, value);
        return (T) this;
    }

    protected abstract String method();

    /** The request body, or null for a request without one. */
    protected abstract RequestBody body();

    protected String buildUrl() {
        return mUrl;
    }

    public Call build() {
        Request request = new Request.Builder()
                .url(buildUrl())
                .headers(mHeaders.build())
                .tag(mTag)
                .method(method(), body())
                .build();
        return mClient.newCall(request);
    }
}
