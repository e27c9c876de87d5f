package com.obvatra.biks.entertainmenttube;

import android.app.Application;

import com.obvatra.biks.entertainmenttube.analytics.FlurryLogger;
import com.rey.material.a.a_2;

public class EntertainmentTubeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        a_2.a(this, 2, 0, null);

        FlurryLogger.startFlurry(this);

    }


}
