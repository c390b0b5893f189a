package com.elrorio.framework.http.config;

import android.content.Context;

import okhttp3.Cache;

/**
 * Settings for HttpClient, built with chained setters.
 */
public class HttpConfig {

    private Context context;
    private Cache httpCache;
    private int timeout = 10000;
    private String baseUrl;
    private String urlHeaderTag;

    public HttpConfig setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public HttpConfig setHttpCache(Cache httpCache) {
        this.httpCache = httpCache;
        return this;
    }

    /**
     * Connect, read and write timeout, in milliseconds.
     */
    public HttpConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Name of a request header whose value, when a request carries it, replaces the base URL for
     * that request. The header itself is not sent.
     */
    public HttpConfig setUrlHeadreTag(String urlHeaderTag) {
        this.urlHeaderTag = urlHeaderTag;
        return this;
    }

    public Cache getHttpCache() {
        return httpCache;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUrlHeaderTag() {
        return urlHeaderTag;
    }
}
