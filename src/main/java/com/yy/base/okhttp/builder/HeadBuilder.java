/*
 * Builds HEAD calls. The method name comes from OkHttpUtils.METHOD.HEAD and the body is always
 * null, so only url, tag and headers matter.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.OkHttpUtils;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * HEAD: url and headers only.
 */
public class HeadBuilder extends OkHttpRequestBuilder<HeadBuilder> {
    public HeadBuilder(OkHttpClient client) {
        super(client);
    }

    @Override
    protected String method() {
        return OkHttpUtils.METHOD.HEAD;
    }

    @Override
    protected RequestBody body() {
        return null;
    }
}
