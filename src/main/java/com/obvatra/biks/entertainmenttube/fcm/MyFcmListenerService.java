/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into notifications. A new
 * push token is always saved to preferences, and it is sent by a TokenSenderThread only when a
 * non-zero user id is stored. Each incoming data message is logged and routed by its "code" field:
 * code 2 builds a video notification whose tap opens SplashActivity with the video's extras, code
 * -1 is only logged, and any other value shows a plain text notification. Both notification
 * builders call createNotificationChannel before notifying, so channelId exists on API 26 and
 * later. Message handling sits between a Flurry session start and end.
 */
package com.obvatra.biks.entertainmenttube.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.Logger;
import com.obvatra.biks.entertainmenttube.R;
import com.obvatra.biks.entertainmenttube.analytics.AnalyticsBootstrap;
import com.obvatra.biks.entertainmenttube.analytics.EventLogger;
import com.obvatra.biks.entertainmenttube.push.TokenSenderThread;
import com.obvatra.biks.entertainmenttube.ui.SplashActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Must match the id the channel is created with in createNotificationChannel, or
     * notifications go to a channel that does not exist.
     */
    private final String channelId = "entertainment_tube";

    // Handles a refreshed push token: stores it and sends it for a signed-in user.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.log(MyFcmListenerService.class.getSimpleName(), "Refreshed token: " + token);
        // The token is stored whether or not a user is signed in; only the upload depends on the
        // user id.
        PrefsHelper.putString(this, "PREF_GCM_TOKEN", token);
        // 0 is both the default and the "no user" marker, so an absent preference skips the
        // upload.
        final int userId = PrefsHelper.getInt(this, "PREF_USER_ID", 0);
        if (userId != 0) {
            // The upload runs on its own thread, so this callback returns without waiting for the
            // network.
            TokenSenderThread tokenSenderThread = new TokenSenderThread(this, token);
            tokenSenderThread.start();
        }
    }

    // Handles an incoming push message.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Paired with the onEndSession call at the end of the method, so the analytics session
        // spans the parsing and notification work.
        FlurryAgent.onStartSession(this);

        String from = remoteMessage.getFrom();
        Map<String, String> dataMap = remoteMessage.getData();
        // Logs every key and value of the data payload, one line each.
        for (String key : dataMap.keySet()) {
            Logger.log(key + " ::::::::::::::: " + dataMap.get(key));
        }
        // Null when the payload has no "message" key; it becomes the notification text or, for
        // videos, its title.
        String message = dataMap.get("message");
        int code = 0;

        Logger.log(MyFcmListenerService.class.getSimpleName(), "From: " + from);
        Logger.log(MyFcmListenerService.class.getSimpleName(), "Message: " + message);

        // A missing or non-numeric "code" reads as 0, so the message gets the simple notification.
        code = parseOrZero(dataMap.get("code"));
        Logger.log(MyFcmListenerService.class.getSimpleName(), "Code: " + code);

        if (from.startsWith("/topics/")) {
            // Message received from some topic.
        } else {
            // Normal downstream message.
        }

        // A "code" of "2" gives the video notification, "-1" only a log line, and "7", "abc" or a
        // missing value (the last two read as 0) the simple notification.
        if (code == 2) {
            // For code 2, "id" and "play_outside" are read like "code".
            int id = parseOrZero(dataMap.get("id"));
            String title = dataMap.get("title");
            String key = dataMap.get("key");
            String url = dataMap.get("url");
            int playOutside = parseOrZero(dataMap.get("play_outside"));
            String image = dataMap.get("image");
            showVideoNotification(message, id, title, key, url, playOutside, image);
        } else if (code == -1) {
            Logger.log("Uninstall tracking.");
        } else {
            showSimpleNotification(message, code);
        }

        FlurryAgent.onEndSession(this);
    }

    // A missing or non-numeric value is only logged, and reads as 0.
    private static int parseOrZero(String value) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, so "12"
        // gives 12 while null or "x" gives 0.
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            Logger.logException(ex);
            return 0;
        }
    }

    private void showSimpleNotification(String message, int code) {
        // Tapping the simple notification opens SplashActivity with no extras; CLEAR_TOP reuses an
        // existing instance by closing the activities above it.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once, and request code 0 is shared by
        // every simple notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        createNotificationChannel();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bm)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1001 means each new simple notification replaces the one before it.
        notificationManager.notify(1001 /* ID of notification */, notificationBuilder.build());
    }

    private void showVideoNotification(String message, int id, String title, String key, String url, int playOutside, String image) {

        // The image is downloaded synchronously inside the message callback. A null or malformed
        // URL, a network error or undecodable data leaves bigImage null, and the notification is
        // then shown without the big picture.
        Bitmap bigImage = null;
        try {
            URL bigImageURL = new URL(image);
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = bigImageURL.openStream()) {
                bigImage = BitmapFactory.decodeStream(in);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        // The "shown" analytics event is logged before the notification is posted.
        AnalyticsBootstrap.initWithKeys(MyFcmListenerService.this, "Notification", "Video", "");
        EventLogger.logNotification(MyFcmListenerService.this, "shown", key);

        Intent intent = new Intent(this, SplashActivity.class);
        // These extra names match the ones DetailActivity reads: key is the string video id and id
        // the numeric one.
        intent.putExtra("video_id", key);
        intent.putExtra("int_video_id", id);
        intent.putExtra("video_title", title);
        intent.putExtra("url", url);
        intent.putExtra("from_push", true);
        intent.putExtra("play_outside", playOutside);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the numeric id as the request code gives different videos distinct PendingIntents,
        // since intents that differ only in extras would otherwise match one another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        createNotificationChannel();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bm)
                        .setContentTitle(message)
                        .setContentText("Watch Now")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        if (bigImage != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Video 5 gets notification id 1006, so different videos stack. An id that parsed as 0
        // gives 1001 and replaces the simple notification.
        notificationManager.notify(id + 1001 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Runs before every notify call, so the channel exists even for the first message after
     * install.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // "Push Notification" is the channel name users see in the system settings.
            NotificationChannel channel = new NotificationChannel(channelId, "Push Notification", importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
