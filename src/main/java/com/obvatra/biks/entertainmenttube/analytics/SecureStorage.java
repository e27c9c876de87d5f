/*
 * Decrypts one string preference with AesDecryptor and keeps the result in a static field for the
 * rest of the process. When the preference is missing, a built-in hex value is decrypted instead.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.obvatra.biks.common.prefs.PrefsHelper;
import com.obvatra.biks.common.util.Logger;

public class SecureStorage {
    private static String cachedDummy;


    // Decrypts the stored value once and caches it; returns "" on failure.
    public static final String getDummyValue(Context context) {
        try {
            // The check is for empty, not null, so an empty decrypted result is decrypted again on
            // every call.
            if (TextUtils.isEmpty(cachedDummy)) {
                AesDecryptor aesDecryptor=new AesDecryptor();
                byte[] bytes = aesDecryptor.decrypt(PrefsHelper.getString(context, "pref_app_dummy", "98ff5cc59b4dda21e0189a940afb7ca76d07fd685e61dc1455cbd44a1f450bb7043b74ce090c937d9b132041083adbaf"));
                // Bytes are decoded with the platform default charset, and any trailing bytes left
                // by NoPadding decryption stay in the string.
                cachedDummy = new String(bytes);
            }
            return cachedDummy;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return "";
    }

    public static final void clearCache(){
        // The next getDummyValue call reads and decrypts the preference again, for example after
        // it has been changed.
        cachedDummy=null;
    }

}
