// Stand-in for the YouTube Android Player API (not served by any registry): only the members the
// app calls. It plays no video; see YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {
    final List<YouTubePlayerView> playerViews = new ArrayList<>();

    @Override
    protected void onStop() {
        super.onStop();
        for (YouTubePlayerView view : playerViews) {
            view.stopPlayer();
        }
    }
}
