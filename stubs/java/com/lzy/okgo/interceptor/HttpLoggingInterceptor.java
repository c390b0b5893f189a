// Stand-in for OkGo 3 (com.lzy.okgo), written for this app: only the members it calls.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request and response through java.util.logging (logger named by the tag) at the
 * colour level. BODY adds headers and bodies; a body is logged only when it is text (text/*,
 * json, xml, form) and at most 4 KiB of it, so downloads pass through untouched.
 */
public class HttpLoggingInterceptor implements Interceptor {
    /**
     * Text bodies are logged only up to 4096 bytes in this stub, and a request body that is larger
     * or of unknown length is left out, while OkGo's interceptor reads and logs the whole text
     * body.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MAX_BODY = 4096;

    /**
     * Only NONE and BODY exist in this stub; OkGo's Level also has BASIC and HEADERS.
     */
    public enum Level {
        NONE,
        BODY
    }

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        if (level == null) {
            throw new NullPointerException("printLevel == null");
        }
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) {
            return chain.proceed(request);
        }
        logRequest(request);
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        logResponse(response, tookMs);
        return response;
    }

    private void logRequest(Request request) throws IOException {
        RequestBody body = request.body();
        log("--> " + request.method() + ' ' + request.url());
        logHeaders(request.headers());
        if (body != null) {
            if (body.contentType() != null) {
                log("\tContent-Type: " + body.contentType());
            }
            long length = body.contentLength();
            if (isText(body.contentType()) && length >= 0 && length <= MAX_BODY) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                log("\tbody:" + buffer.readString(charset(body.contentType())));
            }
        }
        log("--> END " + request.method());
    }

    private void logResponse(Response response, long tookMs) throws IOException {
        log("<-- " + response.code() + ' ' + response.message() + ' '
                + response.request().url() + " (" + tookMs + "ms)");
        logHeaders(response.headers());
        ResponseBody body = response.body();
        if (body != null && isText(body.contentType())) {
            // peekBody copies at most MAX_BODY bytes and leaves the body unread for the caller.
            ResponseBody peeked = response.peekBody(MAX_BODY);
            log("\tbody:" + new String(peeked.bytes(), charset(body.contentType())));
        }
        log("<-- END HTTP");
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            log("\t" + headers.name(i) + ": " + headers.value(i));
        }
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        if ("text".equals(type.type())) {
            return true;
        }
        String sub = type.subtype().toLowerCase();
        return sub.contains("json") || sub.contains("xml") || sub.contains("x-www-form-urlencoded")
                || sub.contains("html") || sub.contains("plain");
    }

    private static Charset charset(MediaType type) {
        Charset charset = type == null ? null : type.charset(UTF8);
        return charset == null ? UTF8 : charset;
    }

    private void log(String message) {
        logger.log(colorLevel, message);
    }
}
