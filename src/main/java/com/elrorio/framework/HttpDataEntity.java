package com.elrorio.framework;

import com.google.gson.annotations.SerializedName;

/**
 * Generic HTTP response wrapper mapped by Gson, holding a status code, a message, a response time
 * and a payload of type T.
 */
public class HttpDataEntity<T> {
    /**
     * data : null
     * code : 0
     * message : string
     * responseTime : 0
     */


    private int code;
    private String message;
    private String responseTime;
    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
