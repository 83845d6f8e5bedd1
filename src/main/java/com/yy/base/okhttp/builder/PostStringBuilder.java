/*
 * Builds POST calls carrying a text body with a media type; the text defaults to empty.
 */
package com.yy.base.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * POST of a text, "text/plain;charset=utf-8" unless a media type is given.
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String mContent = "";
    private MediaType mMediaType = MediaType.get("text/plain;charset=utf-8");

    public PostStringBuilder(OkHttpClient client) {
        super(client);
    }

    public PostStringBuilder content(String content) {
        mContent = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected RequestBody body() {
        // OkHttp encodes the text with the media type's charset, which is UTF-8 by default here.
        return RequestBody.create(mContent, mMediaType);
    }
}
