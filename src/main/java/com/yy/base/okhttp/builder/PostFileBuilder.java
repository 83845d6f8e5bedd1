/*
 * Builds POST calls whose body is a file's content with a media type.
 */
package com.yy.base.okhttp.builder;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * POST of a file's content, "application/octet-stream" unless a media type is given.
 */
public class PostFileBuilder extends OkHttpRequestBuilder<PostFileBuilder> {
    /**
     * Must be set through file() before build(), because body() hands it straight to
     * RequestBody.create.
     */
    private File mFile;
    private MediaType mMediaType = MediaType.get("application/octet-stream");

    public PostFileBuilder(OkHttpClient client) {
        super(client);
    }

    public PostFileBuilder file(File file) {
        mFile = file;
        return this;
    }

    public PostFileBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected RequestBody body() {
        // OkHttp reads the file when the request body is written, not here.
        return RequestBody.create(mFile, mMediaType);
    }
}
