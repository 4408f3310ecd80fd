/*
 * Fetches one business case by id in the background, saves its invoice and makes calendar entries
 * there. On the UI thread it then records the case as pending with its tickets and hands them to a
 * DownloadTicketBatchTask that shares the same progress dialog. The dialog shown in onPreExecute
 * is closed here when there is nothing to download, and otherwise by that batch. The static
 * helpers are also used by FehlendeTicketsTask and DownloadTicketBatchTask.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holt nach einem abgeschlossenen Kauf den Geschäftsfall vom Server: seine Rechnung (rechnung_<gf>.json), auf Wunsch
 * Kalendereinträge nach den Einstellungen, und übergibt seine Tickets an DownloadTicketBatchTask.
 */
public class GfTask extends AsyncTask<String, Void, JSONObject> {
    private final int mGfId;
    /**
     * False stops after the invoice and the calendar entries, so no tickets are downloaded.
     */
    private final boolean mMitTickets;
    private final boolean mErhalten;
    private final boolean mImHintergrund;
    private final Activity mActivity;
    private final Context mContext;
    private final String mAppBase;
    /**
     * True logs the raw server answer.
     */
    private final boolean mIsTest;
    private final ProgressDialog mProgress;
    /**
     * Sent with the request, stored for the pending case and passed on to the batch download.
     */
    private final String mCookie;
    private final String mUserAgent;
    private final boolean mMitRechnung;
    private final boolean mMitKalender;

    public GfTask(int gfId, boolean mitTickets, boolean erhalten, boolean imHintergrund, Activity activity, Context context,
                  String appBase, boolean isTest, ProgressDialog progress, String cookie, String userAgent, boolean mitRechnung,
                  boolean mitKalender) {
        mGfId = gfId;
        mMitTickets = mitTickets;
        mErhalten = erhalten;
        mImHintergrund = imHintergrund;
        mActivity = activity;
        mContext = context.getApplicationContext();
        mAppBase = appBase;
        mIsTest = isTest;
        mProgress = progress;
        mCookie = cookie;
        mUserAgent = userAgent;
        mMitRechnung = mitRechnung;
        mMitKalender = mitKalender;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only for foreground runs, and is closed in onPostExecute or by the
        // batch task.
        if (!mImHintergrund && mProgress != null) {
            mProgress.show();
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            // gf_id comes first, followed by the user API parameters after &.
            String antwort = ApiUtils.makeApiCall(mAppBase + "app_api/get_business_case_v1.mc?gf_id=" + mGfId + "&"
                    + UserUtils.getApiParameter(mContext), mCookie, mUserAgent, mContext);
            if (mIsTest) {
                CultLogger.addRecordToLog("GfTask Antwort: " + antwort, "INFO", "GfTask", "doInBackground", 0, mContext);
            }
            if (antwort == null) {
                return null;
            }
            // getJSONObject throws if business_case is missing; the catch then logs it and returns
            // null, as for a failed call.
            JSONObject gf = new JSONObject(antwort).getJSONObject("business_case");
            // Saved only when requested and present; the batch task saves it again under the same
            // name when mMitRechnung is set.
            if (mMitRechnung && gf.has("invoice")) {
                speichereRechnung(mContext, getRechnungFile(mGfId), gf.getJSONObject("invoice"));
            }
            // An error while making calendar entries also lands in the catch, so the whole case
            // becomes null and no tickets load.
            if (mMitKalender) {
                macheKalenderEintraege(gf);
            }
            return gf;
        } catch (Exception e) {
            CultLogger.addRecordToLog("GfTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject gf) {
        // A null case, a missing tickets key or an empty list all end the run and close the
        // dialog.
        JSONArray tickets = gf == null ? null : gf.optJSONArray("tickets");
        if (!mMitTickets || tickets == null || tickets.length() == 0) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            return;
        }
        Vector<String> urls = new Vector<>();
        Vector<String> fileNames = new Vector<>();
        Vector<HashMap<String, String>> defaultDatas = new Vector<>();
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            urls.add(JSONUtil.getString(ticket, "url", ""));
            fileNames.add(JSONUtil.getString(ticket, "file_name", ""));
            defaultDatas.add(getDefaultData(ticket));
        }
        CultDbHelper db = new CultDbHelper(mContext);
        // The case is recorded as pending before the download starts; the batch removes it only
        // when every ticket has loaded.
        db.addPendingGf(mGfId, urls, fileNames, true);
        db.addPendingGfCookie(mGfId, mCookie);
        // Runs on the serial AsyncTask executor, with this task's cookie and user agent as the
        // batch's two parameters; progress is shown only in the foreground.
        new DownloadTicketBatchTask(mContext, mActivity, mProgress, mGfId, urls, fileNames, defaultDatas, mErhalten, mImHintergrund, false,
                gf.optJSONObject("invoice"), true, mMitRechnung ? getRechnungFile(mGfId) : "", !mImHintergrund).execute(mCookie, mUserAgent);
    }

    // Ein Kalendereintrag (oder eine vorgemerkte Frage) je Vorstellung des Geschäftsfalls
    void macheKalenderEintraege(JSONObject gf) {
        // pref_kalender defaults to immer and is passed to CalendarUtil unchanged.
        String kalenderPref = PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_kalender", "immer");
        JSONArray tickets = gf.optJSONArray("tickets");
        HashSet<String> vorstellungen = new HashSet<>();
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // HashSet.add is true only for a new VORST_NUM, so two seats for one performance give
            // one entry. Tickets without VORST_NUM all share "" and together give one entry.
            if (vorstellungen.add(JSONUtil.getString(ticket, "VORST_NUM", ""))) {
                // GF_SEQ falls back to mGfId as a string when the answer lacks it.
                CalendarUtil.setKalendarFromJson(ticket, mContext, kalenderPref, JSONUtil.getString(gf, "ABHOL_CODE", ""),
                        JSONUtil.getString(gf, "GF_SEQ", Integer.toString(mGfId)));
            }
        }
    }

    // Haus, Titel und Datum (wie in der .pkpass-Datei) eines Tickets, solange die Datei fehlt
    static HashMap<String, String> getDefaultData(JSONObject ticket) {
        HashMap<String, String> data = new HashMap<>();
        data.put("haus", JSONUtil.getString(ticket, "HAUS_BEZ", ""));
        data.put("vorstellung", JSONUtil.getString(ticket, "VORST_BEZ", ""));
        GregorianCalendar beginn = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // VORST_DATZT is read as seconds, multiplied by 1000 and interpreted in GMT; a missing
        // value gives the epoch start.
        beginn.setTimeInMillis(JSONUtil.getLong(ticket, "VORST_DATZT", 0) * 1000L);
        data.put("datum", CalendarUtil.getPkpassDatumFromCalendar(beginn));
        return data;
    }

    static String getRechnungFile(int gfId) {
        // A gfId of 42 gives rechnung_42.json; the same name is used both when saving and when
        // linking tickets.
        return "rechnung_" + gfId + ".json";
    }

    // Schreibt die Rechnung als Datei, wie RechnunglisteActivity sie liest, und merkt sie in der Datenbank.
    static void speichereRechnung(Context ctx, String fileName, JSONObject rechnung) throws java.io.IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and the JSON is written as UTF-8.
        try (FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(rechnung.toString().getBytes("UTF-8"));
        }
        // The database entry is made only after the file is written; a write error throws before
        // it.
        new CultDbHelper(ctx).addRechnung(fileName, rechnung);
    }
}
