// Stand-in for OkGo 3 (com.lzy.okgo), written for this app: only the members it calls.
package com.lzy.okgo.model;

/**
 * Common request headers. The app only ever passes an empty set.
 */
public class HttpHeaders {
    public HttpHeaders() {
    }
}
