package com.melberen.burgtheaterapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.UserUtils;


// Hintergrunddienst der App: hält die Verbindung zum Server für Zeilen wie login|... und messageRead|...
public class PushService extends Service {
    public static String appBase;
    public static boolean isTest = false;

    private final IBinder mBinder = new PushBinder();

    public class PushBinder extends Binder {
        public PushService getService() {
            return PushService.this;
        }
    }

    // Die Adresse des Servers kommt aus der Einstellung R.string.appBase, wenn sie nicht schon gesetzt ist.
    static void initAppBase(Context ctx) {
        if (appBase == null) {
            appBase = ctx.getString(R.string.appBase);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAppBase(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Schickt eine Zeile (befehl|wert|...) an den Server. Mit warteAufAntwort kommt dessen Antwort zurück
     * ("ok" bei Erfolg), ohne läuft das Senden im Hintergrund und die Antwort ist "ok".
     * Ohne Verbindung ist die Antwort der Text leitungUnterbrochen, nie null.
     */
    public String doSend(final String line, boolean warteAufAntwort) {
        if (!warteAufAntwort) {
            new Thread(new Runnable() {
                public void run() {
                    send(line);
                }
            }).start();
            return "ok";
        }
        return send(line);
    }

    String send(String line) {
        try {
            UserUtils.readLoginData(this);
            String url = appBase + "app_api/send_line_v1.mc?" + UserUtils.getApiParameter(this);
            String antwort = ApiUtils.makeApiPost(url, line, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, this);
            if (antwort == null) {
                return getString(R.string.leitungUnterbrochen);
            }
            return antwort.trim();
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            return getString(R.string.leitungUnterbrochen);
        }
    }
}
