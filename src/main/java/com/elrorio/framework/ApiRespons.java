package com.elrorio.framework;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every backend response: {"code": 200, "msg": "...", "data": ...}. Only code 200 is a
 * success; HttpClient turns any other code into an ApiException before it reaches an observer.
 */
public class ApiRespons<T> {

    private int code;
    @SerializedName(value = "msg", alternate = {"message"})
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
