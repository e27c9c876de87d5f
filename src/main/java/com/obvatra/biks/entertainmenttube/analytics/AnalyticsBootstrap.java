/*
 * Two public entry points that take a context but do nothing when called.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;

public class AnalyticsBootstrap {

    // Intentionally does nothing.
    public static final void initWithKeys(Context context, String category, String action, String label) {
    }

    // Intentionally does nothing.
    public static void init(final Context context) {
    }
}
