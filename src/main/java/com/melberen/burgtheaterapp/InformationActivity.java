/*
 * Shows an information page in a WebView, preferring HTML cached in the default shared preferences
 * under "informationHtml" and otherwise loading the page live from PushService.appBase. Whenever a
 * page load starts while no cached copy exists, the WebViewClient launches a background task that
 * fetches the same address through ApiUtils and stores any non-blank answer, so later openings
 * render from the cache. A load error replaces the page with a locally built HTML notice that
 * links back to the failing URL.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class InformationActivity extends NavigationDrawerActivity {
    WebView myWebView = null;
    Activity mActivity;
    WebSettings webSettings;
    /**
     * Static, so it lives at class level and is replaced by a new client on every onCreate.
     */
    static MyBrowser mBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        onCreateDrawer();
        aktAktion=getString(R.string.information);
        mActivity = this;
        myWebView = (WebView) findViewById(R.id.informationview);
        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + MainActivity.userAgentStr);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // Base font size is 16 plus the user's text-size increase preference, truncated to int; an
        // increase of 2.7 gives 18.
        webSettings.setDefaultFontSize(16 + (int) TextUtil.getTextIncreaseByPref(this) );
        myWebView.setWebChromeClient(new WebChromeClient());
        mBrowser = new MyBrowser();
        myWebView.setWebViewClient(mBrowser);
        // Used both as the live load address and as the base URL of the cached HTML, so relative
        // links in the cached copy resolve against the same server path.
        String url = PushService.appBase + "app/information.md";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InformationActivity.this);
        // An empty string means nothing is cached yet; only CacheTask fills this key.
        if (prefs.getString("informationHtml", "").equals("")) {
            myWebView.loadUrl(url);
        }
        else {
            // Once a copy is cached it is always shown as is, because onPageStarted only launches
            // a fetch while the key is still empty.
            myWebView.loadDataWithBaseURL(url, prefs.getString("informationHtml", ""), "text/html",
                    "UTF-8", null);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateDrawerTitles();
    }

    @Override
    protected int getNavDrawerPos() {
        return NavigationDrawerFragment.POS_INFORMATION;
    }

    protected class MyBrowser extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InformationActivity.this);
            //noinspection ConstantConditions
            if (prefs.getString("informationHtml", "").equals("")) {
                CacheTask cacheTask = new CacheTask(mActivity);
                cacheTask.execute("");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                // Text comes from string resources; the failing URL goes through String.valueOf,
                // so null becomes "null", and is HTML-escaped before being placed in the href.
                view.loadData("<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><title>" + getString(R.string.KeineVerbindung) + "</title></head><body><p>" +
                                getString(R.string.LeiderWurdeDieVerbindung) + "</p><p>" +
                                getString(R.string.BittePruefenSieDieVerbindung) + " <a id=\"tsLinkId\" href=\"" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "\" >" + getString(R.string.Server) + "</a></p></body> </html>",
                        "text/html", "UTF-8");
            } catch (Exception e) {
                // Element 0 is getStackTrace itself and 1 is the current method, so index 2 is the
                // caller whose simple class name, method and line are logged.
                StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
                CultLogger.addRecordToLog("Information Exception:" + e, "INFO",
                        caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1),
                        caller.getMethodName(), caller.getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Static, so it carries no implicit reference to the activity, only the Activity passed to the
     * constructor.
     */
    private static class CacheTask extends AsyncTask<String, Void, String> {
        Activity mActivity;
        public CacheTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String informationInfo = ApiUtils.makeApiCall(PushService.appBase + "app/information.md", null, userAgentStr, mActivity);
                // Null or whitespace-only answers leave the cache empty, so the next page start
                // fetches again.
                if (informationInfo != null && !informationInfo.trim().equals("")) {
                    // apply writes asynchronously; the stored HTML is first used the next time
                    // onCreate runs.
                    prefs.edit().putString("informationHtml", informationInfo).apply();
                }
            } catch (Exception e) {
                StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
                CultLogger.addRecordToLog("Information Exception:" + e, "INFO",
                        caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1),
                        caller.getMethodName(), caller.getLineNumber(), mActivity);
            }
            // The result is ignored; the task's only effect is the preference write.
            return "";
        }
    }
}
