package com.elrorio.framework.exception;

/**
 * A client-side failure of a request (network, HTTP status, unreadable response). The codes are
 * set by ExceptionEngine.
 */
public class MyException extends Exception {

    private final int code;

    public MyException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
