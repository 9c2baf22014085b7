/*
 * Stand-in for the SDK's StatService (the real library is not served): only the static methods
 * that the plugin's injected start-up code calls. It keeps the values it is given and logs them.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    private static boolean debugOn;
    private static String appKey;
    private static boolean startType;
    private static Context tracedContext;

    public static void setDebugOn(boolean debug) {
        debugOn = debug;
    }

    public static void setAppKey(String key) {
        appKey = key;
        if (debugOn) {
            Log.d(TAG, "appkey: " + key);
        }
    }

    public static void setStartType(boolean start) {
        startType = start;
    }

    public static void autoTrace(Context context) {
        tracedContext = context;
        Log.i(TAG, "autoTrace " + context.getClass().getName() + ", appkey: " + appKey
                + ", startType: " + startType + ", debug: " + debugOn);
    }
}
