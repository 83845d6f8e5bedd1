package com.yy.base.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * PUT, DELETE or PATCH (OkHttpUtils.METHOD) with an optional text body, "text/plain;charset=utf-8"
 * unless a media type is given. PUT and PATCH without content send an empty body.
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {
    private final String mMethod;
    private String mContent;
    private MediaType mMediaType = MediaType.get("text/plain;charset=utf-8");

    public OtherRequestBuilder(OkHttpClient client, String method) {
        super(client);
        mMethod = method;
    }

    public OtherRequestBuilder content(String content) {
        mContent = content;
        return this;
    }

    public OtherRequestBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    @Override
    protected String method() {
        return mMethod;
    }

    @Override
    protected RequestBody body() {
        if (mContent != null) {
            return RequestBody.create(mContent, mMediaType);
        }
        boolean needsBody = "PUT".equals(mMethod) || "PATCH".equals(mMethod);
        return needsBody ? RequestBody.create(new byte[0], null) : null;
    }
}
