package com.obvatra.biks.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvatra.biks.common.prefs.PrefsHelper;

import java.util.UUID;

public class NetworkUtil {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // May be called off the main thread, so the toast is posted to it.
    public static void showOfflineMessage(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // A stable id of this install, made once and kept in the preferences.
    public static String getDeviceKey(Context context) {
        String key = PrefsHelper.getString(context, "pref_device_key", "");
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString().replace("-", "");
            PrefsHelper.putString(context, "pref_device_key", key);
        }
        return key;
    }
}
