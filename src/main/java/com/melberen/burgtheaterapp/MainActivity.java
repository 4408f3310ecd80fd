/*
 * The start page: a WebView shows either the server's app page or a page passed in by a
 * notification or another screen, while a background task loads the season's performances into
 * MainFilter. onCreate reads the stored login, starts PushService and, for a logged-in customer,
 * sends the device details. After each page load the WebView's cookie is copied into the static
 * cookie, which API calls here and in PushService reuse. onNewIntent reloads only when the new
 * intent names an action.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melberen.culturalllibrary.AccountsUtil;
import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.ContactsUtil;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.TelephonInfo;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

// Die Startseite der App: die Seite des Servers in der Navigationsleiste, oder der Spielplan, zu dem eine andere Seite führt.
public class MainActivity extends NavigationDrawerActivity {
    /**
     * Overwritten in onCreate from the color resource.
     */
    public static int burgfarbe = 0xFF9E1B32;
    /**
     * Stays empty until a page has finished loading, so the FilterTask started in onCreate may run
     * with an empty cookie on a first start.
     */
    public static String cookie = "";

    // Vorstellungen, nach deren Kalendereintrag noch gefragt wird (je Index eine Vorstellung)
    public static ArrayList<String> kalVorstellungList = new ArrayList<>();
    public static ArrayList<String> kalHausList = new ArrayList<>();
    public static ArrayList<String> kalBeginnStrList = new ArrayList<>();
    public static ArrayList<String> kalEndeStrList = new ArrayList<>();
    public static ArrayList<String> kalZeitzoneList = new ArrayList<>();
    public static ArrayList<Boolean> kalUnterdrueckeZeitList = new ArrayList<>();
    public static boolean kalenderFrageOffen = false;

    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before onCreateDrawer, which moves the view set here into the
        // drawer layout.
        setContentView(R.layout.activity_main);
        // Set before onPostCreate, where restoreActionBar puts it into the title bar.
        aktAktion = getString(R.string.startseite);
        onCreateDrawer();
        burgfarbe = ContextCompat.getColor(this, R.color.burgfarbe);
        // die Anmeldung aus den Einstellungen, wie sie die Webseite zuletzt gespeichert hat
        UserUtils.readLoginData(this);
        UserUtils.readVorNachName(this);
        // A customer counts as logged in when a surname is stored; an empty surname means logged
        // out.
        DrawerUtil.loggedIn = !UserUtils.nachname.equals("");
        startService(new Intent(this, PushService.class));
        TelephonInfo.init(this);
        AccountsUtil.init(this);
        // Runs on the thread pool, so it is not queued behind other AsyncTasks on the default
        // serial executor.
        new FilterTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        try {
            myWebView = findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The app suffix is appended to the WebView's own user agent; API calls send the same
            // suffix.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgentStr);
            webSettings.setDomStorageEnabled(true);
            // Base size 16 plus the text-size preference, truncated to int: an increase of 2.5
            // gives 18.
            webSettings.setDefaultFontSize(16 + (int) TextUtil.getTextIncreaseByPref(this));
            myWebView.setWebChromeClient(new WebChromeClient());
            myWebView.setWebViewClient(new MyBrowser());
            myWebView.loadUrl(getUrl(getIntent()));
            // Only a customer number above 0 counts as logged in; for 0 or less nothing is sent.
            if (UserUtils.kundennummer > 0) {
                // die Daten des Kunden und die Ländervorwahlen, wie nach der Anmeldung auf der Webseite
                String appId = PreferenceManager.getDefaultSharedPreferences(this).getString("appId", "BurgtheaterAPP");
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                DeviceUtils.sendDeviceDetails(this, PushService.appBase, appId, cookie, userAgentStr, version, true);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("MainActivity Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From here on getIntent returns the new intent, which getUrl reads.
        setIntent(intent);
        updateDrawerTitles();
        // An intent without AKTION, such as one from the drawer, keeps the page that is showing.
        if (intent.getStringExtra("AKTION") != null) {
            myWebView.loadUrl(getUrl(intent));
        }
    }

    // Baut die Kontaktliste für die Weitergabe von Tickets im Hintergrund (ContactsUtil.contactListReady, wenn fertig).
    public static void doContactsBuilding(final Context ctx) {
        // The list is built on its own thread with the application context, so the thread holds no
        // activity.
        new Thread(new Runnable() {
            public void run() {
                ContactsUtil.buildContactList(ctx.getApplicationContext());
            }
        }).start();
    }

    // Die Seite zur Aktion des Intents, sonst die Startseite des Servers
    String getUrl(Intent intent) {
        String aktion = intent.getStringExtra("AKTION");
        String url = intent.getStringExtra("URL");
        // Only these four actions with a URL open that URL: AKTION "vorstDetails" with a URL loads
        // it, while the same URL with any other action, or one of these actions without a URL,
        // gives the start page.
        if (url != null && ("SpielplanVonAktuelle".equals(aktion) || "SpielplanVonMitteilung".equals(aktion)
                || "WahlaboVonMitteilung".equals(aktion) || "vorstDetails".equals(aktion))) {
            DrawerUtil.mainAktion = aktion;
            return url;
        }
        return PushService.appBase + "app";
    }

    protected class MyBrowser extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // CookieManager returns null when no cookie is set for the URL; the last known cookie
            // is then kept.
            String c = CookieManager.getInstance().getCookie(url);
            if (c != null) {
                cookie = c;
            }
        }
    }

    // Füllt MainFilter aus den Vorstellungen der Saison: Spielstätten und Monate, je mit "Alle" an erster Stelle.
    static void fillMainFilter(JSONObject filterJson, Context ctx) throws JSONException, java.io.UnsupportedEncodingException {
        String alle = ctx.getString(R.string.Alle);
        // Everything is cleared first, so a second call rebuilds the lists instead of adding
        // duplicates.
        MainFilter.spielstaetten.clear();
        MainFilter.monat.clear();
        MainFilter.hausMap.clear();
        MainFilter.hausKzMap.clear();
        MainFilter.jahr_monat.clear();
        MainFilter.monatJahrMap.clear();
        MainFilter.monatJahrNameMap.clear();
        MainFilter.spielstaetten.add(alle);
        MainFilter.monat.add(alle);
        JSONObject vorstellungen = filterJson.getJSONObject("all_season_performances");
        Iterator<String> keys = vorstellungen.keys();
        while (keys.hasNext()) {
            JSONObject vorst = vorstellungen.getJSONObject(keys.next());
            // Entries flagged IST_LAGER "J" are left out of both the venue list and the month
            // list.
            if (JSONUtil.getString(vorst, "IST_LAGER", "").equals("J")) {
                continue;
            }
            String haus = JSONUtil.getString(vorst, "HAUS_BEZ", "");
            // A missing HAUS_BEZ gives "" and is skipped; a venue is added only once, with the
            // HAUS_KZ of the first performance seen for it.
            if (!haus.equals("") && !MainFilter.spielstaetten.contains(haus)) {
                MainFilter.spielstaetten.add(haus);
                // hausMap gives the URL-encoded code for a venue name, and hausKzMap gives the
                // name for the raw code.
                MainFilter.hausMap.put(haus, URLEncoder.encode(JSONUtil.getString(vorst, "HAUS_KZ", ""), "UTF-8"));
                MainFilter.hausKzMap.put(JSONUtil.getString(vorst, "HAUS_KZ", ""), haus);
            }
            // VORST_DATZT ist die Wiener Uhrzeit als UTC-Sekunden
            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // A missing VORST_DATZT falls back to 0 and so counts as 1970_01.
            c.setTimeInMillis(JSONUtil.getLong(vorst, "VORST_DATZT", 0) * 1000L);
            // The year and month are zero-padded (2024_09), so the string sort below is
            // chronological: 2024_09, 2024_10, 2025_01.
            String jahrMonat = String.format(Locale.ROOT, "%04d_%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            if (!MainFilter.jahr_monat.contains(jahrMonat)) {
                MainFilter.jahr_monat.add(jahrMonat);
            }
        }
        Collections.sort(MainFilter.jahr_monat);
        for (String jahrMonat : MainFilter.jahr_monat) {
            // For "2024_09", substring(5) gives the month 9 and substring(0, 4) gives the year
            // 2024.
            int monatNr = Integer.parseInt(jahrMonat.substring(5));
            String monatJahr = CalendarUtil.getMonatNameFromNr(monatNr, ctx) + " " + jahrMonat.substring(0, 4);
            MainFilter.monat.add(monatJahr);
            // For "2024_09" the display text is the month name plus " 2024" and the key is
            // "9_2024"; the two maps translate between them in each direction.
            MainFilter.monatJahrMap.put(monatJahr, monatNr + "_" + jahrMonat.substring(0, 4));
            MainFilter.monatJahrNameMap.put(monatNr + "_" + jahrMonat.substring(0, 4), monatJahr);
        }
        MainFilter.init(alle);
    }

    /**
     * Static and holding only the application context, so the pending request keeps no reference
     * to the activity.
     */
    private static class FilterTask extends AsyncTask<String, Void, String> {
        private final Context mContext;

        FilterTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(String... params) {
            // Requests the fields that fillMainFilter reads, plus VORST_NUM, with the shared
            // cookie and user agent.
            return ApiUtils.makeApiCall(PushService.appBase + "app_api/get_season_performances_v1.mc?key_name=VORST_NUM&key_name=HAUS_BEZ"
                    + "&key_name=HAUS_KZ&key_name=IST_LAGER&key_name=VORST_DATZT", cookie, userAgentStr, mContext);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread; a null result leaves MainFilter as it was, and a body
                // that is not valid JSON throws and is only logged.
                if (result != null) {
                    fillMainFilter(new JSONObject(result), mContext);
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("MainActivity Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mContext);
            }
        }
    }
}
