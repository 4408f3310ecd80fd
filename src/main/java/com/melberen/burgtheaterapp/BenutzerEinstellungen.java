/*
 * Shows the user settings screen: an activity hosts a preference fragment that loads
 * R.xml.settings and wires each entry to SharedPreferences, runtime permissions, background tasks
 * or a server update, and it also offers logout. The activity binds PushService when it is created
 * so that LogoutTask can be handed the service, and it unbinds again in onDestroy. The activity
 * and the static nested fragment share state through static fields: the default SharedPreferences
 * in prefs, which is assigned only when the fragment's onCreate runs, the preference references,
 * and the single dialog slot burgDialog that each new dialog overwrites. A profile edit goes from
 * setUserData's confirm dialog to SendUserDataTask and then to getSudrListener, and only that
 * listener writes the accepted value back. The calendar, fingerprint and location settings start
 * permission requests whose answers arrive in onRequestPermissionsResult.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLocationManager;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.FingerprintAuth;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.SafetyNetUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;
import com.google.android.gms.safetynet.HarmfulAppsData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity part of the screen: builds the header views and the logout button, then places a fresh
 * BenutzerEinstellungenFrag into R.id.container. It also runs the logout chain: confirmation, then
 * the optional deletion of calendar entries, then LogoutTask.
 */
public class BenutzerEinstellungen extends NavigationDrawerActivity {

    /**
     * Result flag read by the preference change listeners right after they call setUserData.
     * setUserData resets it to false, and only the OK button of its dialog sets it to true.
     */
    static boolean setUserDataRetval;

    /**
     * Non-cancelable progress dialog that abmeldenLogout shows and hands to LogoutTask together
     * with this activity.
     */
    ProgressDialog progressTrans;

    /**
     * One shared slot for nearly every dialog on this screen. Each create call overwrites it, so a
     * dismiss listener always closes whichever dialog was assigned last, not necessarily the one
     * it was built for.
     */
    static AlertDialog burgDialog = null;

    /**
     * Cached profile values that init reads from prefs. kundennummer > 0 decides whether the
     * profile preferences can be edited, and showBonuspunkte shows it in its dialog.
     */
    static Long kundennummer;
    static String vorname;
    static String nachname;
    static String email;
    static String loginname;
    static String plz;
    static String ort;
    static String strasse;
    static String gebDatum;
    static Long vorwahl1;
    static Long tel1;

    /**
     * Default SharedPreferences, assigned in the fragment's onCreate. Activity code that reads it
     * (showConfirmAbmelden, onRequestPermissionsResult) depends on the fragment having been
     * created first.
     */
    static SharedPreferences prefs;

    /**
     * Kept as static fields so that the change listeners, getSudrListener and the text size
     * listener can update summaries and texts after init has found them by key.
     */
    static BurgEditTextPreference emailETP;
    static BurgEditTextPreference loginnameETP;
    static BurgEditTextPreference plzETP;
    static BurgEditTextPreference ortETP;
    static BurgEditTextPreference strasseETP;
    static BurgEditTextPreference gebDatumETP;
    static BurgEditTextPreference kundennummerETP;
    static BurgEditTextPreference vornameETP;
    static BurgEditTextPreference nachnameETP;
    static BurgListPreference landVorwahl1LP;
    static BurgEditTextPreference vorwahl1ETP;
    static BurgEditTextPreference tel1ETP;
    /**
     * Set from the intent extra "KALENDER" in onCreate and passed to the fragment as the argument
     * "scrollToKalendar".
     */
    boolean scrollToKalender = false;

    /**
     * Font size list; its change listener rescales the header views and every preference listed
     * there.
     */
    static BurgListPreference textSizeLP;
    static BurgCheckBoxPreference kreditkarteSpeichern;

    static BurgPreferenceCategory schriftCategory;
    static BurgPreferenceCategory telefonCategory;
    static BurgPreferenceCategory sicherheitCategory;
    static BurgPreferenceCategory benachrichtigungenCategory;
    static BurgPreferenceCategory kkEinzCategory;
    static BurgPreferenceCategory kalenderCategory;
    static BurgPreferenceCategory benutzerdatenCategory;

    static TextView beendenView;
    static TextView abmeldenButton;

    /**
     * Second dialog slot, used by the safety check and the fingerprint flow, so those dialogs do
     * not overwrite burgDialog.
     */
    static AlertDialog virenschutzDialog = null;

    static BurgCheckBoxPreference fingerabdruckVerwenden;

    static BurgCheckBoxPreference codeVerifizieren;

    static BurgCheckBoxPreference telefonVibrieren;

    /**
     * Null until onServiceConnected stores the bound service, and null again after a disconnect;
     * abmeldenLogout passes it to LogoutTask as it is at that moment.
     */
    private PushService mPushService = null;

    /**
     * Set right after bindService is called, so doUnbindService only calls unbindService when a
     * bind was attempted.
     */
    boolean mIsBound = false;

    static BurgPreference bonuspunkte;

    static BurgCheckBoxPreference tonAbspielen;

    static BurgCheckBoxPreference vibrieren;

    static BurgPreference sicherheit;

    static BurgPreference einzieher;

    static BurgCheckBoxPreference vorverkaufKalender;

    /**
     * Slot for the calendar entry question that kalenderEintragFragen shows repeatedly, one
     * question at a time.
     */
    static AlertDialog kalenderDialog = null;

    Activity mActivity;

    /**
     * Written only by setCalendarListPreferenceData, and only when both calendar permissions are
     * granted. It starts false, so until then init keeps the calendar options disabled and forced
     * to "nie".
     */
    static boolean calendarAvailable;
    /**
     * Not assigned or read anywhere in the code shown here.
     */
    static String landVorwahl1;

    /**
     * Key of the country code list entry the user chose last. getSudrListener reads it because the
     * server callback only receives the mapped value, not the list key.
     */
    static String landVorwahlSelection = "";

    /**
     * Dialog showing the bonus point balance, created in showBonuspunkte and dismissed by its own
     * OK listener.
     */
    static AlertDialog bonuspunkteAlertDialog = null;

    /**
     * Current fragment instance, kept so that a granted calendar permission can call
     * enableCalendar on it.
     */
    BenutzerEinstellungenFrag bef = null;

    /**
     * Builds the screen in a fixed order: layout and drawer, service binding, header views, then
     * the fragment. startFragment must come after scrollToKalender is read because the flag is
     * copied into the fragment arguments. Any exception is logged and the rest of the setup is
     * skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Local handle used only for the maintenance flag; the static prefs is assigned later
            // by the fragment.
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            setContentView(R.layout.einstellungen);
            onCreateDrawer();
            mActivity = this;

            // Binds only once per instance; mIsBound is still false on a first create.
            if (!mIsBound)
                this.doBindService();

            beendenView = (TextView) findViewById(R.id.beenden);
            // The back arrow's size is its current size run through the user's font size
            // preference.
            beendenView.setText("<");
            beendenView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, beendenView.getTextSize()));
            beendenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   finish();
                }
            });

            abmeldenButton = (TextView) findViewById(R.id.abmeldenButton);

            abmeldenButton.setTypeface(TypefaceUtil.larsMono);
            abmeldenButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, abmeldenButton.getTextSize()));

            // In maintenance mode the button gets black text and a maintenance label, and no click
            // listener is attached, so logout cannot start from here.
            if(defaultPrefs.getBoolean("WartungAktiv", false)) {
                abmeldenButton.setTextColor(ContextCompat.getColor(this, R.color.black));
                abmeldenButton.setText(this.getString(R.string.AbmeldenWartung));
            }
            else {
                // Outside maintenance mode the button takes the app color from MainActivity and
                // starts the logout chain in abmelden.
                abmeldenButton.setBackgroundColor(MainActivity.burgfarbe);

                abmeldenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        abmelden();
                    }
                });
            }

            //Gast, es darf nichts gemacht werden
            if(UserUtils.kundennummer <= 0){
                // A customer number of 0 or below is treated as a guest, and the logout button is
                // removed from the layout.
                abmeldenButton.setVisibility(View.GONE);
            }

            // Reset first so that an intent without extras, or without "KALENDER", leaves the flag
            // false.
            scrollToKalender = false;
            Bundle bundle = getIntent().getExtras();

            if(bundle != null) {
                String scroll = bundle.getString("KALENDER");

                if(scroll != null) {
                    // Only the exact string "1" turns scrolling on; any other value or a missing
                    // extra leaves it false.
                    scrollToKalender = scroll.equals("1");
                }
            }

            // Replaces any earlier fragment with a new one built from the current
            // scrollToKalender.
            startFragment();

            // FLAG_SECURE keeps the window content out of screenshots and non-secure displays. The
            // flag is applied only on Honeycomb and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        catch(Exception e) {
            // Logs the exception. Class, method and line are taken from the element at index 2 of
            // the current thread's stack trace, with the class name cut to the part after the last
            // dot; the same call pattern recurs in every catch block below.
            CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate; doUnbindService does nothing if no bind was made.
        doUnbindService();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Refreshes the drawer titles whenever the menu is about to be shown, and returns true so
        // the menu is displayed.
        updateDrawerTitles();

        return true;
    }

    /**
     * Connection for PushService. It keeps the service instance taken from PushService.PushBinder,
     * and abmeldenLogout reads that instance.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast fails if the binder is not a PushService.PushBinder; in that case the
                // error is logged and mPushService stays null.
                mPushService = ((PushService.PushBinder)service).getService();
            }
            catch(Exception e) {
                CultLogger.addRecordToLog("Logout Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            try {
                // Clearing the reference means a later logout hands a null service to LogoutTask
                // instead of a disconnected one.
                mPushService = null;
            }
            catch(Exception e) {

            }
        }
    };

    /**
     * Dispatches permission answers by request code and checks only the first grant result,
     * because each request here asks for a single permission. A null result array is ignored
     * entirely.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if(grantResults != null) {
            switch (requestCode) {
                // Calendar request, shared by the WRITE_CALENDAR and READ_CALENDAR requests in
                // setCalendarListPreferenceData.
                case AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR: {
                    try {

                        // On a grant, the calendar behavior is set to "immer" and the fragment
                        // reloads the calendar list. The write goes through the static prefs, so
                        // it depends on the fragment having been created.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            //Calendar Berechtigung
                            prefs.edit().putString("pref_kalender", "immer").apply();

                            // bef is null only before startFragment has run.
                            if(bef != null) { bef.enableCalendar(); }
                        }
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("BenutzerEinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                    }

                    break;
                }

                // Code 107 matches the USE_FINGERPRINT request made in init.
                case 107: {
                    try {

                        // A denial, or an empty result array from an interrupted request, removes
                        // the fingerprint checkbox from the security category.
                        if (grantResults.length <= 0
                                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            //Sicherheit von Fingerprint nicht möglich
                            sicherheitCategory.removePreference(fingerabdruckVerwenden);
                        }
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("BenutzerEinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                    }

                    break;
                }

                // Code 108 matches the ACCESS_FINE_LOCATION request made in init.
                case 108: {
                    try {

                        // On denial the location-based vibrate option is removed from the
                        // telephone category.
                        if (grantResults.length <= 0
                                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            //Standort nicht möglich
                            telefonCategory.removePreference(telefonVibrieren);
                        }
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("BenutzerEinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Creates a new fragment on every call and commits a replace into R.id.container, so any
     * previous fragment and its listeners are discarded.
     */
    protected void startFragment() {
        bef = new BenutzerEinstellungenFrag();

        Bundle arg = new Bundle();
        arg.putBoolean("scrollToKalendar", scrollToKalender);
        bef.setArguments(arg);

        getFragmentManager().beginTransaction().replace(R.id.container, bef).commit();
    }

    /**
     * Start of logout: with a connection the user is asked to confirm; without one only an
     * explanatory dialog is shown and nothing else happens.
     */
    protected void abmelden() {

        if(NetworkUtil.isConnectionAvailable(this)) {
            showConfirmAbmelden();
        }
        else {
            showNoInternetDialog(getString(R.string.AbmeldenNichtMoeglich));
        }
    }

    /**
     * Last step of the logout chain, reached from checkExistingCalendarEntries or from
     * showDeleteCalendarEntries. It shows a progress dialog that cannot be cancelled and starts
     * LogoutTask with that dialog, this activity and the current service reference.
     */
    protected void abmeldenLogout() {
        progressTrans = new ProgressDialog(this, R.style.TransTheme);
        progressTrans.setCancelable(false);
        progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressTrans.show();

        new LogoutTask(this, progressTrans, this, mPushService).execute("");
    }

    /**
     * One-button dialog with the given text; OK only dismisses it.
     */
    protected void showNoInternetDialog(String text) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                burgDialog.dismiss();
            }
        };

        burgDialog = BurgAlertDialog.create(this, null, text, this.getString(R.string.ok), listener, null, null);

        burgDialog.show();
    }

    /**
     * Confirmation step of logout. OK moves on to the calendar entry check; Cancel closes the
     * dialog and nothing further happens.
     */
    protected void showConfirmAbmelden() {
        try {
            View.OnClickListener yesListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (burgDialog != null) {
                        burgDialog.dismiss();
                    }

                    // The dialog is dismissed before the next step because the next step may show
                    // a new dialog in the same burgDialog slot.
                    checkExistingCalendarEntries();
                }
            };

            View.OnClickListener noListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (burgDialog != null) {
                        burgDialog.dismiss();
                    }
                }
            };

            String text = this.getString(R.string.abmeldenInfo);

            // When credit card data is stored (kkAvail), a second line about it is appended to the
            // message.
            if(prefs.getBoolean("kkAvail", false)) {
                text += "\n" + this.getString(R.string.abmeldenKKInfo);
            }

            burgDialog = BurgAlertDialog.create(this, null, text, this.getString(R.string.ok), yesListener, this.getString(R.string.abbrechen), noListener, null, false, true);

            burgDialog.show();
        } catch (Exception e) {
            if (mActivity != null) {
                CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Asks what to do with stored calendar entries before logging out. The positive button logs
     * that the entries stay and logs out. The negative button deletes every listed entry and then
     * logs out, so logout happens either way.
     */
    protected void showDeleteCalendarEntries(final ArrayList<String> entryList) {
        try {
            View.OnClickListener yesListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (burgDialog != null) {
                        burgDialog.dismiss();
                    }

                    CultLogger.addRecordToLog("Abmelden: Benutzer möchte die Kalendereinträge NICHT löschen !", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);

                    abmeldenLogout();
                }
            };

            View.OnClickListener noListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (burgDialog != null) {
                        burgDialog.dismiss();
                    }

                    CultLogger.addRecordToLog("Abmelden: Benutzer möchte die Kalendereinträge löschen !", "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);

                    // Deletion runs before abmeldenLogout, so the entries are gone before
                    // LogoutTask starts.
                    deleteCalendarEntries(entryList);

                    abmeldenLogout();
                }
            };

            burgDialog = BurgAlertDialog.create(this, null, this.getString(R.string.kalenderEintraegeLoeschenFrage), this.getString(R.string.ja), yesListener, this.getString(R.string.nein), noListener, null, false, true);

            burgDialog.show();
        } catch (Exception e) {
            if (mActivity != null) {
                CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Deletes each stored calendar entry through CalendarUtil. The ids are stored as strings and
     * converted with Integer.parseInt, so a non-numeric id throws NumberFormatException.
     */
    protected void deleteCalendarEntries(ArrayList<String> entryList) {

        if(entryList.size() > 0) {

            for(int i = 0; i < entryList.size(); i++) {

                CalendarUtil.deleteCalendarEntry(this, Integer.parseInt(entryList.get(i)));
            }
        }
    }

    /**
     * Reads the calendar entry ids stored in the local database. Only a non-empty list leads to
     * the delete question; otherwise logout starts directly.
     */
    protected void checkExistingCalendarEntries() {
        CultDbHelper cultHelper = new CultDbHelper(this);

        ArrayList<String> list = cultHelper.getCalendarEntryIds();

        if(list.size() > 0) {
            showDeleteCalendarEntries(list);
        }
        else {
            abmeldenLogout();
        }
    }

    /**
     * BIND_AUTO_CREATE creates PushService if it is not running. The service object arrives later
     * through mConnection, not when this method returns.
     */
    void doBindService() {
        try {
            bindService(new Intent(this, PushService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Unbinds only after a bind attempt and resets the flag, so a second call does nothing.
     */
    void doUnbindService() {
        try {
            if (mIsBound) {
                unbindService(mConnection);
                mIsBound = false;
            }
        }
        catch(Exception e) {
            CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    @Override
    protected int getNavDrawerPos() {
        // Tells the navigation drawer which entry to mark for this screen.
        return NavigationDrawerFragment.POS_EINSTELLUNGEN;
    }

    /**
     * Preference fragment holding the settings list. It has no outer instance, so it shares state
     * with the activity only through the static fields, and it takes its Activity from onAttach.
     */
    public static class BenutzerEinstellungenFrag extends PreferenceFragment {

        /**
         * Multi-select list of device calendars, filled by setCalendarListPreferenceData. Its
         * selected values are the account names returned by the calendar query.
         */
        BurgMultiSelectListPreference listPreference = null;
        /**
         * Calendar behavior list; the value "nie" means no automatic entries, and it decides
         * together with vorverkaufKalender whether the calendar list is enabled.
         */
        BurgListPreference kalenderVerhalten = null;

        /**
         * Set in onAttach, which runs before onCreate, so init and the listeners can use it; the
         * catch blocks log only when it is set.
         */
        Activity mActivity = null;

        boolean scrollToKalender = false;

        /**
         * Reads the scroll argument, inflates the preferences from XML, assigns the shared prefs
         * and runs init(true). addPreferencesFromResource must come first because init finds every
         * preference by key.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                Bundle bundle = this.getArguments();

                if(bundle != null) {
                    scrollToKalender = bundle.getBoolean("scrollToKalendar");
                }

                addPreferencesFromResource(R.xml.settings);

                // The application context's default preferences, the same file the activity's
                // onCreate reads for the maintenance flag.
                prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());

                init(true);
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Finds each preference by key, sets its current state from prefs and attaches its
         * listener. It runs from onCreate with the message flag true, and again from
         * WaitLandesvorwahlTask with false, which attaches fresh listeners to the same
         * preferences. Each block is guarded by a null check, but some steps use references found
         * earlier without a check, so an exception there skips everything after it.
         */
        public void init(boolean showNotLoadedMessage) {
            try {
                listPreference = (BurgMultiSelectListPreference) findPreference("kalender_wahl_list");

                if(listPreference != null) {
                    // Loading the calendar list also starts the permission request or explanation
                    // when a calendar permission is missing.
                    setCalendarListPreferenceData(listPreference, mActivity);

                    // Reloads the calendar list on every tap, so calendars added on the device
                    // appear. Returning false lets the normal list dialog open.
                    listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            setCalendarListPreferenceData(listPreference, mActivity);

                            return false;
                        }
                    });

                    // Stores the chosen calendar set and, if calendars were just chosen, handles
                    // calendar entries that were waiting for a target calendar.
                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Set<String > valSet = ((Set<String>) newValue);

                            // The set is saved explicitly here; returning true below also lets the
                            // preference save its own value.
                            prefs.edit().putStringSet("kalender_wahl_list", valSet).apply();

                            // Waiting entries are written once, on the switch from no calendar
                            // selected to at least one, and the flag is cleared so this does not
                            // repeat.
                            if(CalendarUtil.noKalenderSelected && valSet.size() > 0) {
                                CalendarUtil.noKalenderSelected = false;
                                //Jetzt hat Benutzer einen Kalender gewählt und bekommt die Einträge zur Kenntnis
                                if(!MainActivity.kalenderFrageOffen) {
                                    // The six MainActivity lists are parallel: index i in each
                                    // describes the same performance, so they are read with the
                                    // same index.
                                    for (int i = 0; i < MainActivity.kalVorstellungList.size(); i++) {
                                        CalendarUtil.macheKalenderEintragLautEinstellungen(mActivity, MainActivity.kalVorstellungList.get(i), MainActivity.kalHausList.get(i), MainActivity.kalBeginnStrList.get(i), MainActivity.kalEndeStrList.get(i), MainActivity.kalZeitzoneList.get(i), mActivity, MainActivity.kalUnterdrueckeZeitList.get(i));
                                    }

                                    // All six lists are cleared together so their indexes stay
                                    // aligned for later use.
                                    MainActivity.kalVorstellungList.clear();
                                    MainActivity.kalHausList.clear();
                                    MainActivity.kalBeginnStrList.clear();
                                    MainActivity.kalEndeStrList.clear();
                                    MainActivity.kalZeitzoneList.clear();
                                    MainActivity.kalUnterdrueckeZeitList.clear();
                                }
                            }

                            // If an entry question was already pending and now at least one
                            // calendar is selected, the questions are asked one after another
                            // through kalenderEintragFragen.
                            if(MainActivity.kalenderFrageOffen && CalendarUtil.getAnzSelectedCalendar(mActivity) > 0) {
                                kalenderEintragFragen();
                            }

                            return true;
                        }
                    });
                }

                kalenderVerhalten = (BurgListPreference) findPreference("pref_kalender");

                vorverkaufKalender = (BurgCheckBoxPreference) findPreference("pref_vorverkauf_termine");

                if(vorverkaufKalender != null) {
                    vorverkaufKalender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // The checkbox sends its new state as a Boolean; comparing its string
                            // form with "true" turns it into a primitive.
                            boolean showBuchtermine = newValue.toString().equals("true");

                            // The calendar list is usable when automatic entries are not "nie" or
                            // sale dates are shown, and only if calendars exist. For example,
                            // behavior "nie" with the box being checked and calendarAvailable true
                            // gives (false || true) && true, so the list is enabled.
                            listPreference.setEnabled((!kalenderVerhalten.getValue().equals("nie") || showBuchtermine) && calendarAvailable);

                            return true;
                        }
                    });
                }

                if(kalenderVerhalten != null) {

                    kalenderVerhalten.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // Same enable rule as above, using the incoming behavior value and the
                            // current sale-date checkbox.
                            String value = (String) newValue;

                            listPreference.setEnabled((!value.equals("nie") || vorverkaufKalender.isChecked()) && calendarAvailable);

                            // Reads the value stored before this change: a change listener runs
                            // before the preference saves its new value.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                            String prefValue = prefs.getString("pref_kalender", "");

                            // Only a switch away from "nie" looks for tickets that still lack
                            // calendar entries; changes between two other values do nothing here.
                            if (prefValue.equals("nie") && !value.equals("nie")) {
                                checkExistingTicketsForCalendar();
                            }

                            return true;
                        }
                    });
                }

                // Sets the initial enabled state with the rule used in both listeners. It uses
                // listPreference, kalenderVerhalten and vorverkaufKalender without a null check.
                listPreference.setEnabled((!kalenderVerhalten.getValue().equals("nie") || vorverkaufKalender.isChecked()) && calendarAvailable);
                vorverkaufKalender.setEnabled(calendarAvailable);

                // Without an accessible calendar, both calendar settings are turned off, written
                // to prefs and locked, so no entries can be requested.
                if(!calendarAvailable) {
                    vorverkaufKalender.setChecked(false);
                    prefs.edit().putBoolean("pref_vorverkauf_termine", false).apply();

                    kalenderVerhalten.setValue("nie");
                    kalenderVerhalten.setEnabled(false);
                    prefs.edit().putString("pref_kalender", "nie").apply();
                }

                kreditkarteSpeichern = (BurgCheckBoxPreference) findPreference("pref_kreditkarte");

                if(kreditkarteSpeichern != null) {
                    kreditkarteSpeichern.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // Unchecking the box asks whether the stored card data should be
                            // deleted; checking it needs no dialog.
                            Boolean value = (Boolean) newValue;

                            if(!value) {
                                //Kreditkartendaten sollen nicht mehr gespeichert sein
                                checkKKDatenLoeschen();
                            }

                            return true;
                        }
                    });
                }

                // These category references are kept only so the font size listener can rescale
                // their titles.
                benutzerdatenCategory = (BurgPreferenceCategory) findPreference("user_data_settings");

                kalenderCategory = (BurgPreferenceCategory) findPreference("pref_key_storage_settings");

                benachrichtigungenCategory = (BurgPreferenceCategory) findPreference("pref_key_notif_settings");

                schriftCategory = (BurgPreferenceCategory) findPreference("pref_key_schrift_settings");

                einzieher = (BurgPreference) findPreference("pref_einzieher");

                kkEinzCategory = (BurgPreferenceCategory) findPreference("pref_key_kreditkarte_settings");

                if(kkEinzCategory != null) {

                    // With direct debit data (hatEinzieher), the category shows the direct debit
                    // entry and drops the credit card checkbox; otherwise the direct debit entry
                    // is removed. In both cases the category itself stays.
                    if(UserUtils.hatEinzieher) {
                        //Einziehungsauftrag kann gespeichert sein
                        if (kreditkarteSpeichern != null) {
                            kkEinzCategory.removePreference(kreditkarteSpeichern);
                        }

                        kkEinzCategory.setTitle(this.getString(R.string.Einziehungsauftrag));

                    }
                    else {
                        //keine Einzieher Daten
                        if (einzieher != null) {
                            kkEinzCategory.removePreference(einzieher);
                        }
                    }
                }

                tonAbspielen = (BurgCheckBoxPreference) findPreference("pref_notif_sound");

                // Both notification checkboxes accept every change as it is; the preference saves
                // the value itself.
                if(tonAbspielen != null) {
                    tonAbspielen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            return true;
                        }
                    });
                }

                vibrieren = (BurgCheckBoxPreference) findPreference("pref_notif_vibrate");

                if(vibrieren != null) {
                    vibrieren.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            return true;
                        }
                    });
                }


                bonuspunkte = (BurgPreference) findPreference("pref_bonuspunkte");

                if(bonuspunkte != null) {

                    // Fetches the bonus balance in the background on tap. The pool executor lets
                    // it run alongside other AsyncTasks instead of waiting in the serial queue.
                    bonuspunkte.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            BonuspunkteTask bonuspunkteTask = new BonuspunkteTask(getActivity().getApplicationContext(), getActivity());
                            bonuspunkteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            return true;
                        }
                    });
                }


                sicherheitCategory = (BurgPreferenceCategory) findPreference("pref_key_sicherheit_settings");

                sicherheit = (BurgPreference) findPreference("pref_virencheck");

                if(sicherheit != null) {

                    sicherheit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // Starts the SafetyNet app check; its result dialog comes from the
                            // task's listener, not from onPostExecute.
                            SafetynetTask safetynetTask = new SafetynetTask(getActivity().getApplicationContext(), getActivity());
                            safetynetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                            return true;
                        }
                    });
                }

                // Starts true and becomes false when a fingerprint permission request is started
                // or fingerprint hardware is found. It decides below whether the fingerprint
                // checkbox or the code checkbox stays on the screen.
                boolean fingerprintNichtVorhanden = true;

                fingerabdruckVerwenden = (BurgCheckBoxPreference) findPreference("pref_fingerprint");

                if(fingerabdruckVerwenden != null) {
                    // Fingerprint APIs exist only from Android M; on older versions the else
                    // branch marks fingerprint as unavailable.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
                        final FingerprintManager fingerprintManager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);

                        if(ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.USE_FINGERPRINT)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Asks the system directly only when no rationale is needed and the
                            // explanation was already shown once; otherwise it records that the
                            // explanation was shown and displays it. The first pass therefore
                            // always shows the explanation.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, android.Manifest.permission.USE_FINGERPRINT)
                                    && prefs.getBoolean("fingerprintReasonShown", false)) {

                                PermissionUtil.requestPermission(mActivity, android.Manifest.permission.USE_FINGERPRINT, 107);
                            } else {

                                prefs.edit().putBoolean("fingerprintReasonShown", true).apply();

                                PermissionUtil.showPermissonReason(mActivity.getString(R.string.useFingerprintReason), mActivity, android.Manifest.permission.USE_FINGERPRINT, 107, true);
                            }

                            // While the permission is being requested, the checkbox is kept; if
                            // the user denies it, case 107 in the activity removes it later.
                            fingerprintNichtVorhanden = false;
                        }
                        else if(fingerprintManager.isHardwareDetected()) {

                            fingerprintNichtVorhanden = false;
                        }

                            // Runs for every device from Android M onward, whatever the permission
                            // and hardware outcome above, so the checkbox gets its stored state
                            // and listener even if it is removed just after.
                            fingerabdruckVerwenden.setChecked(prefs.getBoolean("checkFingerprint", false));

                            // Always returns false, so the checkbox never toggles by itself; every
                            // state change happens through the setChecked calls in the branches
                            // below.
                            fingerabdruckVerwenden.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {

                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.USE_FINGERPRINT)
                                                == PackageManager.PERMISSION_GRANTED) {

                                            // Checking or unchecking does anything only while the
                                            // permission is granted; otherwise the tap has no
                                            // effect.
                                            boolean warHakenSetzen = (boolean) newValue;

                                            // Turning fingerprint on needs at least one enrolled
                                            // fingerprint; otherwise a notice is shown and the
                                            // setting is stored as off.
                                            if (warHakenSetzen) {

                                                if (fingerprintManager.hasEnrolledFingerprints()) {

                                                    prefs.edit().putBoolean("checkFingerprint", warHakenSetzen).apply();
                                                    fingerabdruckVerwenden.setChecked(true);
                                                } else {
                                                    View.OnClickListener listener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View arg0) {
                                                            virenschutzDialog.dismiss();
                                                        }
                                                    };

                                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.keineFingerabdruecke), getString(R.string.ok), listener, null, null);

                                                    virenschutzDialog.show();

                                                    prefs.edit().putBoolean("checkFingerprint", false).apply();
                                                    fingerabdruckVerwenden.setChecked(false);
                                                }
                                            } else {
                                                // Turning fingerprint off needs a successful scan;
                                                // getFarListener then clears the setting. Without
                                                // enrolled fingerprints it is switched off at once.
                                                if (fingerprintManager.hasEnrolledFingerprints()) {

                                                    // One signal shared by the Cancel button, the
                                                    // dialog's cancel listener and the auth result
                                                    // listener, so any of them can stop the scan in
                                                    // progress.
                                                    final CancellationSignal cancelSignal = new CancellationSignal();

                                                    View.OnClickListener listener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View arg0) {

                                                            // This check always holds here because the outer
                                                            // branch already requires Android M.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                cancelSignal.cancel();
                                                            }

                                                            virenschutzDialog.dismiss();
                                                        }
                                                    };

                                                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                cancelSignal.cancel();
                                                            }

                                                            virenschutzDialog.dismiss();
                                                        }
                                                    };

                                                    // Prompt without an OK button: it closes on Cancel,
                                                    // on dialog cancel, or from the auth result.
                                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.BitteIdentifizierenFingerabdruck), null, null, getString(R.string.abbrechen), listener, cancelListener, true, true);

                                                    virenschutzDialog.show();

                                                    FingerprintAuth fpa = new FingerprintAuth();
                                                    // The scan result goes to getFarListener with the
                                                    // same signal, so the listener can cancel the scan
                                                    // and close this dialog.
                                                    fpa.startAuth(mActivity, fingerprintManager, cancelSignal, getFarListener(cancelSignal), mActivity.getString(R.string.schluesselFehler));
                                                } else {
                                                    prefs.edit().putBoolean("checkFingerprint", false).apply();
                                                    fingerabdruckVerwenden.setChecked(false);
                                                }
                                            }
                                        }
                                    }

                                    return false;
                                }
                            });
                        }
                        else {

                            // Before Android M, fingerprint is treated as unavailable, which
                            // leaves the code option as the security setting.
                            fingerprintNichtVorhanden = true;
                        }

                    // Found in both branches: the code option is configured when fingerprint is
                    // unavailable and removed otherwise.
                    codeVerifizieren = (BurgCheckBoxPreference) findPreference("pref_code");

                    // Fingerprint and code verification are mutually exclusive: without
                    // fingerprint, the fingerprint entry is removed and its setting forced off,
                    // and the code option is set up instead.
                    if(fingerprintNichtVorhanden) {
                        sicherheitCategory.removePreference(fingerabdruckVerwenden);
                        prefs.edit().putBoolean("checkFingerprint", false).apply();

                        if(codeVerifizieren != null) {
                            // The checkbox shows the stored "checkCode" value, not its own saved
                            // state.
                            codeVerifizieren.setChecked(prefs.getBoolean("checkCode", false));
                            codeVerifizieren.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(final Preference preference, Object newValue) {

                                    // Read when the box is tapped: true means code checking is on
                                    // now, so the dialog asks for the current code in order to
                                    // switch it off.
                                    final boolean codeAusschalten = prefs.getBoolean("checkCode", false);

                                    // OK button: either checks the entered code against the stored
                                    // hash to switch checking off, or compares two new entries to
                                    // switch it on. Exceptions are ignored, leaving both the
                                    // setting and the check mark unchanged.
                                    View.OnClickListener listener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            try {

                                                if (burgDialog != null) {
                                                    burgDialog.dismiss();
                                                }

                                                if (codeAusschalten) {

                                                    // The single input field comes from BurgAlertDialog;
                                                    // the keyboard is hidden before the entry is read.
                                                    BurgAlertDialog.hideKeyboard();

                                                    EditText codeFeld = BurgAlertDialog.getEditText();

                                                    //Codeverifizierung soll eigentlich ausgeschaltet werden
                                                    //Sha1 vom eingegebenen Code erzeugen
                                                    String codeEintrag = codeFeld.getText().toString();

                                                    codeEintrag = EncryptUtil.getSha1(codeEintrag);

                                                    // The stored hash is compared with the hash of the
                                                    // entry; an empty stored value matches only an input
                                                    // whose hash is empty.
                                                    String aktCode = prefs.getString("checkCodeStr", "");

                                                    // A match clears both the flag and the stored hash,
                                                    // so a later switch-on starts without an old code.
                                                    if (codeEintrag.equals(aktCode)) {
                                                        //Jetzt wird die Codeverifizierung ausgeschaltet
                                                        prefs.edit().putBoolean("checkCode", false).apply();
                                                        prefs.edit().putString("checkCodeStr", "").apply();
                                                        codeVerifizieren.setChecked(false);
                                                    } else {
                                                        showCodeUngueltig(getString(R.string.CodeUngueltig));
                                                    }
                                                } else {

                                                    //Verifizierung soll eingeschalten werden, muss den eingabe Code prüfen
                                                    String code1 = CodeAlertDialog.getEditText().getText().toString();
                                                    // Both fields of CodeAlertDialog must hold exactly
                                                    // the same text; no length or character rule is
                                                    // checked.
                                                    String code2 = CodeAlertDialog.getEdit2Text().getText().toString();

                                                    // Only the hash of the new code is stored, never the
                                                    // typed text.
                                                    if (code1.equals(code2)) {

                                                        //Wird erlaubt und der Code wird gespeichert
                                                        prefs.edit().putBoolean("checkCode", true).apply();

                                                        //Codestring wir als sha1 gespeichert
                                                        prefs.edit().putString("checkCodeStr", EncryptUtil.getSha1(code1)).apply();

                                                        codeVerifizieren.setChecked(true);
                                                    } else {

                                                        // Different entries leave code checking off and show
                                                        // a mismatch message.
                                                        showCodeUngueltig(getString(R.string.CodesStimmenNichtUeberein));
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    };

                                    // Cancel closes the dialog and changes nothing; the keyboard
                                    // is hidden only in the switch-off case, where an input field
                                    // was shown.
                                    View.OnClickListener cancelListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {

                                            if (burgDialog != null) {
                                                burgDialog.dismiss();
                                            }

                                            if (codeAusschalten) {
                                                BurgAlertDialog.hideKeyboard();
                                            }
                                        }
                                    };

                                    // Switching off uses a dialog with one input field; switching
                                    // on uses CodeAlertDialog with a repeat field.
                                    if (codeAusschalten) {

                                        String meldung = getString(R.string.CodeEingebenUmAuszuschalten);

                                        burgDialog = BurgAlertDialog.create(mActivity, null, meldung, getString(R.string.ok), listener, getString(R.string.abbrechen), cancelListener, null, false, true, true);
                                    } else {

                                        String meldung = getString(R.string.CodeFuerVerifizierenEingeben);

                                        burgDialog = CodeAlertDialog.create(mActivity, meldung, getString(R.string.CodeWiederholen), getString(R.string.ok), listener, getString(R.string.abbrechen), cancelListener, null, false, true);
                                    }

                                    //Zurückgeben auf false, beim dismiss wird dann je nach Ergebnis der !checkCode gesetzt
                                    //Da immer false zurückgegeben
                                    burgDialog.show();

                                    return false;
                                }
                            });
                        }
                    }
                    else {
                        // With fingerprint available, code checking is forced off and its checkbox
                        // removed, so only one of the two options is ever on screen.
                        prefs.edit().putBoolean("checkCode", false).apply();

                        if(codeVerifizieren != null) {
                            sicherheitCategory.removePreference(codeVerifizieren);
                        }
                    }
                }

                // Telephone category and its location-based vibrate option; the permission flow
                // below runs on every init.
                telefonCategory = (BurgPreferenceCategory) findPreference("pref_key_telefon");

                telefonVibrieren = (BurgCheckBoxPreference) findPreference("pref_vibrate");

                    if (telefonVibrieren != null) {

                        // Without the fine location permission, the same two-step pattern as for
                        // fingerprint is used, this time with request code 108 and the flag
                        // "fineLocationReasonShown"; the checkbox then gets no state or listener
                        // in this pass.
                        if(ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            if(!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    && prefs.getBoolean("fineLocationReasonShown", false)) {

                                PermissionUtil.requestPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION, 108);
                            }
                            else {

                                prefs.edit().putBoolean("fineLocationReasonShown", true).apply();

                                PermissionUtil.showPermissonReason(mActivity.getString(R.string.fineLocationReason), mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION, 108, true);
                            }
                        }
                        else {

                            // With the permission granted, the box shows the stored
                            // "telefonVibrieren" value and gets a listener.
                            telefonVibrieren.setChecked(prefs.getBoolean("telefonVibrieren", false));

                            telefonVibrieren.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(final Preference preference, Object newValue) {

                                    if(ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {

                                        boolean telefonVibrierenNeu = (boolean) newValue;

                                        if (telefonVibrierenNeu) {
                                            prefs.edit().putBoolean("telefonVibrieren", telefonVibrierenNeu).apply();
                                            // Switching on saves the setting, then registers a
                                            // proximity alert through CultLocationManager with the
                                            // fixed arguments on the next line.
                                            telefonVibrieren.setChecked(true);

                                            //Annäherungsalarm einrichten
                                            CultLocationManager.setupProximityAlert(mActivity, 46.6185922, 14.3231608, 50.0F);
                                        } else {
                                            prefs.edit().putBoolean("telefonVibrieren", false).apply();
                                            telefonVibrieren.setChecked(false);

                                            // Switching off saves false and removes the proximity
                                            // alert again.
                                            CultLocationManager.removeProximityAlert(mActivity);
                                        }
                                    }

                                    return false;
                                }
                            });
                        }
                    }

                PreferenceScreen ps = (PreferenceScreen) findPreference("preferenceScreen");

                // Removes the whole telephone category from the screen on every init, after the
                // setup above, so telefonVibrieren is configured and its permission asked for but
                // not shown.
                ps.removePreference(telefonCategory);

                vornameETP = (BurgEditTextPreference) findPreference("pref_vorname");

                if (vornameETP != null) {
                    // Stored values may contain HTML entities: the text field gets the decoded
                    // plain string, and the summary gets the rendered form.
                    vorname = prefs.getString("vorname", "");

                    vornameETP.setText(Html.fromHtml(vorname).toString());

                    vornameETP.setSummary(Html.fromHtml(vorname));

                    // Each profile field follows the same pattern: setUserData shows a confirm
                    // dialog, and the listener returns setUserDataRetval. The dialog does not
                    // block, so the flag is still false here and the preference keeps its old
                    // value; the new value appears only when getSudrListener gets a successful
                    // server answer.
                    vornameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("vorname", (String) newValue, getString(R.string.vorname));

                            return setUserDataRetval;
                        }
                    });
                }

                nachnameETP = (BurgEditTextPreference) findPreference("pref_nachname");

                if (nachnameETP != null) {
                    nachname = prefs.getString("nachname", "");

                    nachnameETP.setText(Html.fromHtml(nachname).toString());

                    nachnameETP.setSummary(Html.fromHtml(nachname));

                    nachnameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("nachname", (String) newValue, getString(R.string.nachname));

                            return setUserDataRetval;
                        }
                    });
                }

                kundennummerETP = (BurgEditTextPreference) findPreference("pref_knr");

                if (kundennummerETP != null) {
                    // Defaults to 0 when nothing is stored, which makes all profile fields
                    // read-only below.
                    kundennummer = prefs.getLong("kundennummer", 0);

                    kundennummerETP.setSummary(Long.toString(kundennummer));

                    // The customer number is shown for reference only and can never be edited
                    // here.
                    kundennummerETP.setEnabled(false);

                    // These two calls rely on the name preferences having been found above; if
                    // either is missing, the exception ends init here.
                    vornameETP.setEnabled(kundennummer > 0);
                    nachnameETP.setEnabled(kundennummer > 0);
                }

                emailETP = (BurgEditTextPreference) findPreference("pref_email");

                if (emailETP != null) {
                    email = prefs.getString("email", "");

                    emailETP.setText(Html.fromHtml(email).toString());

                    emailETP.setSummary(Html.fromHtml(email));

                    emailETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("email", (String) newValue, getString(R.string.e_mail));

                            return setUserDataRetval;
                        }
                    });

                    // Each further profile field is enabled only for a real customer number
                    // (kundennummer > 0), as a guest has no server account to update.
                    emailETP.setEnabled(kundennummer > 0);
                }

                loginnameETP = (BurgEditTextPreference) findPreference("pref_loginname");

                if (loginnameETP != null) {
                    loginname = prefs.getString("loginname", "");

                    loginnameETP.setText(Html.fromHtml(loginname).toString());

                    loginnameETP.setSummary(Html.fromHtml(loginname));

                    loginnameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("loginname", (String) newValue, getString(R.string.loginname));

                            return setUserDataRetval;
                        }
                    });

                    loginnameETP.setEnabled(kundennummer > 0);
                }

                plzETP = (BurgEditTextPreference) findPreference("pref_plz");

                if (plzETP != null) {
                    plz = prefs.getString("plz", "");

                    plzETP.setText(Html.fromHtml(plz).toString());

                    plzETP.setSummary(Html.fromHtml(plz));

                    plzETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("plz", (String) newValue, getString(R.string.plz));

                            return setUserDataRetval;
                        }
                    });

                    plzETP.setEnabled(kundennummer > 0);
                }

                ortETP = (BurgEditTextPreference) findPreference("pref_ort");

                if (ortETP != null) {
                    ort = prefs.getString("ort", "");

                    ortETP.setText(Html.fromHtml(ort).toString());

                    ortETP.setSummary(Html.fromHtml(ort));

                    ortETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("ort", (String) newValue, getString(R.string.Ort));

                            return setUserDataRetval;
                        }
                    });

                    ortETP.setEnabled(kundennummer > 0);
                }

                strasseETP = (BurgEditTextPreference) findPreference("pref_str");

                if (strasseETP != null) {
                    strasse = prefs.getString("strasse", "");

                    strasseETP.setText(Html.fromHtml(strasse).toString());

                    strasseETP.setSummary(Html.fromHtml(strasse));

                    strasseETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("strasse", (String) newValue, getString(R.string.strasse));

                            return setUserDataRetval;
                        }
                    });

                    strasseETP.setEnabled(kundennummer > 0);
                }

                gebDatumETP = (BurgEditTextPreference) findPreference("pref_gebdat");

                if (gebDatumETP != null) {
                    gebDatum = prefs.getString("gebDatum", "");

                    // The birth date is shown as stored, without HTML decoding, unlike the text
                    // fields above.
                    gebDatumETP.setText(gebDatum);

                    gebDatumETP.setSummary(gebDatum);

                    gebDatumETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            setUserData("gebDatum", (String) newValue, getString(R.string.Geburtsdatum));

                            return setUserDataRetval;
                        }
                    });

                    gebDatumETP.setEnabled(kundennummer > 0);
                }

                landVorwahl1LP = (BurgListPreference) findPreference("pref_landVorwahl1");

                if (landVorwahl1LP != null) {

                    // Fills the country code list from UserUtils and selects the stored code. With
                    // an empty map it schedules another init after a wait, showing a message only
                    // on the first pass.
                    setLandVorwahlPreferenceData(landVorwahl1LP, showNotLoadedMessage);

                    landVorwahl1LP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // The chosen list key is remembered, because getSudrListener needs it
                            // to build the "+" prefix and reselect the entry.
                            landVorwahlSelection = (String) newValue;

                            // The server receives the value mapped to the chosen key in
                            // landVorwahlKzMap, not the key itself.
                            setUserData("landVorwahlTel1", UserUtils.landVorwahlKzMap.get(landVorwahlSelection), getString(R.string.Land_Vorwahl));

                            return setUserDataRetval;
                        }
                    });

                    landVorwahl1LP.setEnabled(kundennummer > 0);
                }

                vorwahl1ETP = (BurgEditTextPreference) findPreference("pref_vorwahl1");

                if (vorwahl1ETP != null) {
                    // Phone numbers are stored as longs, so a missing value is displayed as "0".
                    vorwahl1 = prefs.getLong("vorwahlTel1", 0);

                    vorwahl1ETP.setText(Long.toString(vorwahl1));

                    vorwahl1ETP.setSummary(Long.toString(vorwahl1));

                    vorwahl1ETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            try {
                                // setUserData itself does no number parsing; the conversion to
                                // long happens in getSudrListener, which ignores non-numeric
                                // answers.
                                setUserData("vorwahlTel1", (String) newValue, getString(R.string.Vorwahl));
                            } catch (NumberFormatException e) {

                            }

                            return setUserDataRetval;
                        }
                    });

                    vorwahl1ETP.setEnabled(kundennummer > 0);
                }

                tel1ETP = (BurgEditTextPreference) findPreference("pref_tel1");

                if (tel1ETP != null) {
                    tel1 = prefs.getLong("tel1", 0);

                    tel1ETP.setText(Long.toString(tel1));

                    tel1ETP.setSummary(Long.toString(tel1));

                    tel1ETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            try {
                                setUserData("tel1", (String) newValue, getString(R.string.telefonnummer));
                            } catch (NumberFormatException e) {

                            }

                            return setUserDataRetval;
                        }
                    });

                    tel1ETP.setEnabled(kundennummer > 0);
                }

                textSizeLP = (BurgListPreference) findPreference("pref_schriftgroesse");

                if (textSizeLP != null) {

                    // Applies a new font size at once: the two header views get the value's
                    // increase added to 24 and 18, and each listed preference rescales itself. The
                    // calls run in order inside one try, so an exception at any entry leaves the
                    // entries after it unchanged, and the empty catch hides it.
                    textSizeLP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            try {
                                beendenView.setTextSize(TextUtil.getTextIncreaseByValue((String) newValue) + 24);
                                abmeldenButton.setTextSize(TextUtil.getTextIncreaseByValue((String) newValue) + 18);
                                vornameETP.correctTextSize((String) newValue);
                                nachnameETP.correctTextSize((String) newValue);
                                emailETP.correctTextSize((String) newValue);
                                loginnameETP.correctTextSize((String) newValue);
                                plzETP.correctTextSize((String) newValue);
                                ortETP.correctTextSize((String) newValue);
                                strasseETP.correctTextSize((String) newValue);
                                kundennummerETP.correctTextSize((String) newValue);
                                gebDatumETP.correctTextSize((String) newValue);
                                vorwahl1ETP.correctTextSize((String) newValue);
                                tel1ETP.correctTextSize((String) newValue);
                                kreditkarteSpeichern.correctTextSize((String) newValue);
                                tonAbspielen.correctTextSize((String) newValue);
                                vibrieren.correctTextSize((String) newValue);
                                kkEinzCategory.correctTextSize((String) newValue);
                                einzieher.correctTextSize((String) newValue);
                                landVorwahl1LP.correctTextSize((String) newValue);
                                textSizeLP.correctTextSize((String) newValue);
                                kalenderVerhalten.correctTextSize((String) newValue);
                                listPreference.correctTextSize((String) newValue);
                                vorverkaufKalender.correctTextSize((String) newValue);
                                benutzerdatenCategory.correctTextSize((String) newValue);
                                kalenderCategory.correctTextSize((String) newValue);
                                benachrichtigungenCategory.correctTextSize((String) newValue);
                                schriftCategory.correctTextSize((String) newValue);
                            } catch (Exception e) {

                            }

                            // Returning true lets the list save the new size, which TextUtil reads
                            // through the preference elsewhere.
                            return true;
                        }
                    });
                }
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * When opened with scroll set, moves the settings list to a fixed position after the view
         * is built.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View result = super.onCreateView(inflater, container, savedInstanceState);

            if(result != null && scrollToKalender) {
                // android.R.id.list is the ListView that PreferenceFragment builds its screen
                // into.
                ListView lv = (ListView) result.findViewById(android.R.id.list);

                if(lv != null) {
                    // Posted so the scroll runs after the list has been laid out; called at once,
                    // the list would still have no rows to select.
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            lv.requestFocusFromTouch();
                            // Selects row index 14 of the list; touch focus before it and normal
                            // focus after make the row visible and focused.
                            lv.setSelection(14);
                            lv.requestFocus();
                        }
                    });
                }
            }

            return result;
        }

        /**
         * Called from the activity after the calendar permission is granted. It reloads the
         * calendars, which sets calendarAvailable, and unlocks the behavior list only if calendars
         * were found.
         */
        public void enableCalendar()  {

            try {
                setCalendarListPreferenceData(listPreference, mActivity);

                kalenderVerhalten.setEnabled(calendarAvailable);
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Asks the user to confirm a profile change and, on OK, sends it in the background. It
         * returns before the user answers, so callers read setUserDataRetval while it is still
         * false; the stored value is updated later in getSudrListener.
         */
        public void setUserData(String datenType, String wert, String label) {
            setUserDataRetval = false;

            try {
                // Without a connection no request is made and a dialog explains that the data
                // cannot be changed now.
                if (NetworkUtil.isConnectionAvailable(getActivity()
                        .getApplicationContext())) {
                    // The confirm text fills the label and the new value into R.string.aendernAuf.
                    String msgStr = String.format(getString(R.string.aendernAuf), label, wert);

                    View.OnClickListener yesListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            burgDialog.dismiss();

                            // Set only when OK is tapped, which is after the calling change
                            // listener has already returned.
                            setUserDataRetval = true;

                            // datenType names the server field and the key getSudrListener
                            // dispatches on; the task reports back through that listener.
                            SendUserDataTask sudt = new SendUserDataTask(datenType, wert, getActivity()
                                    .getApplicationContext(), getActivity(), getSudrListener(), null);
                            sudt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        }
                    };

                    View.OnClickListener noListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            burgDialog.dismiss();
                        }
                    };

                    burgDialog = BurgAlertDialog.create(getActivity(), null, msgStr, getString(R.string.ok), yesListener, getString(R.string.abbrechen), noListener);

                    burgDialog.show();
                } else {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            burgDialog.dismiss();
                        }
                    };

                    burgDialog = BurgAlertDialog.create(getActivity(), null, getActivity().getString(R.string.BenutzerdatenAendernNichtMoeglich), getString(R.string.ok), listener, null, null);

                    burgDialog.show();
                }
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Callback for SendUserDataTask. An empty error string means success; then the value is
         * written to prefs, to the matching UserUtils field, and to the preference's summary and
         * text, chosen by the field name. An unknown field name changes nothing.
         */
        public SendUserDataTask.SendUserDataReadyListener getSudrListener() {
            return new SendUserDataTask.SendUserDataReadyListener() {
                @Override
                public void onFinished(String errorStr, String field, String value) {
                    try {
                        // A null error string throws here, and the catch below only logs it.
                        if (!errorStr.equals("")) {
                            showUserDataFehler(errorStr);
                        } else {
                            if (field.equals("vorname")) {
                                prefs.edit().putString("vorname", value).apply();
                                UserUtils.vorname = value;

                                vornameETP.setSummary(Html.fromHtml(value));

                                vornameETP.setText(Html.fromHtml(value).toString());
                            } else if (field.equals("nachname")) {
                                prefs.edit().putString("nachname", value).apply();
                                nachnameETP.setSummary(Html.fromHtml(value));

                                nachnameETP.setText(Html.fromHtml(value).toString());
                                UserUtils.nachname = value;
                            } else if (field.equals("email")) {
                                prefs.edit().putString("email", value).apply();
                                emailETP.setSummary(Html.fromHtml(value));

                                emailETP.setText(Html.fromHtml(value).toString());
                                UserUtils.email = value;
                            } else if (field.equals("loginname")) {
                                prefs.edit().putString("loginname", value).apply();
                                loginnameETP.setSummary(Html.fromHtml(value));

                                loginnameETP.setText(Html.fromHtml(value).toString());
                                UserUtils.loginname = value;
                            } else if (field.equals("ort")) {
                                prefs.edit().putString("ort", value).apply();
                                ortETP.setSummary(Html.fromHtml(value));

                                ortETP.setText(Html.fromHtml(value).toString());
                                UserUtils.ort = value;
                            } else if (field.equals("plz")) {
                                prefs.edit().putString("plz", value).apply();
                                plzETP.setSummary(Html.fromHtml(value));

                                plzETP.setText(Html.fromHtml(value).toString());
                                UserUtils.plz = value;
                            } else if (field.equals("strasse")) {
                                prefs.edit().putString("strasse", value).apply();
                                strasseETP.setSummary(Html.fromHtml(value));

                                strasseETP.setText(Html.fromHtml(value).toString());
                                UserUtils.strasse = value;
                            } else if (field.equals("gebDatum")) {
                                prefs.edit().putString("gebDatum", value).apply();
                                gebDatumETP.setSummary(Html.fromHtml(value));

                                gebDatumETP.setText(Html.fromHtml(value).toString());
                                UserUtils.gebDatum = value;
                            } else if (field.equals("landVorwahlTel1")) {

                                // Rebuilds the "+" prefix from the list key: everything before the
                                // first "(" is taken and trimmed, so a key "43 (X)" gives "+43". A
                                // key without "(" makes substring throw, and the change is only
                                // logged.
                                String vorwahlVorSpace = "+" + landVorwahlSelection.substring(0, landVorwahlSelection.indexOf("("));

                                vorwahlVorSpace = vorwahlVorSpace.trim();

                                prefs.edit().putString("landVorwahlTel1", vorwahlVorSpace).apply();

                                UserUtils.landVorwahlTel1 = vorwahlVorSpace;
                                landVorwahl1LP.setSummary(vorwahlVorSpace);
                                landVorwahl1LP.setValue(landVorwahlSelection);
                                // The list key, the "+" prefix and the server value are kept
                                // separately: the value in landKzVorwahlTel1, the prefix in prefs
                                // and landVorwahlTel1.
                                UserUtils.landKzVorwahlTel1 = value;
                            } else if (field.equals("tel1")) {

                                try {
                                    // Non-numeric answers are ignored here, so prefs, the summary
                                    // and UserUtils keep the old number.
                                    tel1 = Long.parseLong(value);
                                    prefs.edit().putLong("tel1", tel1).apply();
                                    tel1ETP.setSummary(value);

                                    tel1ETP.setText(value);
                                    UserUtils.tel1 = tel1;
                                } catch (NumberFormatException e) {

                                }
                            } else if (field.equals("vorwahlTel1")) {

                                try {
                                    vorwahl1 = Long.parseLong(value);
                                    prefs.edit().putLong("vorwahlTel1", vorwahl1).apply();
                                    vorwahl1ETP.setSummary(value);

                                    vorwahl1ETP.setText(value);
                                    UserUtils.vorwahlTel1 = vorwahl1;
                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            };
        }

        /**
         * Shows the server's error text as returned, with only an OK button.
         */
        protected void showUserDataFehler(String errorStr) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(getActivity(), null, errorStr, getString(R.string.ok), listener, null, null);

            burgDialog.show();
        }

        /**
         * Asks about the first waiting performance. Each answer removes that entry and calls this
         * method again, so the questions appear one at a time until the lists are empty, and
         * nothing is shown once they are.
         */
        protected void kalenderEintragFragen() {

            try {

                View.OnClickListener yesListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        try {
                            handleKalenderFrageAntwort(true);

                            kalenderDialog.dismiss();

                            // The recursive call runs after the head entry was removed in
                            // handleKalenderFrageAntwort, so it asks about the next performance.
                            kalenderEintragFragen();
                        }
                        catch(Exception e) {

                            CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                        }
                    }
                };

                View.OnClickListener noListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        try {
                            handleKalenderFrageAntwort(false);

                            kalenderDialog.dismiss();

                            kalenderEintragFragen();
                        }
                        catch(Exception e) {

                            CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                        }
                    }
                };

                if (MainActivity.kalVorstellungList.size() > 0) {

                    // The start string is split at its first space into date and time; a string "A
                    // B" gives "A" and "B". Without a space, or with a leading one, the whole
                    // string is used as the date and the time is empty.
                    int pos = MainActivity.kalBeginnStrList.get(0).indexOf(" ");

                    String datStr;
                    String zeitStr;

                    if (pos > 0) {
                        datStr = MainActivity.kalBeginnStrList.get(0).substring(0, pos);
                        zeitStr = MainActivity.kalBeginnStrList.get(0).substring(pos + 1);
                    } else {
                        datStr = MainActivity.kalBeginnStrList.get(0);
                        zeitStr = "";
                    }

                    // The question shows the performance name, date and time in
                    // R.string.InKalenderEintragenFrage.
                    String msgStr = String.format(this.getString(R.string.InKalenderEintragenFrage), MainActivity.kalVorstellungList.get(0), datStr, zeitStr);

                    kalenderDialog = BurgAlertDialog.create(mActivity, null, msgStr, getString(R.string.ja), yesListener, getString(R.string.nein), noListener, null, false);

                    kalenderDialog.show();
                }
            }
            catch(Exception e) {
                CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        /**
         * Handles one answer: yes writes the head entry to the calendar, no skips it. In both
         * cases the head is removed from all six lists so they stay aligned.
         */
        protected void handleKalenderFrageAntwort(boolean ja) {

            try {
                // Cleared on the first answer, so the change listener on the calendar list does
                // not start a second question chain.
                MainActivity.kalenderFrageOffen = false;

                if (ja) {
                    CalendarUtil.macheKalenderEintragLautEinstellungen(mActivity, MainActivity.kalVorstellungList.get(0), MainActivity.kalHausList.get(0), MainActivity.kalBeginnStrList.get(0), MainActivity.kalEndeStrList.get(0), MainActivity.kalZeitzoneList.get(0), mActivity, MainActivity.kalUnterdrueckeZeitList.get(0));
                }

                MainActivity.kalVorstellungList.remove(0);
                MainActivity.kalHausList.remove(0);
                MainActivity.kalBeginnStrList.remove(0);
                MainActivity.kalEndeStrList.remove(0);
                MainActivity.kalZeitzoneList.remove(0);
                MainActivity.kalUnterdrueckeZeitList.remove(0);
            } catch (Exception e) {
                CultLogger.addRecordToLog("handleKalenderFrageAntwort Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }

        /**
         * Decides whether to offer adding calendar entries after the behavior leaves "nie". It
         * stops at the first ticket that is missing from any selected calendar. With no calendar
         * selected, the first ticket is enough; with no tickets, nothing is offered.
         */
        protected void checkExistingTicketsForCalendar() {

            boolean addEntries = false;
            HashSet<String> defaultValue = new HashSet<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            Set<String> kalenderSet = prefs.getStringSet("kalender_wahl_list", defaultValue);
            CultDbHelper cultHelper = new CultDbHelper(mActivity);

            // The same filtered ticket query that addCalendarEntries uses, so the check and the
            // adding cover the same tickets.
            ArrayList<HashMap<String, String>> mapList = cultHelper.getFilteredTicketList(null, "", "", 1, getString(R.string.Alle), mActivity);

            int counter = 0;

            while(counter < mapList.size() && !addEntries) {

                GregorianCalendar begin = CalendarUtil.convertPkpassDatum(mapList.get(counter).get("datum"));
                GregorianCalendar ende = (GregorianCalendar) begin.clone();

                // The search window ends 6 hours after the ticket's start: a start at hour 19
                // looks for matches up to hour 1 of the next day.
                ende.add(Calendar.HOUR_OF_DAY, 6);

                if(kalenderSet.size() > 0) {

                    Iterator<String> it = kalenderSet.iterator();

                    while(it.hasNext() && !addEntries) {

                        String kalenderId = it.next();

                        ArrayList<Integer> vorstellungen = CalendarUtil.vorstIsInCalendar(mActivity, begin, ende, mapList.get(counter).get("vorstellung"), kalenderId);

                        // An empty match list for one selected calendar is enough to offer adding
                        // entries.
                        if(vorstellungen.size() <= 0) {
                            addEntries = true;
                        }
                    }
                }
                else {
                    addEntries = true;
                }

                counter++;
            }

            if(addEntries) {
                showAddCalendarEntries();
            }
        }

        /**
         * Writes one calendar entry per ticket. The title is the performance name,
         * R.string.Geschaeftsfall and the "gfNr" of the ticket's invoice; the time zone is the
         * fixed IANA zone "Europe/Vienna". CalendarUtil receives the settings, which decide where
         * the entry goes.
         */
        protected void addCalendarEntries() {
            CultDbHelper cultHelper = new CultDbHelper(mActivity);

            ArrayList<HashMap<String, String>> mapList = cultHelper.getFilteredTicketList(null, "", "", 1, getString(R.string.Alle), mActivity);

            for(int i = 0; i < mapList.size(); i++) {

                HashMap<String, String> rechnungMap = cultHelper.getRechnungInfoFuerTicketAnzeige(cultHelper.getRechnungfileForTicket(mapList.get(i).get("filename")));

                GregorianCalendar begin = CalendarUtil.convertPkpassDatum(mapList.get(i).get("datum"));
                GregorianCalendar ende = (GregorianCalendar) begin.clone();

                // Entries written here last 3 hours, shorter than the 6-hour window used when
                // searching for them.
                ende.add(Calendar.HOUR_OF_DAY, 3);

                CalendarUtil.macheKalenderEintragLautEinstellungen(null, mapList.get(i).get("vorstellung") + " " + getString(R.string.Geschaeftsfall) + " " + rechnungMap.get("gfNr"), mapList.get(i).get("haus"), CalendarUtil.formatCalendar(begin, mActivity), CalendarUtil.formatCalendar(ende, mActivity), "Europe/Vienna", mActivity, false);
            }
        }

        /**
         * Offers to add the missing entries; only yes calls addCalendarEntries. The message
         * differs depending on whether a calendar is selected.
         */
        protected void showAddCalendarEntries() {
            try {
                View.OnClickListener yesListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        if (burgDialog != null) {
                            burgDialog.dismiss();
                        }

                        addCalendarEntries();
                    }
                };

                View.OnClickListener noListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        if (burgDialog != null) {
                            burgDialog.dismiss();
                        }
                    }
                };

                HashSet<String> defaultValue = new HashSet<>();
                Set<String> kalenderSet = prefs.getStringSet("kalender_wahl_list", defaultValue);

                String msg;

                if(kalenderSet.size() > 0) {
                    msg = getString(R.string.moechtenSieKalendereintraegeNachtragen);

                }
                else {
                    msg = getString(R.string.moechtenSieKalendereintraegeNachtragenOhneGewaehlte);
                }

                burgDialog = BurgAlertDialog.create(mActivity, null, msg, getString(R.string.ja), yesListener, getString(R.string.nein), noListener);

                burgDialog.show();
            } catch (Exception e) {
                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Shows the bonus result: the formatted balance when a card record came back, otherwise a
         * notice that there is no card. The customer number is passed to the dialog as text.
         */
        protected void showBonuspunkte(int aktBonus, boolean hasBBC) {
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    bonuspunkteAlertDialog.dismiss();
                }
            };

            String meldung;

            if(hasBBC) {
                meldung = String.format(mActivity.getString(R.string.AktuellerBonuspunktestand), aktBonus);
            }
            else {
                meldung = mActivity.getString(R.string.NochKeineBundestheaterCard);
            }

            bonuspunkteAlertDialog = BonuspunkteAlertDialog.create(getActivity(), meldung, Long.toString(kundennummer), getString(R.string.ok), okListener, false);

            bonuspunkteAlertDialog.show();
        }

        /**
         * Result listener for the scan started when the fingerprint box is unchecked. Success
         * confirms switching off. Any failure keeps fingerprint on and, except for a cancellation,
         * shows the error.
         */
        public FingerprintAuth.FingerprintAuthReadyListener getFarListener(final CancellationSignal cancelSignalIn) {
            return new FingerprintAuth.FingerprintAuthReadyListener() {
                @Override
                public void onFinished(boolean success, int errorCode, String errorString) {

                    try {
                        final CancellationSignal cancelSignal = cancelSignalIn;

                        // Success means the user confirmed the change, so the scan is stopped, the
                        // prompt closed and fingerprint stored as off.
                        if (success) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                cancelSignal.cancel();
                            }

                            virenschutzDialog.dismiss();

                            prefs.edit().putBoolean("checkFingerprint", false).apply();
                            fingerabdruckVerwenden.setChecked(false);
                        } else {
                            // A cancellation comes from the prompt's own Cancel or cancel
                            // listener, which have already closed the dialog, so no error dialog
                            // follows.
                            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    cancelSignal.cancel();
                                }

                                virenschutzDialog.dismiss();

                                View.OnClickListener listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        virenschutzDialog.dismiss();
                                    }
                                };

                                // An empty error text is replaced by a generic failure message.
                                if(errorString.equals("")) {
                                    errorString = mActivity.getString(R.string.IdentifizierungFehlgeschlagen);
                                }

                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, errorString, getString(R.string.ok), listener, null, null);

                                virenschutzDialog.show();
                                CultLogger.addRecordToLog("Fingerprint Fehler Anzeige = " + errorString, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                            }

                            // Every failure, cancellation included, leaves fingerprint stored as
                            // on and checked.
                            prefs.edit().putBoolean("checkFingerprint", true).apply();
                            fingerabdruckVerwenden.setChecked(true);
                        }
                    }
                    catch(Exception e) {
                        CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            };
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Stored before onCreate runs, so init can use it for system services and permission
            // checks.
            this.mActivity = activity;
        }

        /**
         * Fills the calendar list from the device calendars when read and write permission are
         * both granted, and records in calendarAvailable whether any exist. Otherwise it asks for
         * the permissions, or first shows the explanation, and leaves calendarAvailable unchanged.
         */
        protected void setCalendarListPreferenceData(MultiSelectListPreference listPreference, Context ctx) {

            try {

                int writePerm = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_CALENDAR);
                int readPerm = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_CALENDAR);

                if(writePerm == PackageManager.PERMISSION_GRANTED && readPerm == PackageManager.PERMISSION_GRANTED) {

                    // Reads columns 1 and 2 by position, as display name and account name; this
                    // order has to match the projection returned by
                    // CalendarUtil.getAvailableCalendars.
                    Cursor cursor = CalendarUtil.getAvailableCalendars(ctx);

                    List<String> entries = new ArrayList<>();
                    List<String> entryValues = new ArrayList<>();

                    boolean hasCal = false;

                    if (cursor != null) {

                        while (cursor.moveToNext()) {
                            String displayName = cursor.getString(1);
                            String accountName = cursor.getString(2);

                            entries.add(displayName);

                            // The account name, not the display name, becomes the stored value, so
                            // the selection in "kalender_wahl_list" holds account names.
                            entryValues.add(accountName);

                            hasCal = true;
                        }
                        cursor.close();
                    }

                    if (hasCal) {

                        listPreference.setEntries(entries.toArray(new CharSequence[0]));
                        listPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
                    } else {
                        // With no calendars the list is disabled and keeps whatever entries it had
                        // before.
                        listPreference.setEnabled(false);
                    }

                    calendarAvailable = hasCal;
                }
                else {

                    // Same two-step pattern as the other permissions: a direct request only after
                    // the explanation was shown once and no rationale is needed. Read and write
                    // use the same request code, so each answer goes to the calendar case in
                    // onRequestPermissionsResult.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, android.Manifest.permission.WRITE_CALENDAR)
                            && prefs.getBoolean("calendarReasonShown", false)) {
                        //Permission nachfragen

                        if (writePerm != PackageManager.PERMISSION_GRANTED) {

                            PermissionUtil.requestPermission(mActivity, android.Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
                        }

                        if (readPerm != PackageManager.PERMISSION_GRANTED) {

                            PermissionUtil.requestPermission(mActivity, android.Manifest.permission.READ_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
                        }
                    }
                    else {

                        prefs.edit().putBoolean("calendarReasonShown", true).apply();

                        PermissionUtil.showPermissonReason(mActivity.getString(R.string.writeCalendarReason), mActivity, android.Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR, true);
                    }
                }
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Fills the country code list with the keys of UserUtils.landVorwahlKzMap as both labels
         * and values, then selects the entry for the stored code.
         */
        protected void setLandVorwahlPreferenceData(ListPreference listPreference, boolean showNotLoadedMessage) {

            try {
                List<String> entries = new ArrayList<>();
                List<String> entryValues = new ArrayList<>();

                Set<String> keySet = UserUtils.landVorwahlKzMap.keySet();

                Iterator<String> it = keySet.iterator();

                // An empty map means the codes are not loaded yet. A WaitLandesvorwahlTask is
                // started that runs init again after a wait, and that run passes false, so the
                // message appears only once while retries continue.
                if(!it.hasNext()) {
                    //Wenn noch keine Daten vorliegen, wird nochmals ein Message angezeigt:
                    if(showNotLoadedMessage) {
                        showLandesvorwahlNichtGeladen();
                    }

                    //jetzt starten wir einen Task, der nach einer Wartezeit die Daten nochmals übernimmt
                    WaitLandesvorwahlTask wait = new WaitLandesvorwahlTask();
                    wait.execute("");
                }

                while (it.hasNext()) {
                    String key = it.next();

                    entries.add(key);

                    entryValues.add(key);
                }

                listPreference.setEntries(entries.toArray(new CharSequence[0]));
                listPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));

                // The summary shows the stored code as is, for example "+43".
                String setVal = UserUtils.landVorwahlTel1.trim();

                listPreference.setSummary(setVal);

                // Strips every leading "+" so the lookup uses the bare number: "+43" becomes "43",
                // which is then looked up in landVorwahlSelectionMap to find the list key.
                while(setVal.startsWith("+")) {
                    setVal = setVal.substring(1);
                }

                listPreference.setValue(UserUtils.landVorwahlSelectionMap.get(setVal));
            }
            catch(Exception e) {

                if (mActivity != null) {
                    CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        }

        /**
         * Retry helper for the country code list: waits in the background, then runs init(false)
         * again on the main thread.
         */
        private class WaitLandesvorwahlTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... params) {

                try {
                    // Waits 5000 ms; an interruption only shortens the wait.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {

                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    super.onPostExecute(result);

                    // Reruns all of init, not only the country code part, so every listener is
                    // attached again. It runs only if the country code preference was found
                    // earlier.
                    if (landVorwahl1LP != null) {
                        //Verursacht evtl Probleme, da der Fragmentteil evtl schon zerstört ist
                        init(false);
                    }
                } catch (Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }
        }

        /**
         * Confirms deletion of the stored card data after the save box was unchecked. Yes clears
         * "kkAvail" and "kkJsonStr"; no puts the check mark back.
         */
        protected void checkKKDatenLoeschen() {
            View.OnClickListener yesListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Clearing kkAvail also removes the card note that showConfirmAbmelden adds to
                    // the logout message.
                    prefs.edit().putBoolean("kkAvail", false).apply();
                    prefs.edit().putString("kkJsonStr", "").apply();

                    burgDialog.dismiss();
                }
            };

            View.OnClickListener noListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    prefs.edit().putBoolean("pref_key_kreditkarte_settings", true).apply();
                    kreditkarteSpeichern.setChecked(true);

                    burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(getActivity(), null, getString(R.string.KreditkartendatenLoeschen), getString(R.string.ja), yesListener, getString(R.string.nein), noListener);

            burgDialog.show();
        }

        /**
         * Notice that the country codes are not loaded yet; shown only when
         * setLandVorwahlPreferenceData is called with the message flag set.
         */
        protected void showLandesvorwahlNichtGeladen() {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(getActivity(), null, getString(R.string.LandesvorwahlNochNichtGeladen), getString(R.string.ok), listener, null, null);

            burgDialog.show();
        }

        /**
         * One-button notice used by the code dialog for a wrong code or for entries that do not
         * match.
         */
        protected void showCodeUngueltig(String mText) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    burgDialog.dismiss();
                }
            };

            burgDialog = BurgAlertDialog.create(getActivity(), null, mText, getString(R.string.ok), listener, null, null);

            burgDialog.show();
        }

        /**
         * Runs the SafetyNet harmful app check behind a progress dialog. The result arrives
         * through the listener from getSfnListener, which closes the progress dialog and shows the
         * outcome.
         */
        public class SafetynetTask extends AsyncTask<String, Void, String> {

            ProgressDialog progressTrans;

            Context ctx;
            Activity mActivity;

            public SafetynetTask(Context ctxIn, Activity activityIn) {
                ctx = ctxIn;
                mActivity = activityIn;
            }

            @Override
            protected void onPreExecute() {
                try {
                    // Created on the main thread before doInBackground; it cannot be cancelled, so
                    // it stays until the SafetyNet listener dismisses it.
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                }
                catch(Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String... arg0) {

                try {
                    // Only starts the check; doInBackground returns at once and the answer comes
                    // later through the listener.
                    SafetyNetUtil.safetyNetCheck(mActivity, getSfnListener());
                }
                catch(Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {

                // Does nothing beyond the base call, because the result is handled in the
                // SafetyNet listener.
                super.onPostExecute(result);
            }

            /**
             * Builds the result dialog: failure asks the user to turn on the virus check, an empty
             * or null app list reports no harmful apps, and otherwise each harmful package name is
             * added on its own line.
             */
            public SafetyNetUtil.SafetyNetReadyListener getSfnListener() {
                return new SafetyNetUtil.SafetyNetReadyListener() {
                    @Override
                    public void onFinished(boolean success, List<HarmfulAppsData> apps) {
                        try {
                            progressTrans.dismiss();

                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {

                                    virenschutzDialog.dismiss();
                                }
                            };

                            if (!success) {

                                virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.VirenschutzAktivieren), getString(R.string.ok), listener, null, null);
                            } else {

                                if (apps == null || apps.isEmpty())
                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.KeineGefaehrlichenApps), getString(R.string.ok), listener, null, null);
                                else {

                                    String msg = getString(R.string.GefaehrlicheApps);

                                    // The message lists only apkPackageName for each reported app,
                                    // one per line after the heading.
                                    for (HarmfulAppsData app : apps) {
                                        msg += "\n" + app.apkPackageName;
                                    }

                                    virenschutzDialog = BurgAlertDialog.create(mActivity, null, msg, getString(R.string.ok), listener, null, null);

                                }
                            }

                            virenschutzDialog.show();
                        }
                        catch(Exception e) {
                            CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                        }
                    }
                };
            }
        }

        /**
         * Fetches the bonus points for the current customer from the app API in the background and
         * shows them in showBonuspunkte when done.
         */
        public class BonuspunkteTask extends AsyncTask<String, Void, String> {

            ProgressDialog progressTrans;

            Context ctx;
            Activity mActivity;

            int aktBonuspunkte;
            boolean hasBBC;

            public BonuspunkteTask(Context ctxIn, Activity activityIn) {
                ctx = ctxIn;
                mActivity = activityIn;

                // Defaults shown when the request fails or the answer has no bonus object: 0
                // points and no card.
                aktBonuspunkte = 0;
                hasBBC = false;
            }

            @Override
            protected void onPreExecute() {
                try {
                    progressTrans = new ProgressDialog(mActivity, R.style.TransTheme);
                    progressTrans.setCancelable(false);
                    progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressTrans.show();
                }
                catch(Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }

            @Override
            protected String doInBackground(String... arg0) {

                try {
                    String apiBase = PushService.appBase + "app_api/";
                    // The query string carries the customer number and user code from UserUtils,
                    // and the stored "appId", which defaults to "BurgtheaterAPP".
                    String url = apiBase + "get_bonuspoints_v1.mc?kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + prefs.getString("appId", "BurgtheaterAPP");

                    // A null answer leaves the defaults; an answer that is not JSON throws, is
                    // logged, and also leaves the defaults.
                    String antwort = ApiUtils.makeApiCall(url, MainActivity.cookie, userAgentStr, mActivity);

                    if (antwort != null) {

                        JSONObject antwortJson = new JSONObject(antwort);

                        // Only the presence of "bonuspoints" marks the customer as having a card;
                        // a missing "current_bonuspoints" inside it reads as 0.
                        if (antwortJson.has("bonuspoints")) {
                            hasBBC = true;

                            JSONObject bbcJson = antwortJson.getJSONObject("bonuspoints");

                            aktBonuspunkte = JSONUtil.getInt(bbcJson, "current_bonuspoints", 0);
                        }
                    }
                }
                catch(Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                try {
                    progressTrans.dismiss();

                    // Runs on the main thread after the request, so showing the dialog here is
                    // allowed; it is shown whether or not the request succeeded.
                    showBonuspunkte(aktBonuspunkte, hasBBC);
                }
                catch(Exception e) {

                    if (mActivity != null) {
                        CultLogger.addRecordToLog("Benutzereinstellungen Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            }
        }
    }
}
