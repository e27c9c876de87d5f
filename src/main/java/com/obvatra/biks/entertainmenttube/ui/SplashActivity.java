/*
 * Shows a splash screen that does three things before opening the main or detail screen: it
 * refreshes app status from a server at most once per calendar day, registers or re-registers the
 * user, and tries to show an interstitial ad. onCreate picks one of three paths from stored
 * preferences. The network tasks then continue through checkUserAndProceed or
 * waitForAdThenProceed, and openNextScreen is only reached through showAdOrProceed. Every delayed
 * call posts the single proceedRunnable on one Handler, and showAdOrProceed and finish remove it,
 * so stale timers are dropped. The paused, showAdOnResume and returnedFromUpdate flags carry
 * pending work across onPause and onResume.
 */
package com.obvatra.biks.entertainmenttube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.HttpClient;
import com.obvatra.biks.common.util.Logger;
import com.obvatra.biks.common.util.NetworkUtil;
import com.obvatra.biks.entertainmenttube.R;
import com.obvatra.biks.entertainmenttube.analytics.AnalyticsBootstrap;
import com.obvatra.biks.entertainmenttube.analytics.EventLogger;
import com.obvatra.biks.entertainmenttube.analytics.SecureStorage;
import com.obvatra.biks.entertainmenttube.push.TokenSenderThread;
import com.rey.material.widget.ProgressView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * This is null when ads are off, after a failed load, or after the ad has closed.
     * showAdOrProceed treats null as "no ad" and navigates.
     */
    private InterstitialAd interstitialAd;

    /**
     * This is true between onPause and onResume, so showAdOrProceed never calls show() while the
     * activity is not in front.
     */
    private boolean paused = false;
    /**
     * This is set when the ad became ready while paused; onResume then schedules the show 500 ms
     * later.
     */
    private boolean showAdOnResume = false;
    private Handler handler;

    /**
     * One shared runnable is reused for every timer, so a single removeCallbacks cancels whichever
     * timer is pending.
     */
    private Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            showAdOrProceed();
        }
    };
    /**
     * This is set after "Update Now" opens the update link; on return, onResume continues with
     * checkUserAndProceed instead of leaving the splash stuck.
     */
    private boolean returnedFromUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AnalyticsBootstrap.init(this);SecureStorage.clearCache();

        handler = new Handler();

        // App status is refreshed once per day
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = PrefsHelper.getString(SplashActivity.this, "pref_version_date", "");
        // An empty stored day (the default) or an earlier one sends this launch through
        // AppStatusTask. Today's value is written only after ad_state and ad_count parse.
        if (!(currentDateString.equals(sdf.format(new Date())))) {
            // The ad loads without driving navigation here; the tasks later call
            // waitForAdThenProceed to show it.
            loadInterstitial(false);
            new AppStatusTask().execute();
        } else if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) == 0) {
            loadInterstitial(false);
            new CreateUserTask().execute();
        } else if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) != 0 && TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "pref_app_version", ""))) {
            loadInterstitial(false);
            new CreateUserTask().execute();
        } else {
            // The push token is sent only when one is stored and it has not been flagged as sent.
            if (!PrefsHelper.getBoolean(SplashActivity.this, "SENT_TOKEN_TO_SERVER", false) && !TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null))) {
                new TokenSenderThread(SplashActivity.this, PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null)).start();
            }
            loadInterstitial(true);
            // This is a fallback in case the ad callbacks never arrive. With ads off,
            // loadInterstitial(true) has already posted a 2000 ms run: both timers are queued, the
            // 2 s one navigates, and showAdOrProceed removes the 5 s one.
            handler.postDelayed(proceedRunnable, 5000);
        }
    }

    @Override
    public void finish() {
        // Pending timers are cancelled so that a queued proceedRunnable cannot start another
        // screen after this one has closed.
        handler.removeCallbacks(proceedRunnable);super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This makes the same decisions as onCreate's later branches but without requesting an ad,
     * because the interstitial was already requested before AppStatusTask ran. It is called after
     * the status check and after returning from the update link.
     */
    private void checkUserAndProceed() {
        if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) == 0) {
            new CreateUserTask().execute();
        } else if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) != 0 && TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "pref_app_version", ""))) {
            new CreateUserTask().execute();
        } else {
            if (!PrefsHelper.getBoolean(SplashActivity.this, "SENT_TOKEN_TO_SERVER", false) && !TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null))) {
                new TokenSenderThread(SplashActivity.this, PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null)).start();
            }
            waitForAdThenProceed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (showAdOnResume) {
            handler.postDelayed(proceedRunnable, 500);
            showAdOnResume = false;
        }
        // The user came back from the update link, so the normal startup flow resumes here.
        if (returnedFromUpdate) {
            returnedFromUpdate = false;
            checkUserAndProceed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    /**
     * A pref_ad_state above 0 enables ads; the default of 1 means ads load even before the first
     * status response is stored. proceedAfterAd decides whether the load result itself triggers
     * navigation.
     */
    private void loadInterstitial(final boolean proceedAfterAd) {
        if (PrefsHelper.getInt(SplashActivity.this, "pref_ad_state", 1) > 0) {
            MobileAds.initialize(SplashActivity.this, getString(R.string.admob_app_id));
            interstitialAd = new InterstitialAd(SplashActivity.this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_home));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.log(" ::::::::::::::::: onAdLoaded :::::::::::::::::::: ");
EventLogger.logAdView(SplashActivity.this,"loaded");
                    // Without proceedAfterAd, a loaded ad waits until waitForAdThenProceed or a
                    // timer calls showAdOrProceed.
                    if (proceedAfterAd) {
                        showAdOrProceed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.log(" ::::::::::::::::: onAdFailedToLoad :::::::::::::::::::: ");
EventLogger.logAdError(SplashActivity.this,"failed",errorCode);
                    // Clearing the reference makes every later showAdOrProceed navigate straight
                    // away instead of waiting on a dead ad.
                    interstitialAd = null;
                    if (proceedAfterAd) {
                        showAdOrProceed();
                    }
                }

                @Override
                public void onAdOpened() {
                    Logger.log(" ::::::::::::::::: onAdOpened :::::::::::::::::::: ");
                    super.onAdOpened();
EventLogger.logAdView(SplashActivity.this,"shown");
                }

                @Override
                public void onAdLeftApplication() {
                    Logger.log(" ::::::::::::::::: onAdLeftApplication :::::::::::::::::::: ");
                    super.onAdLeftApplication();
EventLogger.logAdView(SplashActivity.this,"clicked");
                }

                @Override
                public void onAdClosed() {
                    Logger.log(" ::::::::::::::::: onAdClosed :::::::::::::::::::: ");
                    // With the reference cleared, the following showAdOrProceed goes directly to
                    // openNextScreen.
                    interstitialAd = null;
EventLogger.logAdView(SplashActivity.this,"closed");
                    showAdOrProceed();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
            Logger.log(" ::::::::::::::::: InitAd :::::::::::::::::::: ");
        } else {
            if (proceedAfterAd) {
                // With ads disabled, navigation happens after 2000 ms; any timer already posted is
                // dropped first.
                handler.removeCallbacks(proceedRunnable);
                handler.postDelayed(proceedRunnable, 2000);
            }
        }
    }

    private void showAdOrProceed() {
        // Cancelling first means an ad callback that wins the race stops the fallback timer from
        // triggering a second navigation.
        handler.removeCallbacks(proceedRunnable);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Showing while paused is deferred until onResume
            if (paused) {
                showAdOnResume = true;
            } else {
                interstitialAd.show();
            }
        } else {
            openNextScreen();
        }
    }

    /**
     * If the ad is still loading, this waits 3000 ms once. That timer calls showAdOrProceed
     * directly, so an ad still not loaded by then is skipped and the next screen opens. A loaded
     * or null ad proceeds immediately.
     */
    private void waitForAdThenProceed() {
        if (interstitialAd != null && interstitialAd.isLoading()) {
            handler.postDelayed(proceedRunnable, 3000);
        } else {
            showAdOrProceed();
        }
    }

    private void openNextScreen() {
        // On a launch from a push notification, all incoming extras are forwarded to
        // DetailActivity.
        if (getIntent().getBooleanExtra("from_push", false)) {
            Intent intent = new Intent(SplashActivity.this, DetailActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        } else {
            Logger.log("TAG", "The interstitial wasn't loaded yet.");
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack and also cancels any pending timer.
        finish();
    }

    class AppStatusTask extends AsyncTask<String, Void, String> {

        /**
         * When this is set, onPostExecute returns early and nothing further is scheduled, so the
         * splash stays open with its spinner.
         */
        private boolean offline = false;

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_pv_circular_inout).setVisibility(View.VISIBLE);
            ((ProgressView) findViewById(R.id.progress_pv_circular_inout)).start();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            if (NetworkUtil.isOnline(SplashActivity.this)) {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The package name, version code and version name are sent as query
                    // parameters.
                    return HttpClient.get("https://vendor.example/common/get_app_status.php?package_name=", getPackageName() + "&version_code=" + pInfo.versionCode + "&version_name=" + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logException(e);
                    return null;
                }
            } else {
                NetworkUtil.showOfflineMessage(SplashActivity.this);
                offline = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (offline) {
                return;
            }
            // An empty or null response, including one caused by a failed package lookup, skips
            // the status update and continues with the user check.
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject result = new JSONObject(s);
                    // getInt throws if a key is missing; the catch below then continues, and
                    // because the date was never saved, the status is fetched again on the next
                    // launch.
                    PrefsHelper
                            .putInt(SplashActivity.this, "pref_ad_state",
                                    result.getInt("ad_state"));
                    PrefsHelper
                            .putInt(SplashActivity.this, "pref_ad_count",
                                    result
                                            .getInt("ad_count"));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The date is saved before the update check, so later launches on the same day
                    // go straight to the user and ad path in onCreate.
                    PrefsHelper.putString(SplashActivity.this, "pref_version_date", sdf.format(new Date()));
                    if (result.getBoolean("update")) {
                        String link = "";
                        // update_link is used unless it is empty, in which case link is used.
                        if (TextUtils.isEmpty(result.getString("update_link"))) {
                            link = result.getString("link");
                        } else {
                            link = result.getString("update_link");
                        }
                        final String updateLink = link;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        builder.setTitle("Update app");
                        builder.setMessage("New version available. Would you like to update app now?");
                        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse(updateLink);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                // The flag is raised after the view intent starts; onResume acts
                                // on it once the user returns.
                                returnedFromUpdate = true;
                            }
                        });
                        builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkUserAndProceed();
                            }
                        });
                        // The dialog cannot be cancelled, so the user must choose one of the two
                        // buttons to continue.
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        checkUserAndProceed();
                    }

                } catch (Exception e) {
                    Logger.logException(e);
                    checkUserAndProceed();
                }
            } else {
                checkUserAndProceed();
            }
        }
    }

    private class CreateUserTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_pv_circular_inout).setVisibility(View.VISIBLE);
            ((ProgressView) findViewById(R.id.progress_pv_circular_inout)).start();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            if (NetworkUtil.isOnline(SplashActivity.this)) {
                if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) == 0) {
                    // This fallback version string is used only if the package lookup below fails.
                    String appVersion = "1.0.2";
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(e);
                    }
                    String serverUrl = "https://content.vendor.example/v2/create_user.php";
                    // The first registration sends the device key and version; the server's reply
                    // supplies the id.
                    String requestParams = "?key=" + NetworkUtil.getDeviceKey(SplashActivity.this) + "&app_version=" + appVersion;
                    String response = HttpClient.get(serverUrl, requestParams);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            if (jsonResult.getBoolean("success")) {
                                // pref_app_version is written only on success, so a failed call
                                // leaves it empty and the next launch retries through
                                // CreateUserTask.
                                PrefsHelper.putInt(SplashActivity.this, "PREF_USER_ID", jsonResult.getInt("id"));
                                EventLogger.setUserId(SplashActivity.this, PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0));
                                PrefsHelper.putString(SplashActivity.this, "pref_app_version", appVersion);
                                // Now that an id exists, a stored push token is sent.
                                if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) != 0 && !TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null))) {
                                    new TokenSenderThread(SplashActivity.this, PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null)).start();
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } catch (JSONException e) {
                            Logger.logException(e);
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "pref_app_version", ""))) {
                    String appVersion = "1.0.2";
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(e);
                    }
                    String serverUrl = "https://content.vendor.example/v2/create_user.php";
                    // Re-registration also sends the stored id, and on success only the version is
                    // saved.
                    String requestParams = "?key=" + NetworkUtil.getDeviceKey(SplashActivity.this) + "&app_version=" + appVersion + "&id=" + PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0);
                    String response = HttpClient.get(serverUrl, requestParams);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            if (jsonResult.getBoolean("success")) {
                                PrefsHelper.putString(SplashActivity.this, "pref_app_version", appVersion);
                                if (PrefsHelper.getInt(SplashActivity.this, "PREF_USER_ID", 0) != 0 && !TextUtils.isEmpty(PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null))) {
                                    new TokenSenderThread(SplashActivity.this, PrefsHelper.getString(SplashActivity.this, "PREF_GCM_TOKEN", null)).start();
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } catch (JSONException e) {
                            Logger.logException(e);
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On failure only a toast is shown; nothing here retries or navigates, so the splash
            // remains on screen.
            if (success) {
                waitForAdThenProceed();
            } else {
                Toast.makeText(SplashActivity.this, "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
