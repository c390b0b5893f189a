/*
 * Holds one Retrofit instance built from an HttpConfig, recreating it whenever a different config
 * object is passed in. Every response body is converted by Gson and then checked for the envelope
 * code. An optional interceptor moves tagged requests from the configured base URL to another base
 * URL. The config is read only at construction, so later changes to the same config object are not
 * picked up.
 */
package com.elrorio.framework.http;

import com.elrorio.framework.ApiRespons;
import com.elrorio.framework.exception.ApiException;
import com.elrorio.framework.http.config.HttpConfig;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client (Gson, RxJava2, OkHttp) from an HttpConfig. Responses whose envelope
 * code is not 200 are delivered as ApiException through onError.
 */
public class HttpClient {

    /**
     * Shared across callers; reads and writes happen only inside the synchronized getInstance.
     */
    private static HttpClient instance;

    private final HttpConfig config;
    private final Retrofit retrofit;

    private HttpClient(HttpConfig config) {
        this.config = config;
        // A single timeout value, in milliseconds, is used for connect, read and write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(config.getHttpCache())
                .connectTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getTimeout(), TimeUnit.MILLISECONDS);
        // With no header tag configured, requests are never rewritten.
        if (config.getUrlHeaderTag() != null) {
            builder.addInterceptor(new BaseUrlInterceptor(config.getBaseUrl(), config.getUrlHeaderTag()));
        }
        // This factory is the only converter, so every request and response body goes through it.
        retrofit = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .client(builder.build())
                .addConverterFactory(new ApiResponsConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Returns the shared client. It is built on the first call and rebuilt when a different
     * config is passed; passing the same config again returns the existing client.
     */
    public static synchronized HttpClient getInstance(HttpConfig config) {
        // The check is by identity, so an equal but distinct config object still causes a rebuild.
        if (instance == null || instance.config != config) {
            instance = new HttpClient(config);
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /** Gson conversion, plus a check of the envelope code on every ApiRespons body. */
    private static final class ApiResponsConverterFactory extends Converter.Factory {
        private static final int SUCCESS_CODE = 200;
        private final GsonConverterFactory gson = GsonConverterFactory.create();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // Gson does the parsing; the wrapper adds the code check only after parsing succeeds.
            final Converter<ResponseBody, ?> delegate = gson.responseBodyConverter(type, annotations, retrofit);
            return (Converter<ResponseBody, Object>) body -> {
                Object value = delegate.convert(body);
                // Bodies that are not ApiRespons, such as plain DTOs, are returned without any
                // code check.
                if (value instanceof ApiRespons) {
                    ApiRespons<?> respons = (ApiRespons<?>) value;
                    if (respons.getCode() != SUCCESS_CODE) {
                        // Thrown from inside conversion, so Retrofit raises it as the call's error
                        // instead of returning a value.
                        throw new ApiException(respons.getCode(), respons.getMsg());
                    }
                }
                return value;
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Request bodies get plain Gson serialization with no extra handling.
            return gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }
    }

    /** Sends a request that carries the tag header to the base URL given in that header. */
    private static final class BaseUrlInterceptor implements Interceptor {
        private final String baseUrl;
        private final String tag;

        BaseUrlInterceptor(String baseUrl, String tag) {
            this.baseUrl = HttpUrl.get(baseUrl).toString();
            this.tag = tag;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The tag is used as a header name, and its value is the replacement base URL.
            String newBase = request.header(tag);
            if (newBase == null) {
                return chain.proceed(request);
            }
            // The tag header is stripped in every case, so it never reaches the server.
            Request.Builder builder = request.newBuilder().removeHeader(tag);
            String url = request.url().toString();
            HttpUrl target = HttpUrl.parse(newBase);
            if (target != null && url.startsWith(baseUrl)) {
                builder.url(target.toString() + url.substring(baseUrl.length()));
            }
            return chain.proceed(builder.build());
        }
    }
}
