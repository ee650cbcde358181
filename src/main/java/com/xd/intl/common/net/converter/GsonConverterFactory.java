package com.xd.intl.common.net.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Converter;
import com.taptap.skynet.retrofit2.Retrofit;
import com.xd.intl.common.net.client.convert.RespInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Converts the backend's replies. An API reply is the envelope {"code": 200, "data": ...} (an
 * error: {"code": n, "error_msg": ..., "detail": ...}); the interceptors see the envelope, then its
 * data becomes the result. A reply that is no such envelope (a plain JSON file) is converted whole,
 * and a String result gets the raw text. Request bodies go out as JSON.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson;
    private final List<RespInterceptor> respInterceptors;

    private GsonConverterFactory(Gson gson, List<RespInterceptor> respInterceptors) {
        this.gson = gson;
        this.respInterceptors = respInterceptors;
    }

    public static GsonConverterFactory create() {
        // No interceptors: even an envelope with an error code is unwrapped and its data
        // converted.
        return create(new Gson(), Collections.<RespInterceptor>emptyList());
    }

    public static GsonConverterFactory create(Gson gson, List<RespInterceptor> respInterceptors) {
        return new GsonConverterFactory(gson, respInterceptors);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            // String results skip parsing, so text that is not JSON comes back unchanged.
            return ResponseBody::string;
        }
        return body -> {
            // Reads the whole body into memory; invalid JSON throws JsonSyntaxException and fails
            // the call.
            JsonElement json = JsonParser.parseString(body.string());
            // Only an object with a "code" key counts as an envelope; arrays and other objects are
            // converted whole.
            if (json.isJsonObject() && json.getAsJsonObject().has("code")) {
                JsonObject envelope = json.getAsJsonObject();
                // Run in list order; the first one to throw fails the call, and the rest are
                // skipped.
                for (RespInterceptor respInterceptor : respInterceptors) {
                    respInterceptor.intercept(envelope);
                }
                // A missing "data" key gives null here, and fromJson then returns a null result.
                json = envelope.get("data");
            }
            return gson.fromJson(json, type);
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Serializes with the declared type, so generic bodies keep their element types.
        return value -> RequestBody.create(MEDIA_TYPE_JSON, gson.toJson(value, type));
    }
}
