/*
 * Shows the privacy policy page in a WebView under a themed toolbar with an up button. When the
 * device is online it loads the remote copy; otherwise it loads the copy bundled in the app's
 * assets.
 */
package com.obvatra.biks.entertainmenttube.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvatra.biks.common.util.NetworkUtil;
import com.obvatra.biks.entertainmenttube.R;
import com.rey.material.drawable.ThemeDrawable;
import com.rey.material.util.ViewUtil;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // Theme drawables are applied to both the window and the toolbar before the toolbar
        // becomes the support action bar.
        ViewUtil.setBackground(getWindow()
                .getDecorView(), new ThemeDrawable(R.array.bg_window));
        ViewUtil.setBackground(toolbar, new ThemeDrawable(R.array.bg_toolbar));
        setSupportActionBar(toolbar);
        // This enables the up arrow, which onOptionsItemSelected receives as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Privacy Policy");

        WebView webView = (WebView) findViewById(R.id.webview);
        // Passing true also clears the on-disk cache, so a copy saved by an earlier visit is not
        // shown instead of a fresh load.
        webView.clearCache(true);
        // Online copy when connected, bundled asset otherwise
        if (NetworkUtil.isOnline(this)) {
            webView.loadUrl("https://content.vendor.example/privacy_policy.html");
        } else {
            webView.loadUrl("file:///android_asset/privacypolicy.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button, and returning true marks the item as
        // consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
