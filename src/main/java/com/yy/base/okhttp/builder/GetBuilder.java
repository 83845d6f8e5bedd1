/*
 * Builds GET calls with no body, appending the params to the url as query parameters in insertion
 * order.
 */
package com.yy.base.okhttp.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * GET; params are added to the url's query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    /**
     * Insertion-ordered; putting a key again replaces its value and keeps its first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public GetBuilder(OkHttpClient client) {
        super(client);
    }

    public GetBuilder addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    @Override
    protected String buildUrl() {
        // HttpUrl.get throws for a url that is not http or https. Query parameters already in the
        // url are kept, and the params are appended after them with HttpUrl's encoding.
        HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        return url.build().toString();
    }

    @Override
    protected String method() {
        return "GET";
    }

    @Override
    protected RequestBody body() {
        return null;
    }
}
