package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Lädt die Tickets (.pkpass) eines Geschäftsfalls in das Dateiverzeichnis und trägt sie mit ihrer Vorstellung und
 * ihrer Rechnung in die Datenbank ein. Parameter von execute: Cookie und User-Agent.
 */
public class DownloadTicketBatchTask extends AsyncTask<String, Integer, Integer> {
    private final Context mContext;
    private final Activity mActivity;
    private final ProgressDialog mProgress;
    private final int mGfId;
    private final Vector<String> mUrls;
    private final Vector<String> mFileNames;
    private final Vector<HashMap<String, String>> mDefaultDatas;
    private final boolean mErhalten;
    private final boolean mImHintergrund;
    private final boolean mNachladen;
    private final JSONObject mRechnung;
    private final boolean mGfErledigen;
    private final String mRechnungFile;
    private final boolean mMitFortschritt;

    public DownloadTicketBatchTask(Context context, Activity activity, ProgressDialog progress, int gfId, Vector<String> urls,
                                   Vector<String> fileNames, Vector<HashMap<String, String>> defaultDatas, boolean erhalten,
                                   boolean imHintergrund, boolean nachladen, JSONObject rechnung, boolean gfErledigen,
                                   String rechnungFile, boolean mitFortschritt) {
        mContext = context.getApplicationContext();
        mActivity = activity;
        mProgress = progress;
        mGfId = gfId;
        mUrls = urls;
        mFileNames = fileNames;
        mDefaultDatas = defaultDatas;
        mErhalten = erhalten;
        mImHintergrund = imHintergrund;
        mNachladen = nachladen;
        mRechnung = rechnung;
        mGfErledigen = gfErledigen;
        mRechnungFile = rechnungFile;
        mMitFortschritt = mitFortschritt;
    }

    // Liefert die Zahl der geladenen Tickets.
    @Override
    protected Integer doInBackground(String... params) {
        CultDbHelper db = new CultDbHelper(mContext);
        int geladen = 0;
        try {
            if (mRechnung != null && !mRechnungFile.equals("")) {
                GfTask.speichereRechnung(mContext, mRechnungFile, mRechnung);
            }
            for (int i = 0; i < mUrls.size(); i++) {
                String fileName = mFileNames.get(i);
                if (!db.isTicketStored(fileName)) {
                    db.addTicketInfo(fileName, "P", "", 0, 0, "", mErhalten, mContext);
                }
                if (ladeTicket(mUrls.get(i), fileName, params[0], params[1])) {
                    db.setTicketGeladen(fileName, PkpassUtil.handleZipInput(mContext, fileName), mRechnungFile.equals("") ? null : mRechnungFile);
                    geladen++;
                } else {
                    HashMap<String, String> data = mDefaultDatas.get(i);
                    CultLogger.addRecordToLog("Ticket nicht geladen: " + fileName + " " + data.get("vorstellung") + " " + data.get("datum"),
                            "INFO", "DownloadTicketBatchTask", "doInBackground", 0, mContext);
                }
                publishProgress((i + 1) * 100 / mUrls.size());
            }
            if (geladen == mUrls.size() && mGfErledigen) {
                db.removePendingGf(mGfId);
            }
            if (mNachladen) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("fehlendeTicketsNachladen", false).apply();
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("DownloadTicketBatchTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
        return geladen;
    }

    // Lädt eine .pkpass-Datei; sie gilt erst als da, wenn sie ganz geschrieben und ihre pass.json lesbar ist.
    boolean ladeTicket(String url, String fileName, String cookie, String userAgent) throws java.io.IOException {
        byte[] pass = ApiUtils.makeApiDownload(url + "&" + UserUtils.getApiParameter(mContext), cookie, userAgent, mContext);
        if (pass == null) {
            return false;
        }
        File tmp = new File(mContext.getFilesDir(), fileName + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(pass);
        }
        File ziel = new File(mContext.getFilesDir(), fileName);
        if (!tmp.renameTo(ziel) || PkpassUtil.handleZipInput(mContext, fileName) == null) {
            ziel.delete();
            tmp.delete();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... prozent) {
        if (mMitFortschritt && !mImHintergrund && mProgress != null) {
            mProgress.setProgress(prozent[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer geladen) {
        if (mProgress != null && mProgress.isShowing() && (mActivity == null || !mActivity.isFinishing())) {
            mProgress.dismiss();
        }
    }
}
