package com.yy.grace;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * Stand-in for the maker's Grace HTTP library (not served): a request whose body type T is read
 * from the anonymous Builder subclass the caller creates ({@code new Request.Builder<File>() {}}).
 */
public final class Request<T> {
    /** The business scene a request belongs to; the retry strategy is told it. */
    public interface Group {
    }

    private final okhttp3.Request request;
    private final String filePath;
    private final Group group;
    private final Type type;

    private Request(Builder<T> b) {
        HttpUrl.Builder url = HttpUrl.get(b.url).newBuilder();
        for (Map.Entry<String, String> e : b.queryParams.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(url.build());
        for (Map.Entry<String, String> e : b.headers.entrySet()) {
            rb.addHeader(e.getKey(), e.getValue());
        }
        if (b.formParams != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : b.formParams.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            rb.method(b.method, form.build());
        } else {
            rb.method(b.method, null);
        }
        request = rb.build();
        filePath = b.filePath;
        group = b.group;
        type = b.type;
    }

    okhttp3.Request raw() {
        return request;
    }

    /** Where a File body is written. */
    public String filePath() {
        return filePath;
    }

    Group group() {
        return group;
    }

    Type type() {
        return type;
    }

    public static class Builder<T> {
        private final Type type;
        private String method = "GET";
        private String url;
        private Map<String, String> formParams;
        private final Map<String, String> queryParams = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String filePath;
        private Group group;

        public Builder() {
            Type sup = getClass().getGenericSuperclass();
            type = sup instanceof ParameterizedType
                    ? ((ParameterizedType) sup).getActualTypeArguments()[0] : String.class;
        }

        public Builder<T> get() {
            method = "GET";
            formParams = null;
            return this;
        }

        /** A method with a form body made of params. */
        public Builder<T> method(String method, Map<String, String> params) {
            this.method = method;
            formParams = new LinkedHashMap<>(params);
            return this;
        }

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> addQueryParam(Map<String, String> params) {
            if (params != null) {
                queryParams.putAll(params);
            }
            return this;
        }

        public Builder<T> addHeader(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder<T> filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder<T> group(Group group) {
            this.group = group;
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
