/*
 * Robolectric tests of the main screen: sign-up and the first page load, category tabs, paging,
 * the navigation drawer, the rate prompt, interstitial ads and the check for a disabled YouTube
 * app. Most tests start through startLoaded, which builds MainActivity and waits until the list
 * fragment's ListView has rows, because loading finishes off the main thread. Launch counters and
 * flags are seeded in default preferences with PrefsHelper before an activity is built. Results
 * are read from Robolectric shadows of toasts, dialogs, started intents and the connectivity
 * manager, and from Support's log of requested paths.
 */
package com.obvatra.biks.entertainmenttube;

import static com.obvatra.biks.entertainmenttube.Support.field;
import static com.obvatra.biks.entertainmenttube.Support.requested;
import static com.obvatra.biks.entertainmenttube.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.flurry.android.FlurryAgent;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.entertainmenttube.ui.DetailActivity;
import com.obvatra.biks.entertainmenttube.ui.MainActivity;
import com.obvatra.biks.entertainmenttube.ui.PrivacyPolicyActivity;
import com.obvatra.biks.progress.LoadingDialog;
import com.rey.material.app.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // No user is signed up here, so each main screen starts as a new install and signs up by
        // itself.
        Support.server();
        app = RuntimeEnvironment.getApplication();
    }

    private static ListView list(MainActivity main) {
        // The list lives in a framework ListFragment found by id, and its ListView count is how
        // the tests see loaded rows.
        return ((ListFragment) main.getFragmentManager().findFragmentById(R.id.list_fragment)).getListView();
    }

    private static MainActivity startLoaded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> list(main).getCount() > 0);
        return main;
    }

    private static TextView tab(MainActivity main, int index) {
        // Each category tab is a child of ll_cateogries with a text_category label, and the
        // label's selected state marks the current category.
        return ((ViewGroup) main.findViewById(R.id.ll_cateogries)).getChildAt(index).findViewById(R.id.text_category);
    }

    private static String title(ListView list, int position) {
        // Builds the row straight from the adapter, so a title can be read even for a row that is
        // not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void applicationSetsUpTwoThemesAndFlurry() throws Exception {
        // Two themes are registered before any activity exists, and a Flurry session is active
        // once MainActivity is set up.
        assertEquals(2, ThemeManager.getInstance().getThemeCount());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void listsTheCategoriesAndTheFirstPageUnderALoadingDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup, the latest dialog is the LoadingDialog, and it must be gone once rows
        // arrive.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        waitUntil(() -> list(main).getCount() > 0);
        assertFalse(loading.isShowing());
        // A new install signs up before loading content.
        assertTrue(PrefsHelper.getInt(app, "PREF_USER_ID", 0) > 0);
        // Four tabs; the first, Trailers, is selected, and its first page is requested with start
        // 0, length 30 and category 1.
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.ll_cateogries)).getChildCount());
        assertEquals("Trailers", tab(main, 0).getText().toString());
        assertTrue(tab(main, 0).isSelected());
        assertFalse(tab(main, 1).isSelected());
        assertEquals(30, list(main).getCount());
        assertEquals("Iron Voyage - Official Trailer", title(list(main), 0));
        assertTrue(requested("/v2/get_category_videos.php?start=0&length=30&category=1"));
        // Thumbnails are requested after the list fills, so the image request is awaited
        // separately.
        waitUntil(() -> requested("/thumbs/101.png"));
    }

    @Test
    public void aFailedLoadShowsTheErrorToast() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Changing https.proxyPort to 9 makes the app's requests fail; the old value is restored
        // in finally so later tests reach the server again.
        System.setProperty("https.proxyPort", "9");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals("Problem while loading videos. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingCategoryReloadsTheListFromTheStart() throws Exception {
        MainActivity main = startLoaded();
        tab(main, 1).performClick();
        waitUntil(() -> list(main).getCount() > 0);
        assertTrue(requested("/v2/get_category_videos.php?start=0&length=30&category=2"));
        // Category 2 holds four videos, so a single short page holds them all.
        assertEquals(4, list(main).getCount());
        assertEquals("Live at the Old Mill", title(list(main), 0));
        assertTrue(tab(main, 1).isSelected());
        assertFalse(tab(main, 0).isSelected());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheTotal() throws Exception {
        MainActivity main = startLoaded();
        // Selecting the last of 30 rows loads the next page from start 30; the total is 32, so
        // only two rows are added.
        list(main).setSelection(29);
        waitUntil(() -> list(main).getCount() == 32);
        assertTrue(requested("/v2/get_category_videos.php?start=30&length=30&category=1"));
        // All 32 rows are now loaded, so after a second of clock time and a short sleep no request
        // for start 32 may appear.
        list(main).setSelection(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        assertFalse(requested("start=32"));
    }

    @Test
    public void aNextPageMissedOfflineLoadsOnceBackOnline() throws Exception {
        MainActivity main = startLoaded();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, reaching the end shows the offline toast instead of loading.
        network.setActiveNetworkInfo(null);
        list(main).setSelection(29);
        waitUntil(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        // The sleep and idle let the offline attempt settle before the network comes back.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        network.setActiveNetworkInfo(online);
        // Moving to row 0 first makes the second selection of row 29 a new scroll to the end.
        list(main).setSelection(0);
        list(main).setSelection(29);
        waitUntil(() -> list(main).getCount() == 32);
    }

    @Test
    public void openingAVideoStartsDetailWithItsExtras() throws Exception {
        MainActivity main = startLoaded();
        // Row 1 is video 102, whose key, title, url and play_outside 0 must all reach
        // DetailActivity as extras.
        list(main).performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("c7Tvo-hBKqF", detail.getStringExtra("video_id"));
        assertEquals(102, detail.getIntExtra("int_video_id", 0));
        assertEquals("Lost Kingdom - Official Trailer", detail.getStringExtra("video_title"));
        assertEquals("http://www.youtube.com/watch?v=c7Tvo-hBKqF", detail.getStringExtra("url"));
        assertEquals(0, detail.getIntExtra("play_outside", -1));
    }

    // The drawer slides as it is drawn: step its scroll while the clock runs.
    private static void settle(View drawer) {
        // Twenty steps of 50 ms give one second of clock time in all, with a scroll step after
        // each.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensFromTheNavigationIconClosesOnBackAndOffersItsItems() throws Exception {
        MainActivity main = startLoaded();
        DrawerLayout drawer = main.findViewById(R.id.main_dl);
        View frame = main.findViewById(R.id.main_fl_drawer);
        ViewGroup toolbar = main.findViewById(R.id.main_toolbar);
        // The navigation icon is found by type as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(frame));
        // Back closes the open drawer instead of finishing the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(frame));
        assertFalse(main.isFinishing());

        ListView items = main.findViewById(R.id.main_lv_drawer);
        // Item 0 shares the app through a chooser, item 1 opens the store page and sets app_rated,
        // and item 2 opens PrivacyPolicyActivity.
        items.getAdapter().getView(0, null, items).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("download"));

        items.getAdapter().getView(1, null, items).performClick();
        assertEquals("market://details?id=com.obvatra.biks.entertainmenttube", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(PrefsHelper.getBoolean(app, "app_rated", false));

        items.getAdapter().getView(2, null, items).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAStoreApp() throws Exception {
        MainActivity main = startLoaded();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.obvatra.biks.entertainmenttube"));
        // With only a browser able to handle the web store link, the rate item falls back to that
        // link.
        Support.browserOnlyFor(web);
        ListView items = main.findViewById(R.id.main_lv_drawer);
        items.getAdapter().getView(1, null, items).performClick();
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateDialogComesEveryFifthLaunchUntilRatedThenEveryTwentyFifth() throws Exception {
        // Seeded at 4 so this launch is the fifth, which shows the rate dialog while app_rated is
        // false.
        PrefsHelper.putInt(app, "app_count", 4);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Rate our app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ShadowAlertDialog.reset();
        // Once the app is rated, a fifth launch shows nothing, but the 25th launch still shows the
        // dialog.
        PrefsHelper.putBoolean(app, "app_rated", true);
        PrefsHelper.putInt(app, "app_count", 4);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PrefsHelper.putInt(app, "app_count", 24);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void interstitialLoadsEveryAdCountResumesWhileAdsAreOn() throws Exception {
        // With an ad count of 2, the interstitial made during setup survives the next resume and
        // is replaced on the one after.
        PrefsHelper.putInt(app, "pref_ad_count", 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Object first = field(controller.get(), "interstitialAd");
        assertNotNull(first);
        controller.pause().resume();
        assertSame(first, field(controller.get(), "interstitialAd"));
        controller.pause().resume();
        assertNotSame(first, field(controller.get(), "interstitialAd"));

        // An ad state of 0 turns ads off, so no interstitial is created.
        PrefsHelper.putInt(app, "pref_ad_state", 0);
        assertNull(field(Robolectric.buildActivity(MainActivity.class).setup().get(), "interstitialAd"));
    }

    @Test
    public void aDisabledYouTubeAppShowsTheErrorDialog() throws Exception {
        // Installing a disabled package under the YouTube app's name makes the startup check show
        // its error dialog.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = youtube.packageName;
        youtube.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(youtube);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("The YouTube app is disabled. Enable it to play videos here.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
