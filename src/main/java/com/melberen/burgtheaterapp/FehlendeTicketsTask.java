/*
 * Sends the server every ticket file name already stored and gets back the business cases with the
 * tickets that are missing. onPostExecute turns each case into parallel lists and starts one
 * DownloadTicketBatchTask per case on the thread pool, so cases load side by side in the
 * background without progress. Each batch runs with nachladen set, so the flag goes back to false
 * as soon as any of them finishes its loop.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Vector;

/**
 * Lädt die Tickets, die dem Kunden beim Server gehören und auf dem Telefon fehlen (auch weitergegebene, die er
 * erhalten hat). Am Ende ist die Einstellung fehlendeTicketsNachladen wieder false.
 */
public class FehlendeTicketsTask extends AsyncTask<String, Void, JSONArray> {
    private final Context mContext;
    private final Activity mActivity;

    public FehlendeTicketsTask(Context context, Activity activity) {
        mContext = context.getApplicationContext();
        mActivity = activity;
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        try {
            // Each stored file name becomes its own file_name parameter, encoded with Uri.encode
            // so spaces or & in a name keep the query intact.
            StringBuilder url = new StringBuilder(PushService.appBase + "app_api/get_missing_tickets_v1.mc?" + UserUtils.getApiParameter(mContext));
            for (String ticket : new CultDbHelper(mContext).getTicketFiles()) {
                url.append("&file_name=").append(Uri.encode(ticket));
            }
            String antwort = ApiUtils.makeApiCall(url.toString(), MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mContext);
            // No answer, or an answer without business_cases, yields null, which onPostExecute
            // treats like an empty list.
            return antwort == null ? null : new JSONObject(antwort).optJSONArray("business_cases");
        } catch (Exception e) {
            CultLogger.addRecordToLog("FehlendeTicketsTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
            return null;
        }
    }

    // Je Geschäftsfall ein DownloadTicketBatchTask; ohne fehlende Tickets ist das Nachladen gleich fertig.
    @Override
    protected void onPostExecute(JSONArray gfs) {
        // Null covers both a failed request and nothing missing; either way the flag is reset at
        // once.
        if (gfs == null || gfs.length() == 0) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("fehlendeTicketsNachladen", false).apply();
            return;
        }
        for (int g = 0; g < gfs.length(); g++) {
            JSONObject gf = gfs.optJSONObject(g);
            JSONArray tickets = gf.optJSONArray("tickets");
            Vector<String> urls = new Vector<>();
            Vector<String> fileNames = new Vector<>();
            Vector<HashMap<String, String>> defaultDatas = new Vector<>();
            // A case without tickets gives empty lists; its batch then only saves the invoice, if
            // any, and resets the flag.
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                urls.add(JSONUtil.getString(tickets.optJSONObject(i), "url", ""));
                fileNames.add(JSONUtil.getString(tickets.optJSONObject(i), "file_name", ""));
                defaultDatas.add(GfTask.getDefaultData(tickets.optJSONObject(i)));
            }
            int gfId = JSONUtil.getInt(gf, "GF_SEQ", 0);
            // A case counts as received when its first ticket has ERHALTEN "J"; the default "N"
            // and an empty list count as not received.
            boolean erhalten = tickets != null && tickets.length() > 0 && JSONUtil.getString(tickets.optJSONObject(0), "ERHALTEN", "N").equals("J");
            JSONObject rechnung = gf.optJSONObject("invoice");
            // gfErledigen is false, so no pending entry is removed for these cases. Without an
            // invoice the file name is empty and nothing is saved.
            new DownloadTicketBatchTask(mContext, mActivity, null, gfId, urls, fileNames, defaultDatas, erhalten, true, true, rechnung,
                    false, rechnung == null ? "" : GfTask.getRechnungFile(gfId), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    MainActivity.cookie, NavigationDrawerActivity.userAgentStr);
        }
    }
}
