package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;
import android.os.Bundle;

import com.obvatra.biks.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger {

    public static void startFlurry(Context context) {
        new com.a.a.b.a_2()
                .a(Logger.isDebug())
                .b(true)
                .a(10000L)
                .a(2)
                .a(context, "FLURRY_API_KEY");



    }

    static void stopTimedEvent(Context context, String userId) {
        com.a.a.b.b(userId);
    }

    static void logFlurryEvent(Context context, String event, Bundle b) {

        Logger.log("Flurry Session ::::::: "+com.a.a.b.c());
        if (!com.a.a.b.c()) {
            try {
                com.a.a.b.a(context);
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
            com.a.a.b.a(event);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : b.keySet()) {
                map.put(key, String.valueOf(b.get(key)));
            }
            com.a.a.b.a(event, map);
        }
    }
}
