package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

import java.util.ArrayList;

// Die Startseite der App: die Seite des Servers in der Navigationsleiste, oder der Spielplan, zu dem eine andere Seite führt.
public class MainActivity extends NavigationDrawerActivity {
    public static int burgfarbe = 0xFF9E1B32;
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
        setContentView(R.layout.activity_main);
        aktAktion = getString(R.string.startseite);
        onCreateDrawer();
        burgfarbe = ContextCompat.getColor(this, R.color.burgfarbe);
        startService(new Intent(this, PushService.class));
        try {
            myWebView = findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgentStr);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDefaultFontSize(16 + (int) TextUtil.getTextIncreaseByPref(this));
            myWebView.setWebChromeClient(new WebChromeClient());
            myWebView.setWebViewClient(new MyBrowser());
            myWebView.loadUrl(getUrl(getIntent()));
        } catch (Exception e) {
            CultLogger.addRecordToLog("MainActivity Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateDrawerTitles();
        if (intent.getStringExtra("AKTION") != null) {
            myWebView.loadUrl(getUrl(intent));
        }
    }

    // Die Seite zur Aktion des Intents, sonst die Startseite des Servers
    String getUrl(Intent intent) {
        String aktion = intent.getStringExtra("AKTION");
        String url = intent.getStringExtra("URL");
        if (url != null && ("SpielplanVonAktuelle".equals(aktion) || "SpielplanVonMitteilung".equals(aktion)
                || "WahlaboVonMitteilung".equals(aktion) || "vorstDetails".equals(aktion))) {
            DrawerUtil.mainAktion = aktion;
            return url;
        }
        return PushService.appBase + "app";
    }

    protected class MyBrowser extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String c = CookieManager.getInstance().getCookie(url);
            if (c != null) {
                cookie = c;
            }
        }
    }
}
