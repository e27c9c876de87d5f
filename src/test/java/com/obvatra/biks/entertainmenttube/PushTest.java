/*
 * Tests the push side: how MyFcmListenerService stores and sends new tokens, what
 * TokenSenderThread does with each user and token state, and how incoming messages become
 * notifications. receive builds a RemoteMessage from a Bundle of key and value pairs with a fixed
 * topic sender and hands it straight to the service. Notifications are read back by id from the
 * NotificationManager shadow. TokenSenderThread is called through run() rather than started, so
 * its effect on SENT_TOKEN_TO_SERVER can be checked right after.
 */
package com.obvatra.biks.entertainmenttube;

import static com.obvatra.biks.entertainmenttube.Support.requested;
import static com.obvatra.biks.entertainmenttube.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.entertainmenttube.fcm.MyFcmListenerService;
import com.obvatra.biks.entertainmenttube.push.TokenSenderThread;
import com.obvatra.biks.entertainmenttube.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context app;
    private MyFcmListenerService service;

    @Before
    public void setUp() {
        Support.server();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    private void receive(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/videos");
        // Arguments alternate key and value; an odd count would index past the end and throw.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private java.util.List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aNewTokenIsStoredAndSentForAUser() throws Exception {
        // With no user yet, the token is only stored. After sign-up, a new token is sent with the
        // user id and app version, and SENT_TOKEN_TO_SERVER then becomes true.
        service.onNewToken("token-none");
        assertEquals("token-none", PrefsHelper.getString(app, "PREF_GCM_TOKEN", null));
        int id = Support.signUp("push");
        service.onNewToken("token-user");
        waitUntil(() -> PrefsHelper.getBoolean(app, "SENT_TOKEN_TO_SERVER", false));
        assertTrue(requested("https://videos.example/v2/update_gcm_token.php?user_id=" + id + "&token=token-user&app_version=1.0.2"));
        assertFalse(requested("token=token-none"));
    }

    @Test
    public void tokenSendingFailsForAnUnknownUserOrAnEmptyTokenAndSkipsWithoutAUser() throws Exception {
        // Without a user id, nothing is sent. An unknown id such as 9999, and likewise an empty
        // token, each turn a true SENT_TOKEN_TO_SERVER back to false.
        new TokenSenderThread(app, "token-nobody").run();
        assertFalse(requested("token=token-nobody"));
        PrefsHelper.putInt(app, "PREF_USER_ID", 9999);
        PrefsHelper.putBoolean(app, "SENT_TOKEN_TO_SERVER", true);
        new TokenSenderThread(app, "token-unknown").run();
        assertFalse(PrefsHelper.getBoolean(app, "SENT_TOKEN_TO_SERVER", true));
        Support.signUp("push");
        PrefsHelper.putBoolean(app, "SENT_TOKEN_TO_SERVER", true);
        new TokenSenderThread(app, "").run();
        assertFalse(PrefsHelper.getBoolean(app, "SENT_TOKEN_TO_SERVER", true));
    }

    @Test
    public void aVideoMessageNotifiesWithTheVideoExtrasForTheSplashScreen() {
        receive("code", "2", "message", "New trailer", "id", "105", "title", "Midnight Kingdom", "key", "abc",
                "url", "http://www.youtube.com/watch?v=abc", "play_outside", "0", "image", "http://videos.example/thumbs/105.png");
        // The id is the video id plus 1001, so video 105 gives 1106; a message without an id gets
        // 1001, as the next test shows.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1106);
        assertEquals("New trailer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch Now", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens SplashActivity rather than the detail screen, carrying from_push and the
        // video's extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_push", false));
        assertEquals("abc", open.getStringExtra("video_id"));
        assertEquals(105, open.getIntExtra("int_video_id", 0));
        assertEquals("http://www.youtube.com/watch?v=abc", open.getStringExtra("url"));
    }

    @Test
    public void aVideoMessageWithoutNumbersStillNotifies() {
        // Without id or play_outside, both default to 0, so the notification id is 1001 and
        // play_outside is 0.
        receive("code", "2", "message", "New trailer", "key", "abc");
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals("abc", open.getStringExtra("video_id"));
        assertEquals(0, open.getIntExtra("play_outside", -1));
    }

    @Test
    public void otherCodesNotifySimplyAndMinusOneOnlyLogs() {
        // Code -1 posts nothing. An unrecognised code such as x posts a plain notification titled
        // with the app name under id 1001.
        receive("code", "-1", "message", "uninstall check");
        assertTrue(notifications().isEmpty());
        receive("code", "x", "message", "Hello");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Entertainment Tube", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications().size());
    }
}
