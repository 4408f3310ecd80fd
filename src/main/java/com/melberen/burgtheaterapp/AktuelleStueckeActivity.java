/*
 * Shows the performance schedule in a WebView and keeps a native filter bar (venue, month, search
 * term) in step with the page. Filter options come from a season-performance API call in
 * FilterTask. They are cached in preferences and turned by fillMainFilter into lists and lookup
 * maps in AktStueckeFilter, and handleFilterResult turns a selection into query parameters and
 * reloads the page through loadUrlWithProgress. MyBrowser routes links, drives the loading dialogs
 * and a 10-second reload timer, and records month and search history that onKeyDown restores on
 * back. Pages call back through WebAppInterface for calendar entries, login data, purchase
 * completion and month changes, and MyWebChromeClient swaps in fullscreen video views. Much state
 * is static (WebView, dialogs, filterJson, calendar fields), so onCreate must have run before any
 * of it is used.
 */
package com.melberen.burgtheaterapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.AccountsUtil;
import com.melberen.culturalllibrary.AktStueckeFilter;
import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TelephonInfo;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AktuelleStueckeActivity extends NavigationDrawerActivity {
    /**
     * Request code shared by both the WRITE_CALENDAR and the READ_CALENDAR request in
     * pruefeKalenderEintraege, so a result for either permission arrives with 102.
     */
    static final int CULT_REQUEST_CODE_WRITE_CALENDAR = 102;
    /**
     * Static so that the static clearCacheAndLoad, called from the broadcast receiver, can reach
     * the WebView; it is assigned in getInfoAndStart and stays null until onCreate has got that
     * far.
     */
    static WebView myWebView;
    WebSettings webSettings;
    String startUrl = "";
    /**
     * Set when the titled loading dialog is shown and cleared in onPageFinished;
     * checkAndShowProgress reads it so a navigation does not stack a second dialog and a second
     * WaitWebPageTask on top of a running one.
     */
    boolean progressIsShown = false;
    /**
     * loadingFinished and redirect together detect redirects: shouldOverrideUrlLoading sets
     * redirect if a new load starts before the previous one finished, and onPageFinished then
     * skips the dialog teardown once and clears redirect. WebPageReloadTask also reads
     * loadingFinished to decide whether a stalled page is reloaded.
     */
    boolean loadingFinished = true;
    boolean redirect = false;
    /**
     * True until the first page finishes loading; while it is true checkAndShowProgress shows the
     * titled loading dialog, afterwards only the transparent progressTrans spinner.
     */
    boolean ladeVorstellungen = true;
    /**
     * Cookie string of the last finished page, taken from CookieManager in onPageFinished and
     * passed on to API calls, GfTask, device details and pass downloads, so they share the WebView
     * session.
     */
    String cookie = "";
    /**
     * URL of the last page that failed to load; the bundled offline page reads it back through
     * getContinuePage.
     */
    public String errorPage = "";
    /**
     * monatViewTxt is the month label to show once the next page finishes; backMonatViewTxt holds
     * the label of the page just finished and is pushed onto backMonatViewStack when the next
     * forward navigation starts, so onKeyDown can pop it when going back.
     */
    String monatViewTxt = "";
    String backMonatViewTxt = "";
    Stack<String> backMonatViewStack = new Stack<>();
    /**
     * True from a back key press until the next onPageFinished, so onPageStarted does not push
     * history entries for the back navigation itself.
     */
    boolean isGoingBack = false;
    TextView monatView;
    TextView monatLinksView;
    TextView monatRechtsView;
    /**
     * Pushed onto suchbegriffViewStack at every forward page start; it is only refreshed by
     * WebPageReloadTask, from the search label's text.
     */
    String backSuchbeggriffViewTxt = "";
    Stack<String> suchbegriffViewStack = new Stack<>();
    TextView suchbegriffView;
    /**
     * Filter dialog built by showFilterDialog; all its button listeners dismiss it through this
     * field.
     */
    AlertDialog burgDialog;
    /**
     * Query suffix built by handleFilterResult and appended to startUrl for the WebView load.
     */
    String urlFilter = "";
    /**
     * Static reference to the running instance, set first in onCreate and used by the inner
     * classes, the static helpers and every log call.
     */
    static Activity mActivity;
    /**
     * progress is the titled loading dialog and progressTrans a non-cancelable small spinner with
     * a transparent theme; both are static so the AsyncTasks and the WebView client can dismiss
     * them.
     */
    static ProgressDialog progress;
    DialogInterface.OnShowListener progressShowListener;
    static ProgressDialog progressTrans;
    /**
     * Time of the last fillMainFilter run; checkUpdate refetches filter data when it is older than
     * 20 minutes, and stays idle while this is null.
     */
    Calendar lastUpdate = null;
    /**
     * Reload timer for the page currently loading; replaced at each page start and cancelled when
     * a page finishes, so at most one is live.
     */
    WebPageReloadTask wprt = null;

    static String appBase;
    /**
     * URL from the latest onPageStarted; WebPageReloadTask reloads it if loading has not finished
     * 10 seconds later.
     */
    static String startedUrl = "";
    /**
     * Last parsed season-performance response. Static, so it survives new instances of the
     * activity. FilterTask replaces it only on a parsable response, and fillMainFilter falls back
     * to the copy saved in preferences while it is null.
     */
    static JSONObject filterJson;

    /**
     * Performance data handed over by the page through WebAppInterface; kept here so CalendarUtil
     * and pruefeKalenderEintraege can read it after the bridge call returns.
     */
    static String kalVorstellung;
    static String kalHaus;
    static String kalBeginnStr;
    static String kalEndeStr;
    static String kalZeitzone;

    public static boolean kalenderFrageOffen = false;
    /**
     * Horizontal percentage dialog, created anew for each pass download in downloadPass and handed
     * to DownloadTicketBatchTask.
     */
    static ProgressDialog progressProzent;

    /**
     * Fullscreen video state. mContentView is the normal layout, hidden while a custom view is
     * shown; mCustomViewContainer wraps that view and is non-null while fullscreen is active,
     * which onKeyDown uses to route the back key.
     */
    private LinearLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient = null;
    private View mCustomView;

    /**
     * Receives the clear-cache broadcast with a url extra; the load is posted to the UI thread
     * because WebView calls must run there, and any exception from it is swallowed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melberen.AktStueckeClearCacheLoad")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    final String url = extras.getString("url");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                clearCacheAndLoad(url);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreate, so the registration does not outlive the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before views are looked up, appBase must be copied
        // before startUrl is built, AktStueckeFilter.init must run before its lists are read, and
        // monatView must exist before fillMainFilter writes to it. Any exception aborts the rest
        // of the setup and is only logged.
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;

            setContentView(R.layout.activity_aktuelle_stuecke);

            aktAktion = getString(R.string.aktuelleStuecke);
            onCreateDrawer();

            // Registered here and released in onDestroy; the action string must match the one in
            // onReceive and the one the sender uses.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melberen.AktStueckeClearCacheLoad");
            registerReceiver(receiver, filter);

            monatView = (TextView) findViewById(R.id.gewaehlterMonat);

            monatView.setTypeface(TypefaceUtil.larsRegular);
            // Each label's size is its layout size raised by the user's text-size preference
            // through TextUtil; the same scaling is applied to every styled view in this class.
            monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,monatView.getTextSize()));

            monatLinksView = (TextView) findViewById(R.id.monatLinks);

            monatLinksView.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    gotoPreviousMonat();
                                                }
                                            }
            );

            monatLinksView.setTypeface(TypefaceUtil.helvetica);
            monatLinksView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,monatLinksView.getTextSize()));

            monatRechtsView = (TextView) findViewById(R.id.monatRechts);

            monatRechtsView.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View v) {
                                                       gotoNextMonat();
                                                   }
                                               }
            );
            monatRechtsView.setTypeface(TypefaceUtil.helvetica);
            monatRechtsView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,monatRechtsView.getTextSize()));

            // Created once per activity; the show listener restyles the title and message fonts
            // every time the dialog appears.
            progress = new ProgressDialog(this);

            progressShowListener = new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    try {
                        // The dialog title has no public id, so it is looked up by its framework
                        // resource name; if the view is missing, the exception is logged and the
                        // fonts stay at their defaults.
                        int textViewId = AktuelleStueckeActivity.this.getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                        TextView tv = ((AlertDialog)dialog).findViewById(textViewId);
                        tv.setTypeface(TypefaceUtil.larsMono);

                        TextView textView = progress.findViewById(android.R.id.message);
                        textView.setTypeface(TypefaceUtil.georgia);
                    } catch (Exception e) {
                        // Logs at INFO with the simple class name, method and line taken from
                        // frame 2 of the current stack trace; every catch block in this class uses
                        // the same pattern.
                        CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            };
            progress.setOnShowListener(progressShowListener);

            // Small spinner used for navigations after the first page; non-cancelable, so it stays
            // until onPageFinished, handleFilterResult or WaitWebPageTask dismisses it.
            progressTrans = new ProgressDialog(this,R.style.TransTheme);
            progressTrans.setCancelable(false);
            progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

            // startUrl is appBase plus the schedule path and a process_mode query, so it already
            // contains a question mark and filter parameters are appended with an ampersand.
            appBase = PushService.appBase;
            startUrl = appBase + "app";

            startUrl = startUrl + "/performance_schedule_repertoire.mc?process_mode=normal_mobile";

            aktAktion = getString(R.string.aktuelleStuecke);

            ladeVorstellungen = true;

            AktStueckeFilter.init();

            ImageView lupe = (ImageView) findViewById(R.id.lupe_icon);

            lupe.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            showFilterDialog(AktStueckeFilter.spielstaetteSelected,AktStueckeFilter.monatSelected,AktStueckeFilter.suchbegriff);
                                        }
                                    }
            );

            lupe.setScaleX(TextUtil.getViewScaleByPref(this));
            lupe.setScaleY(TextUtil.getViewScaleByPref(this));

            // An empty venue list means no filter data in memory yet, so it is fetched (or read
            // from preferences when offline); otherwise the existing data is rebuilt into the
            // lists at once.
            if (AktStueckeFilter.spielstaetten.isEmpty()) {
                getFilterData();
            } else {
                fillMainFilter();
            }

            suchbegriffView = (TextView) findViewById(R.id.suchKriterien);

            suchbegriffView.setTypeface(TypefaceUtil.larsRegular);
            suchbegriffView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,suchbegriffView.getTextSize()));

            kalenderFrageOffen = false;

            // Configures the WebView and starts loading startUrl under the loading dialog.
            getInfoAndStart();

            // Starts the registration service only while the preference flag says the token has
            // not yet been sent to the server.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MelberenRegistrationServiceIntent.SENT_TOKEN_TO_SERVER, false)) new RegisterTask(this).execute("");
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        };
    }

    /**
     * Handles a notification intent for an activity that is already running: for AKTION
     * AktStueckeVonMitteilung the cache is cleared and the URL extra loaded; other intents are
     * only stored through setIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            this.setIntent(intent);

            Intent intentRcvd = getIntent();
            Bundle extras = intentRcvd.getExtras();

            if (extras != null) {
                String aktion = extras.getString("AKTION");
                if (aktion != null && aktion.equals("AktStueckeVonMitteilung")) {
                    myWebView.clearCache(true);
                    myWebView.loadUrl(extras.getString("URL"));
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is always consumed here: it first leaves fullscreen video, otherwise it
            // navigates back in the WebView, and with no history it does nothing instead of
            // closing the activity. Other keys go to the superclass.
            if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                if (mCustomViewContainer != null) {
                    mWebChromeClient.onHideCustomView();
                } else {
                    if (myWebView.canGoBack()) {
                        isGoingBack = true;

                        myWebView.goBack();

                        // Month and search labels are restored only when the URL read after goBack
                        // has no #details or #closed marker, so returning from an in-page detail
                        // view keeps the current filter and history.
                        String back = myWebView.getUrl();

                        if (!backMonatViewStack.empty() && !back.contains("#details") && !back.contains("#closed")) {
                            // The popped month is also written back into the filter selection;
                            // onPageFinished then shows monatViewTxt in the month label.
                            monatViewTxt = backMonatViewStack.pop();
                            AktStueckeFilter.monatSelected = monatViewTxt;
                        }

                        if (!suchbegriffViewStack.empty() && !back.contains("#details") && !back.contains("#closed")) {
                            String back_suchbegriffViewTxt = suchbegriffViewStack.pop();
                            suchbegriffView.setText(back_suchbegriffViewTxt);
                            AktStueckeFilter.suchbegriff = back_suchbegriffViewTxt;
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the WebView and caches its settings before the next setup step uses them; must run
     * after setContentView.
     */
    public void getInfoAndStart () {
        try {
            myWebView = (WebView) findViewById(R.id.webview);
            webSettings = myWebView.getSettings();

            callMelberenPage();
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    protected void callMelberenPage() {
        try {
            // Installs the chrome client (fullscreen video) and MyBrowser (navigation, dialogs,
            // history) before JavaScript is enabled and WebAppInterface is exposed to the pages.
            mWebChromeClient = new MyWebChromeClient();
            myWebView.setWebChromeClient(mWebChromeClient);

            myWebView.setWebViewClient(new AktuelleStueckeActivity.MyBrowser());

            webSettings.setJavaScriptEnabled(true);

            // The app suffix is appended only when missing, so repeated setup does not make the
            // user agent string grow.
            if (!myWebView.getSettings().getUserAgentString().contains(userAgentStr)) {
                webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + userAgentStr);
            }

            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAppCacheEnabled(true);
            // Page scripts reach WebAppInterface's annotated methods through a global JavaScript
            // object with this name.
            myWebView.addJavascriptInterface(new AktuelleStueckeActivity.WebAppInterface(this), "MelberenApp");
            // Base font size is 16 plus the preferred increase, e.g. an increase of 2 gives 18.
            webSettings.setDefaultFontSize((int) TextUtil.getTextIncreaseByPref(this) + 16);

            // Hardware layers from KitKat on, software layers on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            else {
                myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            loadUrlWithProgress(startUrl);
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Shows the titled, non-cancelable loading dialog and starts WaitWebPageTask on the thread
     * pool executor, so its 10-second fallback dismissal runs even while other AsyncTasks occupy
     * the default serial executor; only then does the load start.
     */
    protected void loadUrlWithProgress(String url) {
        try {
            progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Vorstellungen),mActivity));
            progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Vorstellungen_Werden_geladen),mActivity));
            progress.setIndeterminate(true);
            progress.setCancelable(false);

            progress.show();
            progressIsShown = true;

            new WaitWebPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            myWebView.loadUrl(url);
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Checks the time in kalBeginnStr and kalEndeStr against each calendar chosen in the
     * kalender_wahl_list preference and stops at the first calendar where CalendarUtil reports a
     * collision. Both calendar permissions are needed. If one is missing, a rationale is shown or
     * the missing permissions are requested, and the check itself does not run in that call.
     */
    public void pruefeKalenderEintraege() {
        try {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);

            if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                // The kal fields must have been set through WebAppInterface before this runs; both
                // strings are parsed in kalZeitzone.
                GregorianCalendar beginnGreg = CalendarUtil.calendarFromString(kalBeginnStr, kalZeitzone, mActivity);
                GregorianCalendar endeGreg = CalendarUtil.calendarFromString(kalEndeStr, kalZeitzone, mActivity);

                boolean kollisionGefunden = false;

                Set<String> setDefault = new HashSet<>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // With no saved selection the empty default set is used and no calendar is
                // checked.
                Set<String> set = prefs.getStringSet("kalender_wahl_list", setDefault);

                Iterator<String> iterator = set.iterator();

                while (iterator.hasNext() && !kollisionGefunden) {
                    String kalId = iterator.next();

                    kollisionGefunden = CalendarUtil.checkCalendar(AktuelleStueckeActivity.this, beginnGreg, endeGreg, kalZeitzone, kalId, getString(R.string.Kollision_gefunden), getString(R.string.Ueberschneidung_mit));
                }
            } else {
                // When the system asks for a rationale, only the write permission's reason is
                // shown; otherwise each missing permission is requested separately with the same
                // request code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.WRITE_CALENDAR)) {
                    PermissionUtil.showPermissonReason(getString(R.string.writeCalendarReason), mActivity, Manifest.permission.WRITE_CALENDAR, CULT_REQUEST_CODE_WRITE_CALENDAR, true);
                } else {
                    if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtil.requestPermission(this, Manifest.permission.WRITE_CALENDAR, CULT_REQUEST_CODE_WRITE_CALENDAR);
                    }

                    if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtil.requestPermission(this, Manifest.permission.READ_CALENDAR, CULT_REQUEST_CODE_WRITE_CALENDAR);
                    }
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Sets the action bar title and stores it in DrawerUtil.headerInfo, which setHeaderInfo
     * returns to the page on its next call.
     */
    protected void setActionBarText(String txt) {
        try {
            TextView abTxtView = (TextView) findViewById(R.id.ab_akt_aktion);
            abTxtView.setText(txt);

            DrawerUtil.headerInfo = txt;
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Called from the page when a business case completes. It marks the drawer's main action, then
     * starts GfTask with the session cookie and user agent. It only writes a log entry instead
     * when ticket handling is switched off in preferences (default on) or when DeviceUtils reports
     * less than 1000000 of available internal memory.
     */
    protected void handleGfAbschluss(int gfId) {
        try {
            DrawerUtil.mainAktion = "Abschluss";

            GfTask gft;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean handleTickets = preferences.getBoolean("handleTickets", true);
            if (!handleTickets || DeviceUtils.getAvailableInternalMemorySize() < 1000000) {
                CultLogger.addRecordToLog("Darf Tickets nicht handlen", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                return;
            }

            gft = new GfTask(gfId, true, false, false, mActivity, this, appBase, PushService.isTest, progressTrans, cookie, userAgentStr, true, true);
            gft.execute("");
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Builds the filter dialog from the current AktStueckeFilter lists and preselects the given
     * values when they are in those lists. Search starts handleFilterResult with the chosen
     * values, reset passes the Alle string twice and an empty term, and the close mark only
     * dismisses.
     */
    public void showFilterDialog(String selectedSpielstaette, String selectedMonat, String selectedSuchbegriff) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.main_filter_dialog, null);

            TextView spielstaettenLabel = (TextView) dialogView.findViewById(R.id.spielstaettenLabelText);
            spielstaettenLabel.setTypeface(TypefaceUtil.georgia);
            spielstaettenLabel.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,spielstaettenLabel.getTextSize()));

            final Spinner spielstaettenSpinner = (Spinner) dialogView.findViewById(R.id.spielstaettenSpinner);

            // Restyles each row it returns: the closed spinner uses 18sp plus the preferred
            // increase, while dropdown rows keep their size and change only typeface.
            final ArrayAdapter<String> spielstaettenAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,AktStueckeFilter.spielstaetten) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));

                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v =super.getDropDownView(position, convertView, parent);

                    ((TextView) v).setTypeface(TypefaceUtil.georgia);

                    return v;
                }
            };

            spielstaettenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spielstaettenSpinner.setAdapter(spielstaettenAdapter);

            // A venue that is not in the current list leaves the spinner at position 0, which
            // fillMainFilter always fills with the Alle string.
            if (AktStueckeFilter.spielstaetten.contains(selectedSpielstaette)) {
                spielstaettenSpinner.setSelection(spielstaettenAdapter.getPosition(selectedSpielstaette));
            }

            TextView monatLabel = (TextView) dialogView.findViewById(R.id.monatLabelText);
            monatLabel.setTypeface(TypefaceUtil.georgia);
            monatLabel.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,monatLabel.getTextSize()));

            final Spinner monatSpinner = (Spinner) dialogView.findViewById(R.id.monatSpinner);

            final ArrayAdapter<String> monatAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,AktStueckeFilter.monat) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));

                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v =super.getDropDownView(position, convertView, parent);

                    ((TextView) v).setTypeface(TypefaceUtil.georgia);

                    return v;
                }
            };

            monatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monatSpinner.setAdapter(monatAdapter);

            // The same rule holds for the month: an unknown value leaves the first entry, the Alle
            // string, selected.
            if (AktStueckeFilter.monat.contains(selectedMonat)) {
                monatSpinner.setSelection(monatAdapter.getPosition(selectedMonat));
            }

            TextView suchbegriffLabel = (TextView) dialogView.findViewById(R.id.suchbegriffLabelText);
            suchbegriffLabel.setTypeface(TypefaceUtil.georgia);
            suchbegriffLabel.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,suchbegriffLabel.getTextSize()));

            final EditText inputSuchbegriff = (EditText) dialogView.findViewById(R.id.suchbegriffText);
            inputSuchbegriff.setText(selectedSuchbegriff);
            inputSuchbegriff.setTypeface(TypefaceUtil.georgia);
            inputSuchbegriff.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,inputSuchbegriff.getTextSize()));

            // Dismisses first, then filters; with mitWebReload false nothing reloads when all
            // three values equal the current filter.
            OnClickListener okListener = new OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();

                    try {
                        handleFilterResult(spielstaettenSpinner.getSelectedItem().toString(), monatSpinner.getSelectedItem().toString(), inputSuchbegriff.getText().toString(), false);
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            };

            TextView buttonOK = (TextView) dialogView.findViewById(R.id.okButton);

            buttonOK.setText(getString(R.string.suche_starten));

            buttonOK.setTextColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.white));
            buttonOK.setBackgroundColor(MainActivity.burgfarbe);

            buttonOK.setTypeface(TypefaceUtil.larsMono);
            buttonOK.setOnClickListener(okListener);
            buttonOK.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,buttonOK.getTextSize()));

            // Reset goes through the same path, so it reloads only when some filter value differed
            // from the defaults.
            OnClickListener cancelListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    burgDialog.dismiss();
                    handleFilterResult(getString(R.string.Alle),getString(R.string.Alle),"",false);
                }
            };

            TextView buttonCancel = (TextView) dialogView.findViewById(R.id.cancelButton);

            buttonCancel.setText(getString(R.string.zuruecksetzen));

            buttonCancel.setTextColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.white));
            buttonCancel.setBackgroundColor(MainActivity.burgfarbe);

            buttonCancel.setTypeface(TypefaceUtil.larsMono);
            buttonCancel.setOnClickListener(cancelListener);
            buttonCancel.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,buttonCancel.getTextSize()));

            // A 10-pixel left margin separates the reset button from the search button.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(10,0,0,0);
            buttonCancel.setLayoutParams(params);

            builder.setCancelable(true);

            builder.setView(dialogView);

            // Must be created before show and before any button can be clicked, because all three
            // listeners dismiss the dialog through burgDialog.
            burgDialog = builder.create();

            TextView closeX = (TextView) dialogView.findViewById(R.id.closeX);

            closeX.setTypeface(TypefaceUtil.helveticaBold);
            closeX.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,closeX.getTextSize()));

            closeX.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            });

            burgDialog.show();
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Rebuilds all filter lists and maps from filterJson, falling back to the copy saved under
     * aktStkFilter while filterJson is null, and saves the current JSON back for offline use.
     * Performances with IST_LAGER equal to J are skipped; every other one adds its venue and its
     * year_month once. Afterwards the month label, the arrows and lastUpdate are refreshed.
     */
    public void fillMainFilter() {
        try {
            // The lists are cleared first so repeated runs (from checkUpdate or after a search) do
            // not accumulate entries; index 0 of the venue list is always the Alle string.
            AktStueckeFilter.spielstaetten.clear();
            AktStueckeFilter.monat.clear();
            AktStueckeFilter.hausMap.clear();
            AktStueckeFilter.hausKzMap.clear();
            AktStueckeFilter.jahr_monat.clear();
            AktStueckeFilter.monatJahrMap.clear();
            AktStueckeFilter.monatJahrNameMap.clear();

            AktStueckeFilter.spielstaetten.add(getString(R.string.Alle));

            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                if (filterJson == null) {
                    filterJson = new JSONObject(preferences.getString("aktStkFilter", null));
                }

                if (filterJson != null) {
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("aktStkFilter", filterJson.toString()).apply();

                    JSONObject vorstellungen = filterJson.getJSONObject("all_season_performances");
                    Iterator<String> vorstellungenKeys = vorstellungen.keys();

                    while (vorstellungenKeys.hasNext()) {
                        String vorstKey = vorstellungenKeys.next();

                        JSONObject vorst = vorstellungen.getJSONObject(vorstKey);

                        boolean keinLager = true;

                        if (vorst.has("IST_LAGER")) {
                            keinLager = !JSONUtil.getString(vorst, "IST_LAGER", "").equals("J");
                        }

                        if (keinLager) {

                            String haus = JSONUtil.getString(vorst, "HAUS_BEZ", "");

                            if (!haus.equals("") && !AktStueckeFilter.spielstaetten.contains(haus)) {
                                AktStueckeFilter.spielstaetten.add(haus);

                                // hausMap keeps the URL-encoded code for building query strings,
                                // while hausKzMap is keyed by the raw code, which is the form the
                                // page sends to filter_performances_change_month.
                                String hausKz = URLEncoder.encode(JSONUtil.getString(vorst, "HAUS_KZ", ""), "UTF-8");

                                AktStueckeFilter.hausMap.put(haus, hausKz);
                                AktStueckeFilter.hausKzMap.put(JSONUtil.getString(vorst, "HAUS_KZ", ""), haus);
                            }

                            // VORST_DATZT is in seconds; multiplying by 1000L keeps the product in
                            // long range, e.g. 1700000000 seconds give 1700000000000 ms, far above
                            // the int limit of 2147483647. A missing value yields 0.
                            int vorstDatum = JSONUtil.getInt(vorst, "VORST_DATZT", 0);

                            Calendar c = Calendar.getInstance();

                            c.setTimeInMillis(vorstDatum * 1000L);

                            // The timestamp is moved back 2 hours when that instant falls in
                            // daylight time for Europe/Vienna and 1 hour otherwise; month and year
                            // are then read in the device's default time zone.
                            if (TimeZone.getTimeZone("Europe/Vienna").inDaylightTime(c.getTime())) {
                                c.add(Calendar.HOUR_OF_DAY, -2);
                            } else {
                                c.add(Calendar.HOUR_OF_DAY, -1);
                            }

                            // Calendar months are 0-based, hence the +1. The number is zero-padded
                            // so that a plain string sort of year_month is chronological, e.g. 2
                            // becomes 02 and sorts before 10.
                            int monatNr = c.get(Calendar.MONTH) + 1;

                            String monat = Integer.toString(monatNr);

                            if (monatNr < 10) {
                                monat = "0" + monat;
                            }

                            String jahr = Integer.toString(c.get(Calendar.YEAR));

                            String jahr_monat = jahr + "_" + monat;

                            if (!AktStueckeFilter.jahr_monat.contains(jahr_monat)) {
                                AktStueckeFilter.jahr_monat.add(jahr_monat);
                            }
                        }
                    }

                    // Sorting the year-first, padded strings orders them in time; the display list
                    // then starts with the Alle string, followed by these months in that order.
                    Collections.sort(AktStueckeFilter.jahr_monat);

                    AktStueckeFilter.monat.add(getString(R.string.Alle));

                    for (int i = 0; i < AktStueckeFilter.jahr_monat.size(); i++) {
                        String jahr_monat = AktStueckeFilter.jahr_monat.get(i);

                        // Splits year_month apart again and drops the padding zero, so the maps
                        // use unpadded month_year keys, e.g. year_03 becomes 3_year;
                        // filter_performances_change_month must send the month unpadded to find
                        // it.
                        int posUnter = jahr_monat.indexOf("_");

                        String jahr = jahr_monat.substring(0, posUnter);
                        String monat = jahr_monat.substring(posUnter + 1);

                        if (monat.startsWith("0")) {
                            monat = monat.substring(1);
                        }

                        // Display text is CalendarUtil's month name plus a space and the year.
                        // monatJahrMap maps it to month_year and monatJahrNameMap maps back, so
                        // both directions share one key format.
                        String monatJahr = CalendarUtil.getMonatNameFromNr(Integer.parseInt(monat),this) + " " + jahr;

                        if (!AktStueckeFilter.monat.contains(monatJahr)) {
                            AktStueckeFilter.monat.add(monatJahr);

                            AktStueckeFilter.monatJahrMap.put(monatJahr, monat + "_" + jahr);

                            AktStueckeFilter.monatJahrNameMap.put(monat + "_" + jahr, monatJahr);
                        }
                    }
                }
            } catch (JSONException je) {
                CultLogger.addRecordToLog("AktuelleStuecke JSON Exception je = " + je, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }

            String allesStr = getString(R.string.Alle);
            // The previously selected month is kept only if it still exists in the rebuilt list;
            // otherwise the label falls back to the Alle string.
            String monatStr = AktStueckeFilter.monat.contains(AktStueckeFilter.monatSelected) ? AktStueckeFilter.monatSelected : allesStr;

            monatView.setText(monatStr);
            monatView.setContentDescription(monatStr);
            monatViewTxt = monatStr;

            setMonatLinksRechts();

            lastUpdate = Calendar.getInstance();
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Applies a venue, month and search selection. When anything changed, or mitWebReload forces
     * it, it stores the selection and updates labels and arrows. It then builds the WebView query
     * urlFilter and the API suffix apiUrlFilter, refetches filter data if the search term changed,
     * closes open dialogs and loads startUrl plus urlFilter.
     */
    public void handleFilterResult(String selectedSpielstaette, String selectedMonat, String selectedSuchbegriff, boolean mitWebReload) {
        try {
            String apiUrlFilter = "";

            // A null month, e.g. from an unknown key in filter_performances_change_month, is
            // treated as the Alle string.
            if (selectedMonat == null) {
                selectedMonat = getString(R.string.Alle);
            }

            // The stored AktStueckeFilter values are compared with equals, so they must be
            // non-null by the time this runs.
            boolean filterWurdeGeaendert = !(AktStueckeFilter.spielstaetteSelected.equals(selectedSpielstaette) && AktStueckeFilter.monatSelected.equals(selectedMonat) && AktStueckeFilter.suchbegriff.equals(selectedSuchbegriff));

            boolean filterWurdeGeaendertSuche = !(AktStueckeFilter.suchbegriff.equals(selectedSuchbegriff));

            if (filterWurdeGeaendert || mitWebReload) {

                AktStueckeFilter.spielstaetteSelected = selectedSpielstaette;
                AktStueckeFilter.monatSelected = selectedMonat;
                AktStueckeFilter.suchbegriff = selectedSuchbegriff;

                monatViewTxt = selectedMonat;

                String filterAnzeige = "";

                // The search label shows the venue, wrapped by StringUtil at 20 characters, and
                // the term, shortened to 25, on separate lines; the Alle string as venue adds
                // nothing.
                if (!selectedSpielstaette.equals(getString(R.string.Alle))) {
                     filterAnzeige = StringUtil.formatMaxLen(selectedSpielstaette,20,"\n");
                }

                if (!filterAnzeige.equals("") && !selectedSuchbegriff.equals("")) {
                    filterAnzeige = filterAnzeige + "\n";
                }

                filterAnzeige = filterAnzeige + StringUtil.formatMaxLenMarquee(selectedSuchbegriff,25);

                suchbegriffView.setText(filterAnzeige);
                suchbegriffView.setContentDescription(filterAnzeige);

                setMonatLinksRechts();

                // Tracks whether the next parameter needs ? or &. With startUrl as built in
                // onCreate every parameter gets &: venue K, month 3 of year J and term x give
                // &filter_performances_haus_kz=K&month=3&year=J&filter_performances_search_string=x.
                boolean fragezeichenGesetzt = startUrl.contains("?");

                urlFilter = "";

                if (!AktStueckeFilter.spielstaetteSelected.equals(getString(R.string.Alle)) && !AktStueckeFilter.spielstaetteSelected.equals("")) {
                    if (!fragezeichenGesetzt) {
                        urlFilter = urlFilter + "?";
                    } else {
                        urlFilter = urlFilter + "&";
                    }

                    urlFilter = urlFilter + "filter_performances_haus_kz=" + AktStueckeFilter.hausMap.get(AktStueckeFilter.spielstaetteSelected);

                    // apiUrlFilter always begins with &, because FilterTask appends it to an API
                    // URL that already has a query string.
                    apiUrlFilter = apiUrlFilter + "&filter_haus_kz=" + AktStueckeFilter.hausMap.get(AktStueckeFilter.spielstaetteSelected);

                    fragezeichenGesetzt = true;
                }

                if (!AktStueckeFilter.monatSelected.equals(getString(R.string.Alle)) && !AktStueckeFilter.monatSelected.equals("")) {
                    // Removes any month and year parameters still present in startUrl before the
                    // new ones go into urlFilter.
                    startUrlBereinigen();

                    // monatJahrMap liefert "Monat_Jahr"
                    String monatJahr = AktStueckeFilter.monatJahrMap.get(AktStueckeFilter.monatSelected);
                    // monatJahr is the month_year value built in fillMainFilter, e.g. 3_J, split
                    // at the underscore into month 3 and year J.
                    int posUnter = monatJahr.indexOf("_");
                    String monat = monatJahr.substring(0, posUnter);
                    String jahr = monatJahr.substring(posUnter + 1);

                    if (!fragezeichenGesetzt) {
                        urlFilter = urlFilter + "?";
                    } else {
                        urlFilter = urlFilter + "&";
                    }

                    urlFilter = urlFilter + "month=" + monat;
                    urlFilter = urlFilter + "&year=" + jahr;

                    apiUrlFilter = apiUrlFilter + "&filter_month=" + monatJahr.substring(0, posUnter);
                    apiUrlFilter = apiUrlFilter + "&filter_year=" + monatJahr.substring(posUnter + 1);

                    fragezeichenGesetzt = true;
                }

                // A term of only spaces counts as empty and adds no parameter; otherwise it is
                // URL-encoded as UTF-8 for both URLs.
                if (!AktStueckeFilter.suchbegriff.trim().equals("")) {
                    if (!fragezeichenGesetzt) {
                        urlFilter = urlFilter + "?";
                    } else {
                        urlFilter = urlFilter + "&";
                    }

                    urlFilter = urlFilter + "filter_performances_search_string=" + URLEncoder.encode(AktStueckeFilter.suchbegriff, "UTF-8");
                    apiUrlFilter = apiUrlFilter + "&filter_search_string=" + URLEncoder.encode(AktStueckeFilter.suchbegriff, "UTF-8");
                }

                // Only a changed search term refetches filter data, narrowed by apiUrlFilter, so
                // the venue and month lists are rebuilt from the filtered response; a change of
                // venue or month alone keeps the lists.
                if (filterWurdeGeaendertSuche) {
                    FilterTask ft = new FilterTask();
                    ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrlFilter);
                }

                // Open dialogs are closed here before loadUrlWithProgress shows the loading dialog
                // again.
                if (progress != null) {
                    progress.dismiss();
                }

                if (progressTrans != null) {
                    progressTrans.dismiss();
                }

                loadUrlWithProgress(startUrl + urlFilter);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        };
    }

    /**
     * Shows the left arrow only when AktStueckeFilter reports a previous entry for the current
     * label and removes it from the layout otherwise. The right arrow never shows for the Alle
     * string and is made INVISIBLE rather than GONE, so its space is kept.
     */
    public void setMonatLinksRechts() {
        try {
            boolean linksOk = false;

            if (AktStueckeFilter.hasPreviousMonat(monatView.getText().toString())) {
                monatLinksView.setText("<");
                monatLinksView.setClickable(true);
                monatLinksView.setVisibility(View.VISIBLE);
                linksOk = true;
            }

            if (!linksOk) {
                monatLinksView.setVisibility(View.GONE);
                monatLinksView.setClickable(false);
            }

            linksOk = false;

            if (!monatView.getText().toString().equals(getString(R.string.Alle))) {
                if (AktStueckeFilter.hasNextMonat(monatView.getText().toString())) {
                    monatRechtsView.setText(">");
                    monatRechtsView.setClickable(true);
                    monatRechtsView.setVisibility(View.VISIBLE);
                    linksOk = true;
                }
            }

            if (!linksOk) {
                monatRechtsView.setVisibility(View.INVISIBLE);
                monatRechtsView.setClickable(false);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        };
    }

    /**
     * Moves to the list entry before the current label; from the first real month that is the Alle
     * string. If the label is at index 0 or not in the list, the lookup throws and the exception
     * is only logged.
     */
    public void gotoPreviousMonat() {
        try {
            CharSequence currentMonat = monatView.getText();

            String newMonat = AktStueckeFilter.monat.get(AktStueckeFilter.monat.indexOf(currentMonat) - 1);

            handleFilterResult(AktStueckeFilter.spielstaetteSelected,newMonat,AktStueckeFilter.suchbegriff, false);
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Moves to the next list entry, e.g. from the first month to the second; past the last entry
     * the lookup throws and the exception is logged.
     */
    public void gotoNextMonat() {
        try {
            CharSequence currentMonat = monatView.getText();

            String newMonat = AktStueckeFilter.monat.get(AktStueckeFilter.monat.indexOf(currentMonat) + 1);

            handleFilterResult(AktStueckeFilter.spielstaetteSelected,newMonat,AktStueckeFilter.suchbegriff, false);
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Refetches filter data once more than 1200000 ms (20 minutes) have passed since the last
     * fillMainFilter; before the first fill lastUpdate is null and nothing happens.
     */
    @Override
    public void checkUpdate() {
        try {
            if (lastUpdate != null) {
                Calendar now = Calendar.getInstance();

                long millisPassed = now.getTimeInMillis() - lastUpdate.getTimeInMillis();

                if (millisPassed > 1200000) {
                    getFilterData();
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Online, FilterTask fetches fresh data and fills the filter when it finishes; offline, the
     * filter is rebuilt at once from the cached JSON.
     */
    public void getFilterData() {
        try {
            if (NetworkUtil.isConnectionAvailable(this)) {
                FilterTask ft = new FilterTask();
                ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                fillMainFilter();
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }
    }

    /**
     * Cuts a month parameter and a following year parameter out of startUrl and keeps what follows
     * them. Example: base?month=3&year=J&x=1 becomes base?&x=1. For base?month=3&year=J the result
     * is base?, and the trailing ? is then cut, leaving base.
     */
    public void startUrlBereinigen() {
        if (startUrl.contains("month")) {
            int pos;
            pos = startUrl.indexOf("month");
            String part1Teil1 = startUrl.substring(0, pos);
            String part1Teil2 = startUrl.substring(pos);
            pos = part1Teil2.indexOf("&");
            if (pos >= 0) {
                part1Teil2 = part1Teil2.substring(pos + 1);
            }
            if (part1Teil2.startsWith("year")) {
                pos = part1Teil2.indexOf("&");
            }
            if (pos >= 0) {
                part1Teil2 = part1Teil2.substring(pos);
            } else {
                part1Teil2 = "";
            }
            startUrl = part1Teil1 + part1Teil2;

            if (startUrl.endsWith("?")) {
                startUrl = startUrl.substring(0, startUrl.indexOf("?"));
            }
        }
    }

    /**
     * Starts the registration service from a background thread; the result is always an empty
     * string and errors are swallowed.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        private Context mContext;

        public RegisterTask (Context context) {
            try {
                mContext = context;
            } catch ( Exception ex ) {};
        }

        protected String doInBackground(String... url) {
            try {
                Intent intent = new Intent(mContext, MelberenRegistrationServiceIntent.class);
                startService(intent);
            } catch ( Exception ex ) {};

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
            } catch ( Exception ex ) {};
        }
    }

    /**
     * Routes WebView navigation and drives the loading dialogs, the reload timer and the back
     * history around each page load.
     */
    protected class MyBrowser extends WebViewClient {
        /**
         * Always returns true, so the WebView never follows a link on its own. Passes are
         * downloaded, seating plan and ticket access links go to MainActivity with CLEAR_TOP, and
         * URLs outside appBase open externally through ACTION_VIEW. App pages are loaded
         * explicitly after the loading indicator is shown.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.endsWith(".pkpass")) {
                    downloadPass(url);
                    return true;
                }

                if (url.contains("seating_plan") || url.contains("access_tickets")) {
                    Intent intent = new Intent(mActivity, MainActivity.class);

                    intent.putExtra("AKTION","SpielplanVonAktuelle");
                    intent.putExtra("URL", url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    mActivity.startActivity(intent);
                } else if (!url.startsWith(appBase)) {
                    // fremde Seiten öffnet der Browser, nicht die WebView mit der Schnittstelle der App
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // A new load before the last one finished counts as a redirect, so the next
                    // onPageFinished leaves the dialog up.
                    if (!loadingFinished) {
                        redirect = true;
                    }

                    loadingFinished = false;

                    checkAndShowProgress();

                    view.loadUrl(url);
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }

            return true;
        }

        /**
         * Appends customer number, user code and device id to a URL that lacks app_kunden_num,
         * when a customer number above 0 is known. The separator is ? if the URL has no query yet,
         * else &. Example: p.mc with customer 5 becomes
         * p.mc?app_kunden_num=5&app_user_code=…&app_device_id=…; without a login the URL is
         * returned unchanged.
         */
        protected String erweitereUrl(String url) {
            try {
                if (!url.contains("app_kunden_num")) {
                    String urlErweitert = url;

                    String trenner = "&";

                    if (!urlErweitert.contains("?")) {
                        trenner = "?";
                    }

                    if (UserUtils.kundennummer > 0) {
                        urlErweitert = urlErweitert + trenner + "app_kunden_num=" + UserUtils.kundennummer;
                        urlErweitert = urlErweitert + "&app_user_code=" + UserUtils.userCode;
                        urlErweitert = urlErweitert + "&app_device_id=" + DeviceUtils.getDeviceId(mActivity);
                    }

                    url = urlErweitert;
                }} catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }

            return url;
        }

        /**
         * Shows at most one indicator per load: the titled dialog with its own WaitWebPageTask
         * while the first page loads, the transparent spinner afterwards. Its task uses execute,
         * the default serial executor, unlike loadUrlWithProgress.
         */
        protected void checkAndShowProgress() {
            try {
                if (!progressIsShown) {
                    if (ladeVorstellungen) {
                        progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Vorstellungen),mActivity));
                        progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Vorstellungen_Werden_geladen),mActivity));
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);

                        progress.show();
                        progressIsShown = true;

                        WaitWebPageTask wwpt = new WaitWebPageTask();
                        wwpt.execute("");
                    } else {
                        progressTrans.show();
                    }
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }

        /**
         * Derives the pass file name and the business-case id from the last URL segment, registers
         * the pending download and its cookie in CultDbHelper and starts DownloadTicketBatchTask
         * with a percentage dialog.
         */
        protected void downloadPass(String url) {
            try {
                String passName = url.substring(url.lastIndexOf("/") + 1);

                String pPassName = passName;

                String[] passNameUndUrl = new String[2];

                // Counts underscores in the file name; with more than 3, the last underscore
                // segment is dropped, e.g. a_12_b_c_d.pkpass (4 underscores) becomes
                // a_12_b_c.pkpass, while a_12_b.pkpass stays as it is.
                int pos = pPassName.indexOf("_");
                int anzahl = 0;
                while (pos >= 0) {
                    anzahl++;
                    pPassName = pPassName.substring(pos + 1);
                    pos = pPassName.indexOf("_");
                }

                if (anzahl > 3) {
                    passName = passName.substring(0, passName.lastIndexOf("_")) + ".pkpass";
                }

                passNameUndUrl[0] = passName;
                passNameUndUrl[1] = url;

                progressProzent = new ProgressDialog(mActivity);

                progressProzent.setTitle(mActivity.getString(R.string.Lade_Ticket));
                progressProzent.setMessage(mActivity.getString(R.string.Ticket_Wird_heruntergeladen));
                progressProzent.setIndeterminate(false);
                progressProzent.setProgressNumberFormat(null);
                progressProzent.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressProzent.show();

                String gfIdStr = "";

                // The id is the text between the first and second underscore, e.g. 12 in
                // a_12_b.pkpass; with fewer than two underscores it stays empty and nothing is
                // stored or downloaded.
                pos = passName.indexOf("_");

                if (pos >= 0) {
                    pPassName = passName.substring(pos + 1);
                    pos = pPassName.indexOf("_");

                    if (pos >= 0) {
                        gfIdStr = pPassName.substring(0, pos);
                    }
                }

                if (!gfIdStr.equals("")) {
                    try {
                        // A non-numeric id throws NumberFormatException, which is logged and skips
                        // storing and downloading.
                        int gfId = Integer.parseInt(gfIdStr);

                        CultDbHelper cultDbHelper = new CultDbHelper(mActivity);

                        Vector<String> urls = new Vector<String>();
                        urls.add(url);

                        Vector<String> fileNames = new Vector<String>();
                        fileNames.add(passName);

                        Vector<HashMap<String, String>> defaultDatas = new Vector<HashMap<String, String>>();

                        HashMap<String, String> defaultData = new HashMap<String, String>();
                        defaultData.put("haus", "");
                        defaultData.put("vorstellung", "");
                        defaultData.put("datum", "0");

                        defaultDatas.add(defaultData);

                        // The pending entry and its cookie are stored before the download starts,
                        // and ticket info is added only once per file name.
                        cultDbHelper.addPendingGf(gfId, urls, fileNames, true);

                        cultDbHelper.addPendingGfCookie(gfId, cookie);

                        if (!cultDbHelper.isTicketStored(passName)) {
                            cultDbHelper.addTicketInfo(passName, "P", "", 0, 0, "", false, mActivity);
                        }

                        // Cookie and user agent are passed as task parameters so the download runs
                        // in the same session as the WebView.
                        String[] params = {cookie, userAgentStr};

                        DownloadTicketBatchTask dtt = new DownloadTicketBatchTask(mActivity.getApplicationContext(), mActivity, progressProzent, gfId, urls, fileNames, defaultDatas, false, false, false, null, true, "", true);
                        dtt.execute(params);
                    } catch (NumberFormatException nfe) {
                        CultLogger.addRecordToLog("AktuelleStuecke NumberFormatException e = " + nfe, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }

        /**
         * Runs at every page start: it restarts the 10-second reload timer, records history for
         * forward navigations and either downloads a pass or shows the loading indicator. The
         * filter row is hidden on pages whose URL contains the cart, purchase, print-at-home, pass
         * or login markers and shown on all others. Seating plan and ticket access URLs change
         * neither.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                loadingFinished = false;

                startedUrl = url;

                // Only the latest page's timer may fire; the previous one is cancelled so it
                // cannot reload startedUrl.
                if (wprt != null) {
                    wprt.cancel(true);
                }

                wprt = new WebPageReloadTask();
                wprt.execute("");

                // Skipped while going back, so the back navigation does not push the entry
                // onKeyDown just popped; an empty month label is never pushed.
                if (!(isGoingBack) && !(backMonatViewTxt.equals(""))) {
                    backMonatViewStack.push(backMonatViewTxt);
                }

                if (!(isGoingBack)) {
                    suchbegriffViewStack.push(backSuchbeggriffViewTxt);
                }

                if (url.endsWith(".pkpass")) {
                    downloadPass(url);
                } else if (!url.contains("seating_plan") && !url.contains("access_tickets")) {
                    if (url.contains("seating_plan") ||
                            url.contains("access_ticket") ||
                            url.contains("shopping_cart") ||
                            url.contains("purchase_details") ||
                            url.contains("print_at_home") ||
                            url.contains("pkpass") ||
                            url.contains("login.mc")) {
                        checkAndShowProgress();

                        LinearLayout filterzeile = (LinearLayout) findViewById(R.id.filterZeile);

                        filterzeile.setVisibility(View.GONE);
                    } else {
                        checkAndShowProgress();

                        LinearLayout filterzeile = (LinearLayout) findViewById(R.id.filterZeile);

                        filterzeile.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

        /**
         * Restores the month label from monatViewTxt and keeps it as the next back entry. Only
         * when no redirect is pending are dialogs closed, the first-load flag cleared, the cookie
         * captured, the timer cancelled and device data injected. A pending redirect is just
         * cleared, so the following finish does this work.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                super.onPageFinished(view, url);

                if (monatView != null) {
                    monatView.setText(monatViewTxt);
                    monatView.setContentDescription(monatViewTxt);
                    setMonatLinksRechts();
                }

                backMonatViewTxt = monatViewTxt;

                isGoingBack = false;

                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    if (progress != null) {
                        // A finished .pkpass URL leaves the titled dialog, ladeVorstellungen and
                        // the cookie unchanged.
                        if (!url.endsWith(".pkpass")) {
                            progress.dismiss();
                            ladeVorstellungen = false;

                            CookieManager cookieManager = CookieManager.getInstance();
                            cookie = cookieManager.getCookie(url);
                        }
                    }

                    if (progressTrans != null) {
                        progressTrans.dismiss();
                    }

                    progressIsShown = false;

                    // Removes month and year parameters from startUrl after each completed load.
                    startUrlBereinigen();

                    if (wprt != null) {
                        wprt.cancel(true);
                    }

                    // Telefon und E-Mail bekommen nur die Seiten der App
                    if (url.startsWith(appBase)) view.loadUrl("javascript: " + "var _mobile_device_cc = '" + TelephonInfo.countryCode + " (" + TelephonInfo.countryIso.toUpperCase() + ")';" +
                            "var _mobile_device_ac = '" + TelephonInfo.prefix + "';" +
                            "var _mobile_device_tel = '" + TelephonInfo.telNr + "';" +
                            "var _mobile_device_email = '" + AccountsUtil.email + "';" +
                            "var _mobile_device_is_melberen_app = '1';");
                } else {
                    redirect = false;
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

        /**
         * Remembers the failing URL for getContinuePage and shows the bundled offline page in its
         * place.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                errorPage = failingUrl;

                view.loadUrl("file:///android_asset/keineVerbindung.html");
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }
    }

    /**
     * Fallback timer for the loading dialogs: it counts to 10000 ms in 100 ms steps and swaps the
     * message at 3000 and 6000 ms. It then closes both dialogs whether or not the page has
     * finished.
     */
    private class WaitWebPageTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... url) {
            int sleeped = 0;
            int maxSleep = 10000;

            while (sleeped < maxSleep) {
                try {
                    sleeped = sleeped + 100;
                    if (progress != null) {
                        // Exact equality works because sleeped grows from 0 in steps of 100, so it
                        // hits 3000 and 6000 exactly once each.
                        if (sleeped == 3000) {
                            publishProgress(getString(R.string.Vorstellungen_Bald_Verfuegbar));
                        } else if (sleeped == 6000) {
                            publishProgress(getString(R.string.Bitte_ein_wenig_Geduld));
                        }
                    }
                    // An interrupt is ignored and counting goes on; any other exception is logged
                    // and ends the wait early, which still leads to onPostExecute and the
                    // dismissal.
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                } catch (Exception e) {
                    CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    break;
                }
            }

            return "";
        }

        /**
         * Runs on the UI thread with the text passed to publishProgress, scaled by the text-size
         * preference.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            try {
                progress.setMessage(TextUtil.getSpannableStringBySizePref(values[0],mActivity));
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (progress != null) {
                    progress.dismiss();
                }

                if (progressTrans != null) {
                    progressTrans.dismiss();
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }
    }

    /**
     * Reload watchdog: after 10000 ms, if the load that started it still has not finished, it
     * saves the search label and reloads startedUrl. onPageStarted and onPageFinished cancel it,
     * so only the latest load is watched.
     */
    private class WebPageReloadTask extends AsyncTask<String,String,String> {

        protected String doInBackground(String... url) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (!loadingFinished) {
                    backSuchbeggriffViewTxt = suchbegriffView.getText().toString();

                    myWebView.loadUrl(startedUrl);
               }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }
    }

    /**
     * Fetches season performances with a fixed list of keys plus the optional filter suffix from
     * handleFilterResult, and stores the parsed response in filterJson. onPostExecute then
     * rebuilds the filter on the UI thread; a null or unparsable response leaves the previous
     * filterJson in place.
     */
    private class FilterTask extends AsyncTask<String, Void, String> {
        public FilterTask() {
        }

        protected String doInBackground(String... apiUrl) {
            try {
                String url = appBase + "app_api/";
                url = url + "get_season_performances_v1.mc?key_name=VORST_NUM&key_name=HAUS_BEZ&key_name=HAUS_KZ&key_name=IST_LAGER&key_name=VORST_DATZT";

                // An empty argument means unfiltered; otherwise the suffix, which starts with &,
                // fits because the base URL already has a query.
                if (!apiUrl[0].equals("")) {
                    url = url + apiUrl[0];
                }

                String result = ApiUtils.makeApiCall(url,cookie,userAgentStr,mActivity);

                if (result != null) {
                    try {
                        filterJson = new JSONObject(result);
                    } catch (JSONException je) {
                        CultLogger.addRecordToLog("AktuelleStuecke JSON Exception je = " + je, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
                    }
                }
            } catch ( Exception ex ) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);

                fillMainFilter();
            } catch ( Exception ex ) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + ex, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

    }

    /**
     * Methods annotated with JavascriptInterface are called by page scripts on a WebView
     * background thread, not the UI thread, so UI changes are posted with runOnUiThread.
     */
    public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface {
        WebAppInterface(Context c) {
            try {
                mContext = c;
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

        /**
         * Stores the performance for later calendar use and acts on the pref_kalender setting
         * (default immer): immer creates the entry at once, fragen queues it through CalendarUtil,
         * nie does nothing. The parameters shadow the static fields, hence the class-qualified
         * assignments.
         */
        @JavascriptInterface
        public void setKalenderEintrag(String vorstellung, String haus, String kalBeginnStr, String kalEndeStr, String kalZeitzone) {
            try {
                AktuelleStueckeActivity.kalVorstellung = vorstellung;
                AktuelleStueckeActivity.kalHaus = haus;
                AktuelleStueckeActivity.kalBeginnStr = kalBeginnStr;
                AktuelleStueckeActivity.kalEndeStr = kalEndeStr;
                AktuelleStueckeActivity.kalZeitzone = kalZeitzone;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                String kalEinstellung = preferences.getString("pref_kalender", "immer");

                if (!kalEinstellung.equals("nie")) {
                    if (kalEinstellung.equals("immer")) {
                        CalendarUtil.macheKalenderEintragLautEinstellungen(AktuelleStueckeActivity.mActivity, AktuelleStueckeActivity.kalVorstellung, AktuelleStueckeActivity.kalHaus, AktuelleStueckeActivity.kalBeginnStr, AktuelleStueckeActivity.kalEndeStr, AktuelleStueckeActivity.kalZeitzone, mContext, false);
                    } else if (kalEinstellung.equals("fragen")) {
                        CalendarUtil.kalenderEintragVormerken(vorstellung, haus, kalBeginnStr, kalEndeStr, kalZeitzone, false);
                    }
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            };
        }

        /**
         * Stores the time range and runs the collision check on the calling bridge thread.
         */
        @JavascriptInterface
        public void prufeKalenderKollision(String kalBeginnStr, String kalEndeStr, String kalZeitzone) {
            try {
                AktuelleStueckeActivity.kalBeginnStr = kalBeginnStr;
                AktuelleStueckeActivity.kalEndeStr = kalEndeStr;
                AktuelleStueckeActivity.kalZeitzone = kalZeitzone;

                pruefeKalenderEintraege();
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }

        /**
         * Saves the login the page reports and marks the drawer as logged in when a last name is
         * given. It then sends device details with the app's version name and the appId
         * preference.
         */
        @JavascriptInterface
        public void setLoginInfo(String userCode, long kundennummer, String vorname, String nachname) {
            try {
                UserUtils.userCode = userCode;
                UserUtils.kundennummer = kundennummer;
                UserUtils.vorname = vorname;
                UserUtils.nachname = nachname;

                UserUtils.saveLoginData(mContext);

                UserUtils.saveVorNachName(mContext);

                if (nachname != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DrawerUtil.loggedIn = true;

                            AktuelleStueckeActivity.this.updateDrawerTitles();
                        }
                    });
                }

                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

                String appId = preferences.getString("appId", "BurgtheaterAPP");

                DeviceUtils.sendDeviceDetails(mActivity, appBase, appId, cookie, userAgentStr, version, false);
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        @JavascriptInterface
        public void setGeschaeftsfallAbschluss(int gfId) {
            try {
                handleGfAbschluss(gfId);
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }

        /**
         * Lets the offline page retrieve the URL recorded in onReceivedError; it is an empty
         * string before any error.
         */
        @JavascriptInterface
        public String getContinuePage() {
            return errorPage;
        }

        /**
         * Returns the header text that was current before the call, because the new text is
         * applied later, on the UI thread, by setActionBarText.
         */
        @JavascriptInterface
        public String setHeaderInfo(String hi) {
            String headerInfo = "";
            try {
                headerInfo = DrawerUtil.headerInfo;
                final String infoStr = hi;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AktuelleStueckeActivity.this.setActionBarText(infoStr);
                    }
                });
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
            return headerInfo;
        }

        /**
         * Lets the page change venue, month and search. The raw venue code goes through hausKzMap
         * (null means the Alle string), and the month through monatJahrNameMap with an unpadded
         * month_year key, e.g. 3_J. An unknown month key gives null, which handleFilterResult
         * treats as the Alle string. mitWebReload true reloads even when nothing changed.
         */
        @JavascriptInterface
        public void filter_performances_change_month(String hausKz, String monat, String jahr, String suchbegriff) {
            try {
                final String haus;

                if (hausKz == null) {
                    haus = getString(R.string.Alle);
                } else {
                    haus = AktStueckeFilter.hausKzMap.get(hausKz);
                }

                String suchbegriffStr = "";

                if (suchbegriff == null) {
                    suchbegriffStr = "";
                } else {
                    suchbegriffStr = suchbegriff;
                }

                final String monatStr = AktStueckeFilter.monatJahrNameMap.get(monat + "_" + jahr);
                final String suchbegriffFStr = suchbegriffStr;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleFilterResult(haus, monatStr, suchbegriffFStr, true);
                    }
                });
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }
    }

    /**
     * Static entry point for the broadcast receiver: clears the WebView cache and loads the URL,
     * and does nothing while no WebView has been set up.
     */
    public static void clearCacheAndLoad(String url) {
        if (myWebView != null) {
            myWebView.clearCache(true);
            myWebView.loadUrl(url);
            myWebView.loadUrl(url);
        }
    }

    /**
     * Puts HTML5 fullscreen video into its own black container as the whole content view and
     * restores the normal layout when it ends.
     */
    private class MyWebChromeClient extends WebChromeClient {

        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view at a time; a second request is refused by telling the WebView
            // it was hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The normal layout is hidden, not destroyed, so onHideCustomView can put the same
            // view tree back.
            mContentView = (LinearLayout) findViewById(R.id.container);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(AktuelleStueckeActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            try {
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer = null;
                // The WebView is told the custom view is gone before the normal layout returns.
                mCustomViewCallback.onCustomViewHidden();

                // A view can have only one parent, so mContentView is detached from its old parent
                // before setContentView attaches it again; otherwise the framework would throw.
                ViewGroup parent = (ViewGroup) mContentView.getParent();

                if (parent != null) {
                    parent.removeView(mContentView);
                }

                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
            } catch (Exception e) {
                CultLogger.addRecordToLog("AktuelleStuecke Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
            }
        }
    }
}
