// Stand-in for the YouTube Android Player API (not served by any registry): only the members the
// app calls. It plays no video: it initializes, "loads" the video it is given and calls the
// listeners as a player that starts playing does; the time played runs on SystemClock.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final int VIDEO_LENGTH_MILLIS = 180000;

    private final Player player = new Player();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any other context is accepted silently here, whereas the real view throws
        // IllegalStateException unless its context is a YouTubeBaseActivity.
        if (context instanceof YouTubeBaseActivity) {
            ((YouTubeBaseActivity) context).playerViews.add(this);
        }
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
                }
            }
        });
    }

    void stopPlayer() {
        player.stop();
    }

    private static final class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private long startedAt;
        private int stoppedAt;
        private boolean playing;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            // Nothing is fetched or drawn: the listeners hear of loading, loaded and start within
            // this call, while the real player reports them later.
            startedAt = SystemClock.elapsedRealtime();
            playing = true;
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void cueVideo(String videoId) {
            stop();
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
            }
        }

        void stop() {
            if (playing) {
                stoppedAt = getCurrentTimeMillis();
                playing = false;
                if (playbackListener != null) {
                    playbackListener.onStopped();
                }
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            if (!playing) {
                return stoppedAt;
            }
            return (int) Math.min(SystemClock.elapsedRealtime() - startedAt, VIDEO_LENGTH_MILLIS);
        }

        @Override
        public int getDurationMillis() {
            // Every video lasts three minutes here, whereas the real player reports the loaded
            // video's own length.
            return VIDEO_LENGTH_MILLIS;
        }
    }
}
