/*
 * Logs the customer out in the background: it sends a logout line through PushService, then wipes
 * the stored login and card data, and on the UI thread marks the app as logged out, closes the
 * progress dialog and rebuilds the activity.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.UserUtils;

// Abmelden: beim Server über den PushService, dann die Anmeldung und die Kreditkartendaten auf dem Gerät löschen.
public class LogoutTask extends AsyncTask<String, Void, String> {
    private final Context mContext;
    private final ProgressDialog mProgress;
    private final Activity mActivity;
    private final PushService mPushService;

    public LogoutTask(Context context, ProgressDialog progress, Activity activity, PushService pushService) {
        // Only the application context is kept for preferences and logging, so this reference does
        // not hold on to the activity; the activity itself is kept separately for recreate.
        mContext = context.getApplicationContext();
        mProgress = progress;
        mActivity = activity;
        mPushService = pushService;
    }

    @Override
    protected String doInBackground(String... params) {
        String antwort = "";
        try {
            if (mPushService != null) {
                // Sent before clearUserData, so the request is built while the login is still
                // stored; passing true blocks this background thread until the server answers.
                antwort = mPushService.doSend("logout|" + UserUtils.kundennummer + "|" + DeviceUtils.getDeviceId(mContext), true);
            }
            // With no PushService, or whatever the server answered, the local data is still
            // cleared.
            UserUtils.clearUserData(mContext);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putBoolean("kkAvail", false).putString("kkJsonStr", "").commit();
        } catch (Exception e) {
            CultLogger.addRecordToLog("LogoutTask Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
        }
        return antwort;
    }

    @Override
    protected void onPostExecute(String antwort) {
        // Set unconditionally, even if the server call failed; the answer is not looked at.
        DrawerUtil.loggedIn = false;
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            // Rebuilds the page so it is drawn in the logged-out state; skipped when the activity
            // is already finishing.
            mActivity.recreate();
        }
    }
}
