/*
 * Builds POST calls whose body is a byte array with a media type. When content is never set, the
 * body is empty.
 */
package com.yy.base.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * POST of bytes, "application/octet-stream" unless a media type is given.
 */
public class PostByteBuilder extends OkHttpRequestBuilder<PostByteBuilder> {
    /**
     * Starts empty so body() has an array even if content() is never called; pass a non-null
     * array.
     */
    private byte[] mContent = new byte[0];
    private MediaType mMediaType = MediaType.get("application/octet-stream");

    public PostByteBuilder(OkHttpClient client) {
        super(client);
    }

    public PostByteBuilder content(byte[] content) {
        mContent = content;
        return this;
    }

    public PostByteBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected RequestBody body() {
        return RequestBody.create(mContent, mMediaType);
    }
}
