/*
 * Sends each app event to both Firebase and Flurry, often with differently shaped names or
 * bundles. The Firebase side sometimes puts the variable part in the event name, the Flurry side
 * in a parameter, or the other way round. setUserId stores the last ID it sent in preferences, so
 * both backends are updated only when the ID changes.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;
import android.os.Bundle;

import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.Logger;

public class EventLogger {

    public static final void setUserId(Context context, int user) {
        try {
            // Zero and negative IDs are ignored.
            if (user > 0) {
                int currentUser = PrefsHelper.getInt(context, "PREF_ANALYTICS_USER_ID", 0);
                if (currentUser != user) {
                    FirebaseLogger.setUserId(context, String.valueOf(user));
                    FlurryLogger.setUserId(context, String.valueOf(user));
                    // The preference is written only after both loggers accept the ID. If either
                    // throws, the stored ID stays the same and the next call tries again.
                    PrefsHelper.putInt(context, "PREF_ANALYTICS_USER_ID", user);

                    Logger.log("setUserId ::::::::::: "+user);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static final void logListLoaded(Context context, int count,String category) {
        {
            Bundle b = new Bundle();
            // Firebase gets the count twice, as the string "size" and the int "count"; Flurry gets
            // the int only, which FlurryLogger turns into a string anyway.
            b.putString("size", String.valueOf(count));
            b.putInt("count", count);
            b.putString("category", category);
            FirebaseLogger.logEvent(context, "list_loaded", b);
        }
        {
            Bundle b = new Bundle();
            b.putInt("count", count);
            b.putString("category", category);
            FlurryLogger.logFlurryEvent(context, "list_loaded", b);
        }

    }


    public static final void logInviteFriend(Context context) {
        FirebaseLogger.logEvent(context, "invite_friend", null);
        FlurryLogger.logFlurryEvent(context, "invite_friend", null);

    }

    public static final void logAppRate(Context context, String type) {
        // For type "yes", Firebase logs "app_rate_yes" with no parameters, while Flurry logs
        // "app_rate" with action=yes.
        FirebaseLogger.logEvent(context, "app_rate_" + type, null);
        Bundle b = new Bundle();
        b.putString("action", type);
        FlurryLogger.logFlurryEvent(context, "app_rate", b);

    }

    public static final void logNotification(Context context, String type, String id) {
        {
            Bundle b = new Bundle();
            // Here type is the bundle key for Firebase, but part of the event name for Flurry,
            // e.g. "notification_open" with id as the parameter.
            b.putString(type, id);
            FirebaseLogger.logEvent(context, "notification", b);
        }
        {
            Bundle b = new Bundle();
            b.putString("id", id);
            FlurryLogger.logFlurryEvent(context, "notification_"+type, b);
        }


    }

    public static final void logOrientation(Context context, String type) {

        FirebaseLogger.logEvent(context, "orientation_" + type, null);
        Bundle b = new Bundle();
        b.putString("action", type);
        FlurryLogger.logFlurryEvent(context, "orientation", b);


    }


    /*Ads View*/
    public static final void logAdView(Context context, String type) {
        {
            Bundle b = new Bundle();
            b.putString("action", type);
            FirebaseLogger.logEvent(context, "ad_view", b);
        }
        {
            Bundle b = new Bundle();
            b.putString("action", type);
            FlurryLogger.logFlurryEvent(context, "ad_view", b);
        }
    }

    public static final void logAdError(Context context, String type, int errorCode) {
        {
            Bundle b = new Bundle();
            // Firebase folds the code into the action, e.g. "banner_3" for type "banner" and code
            // 3; Flurry keeps them as separate parameters.
            b.putString("action", type + "_" + errorCode);
            FirebaseLogger.logEvent(context, "ad_view", b);
        }
        {
            Bundle b = new Bundle();
            b.putString("action", type);
            b.putString("error_code", String.valueOf(errorCode));
            FlurryLogger.logFlurryEvent(context, "ad_view", b);
        }

    }


    public static final void logVideo(Context context, String type, String id) {
        {
            Bundle b = new Bundle();
            b.putString(type, id);
            FirebaseLogger.logEvent(context, "video", b);
        }
        {
            Bundle b = new Bundle();
            b.putString("id", id);
            FlurryLogger.logFlurryEvent(context, "video_"+type, b);
        }



    }

    public static final void logShare(Context context, String videoId) {
        Bundle b = new Bundle();
        b.putString("item_id", videoId);
        b.putString("content_type", "video");
        FirebaseLogger.logEvent(context, "share", b);
        // The same bundle goes to both backends; Flurry only reads it to copy its values into a
        // string map.
        FlurryLogger.logFlurryEvent(context, "share", b);

    }
    public static final void logVideoPlayed(Context context, String videoId,String key, int time,int total) {
        {
            Bundle b = new Bundle();
            b.putString("played", videoId);
            b.putString("status",key);

            // Integer percent of the video played: time 45 of total 180 gives 4500 / 180 = 25. A
            // zero total throws ArithmeticException, which is logged; the percentage keys are then
            // left out, but duration is still sent.
            int percentage=time*100;
            try {
                percentage = percentage / total;
                b.putString("percentage", String.valueOf(percentage));
                b.putInt("percentage_avg", percentage);
            }catch (Exception e){
                Logger.logException(e);
            }

            b.putInt("duration", time);
            FirebaseLogger.logEvent(context, "video", b);
        }

        {
            Bundle b = new Bundle();
            b.putString("id", videoId);
            b.putString("status",key);

            try {
                // Same integer division as the Firebase block; with a zero total the Flurry event
                // is sent with only id and status.
                b.putString("percentage", String.valueOf(time*100/total));
            }catch (Exception e){
                Logger.logException(e);
            }

            FlurryLogger.logFlurryEvent(context, "video_played", b);
        }

    }

    public static final void logSimilarVideosLoaded(Context context){
        FirebaseLogger.logEvent(context, "similar_videos_loaded", null);
        FlurryLogger.logFlurryEvent(context, "similar_videos_loaded", null);

    }

    public static final void logSimilarVideoPlayed(Context context){
        FirebaseLogger.logEvent(context, "similar_video_played", null);
        FlurryLogger.logFlurryEvent(context, "similar_video_played", null);

    }

}
