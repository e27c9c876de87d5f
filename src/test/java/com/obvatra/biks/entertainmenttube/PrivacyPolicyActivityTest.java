/*
 * Checks which page PrivacyPolicyActivity loads into its WebView: the online policy when a network
 * is active and the bundled asset page when the connectivity shadow reports none. It also checks
 * the action bar title and that the home button finishes the activity.
 */
package com.obvatra.biks.entertainmenttube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.obvatra.biks.entertainmenttube.ui.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    private static String loadedUrl(PrivacyPolicyActivity activity) {
        // Robolectric's WebView records URLs instead of fetching them, so the shadow's last loaded
        // URL is what the tests compare.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void showsTheOnlinePageAndUpGoesBack() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals("https://content.vendor.example/privacy_policy.html", loadedUrl(activity));
        assertEquals("Privacy Policy", activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheBundledPageOffline() {
        // A null active network is how the activity is made to see the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals("file:///android_asset/privacypolicy.html", loadedUrl(activity));
    }
}
