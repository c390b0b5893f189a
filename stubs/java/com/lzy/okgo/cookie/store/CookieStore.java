// Stand-in for OkGo 3 (com.lzy.okgo), written for this app: only the members it calls.
package com.lzy.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Where CookieJarImpl keeps cookies.
 */
public interface CookieStore {
    /** Stores the cookies a response to url set, replacing those with the same name. */
    void saveCookie(HttpUrl url, List<Cookie> cookies);

    /** The unexpired cookies to send with a request to url. */
    List<Cookie> loadCookie(HttpUrl url);
}
