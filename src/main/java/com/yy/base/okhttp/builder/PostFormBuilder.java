/*
 * Builds POST calls whose body is a url-encoded form of the params in insertion order; with no
 * params the form is empty.
 */
package com.yy.base.okhttp.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * POST of a url-encoded form made of the params.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    /**
     * A repeated key keeps only its last value, so the form never has duplicate fields.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public PostFormBuilder(OkHttpClient client) {
        super(client);
    }

    public PostFormBuilder addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }

    @Override
    protected RequestBody body() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return form.build();
    }
}
