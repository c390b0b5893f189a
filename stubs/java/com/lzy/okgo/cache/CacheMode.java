// Stand-in for OkGo 3 (com.lzy.okgo), written for this app: only the members it calls.
package com.lzy.okgo.cache;

/**
 * Global cache policy names; OkGo only stores the one chosen.
 */
public enum CacheMode {
    /** Answer from the cache first, then from the network. */
    FIRST_CACHE_THEN_REQUEST
}
