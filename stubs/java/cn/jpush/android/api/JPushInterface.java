// Stand-in for the JPush Android SDK (cn.jpush.android.api), written for this app: only the members it calls.
// The JPush push service can't be reached here, so nothing registers: getRegistrationID always returns "".
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/** Keeps the settings the app makes; no push connection is opened and no notification arrives. */
public final class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static volatile boolean debugMode;
    private static volatile int latestNotificationNumber = 5;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /** There is no push service to connect to, so this only logs in debug mode. */
    public static void init(Context context) {
        if (debugMode) {
            Log.d(TAG, "init: no push service here, so this device gets no registration ID");
        }
    }

    /** How many JPush notifications to keep shown at once (at least 1). */
    public static void setLatestNotificationNumber(Context context, int maxNum) {
        latestNotificationNumber = Math.max(1, maxNum);
        if (debugMode) {
            Log.d(TAG, "latest notification number: " + latestNotificationNumber);
        }
    }

    /** "" : without the push service no registration ID is ever issued. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
