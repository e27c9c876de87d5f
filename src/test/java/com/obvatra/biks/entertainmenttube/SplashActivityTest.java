package com.obvatra.biks.entertainmenttube;

import static com.obvatra.biks.entertainmenttube.Support.requested;
import static com.obvatra.biks.entertainmenttube.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.entertainmenttube.ui.MainActivity;
import com.obvatra.biks.entertainmenttube.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Support.server();
    }

    @Test
    public void newDayChecksStatusSignsUpAndHandsOnToMain() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> PrefsHelper.getInt(app, "PREF_USER_ID", 0) != 0);
        assertTrue(requested("/common/get_app_status.php?package_name=com.obvatra.biks.entertainmenttube&version_code=3"));
        assertEquals("1.0.2", PrefsHelper.getString(app, "pref_app_version", ""));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
