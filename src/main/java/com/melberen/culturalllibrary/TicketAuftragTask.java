/*
 * Base class for the server tasks on a single ticket. A subclass builds its query once in the
 * constructor from ticketParameter and listenParameter, calls aufrufen from doInBackground, and
 * closes the progress dialog from onPostExecute. aufrufen turns the server reply into the result
 * text and stores the server's error number in errorNr. The subclass reads errorNr after the
 * background call; it stays 0 unless the server reported "error".
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Grundlage der Aufträge zu einem Ticket beim Server (Weitergabe prüfen, weitergeben, stornieren): die Antwort
 * {"result": "ok"|..., "error_nr": n, "message": "..."} wird zu "ok", zum Ergebnis oder zur Meldung; ohne
 * Verbindung ist das Ergebnis der Text leitungUnterbrochen.
 */
abstract class TicketAuftragTask extends AsyncTask<String, Void, String> {
    final Context mContext;
    final ProgressDialog mProgress;
    final String mCookie;
    final String mUserAgent;
    final String mLeitungUnterbrochen;
    final String mAppId;
    /**
     * Written by aufrufen on the background thread and read in onPostExecute. AsyncTask runs the
     * two steps in that order.
     */
    long errorNr = 0;

    TicketAuftragTask(Context context, ProgressDialog progress, String cookie, String userAgent, String leitungUnterbrochen, String appId) {
        mContext = context;
        mProgress = progress;
        mCookie = cookie;
        mUserAgent = userAgent;
        mLeitungUnterbrochen = leitungUnterbrochen;
        mAppId = appId;
    }

    // Die Parameter, die ein Ticket und den Kunden beim Server bezeichnen
    static String ticketParameter(String gfSeq, String vorstNum, String platzSeq, String appId) {
        // Each ticket value is percent-encoded. The customer part is taken from the static login
        // in UserUtils at the moment the parameters are built.
        return "gf_seq=" + Uri.encode(gfSeq) + "&vorst_num=" + Uri.encode(vorstNum) + "&platz_seq=" + Uri.encode(platzSeq)
                + "&" + UserUtils.getApiParameter(appId);
    }

    /**
     * Repeats the parameter once per value, each with a leading &. For name "email" with two
     * entries this gives &email=a&email=b; an empty list gives "".
     */
    static String listenParameter(String name, ArrayList<String> werte) {
        StringBuilder sb = new StringBuilder();
        for (String wert : werte) {
            sb.append("&").append(name).append("=").append(Uri.encode(wert));
        }
        return sb.toString();
    }

    // Ruft app_api/<api> beim Server appBase auf.
    String aufrufen(String appBase, String api) {
        String antwort = ApiUtils.makeApiCall(appBase + "app_api/" + api, mCookie, mUserAgent, mContext);
        if (antwort == null) {
            // A null reply is treated as no connection, and the caller receives the interruption
            // text as the result.
            return mLeitungUnterbrochen;
        }
        try {
            JSONObject json = new JSONObject(antwort);
            // Any result other than "error" is returned as it is, for example "ok". A reply
            // without a result field returns "".
            String result = JSONUtil.getString(json, "result", "");
            if (result.equals("error")) {
                errorNr = JSONUtil.getLong(json, "error_nr", 0);
                // Falls back to the raw reply when the server sends no message.
                return JSONUtil.getString(json, "message", antwort);
            }
            return result;
        } catch (Exception e) {
            CultLogger.addRecordToLog(getClass().getSimpleName() + " Exception e = " + e, "INFO", getClass().getSimpleName(), "aufrufen", 0, mContext);
            // A reply that is not JSON is logged and handed back unchanged, so the caller sees the
            // raw text as the result.
            return antwort;
        }
    }

    void progressSchliessen() {
        // isShowing is checked first so that a dialog already closed elsewhere is left alone.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
