/*
 * Tells the server which downloaded tickets the app has, and marks those the server acknowledges.
 * checkForFilesToConfirm asks CultDbHelper for the ticket file names still to be confirmed and, if
 * there are any, starts ConfirmTask. The task sends all names in one request and calls
 * setTicketBestaetigt for each name listed under "confirmed" in the reply. Names the server does
 * not return stay pending for the next call.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// Bestätigt dem Server die geladenen Tickets; bestätigte Tickets bekommen in der Datenbank den Status "C".
public class TicketConfirmer {
    private final Context mContext;
    private final Activity mActivity;

    public TicketConfirmer(Context context, Activity activity) {
        // The application context lives as long as the app, so the background task keeps no
        // reference to a screen's context.
        mContext = context.getApplicationContext();
        mActivity = activity;
    }

    public void checkForFilesToConfirm() {
        ArrayList<String> tickets = new CultDbHelper(mContext).getTicketsToConfirm();
        if (!tickets.isEmpty()) {
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new ConfirmTask(tickets).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private class ConfirmTask extends AsyncTask<String, Void, String> {
        private final ArrayList<String> mTickets;

        ConfirmTask(ArrayList<String> tickets) {
            mTickets = tickets;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                StringBuilder url = new StringBuilder(PushService.appBase + "app_api/confirm_tickets_v1.mc?" + UserUtils.getApiParameter(mContext));
                for (String ticket : mTickets) {
                    // Each name becomes a repeated parameter, e.g. two tickets give
                    // "&file_name=a.pkpass&file_name=b.pkpass", with special characters
                    // percent-encoded by Uri.encode.
                    url.append("&file_name=").append(Uri.encode(ticket));
                }
                String antwort = ApiUtils.makeApiCall(url.toString(), MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mContext);
                // A failed call (null) or a reply without a "confirmed" array leaves bestaetigt
                // null, so nothing is marked.
                JSONArray bestaetigt = antwort == null ? null : new JSONObject(antwort).optJSONArray("confirmed");
                CultDbHelper db = new CultDbHelper(mContext);
                for (int i = 0; bestaetigt != null && i < bestaetigt.length(); i++) {
                    // Only names the server returns are marked, not every name that was sent.
                    db.setTicketBestaetigt(bestaetigt.getString(i));
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("TicketConfirmer Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
            }
            // The result is not used; the task has no onPostExecute.
            return "";
        }
    }
}
