/*
 * Runs once per process before any activity or service. It initializes the material theme manager,
 * then starts the Flurry agent so later analytics calls have an agent to log through.
 */
package com.obvatra.biks.entertainmenttube;

import android.app.Application;

import com.obvatra.biks.entertainmenttube.analytics.FlurryLogger;
import com.rey.material.app.ThemeManager;

public class EntertainmentTubeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ThemeManager.init(this, 2, 0, null);

        FlurryLogger.startFlurry(this);

    }


}
