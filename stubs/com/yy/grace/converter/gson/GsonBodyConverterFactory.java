package com.yy.grace.converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.yy.grace.Converter;

import java.lang.reflect.Type;

/**
 * Stand-in for the maker's Grace HTTP library (not served): reads a JSON body as the request's
 * body type.
 */
public class GsonBodyConverterFactory implements Converter.Factory {
    private final Gson gson;

    public GsonBodyConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<?> converter(Type type) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return (request, body, callback) -> adapter.fromJson(body.charStream());
    }
}
