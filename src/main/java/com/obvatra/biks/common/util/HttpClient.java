/*
 * Fetches a URL's body as a UTF-8 string over a blocking HttpURLConnection, so it must run off the
 * main thread. Non-200 responses and any exception both come back as null.
 */
package com.obvatra.biks.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    // A plain GET of url + params; the body, or null when the request fails.
    public static String get(String url, String params) {
        HttpURLConnection connection = null;
        try {
            // url and params are joined verbatim, so params must already carry its own separator
            // and any encoding it needs.
            connection = (HttpURLConnection) new URL(url + params).openConnection();
            // Each limit is 15 s: a stalled connect fails after 15 s, and so does any single read
            // that waits longer than that.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request; any status other than 200, even another 2xx,
            // gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            // connection is still null only if building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
