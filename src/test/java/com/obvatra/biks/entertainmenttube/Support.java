package com.obvatra.biks.entertainmenttube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.HttpClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.VideoServer;

/** The backend stand-in, started once per test JVM on the port the proxy setting names, and waits. */
public final class Support {
    private static VideoServer server;

    public static synchronized VideoServer server() {
        if (server == null) {
            try {
                server = new VideoServer(Paths.get("stubs/server"));
                server.start(Integer.parseInt(System.getProperty("http.proxyPort")), Integer.parseInt(System.getProperty("https.proxyPort")));
                VideoServer.trust();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper and waits in real time for the app's background work, up to 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Signs a user up with the server, as the app does, and keeps the id where the app does. */
    public static int signUp(String key) throws Exception {
        int id = new JSONObject(HttpClient.get("https://videos.example/v2/create_user.php", "?key=" + key + "&app_version=1.0.2")).getInt("id");
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "PREF_USER_ID", id);
        return id;
    }

    public static boolean requested(String pathAndQuery) {
        synchronized (server().log) {
            return server().log.stream().anyMatch(line -> line.contains(pathAndQuery));
        }
    }

    /** Lets an installed browser open the given web page, as on a device without the store or YouTube app. */
    public static void browserOnlyFor(Intent web) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
    }

    public static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
