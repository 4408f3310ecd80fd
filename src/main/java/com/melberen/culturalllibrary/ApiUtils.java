/*
 * Wraps HTTP calls to the server. The three public entry points all go through request, which
 * opens one HttpURLConnection, adds the optional cookie and user agent, sends a POST body when one
 * is given, and returns the whole response body only for HTTP 200. Any other status or exception
 * is logged and gives null. call decodes the bytes as UTF-8 for the text-returning variants.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Aufrufe der Server-Schnittstelle
public class ApiUtils {
    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow but steady
     * download can take longer in total.
     */
    static final int TIMEOUT = 15000;

    // GET auf url; liefert den Inhalt der Antwort, oder null, wenn der Server nicht erreichbar ist oder einen Fehler meldet.
    public static String makeApiCall(String url, String cookie, String userAgent, Context ctx) {
        return call(url, null, cookie, userAgent, ctx);
    }

    // POST von body auf url, sonst wie makeApiCall.
    public static String makeApiPost(String url, String body, String cookie, String userAgent, Context ctx) {
        return call(url, body, cookie, userAgent, ctx);
    }

    // GET auf url; liefert die Antwort als Bytes (z.B. eine .pkpass-Datei), oder null.
    public static byte[] makeApiDownload(String url, String cookie, String userAgent, Context ctx) {
        return request(url, null, cookie, userAgent, ctx);
    }

    static String call(String url, String body, String cookie, String userAgent, Context ctx) {
        byte[] antwort = request(url, body, cookie, userAgent, ctx);
        return antwort == null ? null : new String(antwort, java.nio.charset.StandardCharsets.UTF_8);
    }

    static byte[] request(String url, String body, String cookie, String userAgent, Context ctx) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            // An empty cookie sends no Cookie header at all.
            if (cookie != null && !cookie.equals("")) {
                con.setRequestProperty("Cookie", cookie);
            }
            if (userAgent != null) {
                con.setRequestProperty("User-Agent", userAgent);
            }
            // A null body leaves the default GET; otherwise the body is sent as UTF-8 plain text.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Only 200 counts as success; any other code, including other 2xx codes, is logged
            // with the URL and gives null.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CultLogger.addRecordToLog("ApiUtils HTTP " + con.getResponseCode() + " fuer " + url, "INFO", "ApiUtils", "call", 0, ctx);
                return null;
            }
            return readAll(con.getInputStream());
        } catch (Exception e) {
            CultLogger.addRecordToLog("ApiUtils Exception e = " + e, "INFO", "ApiUtils", "call", 0, ctx);
            return null;
        } finally {
            // Disconnect runs on every path, including the early returns and exceptions.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it through try-with-resources; an
     * empty body gives a zero-length array.
     */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        }
    }
}
