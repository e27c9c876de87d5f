package com.obvatra.biks.entertainmenttube;

import static com.obvatra.biks.entertainmenttube.Support.field;
import static com.obvatra.biks.entertainmenttube.Support.requested;
import static com.obvatra.biks.entertainmenttube.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;

import com.google.android.gms.ads.InterstitialAd;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.entertainmenttube.ui.DetailActivity;
import com.obvatra.biks.entertainmenttube.ui.MainActivity;
import com.obvatra.biks.entertainmenttube.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Support.server() creates and starts the server only on its first call and then returns
        // the same instance, so calling it before every test is cheap. That instance, with its
        // users and request log, is shared by every test in the JVM.
        Support.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through its creation and resume callbacks, so any network work
     * it starts on launch is already under way when this returns.
     */
    private SplashActivity start(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** A user signed up today, so the splash screen neither checks the status nor signs up. */
    private void signedUpToday(int adState) {
        PrefsHelper.putString(app, "pref_version_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        PrefsHelper.putInt(app, "PREF_USER_ID", 1);
        PrefsHelper.putString(app, "pref_app_version", "1.0.2");
        // Tests pass 0, which the ads-off test shows leaves interstitialAd null.
        PrefsHelper.putInt(app, "pref_ad_state", adState);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each hand-off can be read only
     * once; a null before the hand-off does not hide a later one.
     */
    private static String nextScreen(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void newDayChecksStatusSignsUpSendsTokenAndHandsOnToMain() throws Exception {
        PrefsHelper.putString(app, "PREF_GCM_TOKEN", "token-splash");
        SplashActivity splash = start(null);
        // The token flag is awaited because it is the last step of the launch chain, so every
        // earlier request has been logged by then.
        waitUntil(() -> PrefsHelper.getBoolean(app, "SENT_TOKEN_TO_SERVER", false));
        // requested matches a substring of the logged line, so this URL must match the logged
        // request text exactly, including the default version code 3.
        assertTrue(requested("https://vendor.example/common/get_app_status.php?package_name=com.obvatra.biks.entertainmenttube&version_code=3&version_name=1.0.2"));
        assertEquals(1, PrefsHelper.getInt(app, "pref_ad_state", -1));
        assertEquals(5, PrefsHelper.getInt(app, "pref_ad_count", -1));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), PrefsHelper.getString(app, "pref_version_date", ""));
        // The server numbers users from 1 upward and keeps them for the whole JVM, so the exact id
        // depends on which tests ran first; only a positive value is checked.
        assertTrue(PrefsHelper.getInt(app, "PREF_USER_ID", 0) > 0);
        assertEquals("1.0.2", PrefsHelper.getString(app, "pref_app_version", ""));
        assertTrue(requested("token=token-splash&app_version=1.0.2"));

        // Ads are on: an interstitial is loading, and the splash screen waits for it before it hands on.
        assertTrue(((InterstitialAd) field(splash, "interstitialAd")).isLoading());
        assertNull(nextScreen(splash));
        // Three seconds of scheduler time pass without any real waiting, which is enough here for
        // the splash to hand on.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateShowsDialogWhoseButtonsOpenTheLinkOrGoOn() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = 2;
        // The lowered version code must be installed before the activity is built, because it is
        // sent in the status request made on launch.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The controller is kept so that the test can later pause and resume the same activity.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update app", shadowOf(dialog).getTitle());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is only recorded once the main looper has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.obvatra.biks.entertainmenttube", store.getDataString());

        // Back from the store, the splash screen goes on with the sign-up.
        controller.pause().resume();
        waitUntil(() -> PrefsHelper.getInt(app, "PREF_USER_ID", 0) > 0);
    }

    @Test
    public void updateNotNowGoesOnWithTheSignUp() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Code 1 also lies below the server's latest code, so the update dialog appears as it does
        // for code 2.
        info.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(info);
        start(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> PrefsHelper.getInt(app, "PREF_USER_ID", 0) > 0);
    }

    @Test
    public void offlineShowsTheOfflineMessageAndStays() throws Exception {
        // With no active network, the splash shows its offline toast instead of continuing with
        // the launch.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = start(null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // Ten seconds of scheduler time is well past the 2-second hand-off seen in the ads-off
        // test, so a null here means the splash stays.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
    }

    @Test
    public void knownUserWithoutVersionReRegistersAndAFailedSignUpToastsAndStays() throws Exception {
        signedUpToday(0);
        // The server hands out ids only through sign-ups counted from 1, so id 999 is unknown to
        // it and the re-registration gets success false.
        PrefsHelper.putInt(app, "PREF_USER_ID", 999);
        PrefsHelper.putString(app, "pref_app_version", "");
        SplashActivity splash = start(null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(requested("&app_version=1.0.2&id=999"));
        assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
        // The failed sign-up leaves the stored version empty.
        assertEquals("", PrefsHelper.getString(app, "pref_app_version", ""));
    }

    @Test
    public void adsOffHandsOnAfterTwoSecondsWithoutAnInterstitial() throws Exception {
        signedUpToday(0);
        SplashActivity splash = start(null);
        // field reads the private member by reflection, and a null value means that no
        // interstitial was created.
        assertNull(field(splash, "interstitialAd"));
        // Checking at 1.9 s and again at 2.1 s brackets the 2-second delay before the hand-off.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextScreen(splash));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void fromPushHandsOnToDetailWithTheVideoExtras() throws Exception {
        signedUpToday(0);
        Intent push = new Intent(app, SplashActivity.class).putExtra("from_push", true)
                .putExtra("video_id", "abc").putExtra("int_video_id", 105);
        SplashActivity splash = start(push);
        // Two seconds of scheduler time reaches the same delay as in the ads-off case.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("abc", next.getStringExtra("video_id"));
        assertEquals(105, next.getIntExtra("int_video_id", 0));
        // No token was stored, so the token flag stays unset.
        assertFalse(PrefsHelper.getBoolean(app, "SENT_TOKEN_TO_SERVER", false));
    }
}
