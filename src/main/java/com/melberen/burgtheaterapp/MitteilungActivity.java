/*
 * Shows one stored message: title, date and valid-until come from the intent extras, and the body
 * is read from the database by the "dbid" extra, wrapped in HtmlUtil's head and foot and rendered
 * in a WebView. The WebViewClient cancels every navigation, so the body can act only through the
 * JavaScript bridge. WebAppInterface routes a key to the schedule, subscription or current plays
 * screen, or for "eintrittskarte" collects the stored ticket files of a performance and opens the
 * first one in the ticket display with the whole list attached.
 */
package com.melberen.burgtheaterapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.TypefaceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MitteilungActivity extends NavigationDrawerActivity {
    WebView myWebView;
    Activity mActivity;
    WebSettings webSettings;
    MyBrowser mBrowser;
    String titel = "";
    String text = "";
    String datum = "";
    String gueltigBis = "";
    String aktion = "";
    String idStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mitteilung);
        onCreateDrawer();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titel = extras.getString("TITEL");
            datum = extras.getString("DATUM");
            gueltigBis = extras.getString("GUELTIG_BIS");
            aktion = extras.getString("aktion");
            idStr = extras.getString("dbid");
        }
        // Stays "" when there are no extras and becomes null when extras exist without "aktion".
        aktAktion = aktion;
        mActivity = this;

        CultDbHelper cultDbHelper = new CultDbHelper(this);
        // Needs "dbid" as a decimal long: with no extras idStr is "", without the key it is null,
        // and parseLong throws in both cases.
        text = cultDbHelper.getMitteilungZuId(Long.parseLong(idStr));

        TextView titelView = (TextView) findViewById(R.id.mitteilungTitel);
        // The title is parsed as HTML, so its tags are rendered and entities decoded.
        titelView.setText(Html.fromHtml(titel));
        titelView.setTypeface(TypefaceUtil.larsMono);
        // The size is the view's layout text size scaled by the user's text-size preference.
        titelView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, titelView.getTextSize()));

        TextView datumView = (TextView) findViewById(R.id.mitteilungDatum);
        datumView.setText(getString(R.string.Datum) + ":\n" + datum);
        datumView.setTypeface(TypefaceUtil.larsMono);
        datumView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, datumView.getTextSize()));

        TextView gueltigBisView = (TextView) findViewById(R.id.mitteilungGueltigBis);
        gueltigBisView.setText(getString(R.string.gueltigBis) + ":\n" + gueltigBis);
        gueltigBisView.setTypeface(TypefaceUtil.larsMono);
        gueltigBisView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, gueltigBisView.getTextSize()));

        myWebView = (WebView) findViewById(R.id.mitteilungWebview);
        try {
            String htmlText = HtmlUtil.getHeadWithFonts();
           htmlText += "<p style=\"font-family:'georgia';margin-left:10px;\">";
            // The message text is inserted unescaped, so its HTML markup is rendered inside the
            // georgia paragraph.
            htmlText += text;

            htmlText += "</p>";
            htmlText += HtmlUtil.getFoot();
            myWebView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
        }
        catch(Exception e) {
            StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
            CultLogger.addRecordToLog("Mitteilung Exception = " + e, "INFO",
                    caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1),
                    caller.getMethodName(), caller.getLineNumber(), this);
        }
        webSettings = myWebView.getSettings();
        myWebView.setWebChromeClient(new WebChromeClient());
        mBrowser = new MyBrowser();
        myWebView.setWebViewClient(mBrowser);
        // JavaScript must be on for page scripts to reach the bridge object added below.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + userAgentStr);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDefaultFontSize(16 + (int) TextUtil.getTextIncreaseByPref(this));
        // Page scripts call WebAppInterface under this name; only methods marked
        // @JavascriptInterface are reachable from API 17 on.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "MelberenApp");
        // Hardware layer from KitKat on, software rendering before it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // setAllowUniversalAccessFromFileURLs exists only from Jelly Bean, so the call sits in a
        // @TargetApi method run only there, and any exception from it is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            allowUniversalAccess();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void allowUniversalAccess() {
        try {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        catch(Exception e) {

        }
    }

    protected class MyBrowser extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation the page starts, including link clicks, so
            // the shown message never changes.
            return true;
        }
    }

    public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface {


        /**
         * mContext is a field inherited from the library base class; the bridge uses it to start
         * activities and open the database.
         */
        WebAppInterface(Context c) {
            try {
                mContext = c;
            }
            catch(Exception e) {

            }
        }

        @JavascriptInterface
        public void msgOpenURL(String urlOrKey, String key) {
            try {
                if(key.equalsIgnoreCase("spielplan-karten")) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("AKTION", "SpielplanVonMitteilung");
                    intent.putExtra("URL", urlOrKey);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mContext.startActivity(intent);
                }
                else if(key.equalsIgnoreCase("wahlabo")) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("AKTION", "WahlaboVonMitteilung");
                    intent.putExtra("URL", urlOrKey);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mContext.startActivity(intent);
                }
                else if(key.equalsIgnoreCase("aktuelleStuecke")) {
                    Intent intent = new Intent(mContext, AktuelleStueckeActivity.class);
                    intent.putExtra("AKTION", "AktStueckeVonMitteilung");
                    intent.putExtra("URL", urlOrKey);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mContext.startActivity(intent);
                }
                else if(key.equalsIgnoreCase("eintrittskarte")) {

                    CultDbHelper cultDbHelper = new CultDbHelper(mContext);
                    ArrayList<String> ticketDateien
                            = cultDbHelper.getTicketFilesForVorst(urlOrKey, false, false);
                    String ticketDatei = "";
                    String ticketListe = "";
                    // The first file becomes ticketDatei and all files are joined with "|"; files
                    // a, b, c give ticketDatei "a" and ticketListe "a|b|c".
                    for(int i = 0; i < ticketDateien.size(); i++) {
                        if(i > 0)
                            ticketListe += "|";
                        else
                            ticketDatei = ticketDateien.get(i);
                        ticketListe += ticketDateien.get(i);
                    }

                    // No stored ticket files for the key means no screen opens.
                    if (!ticketDatei.equals("")) {
                        Intent intent = new Intent(mContext, TicketanzeigeActivity.class);

                        // Performance details are looked up through the performance id stored with
                        // the first ticket; mActivity is the enclosing activity's field.
                        HashMap<String, String> vorst = cultDbHelper.getVorstellungInfoFromId(
                                cultDbHelper.getVorstellungIdFromTicket(ticketDatei), mActivity);

                        JSONObject pkPass = null;
                        File f = new File(getFilesDir().getAbsolutePath() + "/"
                                + ticketDatei);
                        // pkPass stays null when the file is not in the app's internal files
                        // directory, and makeExtras receives that null.
                        if (f.exists()) {
                            pkPass = PkpassUtil.handleZipInput(mContext, ticketDatei);
                        }
                        try {
                            intent = TicketAnzeigeIntentExtras.makeExtras(
                                    intent, pkPass, PkpassUtil.getLogo(mContext, ticketDatei),
                                    PkpassUtil.getBackground(mContext, ticketDatei),
                                    ticketDatei, "ticketliste", ticketListe, vorst.get("haus"),
                                    vorst.get("vorstellung"), DateUtil.convertPkPassDatum(vorst.get("datum"), mActivity),
                                    DateUtil.convertPkPassUhrzeit(vorst.get("uhrzeit"), mActivity), vorst.get("autor"),
                                    vorst.get("ort"), vorst.get("beschreibung"), mActivity);
                            mContext.startActivity(intent);
                        }
                        catch(Exception e) {
                            StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
                            CultLogger.addRecordToLog("Mitteilung Exception = " + e, "INFO",
                                    caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1),
                                    caller.getMethodName(), caller.getLineNumber(), mActivity);
                        }
                    }
                }
            }
            catch(Exception e) {
                StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
                CultLogger.addRecordToLog("Mitteilung Exception = " + e, "INFO",
                        caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1),
                        caller.getMethodName(), caller.getLineNumber(), mActivity);

            }
        }
    }
}
