package com.elrorio.framework.util;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    /** Logs at error level; a Throwable is logged with its stack trace. */
    public static void e(Object msg) {
        if (msg instanceof Throwable) {
            Throwable t = (Throwable) msg;
            Log.e(TAG, String.valueOf(t.getMessage()), t);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
