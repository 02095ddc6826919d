/*
 * Plugs Gson into Retrofit as the converter for request and response bodies, looking up a Gson
 * TypeAdapter for each declared type and wrapping it in the matching body converter class. The
 * no-argument create builds a Gson that reads SDKServerRespone through a hand-written
 * deserializer, so any endpoint declared to return that type gets a state object plus the data
 * field as raw JSON text. create(Gson) accepts any other configured instance instead.
 */
package com.branelin.sdk.network.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerResponeState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A {@linkplain Converter.Factory converter} which uses Gson for JSON.
 */
public final class GsonConverterFactory extends Converter.Factory {

    /**
     * Create an instance whose {@link Gson} parses {@link SDKServerRespone} with a custom deserializer.
     */
    public static GsonConverterFactory create() {
        // The deserializer is registered only for SDKServerRespone; every other type keeps Gson's
        // default handling.
        return create(new GsonBuilder()
                .registerTypeAdapter(SDKServerRespone.class, new JsonDeserializer() {
                    public SDKServerRespone parseResponse(JsonElement json, Type typeOfT,
                                                           JsonDeserializationContext context) {
                        SDKServerRespone response = new SDKServerRespone();
                        SDKServerResponeState state = new SDKServerResponeState();
                        // getAsJsonObject throws IllegalStateException when the body is not a JSON
                        // object, so an array or bare value fails deserialization here.
                        JsonObject jsonObject = json.getAsJsonObject();
                        JsonElement jsonState = jsonObject.get("state");
                        // Without a "state" key the response keeps a null state, which
                        // SDKRetrofitHelper.isSuccess treats as failure.
                        if (jsonState != null) {
                            JsonObject stateObject = jsonState.getAsJsonObject();
                            JsonElement code = stateObject.get("code");
                            if (code != null) {
                                try {
                                    // If getAsInt throws, the code is read as text and parsed, and
                                    // a NumberFormatException from that parse escapes the
                                    // deserializer; with no "code" key the state keeps its default
                                    // of -1.
                                    state.setCode(code.getAsInt());
                                } catch (Throwable tr) {
                                    state.setCode(Integer.parseInt(code.getAsString()));
                                }
                            }
                            JsonElement msg = stateObject.get("msg");
                            if (msg != null) {
                                state.setMsg(msg.getAsString());
                            }
                            response.setState(state);
                        }
                        JsonElement data = jsonObject.get("data");
                        if (data != null) {
                            // data is kept as JSON text rather than bound to a type:
                            // {"data":{"id":5}} stores the string {"id":5}, and a string value
                            // keeps its quotes. With no "data" key the field stays the empty
                            // string.
                            response.setData(data.toString());
                        }
                        return response;
                    }

                    @Override
                    public Object deserialize(JsonElement json, Type typeOfT,
                                              JsonDeserializationContext context) {
                        return parseResponse(json, typeOfT, context);
                    }
                }).create());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static GsonConverterFactory create(Gson gson) {
        // A null Gson is rejected here rather than failing later on the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                         Retrofit retrofit) {
        // Gson resolves the adapter for the exact declared type, so with the no-argument create an
        // SDKServerRespone return type goes through the deserializer above.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                       Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
