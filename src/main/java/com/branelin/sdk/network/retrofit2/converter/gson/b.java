package com.branelin.sdk.network.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Response-body converter: reads the body with the adapter that {@link GsonConverterFactory} looked up.
 */
final class b<T> implements Converter<ResponseBody, T> {
    private final Gson a;
    private final TypeAdapter<T> b;

    b(Gson gson, TypeAdapter<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = a.newJsonReader(value.charStream());
        try {
            return b.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
