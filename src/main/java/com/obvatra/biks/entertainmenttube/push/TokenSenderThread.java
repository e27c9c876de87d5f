package com.obvatra.biks.entertainmenttube.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.HttpClient;
import com.obvatra.biks.common.util.Logger;
import com.obvatra.biks.common.util.NetworkUtil;

import org.json.JSONObject;

/**
 * Background thread that sends the stored user ID, the push token and the app version name to a
 * server in one GET request. It records the outcome as the SENT_TOKEN_TO_SERVER preference: true
 * only when the server's JSON reply has "success" set to true, false on any failure. Start it with
 * start() so the network call runs off the caller's thread.
 */
public class TokenSenderThread extends Thread {

    private Context context;
    private String token;

    public TokenSenderThread(Context context, String token) {
        this.context = context;
        this.token = token;
    }


    @Override
    public void run() {
        super.run();

        // A zero user ID means no user yet; nothing is sent and the flag is left unchanged.
        if (PrefsHelper.getInt(context, "PREF_USER_ID", 0) != 0) {
            try {
                // When offline, the thread ends without touching the flag, so a later run can try
                // again.
                if (NetworkUtil.isOnline(context)) {
                    String url = "https://videos.example/v2/update_gcm_token.php";

                    String params = "?user_id=" + PrefsHelper.getInt(context, "PREF_USER_ID", 0) + "&token=" + token;
                    String version = "1.0.2";
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        // The version string falls back to the fixed default when the package
                        // lookup fails.
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(e);
                    }
                   params+="&app_version="+version;
                    String result = HttpClient.get(url, params);

                    // A reply that is not JSON, or that has no "success" key, throws and ends up
                    // in the catch block, which sets the flag to false.
                    JSONObject object = new JSONObject(result);
                    // An empty token is never marked as sent, even if the server reports success.
                    if (!TextUtils.isEmpty(token) && object.getBoolean("success")) {
                        PrefsHelper.putBoolean(context, "SENT_TOKEN_TO_SERVER", true);
                    } else {
                        PrefsHelper.putBoolean(context, "SENT_TOKEN_TO_SERVER", false);
                    }
                }
            } catch (Exception e) {
                PrefsHelper.putBoolean(context, "SENT_TOKEN_TO_SERVER", false);
                Logger.logException(e);
            }
        }
    }
}
