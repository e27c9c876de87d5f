package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;

public class AnalyticsBootstrap {

    // Intentionally does nothing.
    public static final void initWithKeys(Context context, String gcm, String gt_ep, String gt_ea) {
    }

    // Intentionally does nothing.
    public static void init(final Context context) {
    }
}
