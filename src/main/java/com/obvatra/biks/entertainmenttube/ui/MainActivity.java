/*
 * Hosts a navigation drawer, a toolbar driven by the material library's ToolbarManager, and a list
 * fragment that pages videos from a web service by category. On creation the activity checks the
 * YouTube player service, increments a launch counter in preferences and may show a rating prompt;
 * on each resume it may load and show an interstitial ad based on how many times it has paused.
 * The fragment's LoadVideosTask registers the install once, fetches the category list into static
 * state shared with the activity, then requests 30 videos starting at the current list size. Its
 * displayResult step builds the category tabs once, replaces or appends videos and dismisses the
 * loading dialog. Category taps and scrolling to the end of the list both start new tasks, and the
 * fragment's loading flag tells each task whether it is a fresh load or a next page.
 */
package com.obvatra.biks.entertainmenttube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.HttpClient;
import com.obvatra.biks.common.util.Logger;
import com.obvatra.biks.common.util.NetworkUtil;
import com.obvatra.biks.progress.LoadingDialog;
import com.obvatra.biks.entertainmenttube.R;
import com.obvatra.biks.entertainmenttube.analytics.AnalyticsBootstrap;
import com.obvatra.biks.entertainmenttube.analytics.EventLogger;
import com.obvatra.biks.entertainmenttube.model.IntStringPair;
import com.obvatra.biks.entertainmenttube.model.Video;
import com.obvatra.biks.entertainmenttube.push.TokenSenderThread;
import com.rey.material.drawable.ThemeDrawable;
import com.rey.material.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements com.rey.material.app.ToolbarManager.OnToolbarGroupChangedListener {

    private DrawerLayout drawerLayout;
    private FrameLayout drawerFrame;
    private ListView drawerList;
    private DrawerAdapter drawerAdapter;
    private Toolbar toolbar;

    private com.rey.material.app.ToolbarManager navigationHelper;
    /**
     * Only these three values are listed, so HOME is never shown; adapter positions index into
     * this array, not into DrawerItem.values().
     */
    private DrawerItem[] drawerItems = new DrawerItem[]{
            DrawerItem.INVITE_FRIEND,
            DrawerItem.RATE_APP,
            DrawerItem.PRIVACY_POLICY
    };

    /**
     * Counts onPause calls for this instance only; it starts at 0, so the first onResume after
     * creation sees 0 and passes the modulo check in onResume.
     */
    private int pauseCount;
    private InterstitialAd interstitialAd;

    private VideoListFragment listFragment;
    /**
     * Static so the static nested VideoListFragment can read and write them without an activity
     * reference; being static they would outlive this instance, which is why onCreate resets them.
     */
    private static ArrayList<IntStringPair> categories;
    private static int selectedCategoryId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // Null forces the next LoadVideosTask to fetch categories again, and 0 stands until the
        // server's default category id replaces it.
        categories = null;
        selectedCategoryId = 0;

        drawerLayout = (DrawerLayout) findViewById(R.id.main_dl);
        drawerFrame = (FrameLayout) findViewById(R.id.main_fl_drawer);
        drawerList = (ListView) findViewById(R.id.main_lv_drawer);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // The manager owns the toolbar menu and group switching; this activity forwards menu
        // creation and preparation to it and is told of group changes through the listener
        // registered below.
        navigationHelper = new com.rey.material.app.ToolbarManager(getDelegate(), toolbar, R.id.tb_group_main, R.style.ToolbarRippleStyle, R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        navigationHelper.setNavigationManager(new com.rey.material.app.ToolbarManager.ThemableNavigationManager(R.array.navigation_drawer, getSupportFragmentManager(), toolbar, drawerLayout) {
            @Override
            public void onNavigationClick() {
                // A first click while another toolbar group is shown only returns to the main
                // group; only in the main group does the click toggle the drawer.
                if (navigationHelper.getCurrentGroup() != R.id.tb_group_main)
                    navigationHelper.setCurrentGroup(R.id.tb_group_main);
                else if (drawerLayout.isDrawerOpen(drawerFrame))
                    drawerLayout.closeDrawer(drawerFrame);
                else
                    drawerLayout.openDrawer(Gravity.START);
            }

            @Override
            public boolean isBackState() {
                return super.isBackState();
            }

            @Override
            protected boolean shouldSyncDrawerSlidingProgress() {
                // The navigation icon follows the drawer's slide only while the main group is
                // active, so it does not animate while another group is shown.
                return super.shouldSyncDrawerSlidingProgress() && navigationHelper.getCurrentGroup() == R.id.tb_group_main;
            }
        });
        navigationHelper.registerOnToolbarGroupChangedListener(this);
        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);

        ViewUtil.setBackground(getWindow().getDecorView(), new ThemeDrawable(R.array.bg_window));
        ViewUtil.setBackground(toolbar, new ThemeDrawable(R.array.bg_toolbar));

        // Found through the framework fragment manager because VideoListFragment extends
        // android.app.ListFragment rather than a support fragment.
        listFragment = (VideoListFragment) getFragmentManager().findFragmentById(R.id.list_fragment);

        checkPlayerAvailability();
        // Incremented before showRateDialog reads it, so the fifth launch stores 5 and 5 % 5 == 0
        // can show the prompt on that same launch.
        PrefsHelper.putInt(this, "app_count", PrefsHelper.getInt(this, "app_count", 0) + 1);
        // Stays 0 until LoadVideosTask registers the install and stores the id returned by the
        // server.
        EventLogger.setUserId(this, PrefsHelper.getInt(this, "PREF_USER_ID", 0));
        showRateDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        navigationHelper.createMenu(R.menu.menu_main);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        navigationHelper.onPrepareMenu();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled without acting on it, so the superclass handling is never
        // reached.
        return true;
    }

    @Override
    public void onToolbarGroupChanged(int oldGroupId, int newGroupId) {
        navigationHelper.notifyNavigationStateChanged();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(drawerFrame))
            drawerLayout.closeDrawer(drawerFrame);
        else
            super.onBackPressed();
    }

    // region Player

    private void checkPlayerAvailability() {
        YouTubeInitializationResult availability = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);

        // A user-recoverable failure gets the library's dialog with request code 1, whose result
        // makes onActivityResult recreate the activity and repeat this check; other non-success
        // results only show a toast with the result's name.
        if (availability.isUserRecoverableError())
            availability.getErrorDialog(this, 1).show();
        else if (availability != YouTubeInitializationResult.SUCCESS)
            Toast.makeText(this, String.format(getString(R.string.error_player), availability.toString()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Recreating runs onCreate again, so the player check, launch counter and static category
        // reset all happen once more.
        if (requestCode == 1)
            recreate();
    }

    // endregion

    // region Drawer

    class DrawerAdapter extends BaseAdapter implements View.OnClickListener, com.rey.material.app.ThemeManager.OnThemeChangedListener {

        /**
         * Light and dark variants are picked per row in getView according to whether the current
         * theme is 0.
         */
        private int textLight, textDark;
        private int highlightLight, highlightDark;

        private DrawerItem selectedItem;

        public DrawerAdapter(Context context) {
            textLight = context.getResources().getColor(R.color.abc_primary_text_material_light);
            textDark = context.getResources().getColor(R.color.abc_primary_text_material_dark);

            highlightLight = com.rey.material.util.ThemeUtil.colorPrimary(context, 0);
            highlightDark = com.rey.material.util.ThemeUtil.colorAccent(context, 0);

            // Registered with the ThemeManager singleton so a theme switch invalidates the list
            // and every row is redrawn with the other color pair.
            com.rey.material.app.ThemeManager.getInstance().registerOnThemeChangedListener(this);
        }

        @Override
        public void onThemeChanged(com.rey.material.app.ThemeManager.OnThemeChangedEvent event) {
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return drawerItems.length;
        }

        @Override
        public Object getItem(int position) {
            return drawerItems[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A click listener is attached only when a view is inflated; recycled rows keep
                // it, and the tag set below is what tells onClick which position was tapped.
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.row_drawer, null);
                convertView.setOnClickListener(this);
            }

            convertView.setTag(position);

            DrawerItem item = (DrawerItem) getItem(position);
            // The row layout's root must be a TextView, since the whole row view is cast and used
            // as the label.
            TextView text = (TextView) convertView;
            text.setText(item.toString());

            if (item == selectedItem) {
                // Theme 0 counts as light: a selected row gets the primary color as background on
                // theme 0 and the accent color otherwise, with white text on both.
                convertView.setBackgroundColor(com.rey.material.app.ThemeManager.getInstance().getCurrentTheme() == 0 ? highlightLight : highlightDark);
                text.setTextColor(Color.WHITE);
            } else {
                convertView.setBackgroundResource(0);
                text.setTextColor(com.rey.material.app.ThemeManager.getInstance().getCurrentTheme() == 0 ? textLight : textDark);
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The drawer closes before the action starts so it is already shut when the user comes
            // back.
            drawerLayout.closeDrawer(drawerFrame);

            // The tag is the adapter position, which maps straight into drawerItems; HOME is not
            // in that array and would fall to the default branch.
            switch (drawerItems[(int) view.getTag()]) {
                case INVITE_FRIEND: {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Opens the chooser as its own document task instead of stacking it in this
                    // activity's task.
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Entertainment Tube app for Android");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, download Entertainment Tube app for Android from " +
                            "http://link.example/app, and get latest movie trailers and videos.");
                    MainActivity.this.startActivity(Intent.createChooser(sendIntent, "How do you want to share?"));

                    // Each drawer action is reported to both analytics helpers with a category,
                    // action and label.
                    AnalyticsBootstrap.initWithKeys(MainActivity.this, "Invite", "Friend", "");
                    EventLogger.logInviteFriend(MainActivity.this);
                }
                break;

                case RATE_APP:
                    openStoreListing();
                    break;

                case PRIVACY_POLICY:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Each constant carries the display label that toString returns, which the drawer adapter uses
     * as row text.
     */
    public enum DrawerItem {
        HOME("Home"),
        INVITE_FRIEND("Invite Friends"),
        RATE_APP("Rate app"),
        PRIVACY_POLICY("Privacy Policy");

        private final String label;

        private DrawerItem(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // endregion

    // region List Fragment

    public static final class VideoListFragment extends ListFragment {

        /**
         * Static and handed to VideoAdapter as the same list object, so clear and add calls here
         * show in the list once notifyDataSetChanged runs.
         */
        private static List<Video> videos;
        private VideoAdapter adapter;
        private TextView selectedCategoryView;

        /**
         * True while a next-page task runs; false marks a fresh load, which shows a loading dialog
         * and clears the list before adding results.
         */
        private boolean loading = false;
        /**
         * Server-reported total for the current category; it stays 0 until a successful response,
         * which keeps scroll paging from starting.
         */
        private int totalCount = 0;

        private View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the IntStringPair set when the tab was built; tapping the tab that is
                // already selected does nothing.
                if (v.getTag() != null) {
                    IntStringPair category = (IntStringPair) v.getTag();
                    if (category.getId() != selectedCategoryId) {
                        selectedCategoryId = category.getId();

                        if (selectedCategoryView != null)
                            selectedCategoryView.setSelected(false);
                        selectedCategoryView = (TextView) v;
                        v.setSelected(true);

                        // Resetting loading and clearing the list makes the new task a fresh load:
                        // it shows the dialog and requests start=0 for the new category.
                        loading = false;
                        videos.clear();
                        adapter.notifyDataSetChanged();
                        new LoadVideosTask().execute();
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Creating the list and adapter here means both exist before onActivityCreated
            // attaches the adapter and starts the first load.
            videos = new ArrayList<>();

            selectedCategoryView = null;

            adapter = new VideoAdapter(getActivity(), videos);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setCacheColorHint(Color.TRANSPARENT);
            // A transparent selector and cache hint leave row backgrounds to the item layout.
            getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
            getListView().setDividerHeight(0);

            setListAdapter(adapter);

            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Logger.log(loading + " ::: " + videos.size() + " ::: " + firstVisibleItem + " ::: " + visibleItemCount + " ::: " + totalItemCount);
                    // Load the next page once the end of the list becomes visible
                    if (!loading && videos.size() > 0 && totalCount > 0) {
                        if (videos.size() < totalCount) {
                            if (videos.size() <= firstVisibleItem + visibleItemCount) {
                                // Set before execute so further scroll callbacks cannot start a
                                // second task, and so the task appends rather than clearing.
                                loading = true;
                                new LoadVideosTask().execute();
                            }
                        }
                    }
                }
            });
            // Initial fresh load: loading is false, so a dialog is shown and categories are
            // fetched if still null.
            new LoadVideosTask().execute();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            String key = videos.get(position).getKey();
            Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
            // The detail screen receives the video's key, numeric id, title, url and play-outside
            // value from the clicked row.
            detailIntent.putExtra("video_id", key);
            detailIntent.putExtra("int_video_id", videos.get(position).getId());
            detailIntent.putExtra("video_title", videos.get(position).getTitle());
            detailIntent.putExtra("url", videos.get(position).getUrl());
            detailIntent.putExtra("play_outside", videos.get(position).getPlayOutside());
            startActivity(detailIntent);

            // Selection is reported to both analytics helpers with the video key as label.
            AnalyticsBootstrap.initWithKeys(getActivity(), "Video", "Selected", key);
            EventLogger.logVideo(getActivity(), "selected", key);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            adapter.release();
        }

        private class LoadVideosTask extends AsyncTask<String, Integer, String> {
            private LoadingDialog dialog;

            /**
             * Set only in the offline branch of fetchVideos; displayResult then skips all parsing.
             */
            private boolean failed = false;

            @Override
            protected String doInBackground(String... params) {
                // Runs on a background thread, so every network call in fetchVideos happens off
                // the UI thread.
                return fetchVideos(params);
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the UI thread, where displayResult may safely touch views.
                displayResult(s);
            }

            @Override
            protected void onPreExecute() {
                // Only fresh loads show the dialog; paging tasks run with loading already true and
                // stay silent.
                if (!loading) {
                    dialog = new LoadingDialog(getActivity(), 0);
                    dialog.show();
                }

                super.onPreExecute();
            }

            /**
             * Runs its requests in a fixed order: install registration if needed, categories if
             * still null, then one page of videos whose raw response is returned for displayResult
             * to parse.
             */
            protected String fetchVideos(String... params) {
                if (NetworkUtil.isOnline(getActivity())) {
                    // Register this install once before loading any content
                    if (PrefsHelper.getInt(getActivity(), "PREF_USER_ID", 0) == 0) {
                        // Fallback used only when the package lookup throws.
                        String appVersion = "1.0.2";
                        try {
                            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.logException(e);
                        }

                        String url = "https://videos.example/v2/create_user.php";
                        // A query string starting with '?', carrying the device key and app
                        // version, passed as the second argument to HttpClient.get.
                        String postData = "?key=" + NetworkUtil.getDeviceKey(getActivity()) + "&app_version=" + appVersion;

                        String result = HttpClient.get(url, postData);
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(result);
                                // On success the id is stored and pushed to EventLogger, the
                                // version is saved, and a stored push token is sent on its own
                                // thread now that a user id exists.
                                if (jObject.getBoolean("success")) {
                                    PrefsHelper.putInt(getActivity(), "PREF_USER_ID", jObject.getInt("id"));
                                    EventLogger.setUserId(getActivity(), PrefsHelper.getInt(getActivity(), "PREF_USER_ID", 0));
                                    PrefsHelper.putString(getActivity(), "pref_app_version", appVersion);

                                    if (PrefsHelper.getInt(getActivity(), "PREF_USER_ID", 0) != 0) {
                                        if (!TextUtils.isEmpty(PrefsHelper.getString(getActivity(), "PREF_GCM_TOKEN", null))) {
                                            TokenSenderThread tokenSenderThread = new TokenSenderThread(getActivity(),
                                                    PrefsHelper.getString(getActivity(), "PREF_GCM_TOKEN", null));
                                            tokenSenderThread.start();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }
                    }

                    // Fetched only while null; onCreate resets it, so each new activity fetches
                    // the list once and keeps it across paging and category changes.
                    if (categories == null) {
                        String url = "https://videos.example/v2/get_categories.php";

                        String result = HttpClient.get(url, "");
                        JSONObject jObject;
                        try {
                            if (!TextUtils.isEmpty(result)) {
                                jObject = new JSONObject(result);
                                if (jObject.getBoolean("success")) {
                                    JSONArray categoryArray = jObject.getJSONArray("categories");
                                    categories = new ArrayList<>();
                                    for (int i = 0; i < categoryArray.length(); i++) {
                                        JSONObject cObject = categoryArray.getJSONObject(i);
                                        categories.add(new IntStringPair(cObject.getInt("id"), cObject.getString("title")));
                                    }

                                    // The server's default category replaces 0, so the first video
                                    // request and the initially highlighted tab both use it.
                                    selectedCategoryId = jObject.getInt("default");

                                    // An optional non-empty string under this key is saved to
                                    // preferences; an absent or empty value leaves the stored one
                                    // unchanged.
                                    if (jObject.has("dummy")) {
                                        String dummyUrl = jObject.getString("dummy");
                                        if (!TextUtils.isEmpty(dummyUrl)) {
                                            PrefsHelper.putString(getActivity(), "pref_app_dummy", dummyUrl);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    String url = "https://videos.example/v2/get_category_videos.php";
                    // start is the number of videos already held: 0 after a fresh clear, 30 after
                    // one page, 60 after two, with pages of 30.
                    String postData = "?start=" + videos.size() + "&length=30&category=" + selectedCategoryId;

                    return HttpClient.get(url, postData);
                } else {
                    // Offline: a message is shown, failed is set and no response is returned, so
                    // displayResult only dismisses the dialog and resets loading.
                    NetworkUtil.showOfflineMessage(getActivity());
                    failed = true;
                    return null;
                }
            }

            protected void displayResult(String result) {
                // Calls AsyncTask's own onPostExecute directly, since this method is invoked from
                // the overridden one.
                super.onPostExecute(result);
                try {
                    // A failed task still has to dismiss a fresh-load dialog and clear loading, or
                    // scroll paging would stay blocked.
                    if (failed) {
                        if (!loading && dialog != null)
                            dialog.dismiss();
                        loading = false;
                        return;
                    }

                    // getActivity() is null once the fragment is detached; then no views are
                    // touched and only the dialog and flag are handled.
                    if (getActivity() != null) {
                        LinearLayout resultContainer = (LinearLayout) getActivity().findViewById(R.id.ll_cateogries);
                        boolean success = true;
                        // Tabs are built only when categories exist and the container is empty, so
                        // later pages and category changes do not add duplicates.
                        if (categories != null && resultContainer.getChildCount() == 0) {
                            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                            for (int i = 0; i < categories.size(); i++) {
                                View row = layoutInflater.inflate(R.layout.view_tab, null);
                                TextView category = (TextView) row.findViewById(R.id.text_category);
                                category.setText(categories.get(i).getTitle());
                                // The first tab gets double left padding and no vertical padding.
                                if (i == 0)
                                    row.setPadding(row.getPaddingLeft() * 2, 0, row.getPaddingRight(), 0);
                                // The tab whose id equals selectedCategoryId starts selected and
                                // is remembered, so the next category tap can deselect it.
                                if (categories.get(i).getId() == selectedCategoryId) {
                                    category.setSelected(true);
                                    selectedCategoryView = category;
                                }

                                resultContainer.addView(row);

                                // This tag is what categoryClickListener reads to learn the tapped
                                // category's id.
                                category.setTag(categories.get(i));
                                category.setOnClickListener(categoryClickListener);
                            }
                        }

                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(result);
                                if (jObject.getBoolean("success")) {
                                    // Stored on every successful response so paging knows when the
                                    // whole category is loaded.
                                    totalCount = jObject.getInt("total");
                                    JSONArray videoArray = jObject.getJSONArray("videos");
                                    // An empty page counts as a failure and shows the toast, even
                                    // when the server reports success.
                                    if (videoArray.length() > 0) {
                                        // A fresh load replaces whatever the list holds; a next
                                        // page is appended after the existing items.
                                        if (!loading) {
                                            videos.clear();
                                        }

                                        for (int i = 0; i < videoArray.length(); i++) {
                                            JSONObject vObject = videoArray.getJSONObject(i);
                                            Video video = new Video(vObject.getInt("id"), vObject.getString("title"),
                                                    vObject.getString("key"), vObject.getInt("time"), vObject.getString("release_time"),
                                                    vObject.getString("url"), vObject.getInt("play_outside"), vObject.getString("image"));
                                            videos.add(video);
                                        }


                                        AnalyticsBootstrap.initWithKeys(getActivity(), "List", "Loaded",
                                                "" + videos.size());
                                        // Loads are labelled with the selected tab's text, or with
                                        // "All" when no tab is selected.
                                        String key = "All";
                                        if (selectedCategoryView != null)
                                            key = selectedCategoryView.getText().toString();
                                        EventLogger.logListLoaded(getActivity(), videos.size(), key);

                                        adapter.notifyDataSetChanged();
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    success = false;
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                                success = false;
                            }
                        } else {
                            success = false;
                        }

                        // One toast covers every failure: empty response, success false, an empty
                        // video array or unparsable JSON.
                        if (!success)
                            Toast.makeText(getActivity(), "Problem while loading videos. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                    // Only fresh loads created a dialog; resetting loading afterwards lets the
                    // next scroll callback request another page.
                    if (!loading && dialog != null)
                        dialog.dismiss();

                    loading = false;
                }

                catch (Exception e){
                    Logger.logException(e);
                }
            }
        }

    }

    /**
     * Reads directly from the list it was given, so it reflects the fragment's clear and add calls
     * after notifyDataSetChanged; item ids are all 0.
     */
    private static final class VideoAdapter extends BaseAdapter {

        private final List<Video> videoList;
        private final List<View> views;
        private final LayoutInflater inflater;
        private Activity activity;
        private boolean showTitle;


        public VideoAdapter(Activity activity, List<Video> videoList) {
            this.videoList = videoList;
            this.activity = activity;
            views = new ArrayList<View>();
            inflater = LayoutInflater.from(activity);
            showTitle = true;
        }

        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return getVideo(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public Video getVideo(int position) {
            return videoList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Video video = videoList.get(position);

            if (convertView == null) {
                // Inflated against the parent without attaching, so the list's layout params apply
                // while the ListView adds the row itself.
                convertView = inflater.inflate(R.layout.video_list_item_new, parent, false);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.text);
            titleTextView.setText(video.getTitle());
            titleTextView.setVisibility(showTitle ? View.VISIBLE : View.GONE);

            ImageView thumb = (ImageView) convertView.findViewById(R.id.thumbnail);
            // Glide loads the thumbnail into the row's image view, tied to the activity, and shows
            // the placeholder until the image arrives; reused rows get the new video's image.
            Glide.with(activity).load(video.getImage()).placeholder(R.drawable.loading_thumbnail).into(thumb);

            return convertView;
        }

        public void release() {
        }

    }

    // endregion

    // region Rate App

    private void showRateDialog() {
        // Ask every 5th launch until rated, then every 25th launch
        if ((PrefsHelper.getInt(this, "app_count", 0) % 5 == 0
                && !PrefsHelper.getBoolean(this, "app_rated", false)) ||
                (PrefsHelper.getInt(this, "app_count", 0) % 25 == 0
                        && PrefsHelper.getBoolean(this, "app_rated", false))) {
            // Worked cases: launch 10 with app_rated false shows the prompt, launch 20 with
            // app_rated true does not, and launch 25 shows it whether rated or not.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Rate our app");
            builder.setMessage("Liked our app? Please take a moment to rate it.");
            builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opening the store listing also sets app_rated, moving later prompts to the
                    // 25-launch cycle.
                    openStoreListing();

                    AnalyticsBootstrap.initWithKeys(MainActivity.this, "App", "Rate", "Done");
                }
            });

            builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AnalyticsBootstrap.initWithKeys(MainActivity.this, "App", "Rate", "Cancelled");
                    EventLogger.logAppRate(MainActivity.this, "cancelled");
                }
            });

            builder.show();

            // Logged right after the dialog is shown, before the user picks a button.
            AnalyticsBootstrap.initWithKeys(MainActivity.this, "App", "Rate", "Shown");
            EventLogger.logAppRate(this, "shown");
        }

    }

    /**
     * Tries the market URI first and falls back to the web listing when no app handles it.
     */
    private void openStoreListing() {
        String appPackageName = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        // Set once a store or web intent has been started, whether or not the user leaves a
        // rating.
        PrefsHelper.putBoolean(this, "app_rated", true);
        EventLogger.logAppRate(this, "done");
    }

    // endregion

    // region Ad

    @Override
    protected void onResume() {
        // Worked case with the default count of 5: resume after 0, 5 or 10 pauses passes the
        // check, and an ad is shown only while pref_ad_state is above 0.
        super.onResume();

        // Show an ad every "pref_ad_count" resumes while ads are enabled
        if (pauseCount % PrefsHelper.getInt(this, "pref_ad_count", 5) == 0)
            if (PrefsHelper.getInt(this, "pref_ad_state", 1) > 0)
                showAd();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Incremented here so the following onResume sees the new count.
        pauseCount++;
    }

    private void showAd() {
        // A new InterstitialAd is built on every call, and the listener shows it as soon as it has
        // loaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_home));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                EventLogger.logAdView(MainActivity.this, "loaded");
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is only logged with its error code; nothing is retried until the
                // next qualifying resume.
                EventLogger.logAdError(MainActivity.this, "failed", errorCode);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    // endregion
}
