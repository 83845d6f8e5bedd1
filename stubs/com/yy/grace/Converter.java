package com.yy.grace;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * Stand-in for the maker's Grace HTTP library (not served): turns a response body into T.
 */
public interface Converter<T> {
    T convert(Request<T> request, ResponseBody body, Callback<T> callback) throws IOException;

    interface Factory {
        /** The converter for bodies of this type, or null when this factory does not take it. */
        Converter<?> converter(Type type);
    }
}
