/*
 * Converts a Retrofit request body to UTF-8 JSON. JSONObject and String values bypass Gson and are
 * sent as their own text, which is how the routes' String bodies, built from JSONObject, reach the
 * server unquoted. Any other type is serialized with the adapter given at construction.
 */
package com.branelin.sdk.network.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONObject;

final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Used only to create the JsonWriter, so this Gson's settings, such as HTML escaping and null
     * handling, shape the output.
     */
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        // JSONObject and String bodies skip Gson and are sent as their text, so a String must
        // already be JSON: "abc" is sent as abc, not as a quoted string.
        if (value != null && value instanceof JSONObject){
            return RequestBody.create(MEDIA_TYPE, ((JSONObject)value).toString());
        } else if (value != null && value instanceof String){
            return RequestBody.create(MEDIA_TYPE, (String) value);
        }

        // An in-memory Okio buffer collects the encoded bytes before the body is made.
        Buffer buffer = new Buffer();
        // The encoder charset matches the UTF-8 declared in the media type.
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the writer into the buffer; reading the buffer before this could give a
        // truncated body.
        jsonWriter.close();
        // readByteString drains the buffer into an immutable copy, so the request body does not
        // depend on the buffer afterwards.
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
