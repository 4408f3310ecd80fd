/*
 * Collects the Android ID, free internal storage, OS, model and app version and sends them in one
 * GET query to the server. The JSON reply is handed to UserUtils.saveUserData. The query reads
 * UserUtils.kundennummer and userCode, so both must be set before calling.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import org.json.JSONObject;

import java.net.URLEncoder;

// Angaben zum Gerät, und deren Meldung an den Server nach der Anmeldung
public class DeviceUtils {

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
        // give 4096000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An absent ANDROID_ID is sent as an empty string instead of null.
        return id == null ? "" : id;
    }

    /**
     * Meldet das Gerät des angemeldeten Kunden an den Server; dessen Antwort bringt die Kundendaten und die
     * Landesvorwahlen, die in UserUtils übernommen werden. imHintergrund: in einem eigenen Thread.
     */
    public static void sendDeviceDetails(final Context ctx, final String appBase, final String appId, final String cookie,
                                         final String userAgent, final String versionName, boolean imHintergrund) {
        Runnable senden = new Runnable() {
            public void run() {
                try {
                    // Text parameters are URL-encoded as UTF-8, while kunden_num, os_version and
                    // free_memory are appended unencoded.
                    String url = appBase + "app_api/set_device_details_v1.mc?kunden_num=" + UserUtils.kundennummer
                            + "&user_code=" + URLEncoder.encode(UserUtils.userCode, "UTF-8") + "&app_id=" + URLEncoder.encode(appId, "UTF-8")
                            + "&device_id=" + URLEncoder.encode(getDeviceId(ctx), "UTF-8") + "&os=Android&os_version=" + Build.VERSION.RELEASE
                            + "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8") + "&app_version=" + URLEncoder.encode(String.valueOf(versionName), "UTF-8")
                            + "&free_memory=" + getAvailableInternalMemorySize();
                    String antwort = ApiUtils.makeApiCall(url, cookie, userAgent, ctx);
                    // A null response saves nothing. Network and JSON errors end in the catch and
                    // are only logged, so the caller never learns of a failure.
                    if (antwort != null) {
                        JSONObject json = new JSONObject(antwort);
                        UserUtils.saveUserData(ctx, json.optJSONObject("user_data"), json.optJSONArray("country_codes"));
                    }
                } catch (Exception e) {
                    CultLogger.addRecordToLog("DeviceUtils Exception e = " + e, "INFO", "DeviceUtils", "sendDeviceDetails", 0, ctx);
                }
            }
        };
        // With imHintergrund false the request runs on the calling thread and blocks it until the
        // server answers.
        if (imHintergrund) {
            new Thread(senden).start();
        } else {
            senden.run();
        }
    }
}
