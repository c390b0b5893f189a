// Stand-in for OkGo 3 (com.lzy.okgo), written for this app: only the members it calls.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.HttpHeaders;

import okhttp3.OkHttpClient;

/**
 * Holds the OkHttpClient that the app's downloads use (util.BaseOkGoUtils). The cache mode, cache
 * time, retry count and common headers are only stored: no request here reads them.
 */
public class OkGo {
    private static volatile OkGo instance;

    private Application context;
    private OkHttpClient okHttpClient;
    private CacheMode cacheMode;
    private long cacheTime;
    private int retryCount;
    private HttpHeaders commonHeaders;

    private OkGo() {
    }

    public static OkGo getInstance() {
        if (instance == null) {
            synchronized (OkGo.class) {
                if (instance == null) {
                    instance = new OkGo();
                }
            }
        }
        return instance;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("okHttpClient == null");
        }
        okHttpClient = client;
        return this;
    }

    /**
     * The client given to setOkHttpClient, or a default one when none was set.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public OkGo setCacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public OkGo setCacheTime(long time) {
        cacheTime = time;
        return this;
    }

    public OkGo setRetryCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("retryCount must be > 0");
        }
        retryCount = count;
        return this;
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        commonHeaders = headers;
        return this;
    }
}
