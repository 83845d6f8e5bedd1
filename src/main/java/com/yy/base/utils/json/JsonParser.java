package com.yy.base.utils.json;

import com.google.gson.Gson;

/**
 * The shared Gson instance.
 */
public class JsonParser {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
