/*
 * Sends one changed field of the user's customer data to the server in the background and reports
 * the outcome to a listener. doInBackground builds a GET URL from PushService.appBase, the user's
 * API parameters and the URL-encoded field and value, then calls ApiUtils.makeApiCall. It turns
 * the reply into an error string, where "" means success. onPostExecute runs on the UI thread,
 * closes the progress dialog and passes that string, together with the field and value, to the
 * listener.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

// Schickt ein geändertes Feld der Kundendaten an den Server; das Ergebnis kommt an den Listener ("" bei Erfolg).
public class SendUserDataTask extends AsyncTask<String, Void, String> {
    /**
     * errorStr is "" on success; otherwise it is a message ready to show, from the server or a
     * fallback resource.
     */
    public interface SendUserDataReadyListener {
        void onFinished(String errorStr, String field, String value);
    }

    private final String mField;
    private final String mValue;
    private final Context mContext;
    private final Activity mActivity;
    private final SendUserDataReadyListener mListener;
    private final ProgressDialog mProgress;

    public SendUserDataTask(String field, String value, Context context, Activity activity, SendUserDataReadyListener listener, ProgressDialog progress) {
        mField = field;
        mValue = value;
        mContext = context;
        mActivity = activity;
        mListener = listener;
        mProgress = progress;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Field and value are URL-encoded so that "&", "=" or spaces in a value cannot split
            // or change the query.
            String url = PushService.appBase + "app_api/set_user_data_v1.mc?" + UserUtils.getApiParameter(mContext)
                    + "&field=" + URLEncoder.encode(mField, "UTF-8") + "&value=" + URLEncoder.encode(mValue, "UTF-8");
            String antwort = ApiUtils.makeApiCall(url, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, mContext);
            // makeApiCall gives null when the server is unreachable or answers with anything but
            // HTTP 200.
            if (antwort == null) {
                return mContext.getString(R.string.leitungUnterbrochen);
            }
            JSONObject json = new JSONObject(antwort);
            // Only result "ok" counts as success; a reply that is not JSON throws and ends in the
            // catch below.
            if ("ok".equals(JSONUtil.getString(json, "result", ""))) {
                return "";
            }
            // The server's message is preferred; without one the generic "cannot change data" text
            // is used.
            return JSONUtil.getString(json, "message", mContext.getString(R.string.BenutzerdatenAendernNichtMoeglich));
        } catch (Exception e) {
            CultLogger.addRecordToLog("SendUserDataTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
            return mContext.getString(R.string.BenutzerdatenAendernNichtMoeglich);
        }
    }

    @Override
    protected void onPostExecute(String errorStr) {
        // Dismisses only a dialog that is still showing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        // A finishing activity gets no callback; with no activity given, the listener is always
        // called.
        if (mListener != null && (mActivity == null || !mActivity.isFinishing())) {
            mListener.onFinished(errorStr, mField, mValue);
        }
    }
}
