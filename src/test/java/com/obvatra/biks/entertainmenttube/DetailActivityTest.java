/*
 * Robolectric tests of the video detail screen, checked against the server that Support provides,
 * whose recorded watch history and request log the assertions read. Each test starts with an empty
 * history and a newly signed-up user, then usually opens DetailActivity for video 102 through
 * open, which runs the lifecycle to resumed and drains the main looper. Playback is simulated by
 * advancing the main looper's clock with play. Work done off the main thread is awaited with
 * waitUntil or with short sleeps before the history is checked. Private state such as
 * videoStarted, videoIntId and player is read by reflection through Support.field.
 */
package com.obvatra.biks.entertainmenttube;

import static com.obvatra.biks.entertainmenttube.Support.field;
import static com.obvatra.biks.entertainmenttube.Support.requested;
import static com.obvatra.biks.entertainmenttube.Support.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubePlayer;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.entertainmenttube.analytics.AesDecryptor;
import com.obvatra.biks.entertainmenttube.analytics.SecureStorage;
import com.obvatra.biks.entertainmenttube.ui.DetailActivity;
import com.obvatra.biks.entertainmenttube.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private Context app;
    private int userId;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that history.get(0) and the emptiness checks see only this test's
        // watches.
        Support.server().history.clear();
        app = RuntimeEnvironment.getApplication();
        // waitForWatch expects this id as the first value of a recorded watch.
        userId = Support.signUp("detail");
    }

    /**
     * The intent carries key c7Tvo-hBKqF as video_id, 102 as int_video_id and a title. A
     * playOutside of 1 selects the external play path, and an empty url leaves the share button
     * hidden.
     */
    private ActivityController<DetailActivity> open(int playOutside, String url) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("video_id", "c7Tvo-hBKqF")
                .putExtra("int_video_id", 102).putExtra("video_title", "Lost Kingdom - Official Trailer")
                .putExtra("url", url).putExtra("play_outside", playOutside);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // Runs whatever setup posted to the main thread, so views and fields can be asserted as
        // soon as open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void play(Duration time) {
        // idleFor moves the clock on by time and runs every task that falls due; the watch tests
        // then expect about that many milliseconds as the time played.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    // The SDKs' background threads may move Robolectric's clock on a little while the video plays.
    private void waitForWatch(int videoId, int played) throws Exception {
        waitUntil(() -> !Support.server().history.isEmpty());
        // A watch is read as user id, video id, time played and length, with both times in ms;
        // 180000 ms is a three-minute length.
        int[] watch = Support.server().history.get(0);
        assertArrayEquals(new int[]{userId, videoId, 180000}, new int[]{watch[0], watch[1], watch[3]});
        // Played time may overshoot by less than a second: after 20 s of play, any value from
        // 20000 to 20999 passes.
        assertTrue(watch[2] + " played", watch[2] >= played && watch[2] < played + 1000);
    }

    private static RecyclerView similar(DetailActivity detail) throws Exception {
        RecyclerView list = detail.findViewById(R.id.list_similar);
        // The similar list fills asynchronously, so this waits for an adapter and at least one
        // laid-out row.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void embeddedPlayerPlaysTheVideoAndListsSimilarVideos() throws Exception {
        DetailActivity detail = open(0, "").get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.youtube_view).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_play).getVisibility());
        assertTrue((Boolean) field(detail, "videoStarted"));
        // The server's similar list for video 102 has 31 entries.
        assertEquals(31, similar(detail).getAdapter().getItemCount());
        assertTrue(requested("/v2/get_similar_videos.php?id=102"));
    }

    @Test
    public void anEmptyPlayerKeyShowsTheErrorToast() throws Exception {
        // A value that is not hex is stored as the player key, and clearCache makes SecureStorage
        // read it again; player setup is then expected to fail with DEVELOPER_KEY_INVALID and
        // leave videoStarted false.
        PrefsHelper.putString(app, "pref_app_dummy", "not hex");
        SecureStorage.clearCache();
        DetailActivity detail = open(0, "").get();
        assertEquals("There was an error initializing the YouTube player (DEVELOPER_KEY_INVALID)", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) field(detail, "videoStarted"));
    }

    @Test
    public void hexToBytesReadsTwoCharactersPerByte() {
        // Each pair of hex digits becomes one signed byte, so 0a is 10 and ff (255) is stored as
        // -1; a string of odd length gives null.
        assertArrayEquals(new byte[]{10, -1}, AesDecryptor.hexToBytes("0aff"));
        assertNull(AesDecryptor.hexToBytes("a"));
    }

    @Test
    public void playOutsideOpensTheYouTubeAppOrElseTheWebPage() throws Exception {
        DetailActivity detail = open(1, "").get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.youtube_view).getVisibility());
        detail.findViewById(R.id.iv_play).performClick();
        // When the app's own scheme can be handled, the play button starts a vnd.youtube intent
        // for the key.
        assertEquals("vnd.youtube:c7Tvo-hBKqF", shadowOf(detail).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=c7Tvo-hBKqF"));
        // browserOnlyFor leaves only the web intent resolvable, so the second click falls back to
        // the watch page.
        Support.browserOnlyFor(web);
        detail.findViewById(R.id.iv_play).performClick();
        assertEquals(web.getDataString(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheVideoUrlAndIsHiddenWithoutOne() throws Exception {
        assertEquals(View.GONE, open(0, "").get().findViewById(R.id.iv_share).getVisibility());
        DetailActivity detail = open(0, "http://www.youtube.com/watch?v=c7Tvo-hBKqF").get();
        detail.findViewById(R.id.iv_share).performClick();
        // Sharing goes through a chooser whose wrapped intent carries the url as EXTRA_TEXT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://www.youtube.com/watch?v=c7Tvo-hBKqF",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingASimilarVideoRecordsTheWatchSwitchesAndReloadsTheList() throws Exception {
        DetailActivity detail = open(0, "").get();
        RecyclerView list = similar(detail);
        // 20 s of play before the tap, so the watch recorded for 102 should show about 20000 ms.
        play(Duration.ofSeconds(20));
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString();
        list.getChildAt(0).performClick();
        waitForWatch(102, 20000);
        assertEquals(title, ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        // The first similar row is video 101, so the screen switches to it and then requests 101's
        // similar list.
        assertEquals(101, field(detail, "videoIntId"));
        waitUntil(() -> requested("/v2/get_similar_videos.php?id=101"));
    }

    @Test
    public void aPlayOutsideSimilarVideoIsNotPlayedHiddenAndAFailedReloadKeepsTheList() throws Exception {
        DetailActivity detail = open(0, "").get();
        RecyclerView list = similar(detail);
        // A malformed record is inserted at index 1 of the server's video list so that the reload
        // of the similar list fails; the finally block removes it again so later tests see the
        // original list.
        String[] mistyped = {"V", "199", "1", "mistyped", "Mistyped", "12x", "2026-01-01", "0"};
        Support.server().videos.add(1, mistyped);
        try {
            // Row 4 may be off screen, so the list is scrolled and idled before its view is looked
            // up.
            list.scrollToPosition(4);
            shadowOf(Looper.getMainLooper()).idle();
            list.getLayoutManager().findViewByPosition(4).performClick();
            // Tapping row 4 switches to video 106 without showing or starting the embedded player.
            assertEquals(106, field(detail, "videoIntId"));
            assertEquals(View.GONE, detail.findViewById(R.id.youtube_view).getVisibility());
            assertFalse((Boolean) field(detail, "videoStarted"));
            waitUntil(() -> requested("/v2/get_similar_videos.php?id=106"));
            // The sleep and idle let the failed reload finish and post its result before the test
            // checks that the 31 rows were kept.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(31, list.getAdapter().getItemCount());
        } finally {
            Support.server().videos.remove(mistyped);
        }
    }

    @Test
    public void stoppingRecordsTheWatchOnceWithTheTimesPlayed() throws Exception {
        ActivityController<DetailActivity> controller = open(0, "");
        play(Duration.ofSeconds(30));
        // Stopping records the watch with about 30000 ms played; the later resume and back must
        // not send a second watch, which is checked after a short sleep.
        controller.pause().stop();
        waitForWatch(102, 30000);
        controller.start().resume();
        controller.get().onBackPressed();
        Thread.sleep(500);
        assertEquals(1, Support.server().history.size());
    }

    @Test
    public void nothingIsSentForAWatchOfNoTime() throws Exception {
        // recordWatch is private, so it is called by reflection, once with 0 as its second
        // argument and once with 0 as its third.
        java.lang.reflect.Method recordWatch = DetailActivity.class.getDeclaredMethod("recordWatch", int.class, int.class, int.class, String.class);
        recordWatch.setAccessible(true);
        DetailActivity detail = open(0, "").get();
        recordWatch.invoke(detail, 102, 0, 180000, "c7Tvo-hBKqF");
        recordWatch.invoke(detail, 102, 30000, 0, "c7Tvo-hBKqF");
        Thread.sleep(500);
        assertTrue(Support.server().history.isEmpty());
    }

    @Test
    public void fullscreenHidesShareAndAdsBackLeavesItAndItsStopIsNotTaken() throws Exception {
        ActivityController<DetailActivity> controller = open(0, "http://www.youtube.com/watch?v=c7Tvo-hBKqF");
        DetailActivity detail = controller.get();
        YouTubePlayer player = (YouTubePlayer) field(detail, "player");
        // Entering fullscreen hides the share button and the landscape ad; back then leaves
        // fullscreen instead of finishing.
        player.setFullscreen(true);
        assertEquals(View.GONE, detail.findViewById(R.id.iv_share).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_ad_landscape).getVisibility());
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_share).getVisibility());

        play(Duration.ofSeconds(10));
        // A stop that comes while the player is fullscreen records nothing, even after 10 s of
        // play.
        player.setFullscreen(true);
        controller.pause().stop();
        Thread.sleep(500);
        assertTrue(Support.server().history.isEmpty());
    }

    @Test
    public void backFromANotificationRecordsTheWatchAndLandsOnMain() throws Exception {
        // With from_push set, back records the watch, starts MainActivity and finishes; no url or
        // title extras are needed.
        Intent intent = new Intent(app, DetailActivity.class).putExtra("video_id", "c7Tvo-hBKqF")
                .putExtra("int_video_id", 102).putExtra("from_push", true);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        play(Duration.ofSeconds(5));
        detail.onBackPressed();
        waitForWatch(102, 5000);
        Intent main = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }
}
