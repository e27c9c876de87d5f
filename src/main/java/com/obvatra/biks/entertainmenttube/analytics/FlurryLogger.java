/*
 * Starts the Flurry agent at app launch and logs events through it. Before each event it checks
 * whether a session is active and starts one if needed. Android Bundles are turned into the
 * String-to-String maps that the Flurry event API takes.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obvatra.biks.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger {

    public static void startFlurry(Context context) {
        new com.flurry.android.FlurryAgent.Builder()
                .withLogEnabled(Logger.isDebug())
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.VERBOSE)
                .build(context, "FLURRY_API_KEY");



    }

    static void setUserId(Context context, String userId) {
        com.flurry.android.FlurryAgent.setUserId(userId);
    }

    static void logFlurryEvent(Context context, String event, Bundle b) {

        Logger.log("Flurry Session ::::::: "+com.flurry.android.FlurryAgent.isSessionActive());
        if (!com.flurry.android.FlurryAgent.isSessionActive()) {
            try {
                // If starting the session throws, the exception is logged and this event is
                // dropped.
                com.flurry.android.FlurryAgent.onStartSession(context);
                logEventWithParams(event, b);
            } catch (Exception e) {
             Logger.logException(e);
            }
        } else {
            logEventWithParams(event, b);
        }


    }

    private static void logEventWithParams(String event, Bundle b) {
        if (b == null || b.isEmpty()) {
            com.flurry.android.FlurryAgent.logEvent(event);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : b.keySet()) {
                // Every value is turned into a string with String.valueOf, so an int 5 becomes "5"
                // and a null value becomes "null".
                map.put(key, String.valueOf(b.get(key)));
            }
            com.flurry.android.FlurryAgent.logEvent(event, map);
        }
    }
}
