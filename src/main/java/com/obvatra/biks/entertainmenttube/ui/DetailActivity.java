/*
 * Shows a single video. It reads the video's string and numeric ids, title, share URL and
 * play_outside flag from the launching Intent. The video either plays in an embedded YouTube
 * player or, when play_outside is 1, appears as a thumbnail with a play button that hands it to
 * the YouTube app or a browser. Player setup is asynchronous: onInitializationSuccess attaches the
 * state, playback and fullscreen listeners, starts the first video and calls loadSimilarVideos,
 * which fetches a list on a background thread and installs a VideoAdapter on the UI thread.
 * Tapping a similar video reuses the same player, swaps every per-video field and reloads the
 * list. The historyRecorded and videoStarted flags let a watch be recorded at most once per video,
 * from a back press, a stop or a switch to another video.
 */
package com.obvatra.biks.entertainmenttube.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubePlayerView;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.HttpClient;
import com.obvatra.biks.common.util.Logger;
import com.obvatra.biks.common.util.NetworkUtil;
import com.obvatra.biks.entertainmenttube.R;
import com.obvatra.biks.entertainmenttube.analytics.AnalyticsBootstrap;
import com.obvatra.biks.entertainmenttube.analytics.EventLogger;
import com.obvatra.biks.entertainmenttube.analytics.SecureStorage;
import com.obvatra.biks.entertainmenttube.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends com.google.android.youtube.player.YouTubeBaseActivity
        implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener {

    /**
     * Set only in onInitializationSuccess, so it stays null while initialization is pending or
     * after it fails.
     */
    private com.google.android.youtube.player.YouTubePlayer player;
    private YouTubePlayerView playerView;
    private DetailActivity.PlayerStateListener playerStateListener;
    private DetailActivity.PlaybackEventListener playbackEventListener;

    /**
     * videoStarted is set by onVideoStarted and historyRecorded once a watch has been recorded.
     * Both are cleared when a similar video is picked, so each video can be recorded once.
     */
    private boolean historyRecorded = false, videoStarted = false;
    /**
     * Empty strings are the defaults, so a missing extra leaves "" rather than null.
     */
    private String videoId = "", videoTitle = "", videoUrl = "";
    /**
     * A videoIntId of 0, meaning no numeric id, makes recordWatch and loadSimilarVideos skip their
     * network calls. A playOutside of 1 selects the external-player layout.
     */
    private int videoIntId, playOutside = 0;
    /**
     * fullscreen mirrors the player's fullscreen state. suppressStop is true for 500 ms after each
     * fullscreen change, so onStopped does not record a watch during the switch.
     */
    private boolean fullscreen = false, suppressStop = false;

    private RecyclerView similarList;
    private VideoAdapter adapter;
    /**
     * Static, so the list is shared by every instance of this activity. A new list is filled on a
     * background thread and replaces it on the UI thread, where the adapter reads it.
     */
    private static List<Video> similarVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // Each extra replaces its default only when present.
        if (getIntent() != null && getIntent().hasExtra("video_id")) {
            videoId = getIntent().getStringExtra("video_id");
        }
        if (getIntent() != null && getIntent().hasExtra("video_title")) {
            videoTitle = getIntent().getStringExtra("video_title");
        }
        if (getIntent() != null && getIntent().hasExtra("url")) {
            videoUrl = getIntent().getStringExtra("url");
        }
        if (getIntent() != null && getIntent().hasExtra("play_outside")) {
            playOutside = getIntent().getIntExtra("play_outside", 0);
        }
        // Missing "int_video_id" reads as 0, which disables history upload and the similar-video
        // fetch.
        videoIntId = getIntent().getIntExtra("int_video_id", 0);

        similarList = findViewById(R.id.list_similar);
        ((TextView) findViewById(R.id.txt_title)).setText(videoTitle);

        findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInYouTube(videoId);
            }
        });

        ImageView imageView = findViewById(R.id.iv_image);
        // With play_outside 1, the video's YouTube thumbnail and the play button are shown.
        // Otherwise both are hidden and the embedded player is used once it initializes.
        if (playOutside == 1) {
            Glide.with(this)
                    .load("https://i.ytimg.com/vi/" + videoId + "/0.jpg")
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_play).setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            findViewById(R.id.iv_play).setVisibility(View.GONE);
        }

        playerView = findViewById(R.id.youtube_view);
        try {
            // The outcome arrives through the two onInitialization... callbacks. A throw here is only
            // printed, and the player stays uninitialized.
            playerView.initialize(SecureStorage.getDummyValue(getApplicationContext()), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These listeners are attached to the player in onInitializationSuccess.
        playerStateListener = new DetailActivity.PlayerStateListener();
        playbackEventListener = new DetailActivity.PlaybackEventListener();

        // Share controls are wired only when a share URL exists. iv_share is made visible here,
        // while iv_share1 only gets a click listener.
        if (!TextUtils.isEmpty(videoUrl)) {
            findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareVideo();
                }
            });
            findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareVideo();
                }
            });
        }

        clearAdContainers();

        try {
            // from_push marks a launch from a notification tap. It is logged here as a click and
            // changes what onBackPressed does.
            final boolean fromPush = getIntent().getBooleanExtra("from_push", false);
            if (fromPush) {
                EventLogger.logNotification(DetailActivity.this, "clicked", videoId);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    /**
     * Sends the share URL as plain text through a chooser, then logs the share with both analytics
     * helpers.
     */
    private void shareVideo() {
        // Create the text message with a string
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_DOCUMENT lets the chosen app open as its own recents entry.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Entertainment Tube app for Android");
        sendIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);

        // Create intent to show the chooser dialog
        Intent shareIntent = Intent.createChooser(sendIntent, "How do you want to share?");

        startActivity(shareIntent);

        AnalyticsBootstrap.initWithKeys(DetailActivity.this, "Video", "Shared", videoId);
        EventLogger.logShare(DetailActivity.this, videoId);
    }

    // Called when the player has been initialized.
    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer youTubePlayer,
            boolean wasRestored) {
        Logger.log("YouTubePlayer :::::::::::::::::::::: onInitializationSuccess");

        // Kept in a field because the back press, stop events and similar-video clicks all read
        // the position, duration and load methods from it.
        player = youTubePlayer;
        player.setPlayerStateChangeListener(playerStateListener);
        player.setPlaybackEventListener(playbackEventListener);

        player.setOnFullscreenListener(new com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean isFullscreen) {
                Logger.log("onFullscreen ::::: " + isFullscreen);
                fullscreen = isFullscreen;
                // Raised on every fullscreen change, in either direction, before the layout work
                // below.
                suppressStop = true;

                if (fullscreen) {
                    // Clears any vertical offset so the player fills the screen in fullscreen.
                    playerView.setTranslationY(0);
                    findViewById(R.id.ll_ad_landscape).setVisibility(View.GONE);
                    clearAdContainersFullscreen();
                    if (!TextUtils.isEmpty(videoUrl)) {
                        findViewById(R.id.iv_share).setVisibility(View.GONE);
                        findViewById(R.id.iv_share1).setVisibility(View.GONE);
                    }

                    AnalyticsBootstrap.initWithKeys(DetailActivity.this, "Video", "FullScreen", "");
                    EventLogger.logOrientation(DetailActivity.this, "fullscreen");
                } else {
                    // Leaving fullscreen clears the ad containers, hides iv_share1 and shows
                    // iv_share again when a share URL exists.
                    findViewById(R.id.ll_ad_landscape).setVisibility(View.GONE);
                    clearAdContainers();
                    if (!TextUtils.isEmpty(videoUrl)) {
                        findViewById(R.id.iv_share1).setVisibility(View.GONE);
                        findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
                    }

                    AnalyticsBootstrap.initWithKeys(DetailActivity.this, "Video", "Portrait", "");
                    EventLogger.logOrientation(DetailActivity.this, "portrait");
                }

                // After 500 ms suppressStop drops again. For example, a stop 300 ms after a toggle
                // records nothing, and one at 800 ms can record.
                playerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        suppressStop = false;
                    }
                }, 500);
            }
        });

        // When the player restored its own state, no video is loaded and the similar list is not
        // fetched again.
        if (!wasRestored) {
            try {
                // For play_outside 1 the player stays hidden and loads nothing. Otherwise
                // loadVideo starts playback of videoId.
                if (playOutside == 1) {
                    playerView.setVisibility(View.GONE);
                } else {
                    playerView.setVisibility(View.VISIBLE);
                    player.loadVideo(videoId);
                }
                loadSimilarVideos();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, the first back press only leaves fullscreen and the activity stays open.
        if (fullscreen) {
            player.setFullscreen(false);
        } else {
            // Records the watch from the player's current position and duration if playback
            // started and nothing was recorded yet.
            if (!historyRecorded && videoStarted) {
                historyRecorded = true;
                recordWatch(videoIntId, player.getCurrentTimeMillis(), player.getDurationMillis(), videoId);
            }
            // When launched from a push, MainActivity is started before this activity finishes, so
            // the user lands there. CLEAR_TOP and SINGLE_TOP reuse an existing instance.
            if (getIntent().getBooleanExtra("from_push", false)) {
                Intent mainActivity = new Intent(this, MainActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainActivity);
            }
            super.onBackPressed();
        }
    }

    // Called when the player could not be initialized.
    @Override
    public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult errorReason) {
        Logger.log("YouTubePlayer :::::::::::::::::::::: onInitializationFailure");
        // Request code 1 on the error dialog is the one onActivityResult checks before retrying.
        if (errorReason.isUserRecoverableError()) {
            // If the error is recoverable, let the user try to resolve the error
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // Otherwise, display a generic error message
            Toast.makeText(this,
                    String.format(getString(R.string.error_player), errorReason.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries initialization for request code 1 whatever the result code.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            getPlayerView().initialize(SecureStorage.getDummyValue(getApplicationContext()), this);
        }
    }

    /**
     * Returns the player view as the Provider that initialize is called on.
     */
    protected com.google.android.youtube.player.YouTubePlayer.Provider getPlayerView() {
        return playerView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void onPlaybackEvent(String eventType) {
    }

    /**
     * playDuration and duration are the player's current position and total length in
     * milliseconds.
     */
    private void recordWatch(final int videoIntId, final int playDuration, final int duration, final String videoKey) {

        // Zero for either value, such as a video that never loaded its duration, records nothing,
        // neither analytics nor upload.
        if (playDuration == 0 || duration == 0) {
            return;
        }

        // "Complete" only when the position equals the duration exactly. For example, 59000 of
        // 60000 ms counts as "Part".
        String event = (playDuration == duration) ? "Complete" : "Part";

        AnalyticsBootstrap.initWithKeys(DetailActivity.this, "Video", "Played", event);
        AnalyticsBootstrap.initWithKeys(DetailActivity.this, "Watched", videoKey, event);
        EventLogger.logVideoPlayed(DetailActivity.this, videoKey, event, playDuration, duration);

        // The upload runs on a new thread and needs a connection, a non-zero numeric video id and
        // a non-zero stored user id. Any failure is only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (NetworkUtil.isOnline(DetailActivity.this) && videoIntId != 0) {
                        final int userId = PrefsHelper.getInt(DetailActivity.this, "PREF_USER_ID", 0);
                        if (userId != 0) {
                            // All query values are ints, so plain concatenation builds the query
                            // string.
                            HttpClient.get("https://api.videoapp.example/v2/add_to_history.php",
                                    "?user_id=" + PrefsHelper.getInt(DetailActivity.this, "PREF_USER_ID", 0)
                                            + "&video_id=" + videoIntId
                                            + "&play_duration=" + playDuration
                                            + "&duration=" + duration);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        }.start();
    }

    private void clearAdContainers() {
        ((LinearLayout) findViewById(R.id.ll_ad_portrait)).removeAllViews();
        ((LinearLayout) findViewById(R.id.ll_ad_landscape)).removeAllViews();
    }

    private void clearAdContainersFullscreen() {
        ((LinearLayout) findViewById(R.id.ll_ad_portrait)).removeAllViews();
        ((LinearLayout) findViewById(R.id.ll_ad_landscape)).removeAllViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumeState();
    }

    /**
     * The fetch needs a connection, a non-zero numeric video id and a stored user id. The response
     * must hold success true and a non-empty "videos" array before anything changes.
     */
    private void loadSimilarVideos() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (NetworkUtil.isOnline(DetailActivity.this) && videoIntId != 0
                            && PrefsHelper.getInt(DetailActivity.this, "PREF_USER_ID", 0) != 0) {
                        String response = HttpClient.get("https://api.videoapp.example/v2/get_similar_videos.php",
                                "?id=" + videoIntId);
                        // An empty response changes nothing, and a missing "success" or "videos"
                        // key throws JSONException, which is only logged.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    JSONArray array = jsonObject.getJSONArray("videos");
                                    // An empty array keeps whatever list and adapter are already
                                    // shown.
                                    if (array.length() > 0) {
                                        release();
                                        // Items are collected in a local list, so the shared list
                                        // is replaced only after every item parsed.
                                        final List<Video> loaded = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            // A missing or mistyped field throws JSONException,
                                            // which stops the loop. The list and adapter are
                                            // then not replaced.
                                            JSONObject obj = array.getJSONObject(i);
                                            Video item = new Video(
                                                    obj.getInt("id"),
                                                    obj.getString("title"),
                                                    obj.getString("key"),
                                                    obj.getInt("time"),
                                                    obj.getString("release_time"),
                                                    obj.getString("url"),
                                                    obj.getInt("play_outside"),
                                                    obj.getString("image"));
                                            loaded.add(item);
                                        }
                                        EventLogger.logSimilarVideosLoaded(DetailActivity.this);
                                        // Views may only be touched on the UI thread, so the list
                                        // swap and adapter setup are posted there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Assigned on the UI thread just before the new
                                                    // adapter is set, so the adapter reads this list.
                                                    similarVideos = loaded;
                                                    similarList.setLayoutManager(new LinearLayoutManager(DetailActivity.this));
                                                    adapter = new DetailActivity.VideoAdapter();
                                                    similarList.setAdapter(adapter);
                                                } catch (Exception ex) {
                                                    Logger.logException(ex);
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException jsonException) {
                                Logger.logException(jsonException);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
    }

    private void resumeState() {
    }

    /**
     * Tries the vnd.youtube scheme first, which the YouTube app handles. If no activity handles
     * it, ActivityNotFoundException falls back to the web watch page, whose start is not caught.
     */
    public void openInYouTube(String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + videoId));
        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(intent2);
        }
    }

    private final class PlayerStateListener implements com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener {

        PlayerStateListener() {
        }

        @Override
        public void onLoading() {
            Logger.log("MyPlayerStateChangeListener ::::: onLoading");
        }

        @Override
        public void onLoaded(String videoId) {
            Logger.log("MyPlayerStateChangeListener ::::: onLoaded");
        }

        @Override
        public void onAdStarted() {
            Logger.log("MyPlayerStateChangeListener ::::: onAdStarted");
        }

        /**
         * videoStarted gates every watch-recording path, so a video that never started records no
         * history.
         */
        @Override
        public void onVideoStarted() {
            Logger.log("MyPlayerStateChangeListener ::::: onVideoStarted");
            EventLogger.logVideo(DetailActivity.this, "started", videoId);
            videoStarted = true;
        }

        @Override
        public void onVideoEnded() {
            Logger.log("MyPlayerStateChangeListener ::::: onVideoEnded");
        }

        @Override
        public void onError(com.google.android.youtube.player.YouTubePlayer.ErrorReason errorReason) {
            Logger.log("MyPlayerStateChangeListener ::::: onError");
        }

    }

    private final class PlaybackEventListener implements com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener {

        @Override
        public void onPlaying() {
            DetailActivity.this.onPlaybackEvent("Playing");
            Logger.log("MyPlaybackEventListener ::::: onPlaying");
        }

        @Override
        public void onPaused() {
            DetailActivity.this.onPlaybackEvent("Paused");
            Logger.log("MyPlaybackEventListener ::::: onPaused");
        }

        /**
         * Records the watch on a stop only when playback started, nothing is recorded yet and no
         * fullscreen change happened in the last 500 ms.
         */
        @Override
        public void onStopped() {
            DetailActivity.this.onPlaybackEvent("Stopped");
            Logger.log("MyPlaybackEventListener ::::: onStopped " + player.getCurrentTimeMillis() + " :: " + player.getDurationMillis() + " ::: " + suppressStop);
            if (!historyRecorded && videoStarted && !suppressStop) {
                historyRecorded = true;
                recordWatch(videoIntId, player.getCurrentTimeMillis(), player.getDurationMillis(), videoId);
            }
        }

        @Override
        public void onBuffering(boolean isBuffering) {
            Logger.log("MyPlaybackEventListener ::::: onBuffering");
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            Logger.log("MyPlaybackEventListener ::::: onSeekTo");
        }
    }

    /**
     * Reads the static similarVideos list, so it shows whatever list was last installed.
     */
    private class VideoAdapter extends RecyclerView.Adapter<DetailActivity.VideoViewHolder> {
        public VideoAdapter() {
        }

        @Override
        public DetailActivity.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DetailActivity.this).inflate(R.layout.video_list_item, parent, false);
            return new DetailActivity.VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DetailActivity.VideoViewHolder holder, int position) {
            // position indexes into the shared list, which the adapter reads on the UI thread.
            holder.bind(similarVideos.get(position));
        }

        // Number of similar videos shown.
        @Override
        public int getItemCount() {
            // Null before any list has loaded, which shows as an empty list.
            if (similarVideos != null) {
                return similarVideos.size();
            }
            return 0;
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView thumbnailView;
        /**
         * Set by bind; clicks are ignored until an item is bound.
         */
        private Video video;

        public VideoViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        String key = video.getKey();

                        EventLogger.logSimilarVideoPlayed(DetailActivity.this);

                        // Records the outgoing video's watch before any field is switched to the
                        // new one.
                        if (!historyRecorded && videoStarted) {
                            historyRecorded = true;
                            recordWatch(videoIntId, player.getCurrentTimeMillis(), player.getDurationMillis(), videoId);
                        }

                        // Cleared for the new video, so it can be recorded once when it starts.
                        historyRecorded = false;
                        videoStarted = false;

                        EventLogger.logVideo(DetailActivity.this, "selected", key);

                        // Every per-video field is swapped, so sharing, back press and history
                        // then refer to the tapped video.
                        videoIntId = video.getId();
                        videoId = key;
                        videoTitle = video.getTitle();
                        videoUrl = video.getUrl();
                        playOutside = video.getPlayOutside();

                        ((TextView) findViewById(R.id.txt_title)).setText(videoTitle);

                        // A video without a share URL hides iv_share. iv_share1 keeps its earlier
                        // listener and visibility.
                        if (!TextUtils.isEmpty(videoUrl)) {
                            findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shareVideo();
                                }
                            });
                            findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
                            findViewById(R.id.iv_share1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shareVideo();
                                }
                            });
                        } else {
                            findViewById(R.id.iv_share).setVisibility(View.GONE);
                        }

                        ImageView imageView = findViewById(R.id.iv_image);
                        // For play_outside 1, cueVideo loads the video without playing it and the
                        // player is hidden behind the thumbnail. Otherwise loadVideo plays it and
                        // the thumbnail and play button are hidden.
                        if (playOutside == 1) {
                            Glide.with(DetailActivity.this)
                                    .load("https://i.ytimg.com/vi/" + videoId + "/0.jpg")
                                    .into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            findViewById(R.id.iv_play).setVisibility(View.VISIBLE);
                            player.cueVideo(key);
                            playerView.setVisibility(View.GONE);
                        } else {
                            playerView.setVisibility(View.VISIBLE);
                            player.loadVideo(key);
                            imageView.setImageDrawable(null);
                            imageView.setVisibility(View.GONE);
                            findViewById(R.id.iv_play).setVisibility(View.GONE);
                        }

                        // Fetches the list for the new numeric id. It replaces the current list
                        // only if the fetch succeeds with items.
                        loadSimilarVideos();
                    }
                }
            });
        }

        /**
         * Keeps the item for the click handler and loads its thumbnail, with a placeholder shown
         * while Glide fetches it.
         */
        void bind(Video item) {
            video = item;
            titleView.setText(item.getTitle());

            Glide.with(DetailActivity.this)
                    .load(item.getImage())
                    .placeholder(R.drawable.loading_thumbnail)
                    .into(thumbnailView);
        }
    }
}
