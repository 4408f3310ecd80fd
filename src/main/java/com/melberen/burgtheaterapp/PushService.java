/*
 * A started, sticky service that syncs with the server in the background and carries outgoing
 * command lines. On creation and on each wake broadcast, hintergrundLauf sends pending read
 * receipts, forwards and cancels tickets, and fetches messages into the database. doSend posts a
 * line to send_line_v1 with the current login and the shared cookie, either waiting for the answer
 * or on a new thread. appBase is shared static state that every server URL in the app is built
 * from.
 */
package com.melberen.burgtheaterapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;


// Hintergrunddienst der App: hält die Verbindung zum Server für Zeilen wie login|... und messageRead|...
public class PushService extends Service {
    /**
     * Null until initAppBase runs; set once per process from the resource.
     */
    public static String appBase;
    public static boolean isTest = false;

    /**
     * Binding hands out the service itself, so bound callers can call doSend directly.
     */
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

    // Eine Push-Nachricht weckt den Dienst (Broadcast von CultFirebaseService).
    private final BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hintergrundLauf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        initAppBase(this);
        // Registered for the service's lifetime; onDestroy must unregister it.
        registerReceiver(wakeReceiver, new IntentFilter("com.melberen.pushWake"));
        hintergrundLauf();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(wakeReceiver);
        super.onDestroy();
    }

    // Was beim Start und bei jeder Push-Nachricht zu tun ist: Lesebestätigungen, offene Weitergaben und Stornos, neue Mitteilungen
    void hintergrundLauf() {
        new MessageReadForwarder(this).checkForMsgReadToSend();
        new TicketForwarder(this).checkForFilesToForward();
        new TicketStornierer(this).checkForFilesToStorno();
        // Runs on the thread pool, so it does not wait behind other AsyncTasks.
        new MitteilungenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    // Holt die Mitteilungen des angemeldeten Kunden vom Server in die Datenbank.
    private class MitteilungenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Login data is read again from storage because the service can run without any
                // activity having loaded it.
                UserUtils.readLoginData(PushService.this);
                // Without a logged-in customer nothing is fetched.
                if (UserUtils.kundennummer <= 0) {
                    return "";
                }
                String antwort = ApiUtils.makeApiCall(appBase + "app_api/get_messages_v1.mc?" + UserUtils.getApiParameter(PushService.this),
                        MainActivity.cookie, NavigationDrawerActivity.userAgentStr, PushService.this);
                // A null answer, or a body without "messages", leaves the array null and skips the
                // loop.
                JSONArray mitteilungen = antwort == null ? null : new JSONObject(antwort).optJSONArray("messages");
                CultDbHelper db = new CultDbHelper(PushService.this);
                for (int i = 0; mitteilungen != null && i < mitteilungen.length(); i++) {
                    JSONObject m = mitteilungen.getJSONObject(i);
                    // ID is required: a message without it throws and ends the loop, so only the
                    // earlier messages stay added; a missing TYP counts as a message (1), and the
                    // other fields default to empty strings.
                    db.addMitteilung(m.getLong("ID"), m.optInt("TYP", MitteilungslisteActivity.TYP_MITTEILUNG), m.optString("TITEL"), m.optString("TEXT"), m.optString("DATUM"),
                            m.optString("GUELTIG_BIS"));
                }
            } catch (Exception e) {
                CultLogger.addRecordToLog("PushService Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), PushService.this);
            }
            return "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it has been killed; the intent
        // is not used.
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
        // This branch answers "ok" at once, before sending, so the caller never learns of a
        // failure.
        if (!warteAufAntwort) {
            new Thread(new Runnable() {
                public void run() {
                    send(line);
                }
            }).start();
            return "ok";
        }
        // Blocks the calling thread for the whole request; LogoutTask calls it from
        // doInBackground.
        return send(line);
    }

    String send(String line) {
        try {
            // The login is read for every line, so the request carries whatever is stored at that
            // moment.
            UserUtils.readLoginData(this);
            String url = appBase + "app_api/send_line_v1.mc?" + UserUtils.getApiParameter(this);
            String antwort = ApiUtils.makeApiPost(url, line, MainActivity.cookie, NavigationDrawerActivity.userAgentStr, this);
            if (antwort == null) {
                return getString(R.string.leitungUnterbrochen);
            }
            // Trimmed, so a server "ok" with a trailing newline still equals "ok".
            return antwort.trim();
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            // Any exception gives the same text as a missing connection.
            return getString(R.string.leitungUnterbrochen);
        }
    }
}
