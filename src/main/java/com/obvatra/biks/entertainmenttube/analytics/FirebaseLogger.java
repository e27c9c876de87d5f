/*
 * Package-private bridge to Firebase Analytics. Each call looks up the shared FirebaseAnalytics
 * instance for the given context and passes the event or user ID straight through.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseLogger {

    private final static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        return FirebaseAnalytics.getInstance(context);
    }

    static void logEvent(Context context, String event, Bundle b) {
        getFirebaseAnalytics(context).logEvent(event, b);

    }

    static void setUserId(Context context, String key) {
        getFirebaseAnalytics(context).setUserId(key);
    }
}
