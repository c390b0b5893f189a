package com.elrorio.framework.exception;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

/**
 * Sorts a request's failure into a server error (ApiException) or a client-side one (MyException).
 */
public final class ExceptionEngine {

    /** No connection to the server: refused, or the host name did not resolve. */
    private static final int CONNECT_ERROR = 45001;
    private static final int TIMEOUT_ERROR = 45002;
    /** The server answered with an HTTP status outside 2xx. */
    private static final int HTTP_ERROR = 45003;
    /** The response body could not be read as the expected JSON. */
    private static final int PARSE_ERROR = 55001;
    private static final int UNKNOWN_ERROR = 65000;

    private ExceptionEngine() {
    }

    public static Exception handleException(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        if (e instanceof HttpException) {
            return new MyException(e, HTTP_ERROR);
        }
        if (e instanceof SocketTimeoutException) {
            return new MyException(e, TIMEOUT_ERROR);
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return new MyException(e, CONNECT_ERROR);
        }
        if (e instanceof JsonParseException || e instanceof MalformedJsonException) {
            return new MyException(e, PARSE_ERROR);
        }
        return new MyException(e, UNKNOWN_ERROR);
    }
}
