/*
 * Shows the user's stored tickets as a month-by-month list, with one row per show and a ticket
 * count, and opens the detail or invoice screen for a row. In onCreate, prepareTicketFilter first
 * gathers the months that have tickets and fillTicketFilter turns them into a sorted month list. A
 * start month is then picked and getTicketListeDb loads rows: it queries the database with the
 * static TicketFilter state, groups and sorts the rows, and refreshes the adapter. The filter
 * dialog, the month arrows and the next-month button all change the TicketFilter fields through
 * handleFilterResult, which reloads only when a value changed. On resume, calendar questions
 * queued in MainActivity's static lists are asked one at a time, and pkpass archives are read here
 * for their pass.json data and images.
 */
package com.melberen.burgtheaterapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.CultUtils;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.RechnungAnzeigeIntentExtras;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class TicketlisteActivity extends NavigationDrawerActivity {
	/**
	 * Rows shown by the list. onCreate hands this same instance to the adapter, so
	 * getTicketListeDb refills it in place with clear and add instead of replacing it. Each row
	 * maps keys such as datum, uhrzeit, anzahl and fileName to strings.
	 */
	ArrayList<HashMap<String, String>> liste;
	/**
	 * Maps a show number from CultUtils.getVorstNumFromFileName to its row position plus one in
	 * liste, so the first row is stored as 1. It is valid only while getTicketListeDb builds rows,
	 * because the sort at the end of that method reorders liste without updating these positions.
	 */
	HashMap<String,Integer> vorstNumListe;
	ListView ticketList;
	TextView curSelectionView;
	CultDbHelper db;
	TicketListViewAdapter adapter;
    ProgressDialog progressTrans;
	/**
	 * Static, so the choice made in the options-menu dialog outlives this activity instance;
	 * onCreate sets the default only while it is still null.
	 */
	static   String ticketListeWahl = null;
	/**
	 * Ticket file names from db.getTicketFiles, refreshed by prepareTicketFilter and onResume;
	 * getConnectedFiles searches it for files of the same show.
	 */
	ArrayList<String> fileList;
	TextView monatView,monatLinksView,monatRechtsView;
    Button naechsterMonatButton;
    /**
     * Images from the archive most recently read by handleZipInput. startTicketAnzeige clears both
     * before reading, so they belong to the chosen ticket.
     */
    Bitmap logo = null;
    Bitmap background = null;
    /**
     * Last created instance, used as the context inside anonymous listeners, the comparator and
     * helper calls.
     */
    static Activity mActivity;
	AlertDialog kalenderDialog,burgDialog,pendingDialog,bereichDialog;
	/**
	 * Value of the CALLER extra; onKeyDown compares it with ticketanzeige to decide where the back
	 * key leads.
	 */
	String caller = "";
    /**
     * Optional DATUM extra, read as seconds since the epoch. datumIntentSet becomes true only when
     * the extra is non-empty, and then the start month comes from it instead of from today.
     */
    String datumIntent;
    boolean datumIntentSet = false;
    /**
     * Month chosen at start by setzeStartMonat; the reset button of the filter dialog returns to
     * it.
     */
    String startMonatFuerFilterRuecksetzen = "";
	
	/**
	 * Creates both collections before onCreate runs, so liste already exists when the adapter is
	 * built around it.
	 */
	public TicketlisteActivity() {
		liste = new ArrayList<HashMap<String, String>>();
		vorstNumListe = new HashMap<String,Integer>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Any exception in the steps below is logged and the rest of the setup is skipped, which
        // leaves the screen only partly initialised.
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                caller = extras.getString("CALLER");
                datumIntent = extras.getString("DATUM");
                if (datumIntent != null && datumIntent.length() > 0)
                    datumIntentSet = true;
            }
            // Only the first creation sets the default; later instances keep the static choice.
            if (ticketListeWahl == null)
                ticketListeWahl = getString(R.string.AktuelleTickets);

            setContentView(R.layout.activity_ticketliste);

            onCreateDrawer();
            aktAktion = getString(R.string.meineKarten);

            // Shown while loading, with no cancel option. onResume, which follows onCreate, shows
            // this same dialog again and dismisses it after reloading.
            progressTrans = new ProgressDialog(this, R.style.TransTheme);
            progressTrans.setCancelable(false);
            progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressTrans.show();

            db = new CultDbHelper(this);

            // Resets the shared filter state. The next lines set validity to valid tickets and
            // show that in the header.
            TicketFilter.init();
            curSelectionView = (TextView) findViewById(R.id.suchKriterien);
            TicketFilter.gueltigkeitSelected = getString(R.string.gueltige);
            // The header starts as the valid label followed by the Karten text; handleFilterResult
            // replaces it once a filter is applied.
            curSelectionView.setText(TicketFilter.gueltigkeitSelected + " " + getString(R.string.Karten));
            curSelectionView.setTypeface(TypefaceUtil.larsRegular);
            curSelectionView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, curSelectionView.getTextSize()));

            ImageView lupeIcon = (ImageView) findViewById(R.id.lupe_icon);
            lupeIcon.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    // Passes the current filter values so the dialog opens with them preselected.
                    showFilterDialog(TicketFilter.gueltigkeitSelected, TicketFilter.monatSelected, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
                }
            });
            // The icon scale follows the same user preference that enlarges the texts.
            lupeIcon.setScaleX(TextUtil.getViewScaleByPref(this));
            lupeIcon.setScaleY(TextUtil.getViewScaleByPref(this));

            ticketList = (ListView) findViewById(R.id.ticketListe);
            // Pending downloads are checked before the months are collected. prepareTicketFilter
            // must run before fillTicketFilter, because fillTicketFilter sorts the month keys that
            // prepareTicketFilter gathered and builds TicketFilter.monat from them.
            checkPendingDownloads();
            prepareTicketFilter();
            fillTicketFilter();
            // The adapter shares liste, so later reloads only need notifyDataSetChanged.
            adapter = new TicketListViewAdapter(this, liste);
            ticketList.setAdapter(adapter);

            monatView = (TextView) findViewById(R.id.gewaehlterMonat);
            monatView.setTypeface(TypefaceUtil.larsRegular);
            monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatView.getTextSize()));

            monatLinksView = (TextView) findViewById(R.id.monatLinks);
            monatLinksView.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    gotoPreviousMonat();
                }
            });
            monatLinksView.setTypeface(TypefaceUtil.helvetica);
            monatLinksView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatLinksView.getTextSize()));

            monatRechtsView = (TextView) findViewById(R.id.monatRechts);
            monatRechtsView.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    gotoNextMonat();
                }
            });
            monatRechtsView.setTypeface(TypefaceUtil.helvetica);
            monatRechtsView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatRechtsView.getTextSize()));
            ViewGroup footer = (ViewGroup)getLayoutInflater().inflate(R.layout.ticketrow_footer, ticketList, false);
            ticketList.addFooterView(footer, null, false);
            findViewById(R.id.fehlendeKartenNachladen).setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    fehlendeTicketsNachladen();
                }
            });

            naechsterMonatButton = (Button) findViewById(R.id.naechsterMonatButton);
            naechsterMonatButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    gotoNextMonat();
                }
            });
            naechsterMonatButton.setTextColor(getResources().getColor(R.color.white));
            naechsterMonatButton.setBackgroundColor(MainActivity.burgfarbe);
            naechsterMonatButton.setTypeface(TypefaceUtil.helvetica);
            naechsterMonatButton.setAllCaps(false);
            naechsterMonatButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, naechsterMonatButton.getTextSize()));

            // Without a DATUM extra, the start month is today's month if it has tickets, otherwise
            // the next later month that has tickets. When there are no ticket months at all, or no
            // later one, the month bar is hidden.
            if (!datumIntentSet) {
                if (TicketFilter.monat.size() <= 0) {
                    keinAktuellerMonatVorhanden();
                } else {
                    //zuerst nachsehen, ob monat des aktuellen Datums dabei ist

                    Calendar now = Calendar.getInstance();
                    // Built in the same month-name-plus-year form as the TicketFilter.monat
                    // entries from prepareTicketFilter, e.g. March 2024 under an English locale,
                    // so that contains can match it.
                    String monatSelectedVorschlag = now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + now.get(Calendar.YEAR);

                    if (TicketFilter.monat.contains(monatSelectedVorschlag)) {
                        setzeStartMonat(monatSelectedVorschlag);
                    } else {
                        // Key in the same form as prepareTicketFilter's: the year, then a 0 when
                        // the zero-based month index is below 10, then that index. March 2024 has
                        // index 2 and gives 202402.
                        String jahrmonat = "" + now.get(Calendar.YEAR);
                        if (now.get(Calendar.MONTH) < 10) {
                            jahrmonat += "0";
                        }
                        jahrmonat += now.get(Calendar.MONTH);
                        // fillTicketFilter sorted TicketFilter.jahrmonat, so the first key greater
                        // than today's is the earliest later month with tickets. i is advanced
                        // after the match, hence i - 1 below. Example: keys 202311, 202405 and
                        // 202407 with today at 202402 stop with i = 2 and select 202405.
                        int i = 0;
                        boolean gefunden = false;
                        while (i < TicketFilter.jahrmonat.size() && !gefunden) {
                            if (Integer.parseInt(jahrmonat) < Integer.parseInt(TicketFilter.jahrmonat.get(i)))
                                gefunden = true;
                            else
                                gefunden = false;
                            i++;
                        }
                        if (gefunden) { //dann naechster vorhandener monat
                            setzeStartMonat(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i - 1)));
                        } else {
                            keinAktuellerMonatVorhanden();
                        }
                    }
                }
            }
            else {
                // The DATUM value is taken as seconds since the epoch in GMT and multiplied by
                // 1000 for milliseconds. If its month has no tickets, no month is selected. A
                // value that is not a number ends up in the empty catch and is ignored.
                try {
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTimeZone(TimeZone.getTimeZone("GMT"));
                    gc.setTimeInMillis(Long.parseLong(datumIntent) * 1000);
                    String monatSelectedVorschlag = gc.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + gc.get(Calendar.YEAR);
                    if (TicketFilter.monat.contains(monatSelectedVorschlag)) {
                        setzeStartMonat(monatSelectedVorschlag);
                    }
                } catch (Exception e) {
                }
            }
            // true means that only this first load reports shows whose current tickets lie in
            // different areas.
            getTicketListeDb(true);

            // If today's month was picked but no row passes the filter, the same search as above
            // moves on to the next later month with tickets and reloads, this time without the
            // area warning. Nothing changes when no later month exists.
            if (!datumIntentSet && liste.size() <= 0) {
                Calendar now = Calendar.getInstance();
                int monatSelectedVorschlagIndex = now.get(Calendar.MONTH);
                String jahrmonat = "" + now.get(Calendar.YEAR);
                if (monatSelectedVorschlagIndex < 10) {
                    jahrmonat += "0";
                }
                jahrmonat +=monatSelectedVorschlagIndex;
                int i = 0;
                boolean gefunden = false;
                while (i < TicketFilter.jahrmonat.size() && !gefunden) {
                    if (Integer.parseInt(jahrmonat) < Integer.parseInt(TicketFilter.jahrmonat.get(i)))
                        gefunden = true;
                    else
                        gefunden = false;
                    i++;
                }
                if (gefunden)

                { //dann naechster vorhandener monat
                    setzeStartMonat(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i - 1)));
                    getTicketListeDb(false);
                }
            }


            // Calendar entries need both calendar permissions. When both are granted and a
            // customer number is set, the calendar preferences are checked at once.
            int wcalPerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR);
            int rcalPerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR);
            if (wcalPerm == PackageManager.PERMISSION_GRANTED && rcalPerm == PackageManager.PERMISSION_GRANTED) {
                if (UserUtils.kundennummer > 0) {
                    //testen, ob ein Kalender eingestellt ist, ansonsten defaults setzen
                    CalendarUtil.checkCalendarPrefs(this);
                }
                //kalendereintrag moeglich - beide Berechtigungen sind erteilt
            } else {
                //beim ersten Mal kurze Erklärung
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // On the first visit (pref false), or whenever the system wants a rationale, the
                // reason dialog is shown and the pref is set. Later visits request the missing
                // permissions directly. The request code must match onRequestPermissionsResult.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_CALENDAR) && pref.getBoolean("calendarReasonShown", false)) {
                    // No explanation needed, we can request the permission.
                    if (wcalPerm != PackageManager.PERMISSION_GRANTED)
                        PermissionUtil.requestPermission(this, Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
                    // Both requests use the same request code, and onRequestPermissionsResult
                    // looks only at the first entry of the result array.
                    if (rcalPerm != PackageManager.PERMISSION_GRANTED)
                        PermissionUtil.requestPermission(this, Manifest.permission.READ_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
                } else {
                    pref.edit().putBoolean("calendarReasonShown", true).apply();
                    PermissionUtil.showPermissonReason(getString(R.string.writeCalendarReason), this, android.Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR, true);
                }
            }
        }catch (Exception e) {
            // Logs the exception together with a class name cut after its last dot, a method name
            // and a line number, all taken from stack frame 2; every catch block in this class
            // uses the same pattern.
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}

    /**
     * Hides the month label, both arrows and the next-month button when there is no month to start
     * on. The texts are cleared as well, so setzeStartMonat, which makes the label visible and
     * calls setMonatLinksRechts, is needed to show them again.
     */
    protected void keinAktuellerMonatVorhanden() {
        try {
            monatView.setText("");
            monatLinksView.setText("");
            monatRechtsView.setText("");
            monatView.setVisibility(View.GONE);
            monatLinksView.setVisibility(View.GONE);
            monatRechtsView.setVisibility(View.GONE);
            naechsterMonatButton.setVisibility(View.GONE);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }
    /**
     * Selects the month in the shared filter, remembers it for the filter reset, shows it, and
     * updates the arrows from its position in TicketFilter.monat. It does not reload the list;
     * callers follow it with getTicketListeDb.
     */
    protected void setzeStartMonat(String monatSelectedVorschlag) {
        try {
            TicketFilter.monatSelected = monatSelectedVorschlag;
            startMonatFuerFilterRuecksetzen = monatSelectedVorschlag;
            monatView.setText(TicketFilter.monatSelected);
            monatView.setVisibility(View.VISIBLE);
            setMonatLinksRechts();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            if (!mNavigationDrawerFragment.isDrawerOpen()) {
                restoreActionBar();
                return true;
            }
            DrawerUtil.removeAktionTextFromActionBar(this);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
		// Reached when the drawer is open or after an exception was logged.
		return super.onCreateOptionsMenu(menu);

	}
	
	@Override
	   public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Offers three list choices in a single-choice dialog. checkedItem marks the stored
            // choice: 0 for current, 1 for expired, 2 for all.
            if (item.getItemId() == R.id.ticketlisteWahl) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.AngezeigteTicketsWaehlen));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(getString(R.string.AktuelleTickets));
                arrayAdapter.add(getString(R.string.AbgelaufeneTickets));
                arrayAdapter.add(getString(R.string.AlleTickets));

                builder.setNegativeButton(getString(R.string.abbrechen), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                int checkedItem = 0;
                if (ticketListeWahl.equals(getString(R.string.AlleTickets)))
                    checkedItem = 2;
                else if (ticketListeWahl.equals(getString(R.string.AbgelaufeneTickets)))
                    checkedItem = 1;
                builder.setSingleChoiceItems(arrayAdapter, checkedItem, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the choice and reloads at once; the dialog then closes.
                        setTicketListeWahl(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

	    // The item is always handed on to super, also after the dialog was shown.
	    return super.onOptionsItemSelected(item);
	   
	}
	
	@Override
	public void onResume() {
        try {
            super.onResume();
            // Shows the loading dialog again, or builds it if it is missing, before the
            // synchronous reload. It is dismissed below once the rows and fileList are refreshed.
            if (progressTrans != null)
                progressTrans.show();
            else {
                progressTrans = new ProgressDialog(this, R.style.TransTheme);
                progressTrans.setCancelable(false);
                progressTrans.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progressTrans.show();
            }
            // Marks the drawer as logged in when a last name is stored; nothing in this class
            // resets that flag.
            UserUtils.readVorNachName(this);
            if (UserUtils.nachname != null && !UserUtils.nachname.equals("")) {
                DrawerUtil.loggedIn = true;
            }
            // false, because only the first load in onCreate shows the area warning.
            getTicketListeDb(false);
            fileList = db.getTicketFiles();

            if (progressTrans != null)
                progressTrans.dismiss();
            // The flag gates only the first question. Later questions follow from the answers for
            // as long as MainActivity's queue has entries, and at least one calendar must be
            // selected.
            if (MainActivity.kalenderFrageOffen && CalendarUtil.getAnzSelectedCalendar(this) > 0) {
                kalenderEintragFragen();
            }
            updateDrawerTitles();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
        try {
            super.onNewIntent(intent);
            // Reloading is done by calling onResume directly. The new intent's extras are not
            // read, so caller and the DATUM value stay as onCreate set them.
            onResume();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // When the list was opened by the ticket detail view, back starts MainActivity instead
            // of finishing; otherwise the activity finishes. Both cases consume the key, so super
            // does not see it.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                if (caller.equalsIgnoreCase("ticketanzeige")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else
                    finish();
                return true;
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Collects the performance month of every ticket file the database lists and fills three
	 * shared maps: the jahrmonat keys, key to display name, and display name to a calendar in that
	 * month. Each month is added once, and the calendar kept is the one from the first ticket seen
	 * in it. Files without a date are logged and skipped.
	 */
	protected void prepareTicketFilter() {
		/* query all jahrmonate from all tickets of db */
		TicketFilter.jahrmonat.clear();
		TicketFilter.jahrmonatMonatMap.clear();
        TicketFilter.jahrmonatCalMap.clear();
		try {
			//from DB
			
			fileList = db.getTicketFiles();
			String filename;
			String datum, pkpassDatum;
			JSONObject pkpJSON;
            Long vorstellungDbId;
            for (int j = 0; j < fileList.size(); j++) {
                filename = fileList.get(j);
                vorstellungDbId = db.getVorstellungIdFromTicket(filename);
                HashMap<String, String> vorstellungDetails;
                // A show id of 0 or less means the ticket has no row in the show table, so its
                // date and details are read from the pass.json inside the archive instead.
                if (vorstellungDbId.longValue() <= 0) {
                    //alt, noch aus Dateiinhalt lesen
                    pkpJSON = PkpassUtil.handleZipInput(this, filename);
                    vorstellungDetails = PkpassUtil.getVorstellungInfoFromJSON(pkpJSON);
                } else {
                    //neu, vorstellungsdaten zur dbid aus vorstellungstabelle lesen
                    vorstellungDetails = db.getVorstellungInfoFromId(vorstellungDbId,this);
                }
                pkpassDatum = vorstellungDetails.get("datum");
                if (pkpassDatum != null) {
                    datum = DateUtil.convertPkPassDatum(pkpassDatum,this);
                    GregorianCalendar c = CalendarUtil.calendarFromString(datum, mActivity);
                    // Display name such as March 2024 in the default locale. TicketFilter.monat
                    // holds these strings, and onCreate matches against the same format.
                    String monatYearString = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + c.get(Calendar.YEAR);
                    int monatIndex = c.get(Calendar.MONTH);
                    // Sort key made of the year, a 0 when the zero-based month index is under 10,
                    // and then the index: November 2024 (index 10) gives 202410 and January 2025
                    // gives 202500. With four-digit years the keys stay six characters long, so
                    // the string sort in fillTicketFilter is chronological.
                    String rawYearMonth = "" + c.get(Calendar.YEAR);
                    if (monatIndex < 10)
                        rawYearMonth += "0";
                    rawYearMonth += monatIndex;
                    // jahrmonatCalMap is keyed by display name, and getTicketListeDb later looks
                    // it up with TicketFilter.monatSelected.
                    if (!TicketFilter.jahrmonat.contains(rawYearMonth)) {
                        TicketFilter.jahrmonat.add(rawYearMonth);
                        TicketFilter.jahrmonatMonatMap.put(rawYearMonth, monatYearString);
                        TicketFilter.jahrmonatCalMap.put(monatYearString, c);
                    }
                } else
                    CultLogger.addRecordToLog("prepareTicketFilter datum is null for filename = " + filename + " vorstellungDbId = " + vorstellungDbId, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}
	
	/**
	 * Rebuilds liste from the database using the shared filter: month, venue, search term and a
	 * validity code. Pending files are skipped, tickets of the same show become one row whose
	 * anzahl counts them, rows are sorted by date and time, and the adapter is notified. With the
	 * flag set, shows dated today or later that have tickets in more than one area are listed in a
	 * single warning dialog.
	 */
	protected void getTicketListeDb(boolean sollKartenBereichWarnungBringen) {
		liste.clear();
		vorstNumListe.clear();
		// vorstellung2Bereich remembers the first area seen for each show. The set collects every
		// show, named together with its date, that also has a ticket in another area.
		HashMap<String,String> vorstellung2Bereich = new HashMap<String,String>();
		HashMap<String,Integer> aktiveVorstellungen = new HashMap<String,Integer>();
        HashSet<String> vorstellungenMitZweitenPlaetzen = new HashSet<String>();
		try {
			HashMap<String,String> dataMap;
			String datum, datumDb, uhrzeit, vorstNum, fileName;
			String wochentag, monat;
			int zeilenId=0;
            boolean istVorstellungAktuell;
            boolean alle = TicketFilter.gueltigkeitSelected.equals(getString(R.string.Alle));
            // Validity code passed to the database: 0 for all, 1 for valid, 2 for invalid, 3 for
            // used, 4 for expired. A label that matches none of these keeps 1.
            int besuch = 1;
            if (alle)
                besuch = 0;
            else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.gueltige)))
                besuch = 1;
            else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.ungueltige)))
                besuch = 2;
            else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.benutzte)))
                besuch = 3;
            else if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.verfallene)))
                besuch = 4;

            // Logs the month used for the query and, further down, the row counts before and after
            // grouping.
            CultLogger.addRecordToLog("TICKETLISTE monatSelected = " + TicketFilter.monatSelected, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
			// The month's calendar is looked up in jahrmonatCalMap by display name; a month
			// missing from that map passes null to the query.
			ArrayList<HashMap<String, String>> ticketDbList = db.getFilteredTicketList(TicketFilter.jahrmonatCalMap.get(TicketFilter.monatSelected),TicketFilter.spielstaetteSelected,TicketFilter.suchbegriff,besuch,getString(R.string.Alle),this);
			CultLogger.addRecordToLog("TICKETLISTE ticketDbList size = " + ticketDbList.size(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
			for (int i=0; i<ticketDbList.size(); i++) {
                dataMap = new HashMap<String, String>();
                datum = "";
                uhrzeit = "";
                //fileName
                fileName = ticketDbList.get(i).get("filename");
                //in db sollte fileName bereits vorhanden sein, wenn der confirm task schon lief
                if (db.isFilePending(fileName,this)) {
                    //file in db ist noch nicht bestätigt, daher ignorieren
                    CultLogger.addRecordToLog("TICKETLISTE pending filename = " + fileName, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                    // A pending ticket is skipped before any row or count is touched, so it adds
                    // nothing to anzahl.
                    continue;
                }
                //datum
                datumDb = ticketDbList.get(i).get("datum");
                // Date and time both come from the same stored value. The date is then turned into
                // a calendar for the weekday and month name, and isCurrent checks it against
                // today.
                datum = DateUtil.convertPkPassDatum(datumDb, this);
                //uhrzeit
                uhrzeit = DateUtil.convertPkPassUhrzeit(datumDb,this);

                GregorianCalendar c = CalendarUtil.calendarFromString(datum, mActivity);
                //wochentag
                wochentag = CalendarUtil.getWochentagZuCalendar(c,this);
                //monat
                monat = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                // Dates that fail to parse count as current here, because isCurrent returns true
                // on errors.
                istVorstellungAktuell = isCurrent(datum);
                vorstNum = CultUtils.getVorstNumFromFileName(fileName,mActivity);
                // The area check runs only for shows dated today or later, and only when the
                // warning was requested. Example: two current tickets of one show in areas A and B
                // add that show to the set once.
                if (istVorstellungAktuell && sollKartenBereichWarnungBringen) {
                    String bereich = db.getBereichFromTicket(fileName);
                    if (vorstellung2Bereich.containsKey(vorstNum)) {
                        String aktBereich = vorstellung2Bereich.get(vorstNum);
                        if (!bereich.equals(aktBereich)) {
                            String vorstStr = ticketDbList.get(i).get("vorstellung") + " (" + datum + ")";
                            if (!vorstellungenMitZweitenPlaetzen.contains(vorstStr))
                                vorstellungenMitZweitenPlaetzen.add(vorstStr);
                        }
                    } else {
                        vorstellung2Bereich.put(vorstNum, bereich);
                    }
                }
                // A ticket of a show that already has a row only raises that row's count. The
                // stored position is one-based, so 1 becomes index 0, and anzahl goes from, say, 1
                // to 2. Date, area and file name of the later tickets are not stored; the row
                // keeps those of its first ticket.
                if (vorstNumListe.containsKey(vorstNum)) { //verschiedene Tickets für gleiche Aufführung
                    int pos = vorstNumListe.get(vorstNum) - 1;
                    dataMap = liste.get(pos);
                    int anz = Integer.parseInt(dataMap.get("anzahl")) + 1;
                    dataMap.remove("anzahl");
                    dataMap.put("anzahl", Integer.toString(anz));
                } else {
                    dataMap.put("datum", datum);
                    dataMap.put("uhrzeit", uhrzeit);
                    dataMap.put("wochentag", wochentag);
                    dataMap.put("monat", monat);
                    dataMap.put("anzahl", "1");
                    dataMap.put("haus", ticketDbList.get(i).get("haus"));
                    dataMap.put("vorstellung", ticketDbList.get(i).get("vorstellung"));
                    // id records insertion order before sorting and is counted only for new rows.
                    dataMap.put("id", Integer.toString(zeilenId));
                    dataMap.put("fileName", fileName);
                    // Rows whose file changed within the last two hours are marked new for the
                    // adapter.
                    if (isFileNew(fileName))
                        dataMap.put("color", "new");
                    else
                        dataMap.put("color", "standard");
                    dataMap.put("autor",ticketDbList.get(i).get("autor"));
                    dataMap.put("ort",ticketDbList.get(i).get("ort"));
                    dataMap.put("beschreibung", ticketDbList.get(i).get("beschreibung"));
                    zeilenId++;
                    liste.add(dataMap);
                    // The position is stored one-based as the list size after adding, so the first
                    // row gets 1.
                    vorstNumListe.put(vorstNum, liste.size());
                }
            }
            CultLogger.addRecordToLog("TICKETLISTE liste size = " + liste.size(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            // Sorting happens only after all grouping, because it invalidates the positions in
            // vorstNumListe.
            Collections.sort(liste, new TicketListComparator());
            if (adapter != null)
                adapter.notifyDataSetChanged();

            if (sollKartenBereichWarnungBringen && vorstellungenMitZweitenPlaetzen.size() > 0) {
                // Each show appears once because the set drops duplicates. The names are joined
                // with a comma and a space in the set's iteration order, which a HashSet does not
                // define.
                Iterator<String> vorstIter = vorstellungenMitZweitenPlaetzen.iterator();
                String nameReihe = "";
                while (vorstIter.hasNext()) {
                    if (!nameReihe.equals("")) {
                        nameReihe += ", ";
                    }
                    nameReihe += vorstIter.next();
                }
                showVorstBereichWarnung(nameReihe);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}

    /**
     * Returns true when the file in the app's files directory was modified less than 7,200,000 ms
     * (two hours) ago. A missing file has lastModified 0 and counts as not new, and any exception
     * also gives false.
     */
    public boolean isFileNew(String filename) {
        boolean isnew = false;
        try {
            File objDirectory = getFilesDir();
            File childFile = new File(objDirectory.getAbsolutePath() + "/" + filename);
            Date lastModDate = new Date(childFile.lastModified());

            Date currentDate = new Date();

            if (lastModDate.getTime() + 7200000 > currentDate.getTime())
                isnew = true;
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        return isnew;
    }
	
	/**
	 * Reads pass.json, logo.png and background.png from the pkpass zip. pass.json is read in
	 * 1024-byte chunks into one builder and decoded once, as UTF-8. The logo and background
	 * fields are overwritten only when the archive holds those entries. Any failure is logged and
	 * leaves the result null.
	 */
	public JSONObject handleZipInput(String currentfilename) {
		// reads pass.json, logo and background from a .pkpass file
		JSONObject pkpassJO = null;
        // try-with-resources closes both streams, also when parsing fails.
        try (FileInputStream fis = openFileInput(currentfilename);
             ZipInputStream zis = new ZipInputStream(fis)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipEntry ze = null;


            // Entries are scanned in archive order. Each branch reads only from the current entry,
            // and getNextEntry skips whatever of that entry was left unread.
            while ((ze = zis.getNextEntry()) != null) {
                String zeName = ze.getName();
                if (zeName.equals("pass.json")) {
                    byte[] buffer = new byte[1024];
                    int count;

                    // read returns -1 at the end of the current entry, which ends the loop.
                    // Decoding waits until the whole entry is collected, so a multi-byte UTF-8
                    // character split across two chunks stays intact.
                    while ((count = zis.read(buffer, 0, 1024)) >= 0) {
                        bytes.write(buffer, 0, count);
                    }

                    pkpassJO = new JSONObject(bytes.toString("UTF-8"));
                } else if (zeName.equals("logo.png")) {
                    // decodeStream reads only the current entry and returns null when the data
                    // cannot be decoded as an image.
                    logo = BitmapFactory.decodeStream(zis);
                } else if (zeName.equals("background.png")) {
                    background = BitmapFactory.decodeStream(zis);
                }

            }

        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
		
		return pkpassJO;
	} 
	
	
    
    
    /**
     * Parses a date of the form day.month.year, e.g. 15.03.2024, and returns false only when that
     * day lies before today; today and later give true. Parse errors are logged and also give
     * true.
     */
    protected boolean isCurrent(String datum) {
        boolean aktuell = true;
        try {
            int idx = datum.indexOf(".");
            String tag = datum.substring(0, idx);
            datum = datum.substring(idx + 1);
            idx = datum.indexOf(".");
            String monat = datum.substring(0, idx);
            String jahr = datum.substring(idx + 1);

            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR);
            // Example with today as 10.03.2024: 09.03.2024 has the same year and month and day 9 <
            // 10, so the result is false, while 10.03.2024 gives true. Calendar.MONTH is
            // zero-based, hence the + 1.
            if ((Integer.parseInt(jahr) < thisYear) || ((Integer.parseInt(jahr) == thisYear) && (
                    (Integer.parseInt(monat) < (now.get(Calendar.MONTH) + 1)) ||
                            ((Integer.parseInt(monat) == (now.get(Calendar.MONTH) + 1)) && (Integer.parseInt(tag) < now.get(Calendar.DAY_OF_MONTH)))))) {
                aktuell = false;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

        return aktuell;
    }
	
	/**
	 * Opens the detail view for one row. It reads the ticket archive for pass data and images,
	 * collects the file names of every ticket of the same show into one |-joined string, and hands
	 * everything to TicketAnzeigeIntentExtras. If the file is missing, the pass data is null and
	 * both images stay null.
	 */
	public void startTicketAnzeige(String fileName, String haus, String vorstellung, String datum,
                                   String uhrzeit, String autor, String ort, String beschreibung) {
        Intent intent = new Intent(this, TicketanzeigeActivity.class);
		String currentfilename = fileName;
        JSONObject pjo = null;
        // The images are cleared first, so the detail view never shows those of an earlier ticket
        // (a missing file, or a file without logo.png or background.png).
        logo = null;
        background = null;
        // The archive is read only if the file exists in the files directory; handleZipInput fills
        // logo and background as a side effect.
        if ((new File(getFilesDir().getAbsolutePath() + "/" + currentfilename)).exists()) {
            pjo = handleZipInput(currentfilename);

        }
        try {
            String zusatzFiles = "";
            boolean inklUngueltige = false;
            // Invalid tickets are included for the Alle and invalid filters. The third argument is
            // true only for the invalid filter.
            if (TicketFilter.gueltigkeitSelected.equals(getString(R.string.Alle)) ||
                    TicketFilter.gueltigkeitSelected.equals(getString(R.string.ungueltige)))
                inklUngueltige = true;
            String vorstNum = CultUtils.getVorstNumFromFileName(fileName, mActivity);
            List<String> vorstellungTickets = db.getTicketFilesForVorst(vorstNum, inklUngueltige, TicketFilter.gueltigkeitSelected.equals(getString(R.string.ungueltige)));
            Iterator<String> vfIter = vorstellungTickets.iterator();
            while (vfIter.hasNext()) {
                String vorstFileName = vfIter.next();
                // Names are joined with | between them, e.g. a.pkpass|b.pkpass; a single file
                // gives just its own name.
                if (!zusatzFiles.equals("")) {
                    zusatzFiles += "|";
                }
                zusatzFiles += vorstFileName;
            }
            intent = TicketAnzeigeIntentExtras.makeExtras(intent, pjo, logo, background, fileName, "ticketliste", zusatzFiles, haus, vorstellung, datum,
                    uhrzeit, autor, ort, beschreibung,this);
            startActivity(intent);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        return;
    }

    /**
     * Opens PrintRechnungActivity with the latest invoice the database holds for the show of the
     * given file.
     */
    public void startRechnungDruck(String fileName) {
        try {
            String vorstNum = CultUtils.getVorstNumFromFileName(fileName, mActivity);
            Intent druckIntent = new Intent(this, PrintRechnungActivity.class);
            druckIntent = RechnungAnzeigeIntentExtras.makeExtras(druckIntent, db.getLetzteRechnungForVorst(vorstNum), this);
            startActivity(druckIntent);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }
	
	/**
	 * Returns the other files in fileList that have the same show number, joined by |, with the
	 * given file last. Example: with fileList x, y, z where x shares y's show, the result for y is
	 * x|y. With no match only the given name is returned, and after an exception the method
	 * returns whatever it had built so far.
	 */
	protected String getConnectedFiles(String currentfilename) {
		String zusatzFiles = "";
        try {

            String vorstNum = CultUtils.getVorstNumFromFileName(currentfilename, mActivity);
            for (int i = 0; i < fileList.size(); i++) {
                if (!currentfilename.equals(fileList.get(i)) &&
                        vorstNum.equals(CultUtils.getVorstNumFromFileName(fileList.get(i), mActivity))) {
                    if (!zusatzFiles.equals("")) {
                        zusatzFiles += "|";
                    }
                    zusatzFiles += fileList.get(i);
                }
            }
            // The given file goes last, preceded by a separator only when other files were found.
            if (!zusatzFiles.equals(""))
                zusatzFiles += "|";
            zusatzFiles += currentfilename;
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
		return zusatzFiles;
		
	}
	
	/**
	 * Rebuilds fileList from the files directory. The filter accepts names longer than six
	 * characters that end in .pkpass and are not pending, and it also accepts any directory. Only
	 * names whose archive yields pass.json are kept, so directories drop out at that step. Reading
	 * each archive also overwrites logo and background. Exceptions end the scan silently, with the
	 * list filled only up to that point.
	 */
	protected void getTicketFiles() {
        try {
            fileList = new ArrayList<String>();
            // This local helper, not the field, answers the pending check inside the filter.
            final CultDbHelper db = new CultDbHelper(this);
            String[] files = new String[0];
            FilenameFilter ff = new FilenameFilter() {
                File objDirectory;

                public boolean accept(File dir, String filename) {
                    boolean isValid = false;
                    if (filename.length() > 6 && !db.isFilePending(filename, mActivity) && filename.toLowerCase().endsWith(".pkpass")) {
                        isValid = true;
                    } else {
                        objDirectory = new File(dir.getAbsolutePath() + "/" + filename);
                        isValid = objDirectory.isDirectory();
                    }

                    return isValid;
                }
            };
            File objDirectory = getFilesDir();

            // list returns null if the directory cannot be read; the loop then throws and the
            // empty catch ends the method.
            files = objDirectory.list(ff);

            JSONObject pkpassJO;
            for (int i = 0; i < files.length; i++) {
                pkpassJO = handleZipInput(files[i]);
                if (pkpassJO != null)
                    fileList.add(files[i]);
            }
        }catch (Exception e) {
        }
	}

	/**
	 * Returns the lines of a file in the app's files directory, decoded with the platform default
	 * charset. Failures are swallowed: the result holds the lines read up to that point, or
	 * nothing if the file cannot be opened.
	 */
	private Vector<String> readFromFile(String name) {
		Vector<String> zeilen = new Vector<String>();

		try {
			InputStream inputStream = openFileInput(name);

			// Read File
			if (inputStream != null) {

				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);

				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";

				while ((receiveString = bufferedReader.readLine()) != null) {
					zeilen.add(receiveString);
				}

				inputStream.close();
			}
		} catch (Exception e) {
		}

		return zeilen;

	}
	
	/**
	 * Stores the menu choice and reloads the rows.
	 */
	public void setTicketListeWahl(String wahl) {
        try {
            ticketListeWahl = wahl;
            getTicketListeDb(false);
            adapter.notifyDataSetChanged();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
	}

    /**
     * Builds the filter dialog: spinners for venue, validity and month over the shared
     * TicketFilter lists, plus a search field, each preselected from the passed values. Search
     * applies the chosen values through handleFilterResult. Reset applies valid tickets, the start
     * month, all venues and an empty term. The X only closes the dialog.
     */
    public void showFilterDialog(String gueltigkeitSelectedProp, final String monatSelectedProp, String spielstaetteSelectedProp, String suchbegriffProp) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();

            final View dialogView = inflater.inflate(R.layout.ticket_filter_dialog, null);

            TextView spielstaettenLabelText = (TextView) dialogView.findViewById(R.id.spielstaettenLabelText);
            spielstaettenLabelText.setTypeface(TypefaceUtil.georgia);
            spielstaettenLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, spielstaettenLabelText.getTextSize()));
            final Spinner spielstaettenSpinner = (Spinner) dialogView.findViewById(R.id.spielstaettenSpinner);
            // The adapter works on TicketFilter.spielstaetten directly. The closed spinner shows
            // 18 sp plus the user's increase, while the dropdown rows keep their own size and take
            // only the typeface; the other two spinners follow the same pattern.
            final ArrayAdapter<String> spielstaettenAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, TicketFilter.spielstaetten) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextIncreaseByPref(mActivity) + 18);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);

                    return v;
                }
            };
            spielstaettenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spielstaettenSpinner.setAdapter(spielstaettenAdapter);
            // getPosition returns -1 for a value that is not in the list.
            int pos = spielstaettenAdapter.getPosition(spielstaetteSelectedProp);
            spielstaettenSpinner.setSelection(pos);


            TextView gueltigkeitLabelText = (TextView) dialogView.findViewById(R.id.gueltigkeitLabelText);
            gueltigkeitLabelText.setTypeface(TypefaceUtil.georgia);
            gueltigkeitLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, gueltigkeitLabelText.getTextSize()));

            final Spinner gueltigkeitFilterSpinner = (Spinner) dialogView.findViewById(R.id.gueltigkeitFilterSpinner);
            final ArrayAdapter<String> gueltigkeitsAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, TicketFilter.gueltigkeitList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextIncreaseByPref(mActivity) + 18);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);

                    return v;
                }
            };
            gueltigkeitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gueltigkeitFilterSpinner.setAdapter(gueltigkeitsAdapter);
            pos = gueltigkeitsAdapter.getPosition(gueltigkeitSelectedProp);
            gueltigkeitFilterSpinner.setSelection(pos);

            TextView monatLabelText = (TextView) dialogView.findViewById(R.id.monatLabelText);
            monatLabelText.setTypeface(TypefaceUtil.georgia);
            monatLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatLabelText.getTextSize()));

            final Spinner monatFilterSpinner = (Spinner) dialogView.findViewById(R.id.monatSpinner);
            final ArrayAdapter<String> monatAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, TicketFilter.monat) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtil.getTextIncreaseByPref(mActivity) + 18);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(TypefaceUtil.georgia);
                    return v;
                }
            };
            monatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monatFilterSpinner.setAdapter(monatAdapter);
            pos = monatAdapter.getPosition(monatSelectedProp);
            monatFilterSpinner.setSelection(pos);

            TextView suchbegriffText = (TextView) dialogView.findViewById(R.id.suchbegriffLabelText);
            suchbegriffText.setTypeface(TypefaceUtil.georgia);
            suchbegriffText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchbegriffText.getTextSize()));

            final EditText suchbegriffInput = (EditText) dialogView.findViewById(R.id.suchbegriffText);
            suchbegriffInput.setText(suchbegriffProp);
            suchbegriffInput.setTypeface(TypefaceUtil.georgia);
            suchbegriffInput.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchbegriffInput.getTextSize()));

            View.OnClickListener suchOKListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // burgDialog is assigned before the dialog is shown, so it exists whenever
                    // this listener runs.
                    burgDialog.dismiss();
                    try {
                        String selectedMonat = "";
                        // The month spinner has no selection when TicketFilter.monat is empty, and
                        // the month then becomes an empty string.
                        if (monatFilterSpinner.getSelectedItem() != null) {
                            selectedMonat = monatFilterSpinner.getSelectedItem().toString();
                        } else {
                            selectedMonat = "";
                        }
                         handleFilterResult(gueltigkeitFilterSpinner.getSelectedItem().toString(), selectedMonat, spielstaettenSpinner.getSelectedItem().toString(), suchbegriffInput.getText().toString());
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }
            };
            TextView okTextView = (TextView) dialogView.findViewById(R.id.okButton);
            okTextView.setText(getString(R.string.suche_starten));
            okTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            okTextView.setBackgroundColor(MainActivity.burgfarbe);
            okTextView.setTypeface(TypefaceUtil.larsMono);
            okTextView.setOnClickListener(suchOKListener);
            okTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, okTextView.getTextSize()));

            View.OnClickListener resetListener = new View.OnClickListener()

            {


                public void onClick(View v) {
                    burgDialog.dismiss();
                    // Reset restores the month remembered by setzeStartMonat, which stays empty
                    // when no start month was ever set.
                    handleFilterResult(getString(R.string.gueltige), startMonatFuerFilterRuecksetzen, getString(R.string.Alle), "");
                }
            };

            TextView cancelTextView = (TextView) dialogView.findViewById(R.id.cancelButton);
            cancelTextView.setText(getString(R.string.zuruecksetzen));
            cancelTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            cancelTextView.setBackgroundColor(MainActivity.burgfarbe);
            cancelTextView.setTypeface(TypefaceUtil.larsMono);
            cancelTextView.setOnClickListener(resetListener);
            cancelTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, cancelTextView.getTextSize()));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 10-pixel left margin separates the reset button from the search button.
            layoutParams.setMargins(10, 0, 0, 0);
            cancelTextView.setLayoutParams(layoutParams);

            builder.setCancelable(true);

            builder.setView(dialogView);
            burgDialog = builder.create();
            TextView closeButton = (TextView) dialogView.findViewById(R.id.closeX);
            closeButton.setTypeface(TypefaceUtil.helveticaBold);
            closeButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, closeButton.getTextSize()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                }
            });
            burgDialog.show();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Fills the shared option lists: five validity labels, and the month names in key order. The
     * keys from prepareTicketFilter sort chronologically, so TicketFilter.monat runs from the
     * earliest to the latest month, which the arrows and the next-month button rely on. Venues are
     * copied from MainFilter only while the list is still empty, and the selected venue is reset
     * to Alle.
     */
    public void fillTicketFilter() {
        try {
            TicketFilter.gueltigkeitList.clear();
            TicketFilter.monat.clear();
            TicketFilter.gueltigkeitList.add(getString(R.string.gueltige));
            TicketFilter.gueltigkeitList.add(getString(R.string.ungueltige));
            TicketFilter.gueltigkeitList.add(getString(R.string.benutzte));
            TicketFilter.gueltigkeitList.add(getString(R.string.verfallene));
            TicketFilter.gueltigkeitList.add(getString(R.string.Alle));

            Collections.sort(TicketFilter.jahrmonat);
            for (int i = 0; i < TicketFilter.jahrmonat.size(); i++)
                TicketFilter.monat.add(TicketFilter.jahrmonatMonatMap.get(TicketFilter.jahrmonat.get(i)));

            if (TicketFilter.spielstaetten.isEmpty())
                TicketFilter.spielstaetten.addAll(MainFilter.spielstaetten);
            TicketFilter.spielstaetteSelected = getString(R.string.Alle);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Applies the chosen filter only if at least one value differs from the shared state. It then
     * stores all four values, shows the month, updates the arrows, builds the header text and
     * reloads without the area warning.
     */
    public void handleFilterResult(String selectedGueltigkeit,String selectedMonat,String selectedSpielstaette, String suchbegriff) {
        try {
            String monatSelected = selectedMonat;
            // True if validity or month, venue, or search term differs; identical values leave
            // both the list and the header untouched. Example: stepping to the next month changes
            // only the month and is enough to set it.
            boolean refreshDirtyBit = !(TicketFilter.gueltigkeitSelected.equals(selectedGueltigkeit) && TicketFilter.monatSelected.equals(monatSelected)) ||
                    !TicketFilter.spielstaetteSelected.equals(selectedSpielstaette) || !TicketFilter.suchbegriff.equals(suchbegriff);
            if (refreshDirtyBit) {


                TicketFilter.gueltigkeitSelected = selectedGueltigkeit;
                TicketFilter.monatSelected = monatSelected;
                TicketFilter.spielstaetteSelected = selectedSpielstaette;
                TicketFilter.suchbegriff = suchbegriff;
                monatView.setText(monatSelected);
                monatView.setContentDescription(monatSelected);
                setMonatLinksRechts();
                // Example: a validity other than Alle, venue Alle and no term give the validity
                // label, the Karten text and one trailing space. A venue other than Alle is
                // appended, wrapped by formatMaxLen at 20, and a non-empty term adds a line break
                // first.
                String filterString = "";
                if (!selectedGueltigkeit.equals(getString(R.string.Alle)))
                    filterString += selectedGueltigkeit + " " + getString(R.string.Karten);
                if (!filterString.equals(""))
                    filterString += " ";
                if (!selectedSpielstaette.equals(getString(R.string.Alle)))
                    filterString += StringUtil.formatMaxLen(selectedSpielstaette, 20, "\n");

                if (!suchbegriff.equals("")) {
                    filterString += "\n";
                }
                filterString += StringUtil.formatMaxLenMarquee(suchbegriff, 25);
                // 16 sp when either validity or venue is Alle, and 14 sp only when both are set to
                // specific values.
                if (selectedGueltigkeit.equals(getString(R.string.Alle)) || selectedSpielstaette.equals(getString(R.string.Alle)))
                    curSelectionView.setTextSize(16);
                else
                    curSelectionView.setTextSize(14);
                curSelectionView.setText(filterString);
                curSelectionView.setContentDescription(filterString);
                getTicketListeDb(false);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Shows each arrow only when TicketFilter has a month before or after the displayed one.
     * Without a previous month the left arrow is GONE. Without a next month the right arrow is
     * INVISIBLE, keeping its space, and the next-month button is hidden; otherwise the button is
     * labelled with the next month's name.
     */
    public void setMonatLinksRechts() {
        try {
            if (TicketFilter.hasPreviousMonat(monatView.getText().toString())) {
                monatLinksView.setText("<");
                monatLinksView.setClickable(true);
                monatLinksView.setVisibility(View.VISIBLE);
            } else {
                monatLinksView.setVisibility(View.GONE);
                monatLinksView.setClickable(false);
            }
            if (TicketFilter.hasNextMonat(monatView.getText().toString())) {
                monatRechtsView.setText(">");
                monatRechtsView.setClickable(true);
                monatRechtsView.setVisibility(View.VISIBLE);
                naechsterMonatButton.setText(TicketFilter.getNextMonatName(monatView.getText().toString()));
                naechsterMonatButton.setVisibility(View.VISIBLE);
            } else {
                monatRechtsView.setVisibility(View.INVISIBLE);
                monatRechtsView.setClickable(false);
                naechsterMonatButton.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Steps one entry back in TicketFilter.monat from the displayed month and applies it through
     * handleFilterResult, which reloads because the month changed. At the first entry the index
     * becomes -1, get throws and the exception is logged; setMonatLinksRechts hides the left arrow
     * in that position.
     */
    public void gotoPreviousMonat() {
        try {
            int iPrev = TicketFilter.monat.indexOf(monatView.getText());
            iPrev--;
            String prevMonat = TicketFilter.monat.get(iPrev);
            monatView.setText(prevMonat);
            monatView.setContentDescription(prevMonat);
            setMonatLinksRechts();
            handleFilterResult(TicketFilter.gueltigkeitSelected, prevMonat, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Steps one entry forward in the same way. Both the right arrow and the next-month button lead
     * here.
     */
    public void gotoNextMonat() {
        try {
            int iNaechster = TicketFilter.monat.indexOf(monatView.getText());
            iNaechster++;
            String naechsterMonat = TicketFilter.monat.get(iNaechster);
            monatView.setText(naechsterMonat);
            monatView.setContentDescription(naechsterMonat);
            setMonatLinksRechts();
            handleFilterResult(TicketFilter.gueltigkeitSelected, naechsterMonat, TicketFilter.spielstaetteSelected, TicketFilter.suchbegriff);
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }
    
    /**
     * Asks about the first calendar entry queued in MainActivity's lists. Yes and no each handle
     * the answer, which removes that entry, then close the dialog and call this method again, so
     * the queue is worked through one question at a time.
     */
    protected void kalenderEintragFragen() {
        try {
            View.OnClickListener kalJaListener = new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        handleKalenderFrageAntwort(true);
                        kalenderDialog.dismiss();
                        kalenderEintragFragen();
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }

            };

            View.OnClickListener kalNeinListener = new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        handleKalenderFrageAntwort(false);
                        kalenderDialog.dismiss();
                        kalenderEintragFragen();
                    } catch (Exception e) {
                        CultLogger.addRecordToLog("kalenderEintragFragen Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                    }
                }

            };

            // Nothing is shown once the queue is empty, which ends the chain of questions.
            if (MainActivity.kalVorstellungList.size() > 0) {
                String vorstellung = MainActivity.kalVorstellungList.get(0);
                String beginnStr = MainActivity.kalBeginnStrList.get(0);
                // The begin string is split at its first space into date and time, e.g. 20.05.2024
                // 19:30 becomes 20.05.2024 and 19:30. Without a space the whole string is the date
                // and the time stays empty.
                int i = beginnStr.indexOf(" ");
                String datum = "";
                String uhrzeit = "";
                if (i > 0) {
                    datum = beginnStr.substring(0, i);
                    uhrzeit = beginnStr.substring(i + 1);
                } else {
                    datum = beginnStr;
                }
                String fragetext = "";
                // When the entry suppresses the time, the question uses the text without it.
                if (!MainActivity.kalUnterdrueckeZeitList.get(0))
                    fragetext = String.format(getString(R.string.InKalenderEintragenFrage), vorstellung, datum, uhrzeit);
                else
                    fragetext = String.format(getString(R.string.InKalenderEintragenFrageOhneUhrzeit), vorstellung, datum);

                kalenderDialog = BurgAlertDialog.create(this, null, fragetext, getString(R.string.ja), kalJaListener, getString(R.string.nein), kalNeinListener, null, false);
                kalenderDialog.show();
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Clears the open-question flag. On yes it creates the entry from the head of each list, using
     * an empty string or false for an empty list. It then removes the head of all six lists, which
     * are parallel and must keep the same length so that index 0 always describes one entry.
     */
    protected void handleKalenderFrageAntwort(boolean jaErwaehlt) {
        try {
            MainActivity.kalenderFrageOffen = false;
            if (jaErwaehlt)
                CalendarUtil.macheKalenderEintragLautEinstellungen(this, (MainActivity.kalVorstellungList.size() > 0) ? MainActivity.kalVorstellungList.get(0) : "",
                        (MainActivity.kalHausList.size() > 0) ? MainActivity.kalHausList.get(0) : "", (MainActivity.kalBeginnStrList.size() > 0) ? MainActivity.kalBeginnStrList.get(0) : "",
                        (MainActivity.kalEndeStrList.size() > 0) ? MainActivity.kalEndeStrList.get(0) : "", (MainActivity.kalZeitzoneList.size() > 0) ? MainActivity.kalZeitzoneList.get(0) : "",
                        this, (MainActivity.kalUnterdrueckeZeitList.size() > 0) ? MainActivity.kalUnterdrueckeZeitList.get(0) : false);
            // Removal runs for both yes and no, so each answer consumes exactly one entry.
            MainActivity.kalVorstellungList.remove(0);
            MainActivity.kalHausList.remove(0);
            MainActivity.kalBeginnStrList.remove(0);
            MainActivity.kalEndeStrList.remove(0);
            MainActivity.kalZeitzoneList.remove(0);
            MainActivity.kalUnterdrueckeZeitList.remove(0);
        }catch (Exception e) {
            CultLogger.addRecordToLog("handleKalenderFrageAntwort Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Shows the area warning with the joined show names inserted into the format string; OK only
     * closes it.
     */
    protected void showVorstBereichWarnung(String nameReihe) {
        try {
            String message = String.format(getString(R.string.MehrBereicheWarnung), nameReihe);

            View.OnClickListener bereichWarnungDismissListener = new View.OnClickListener() {
                public void onClick(View v) {
                    bereichDialog.dismiss();
                }
            };
            bereichDialog = BurgAlertDialog.create(this, null, message, getString(R.string.ok), bereichWarnungDismissListener, null, null, null, true, true, false);
            bereichDialog.show();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * If any ticket or gf entry still awaits online confirmation, a notice is shown. When a
     * connection exists, confirmation starts for each kind that is pending; offline only the
     * notice appears.
     */
    protected void checkPendingDownloads() {
        try {
            boolean gfsToConfirm = db.isAnyGfPending();
            boolean karteToConfirm = db.isAnyTicketToConfirm();
            if (gfsToConfirm || karteToConfirm) {
                //wenn nicht alle karten / gf's online bestätigt sind, Hinweis anzeigen
                String confirmKartenText = getString(R.string.nochNichtAlleKartenGeladen);
                View.OnClickListener noConfirmOKListener = new View.OnClickListener() {


                    public void onClick(View v) {
                        pendingDialog.dismiss();
                    }
                };
                pendingDialog = BurgAlertDialog.create(this, null, confirmKartenText, getString(R.string.ok), noConfirmOKListener, null, null);
                pendingDialog.show();
                if (NetworkUtil.isConnectionAvailable(getBaseContext())) {
                    if (gfsToConfirm) {
                        checkPendingGf();
                    }
                    if (karteToConfirm) {
                        TicketConfirmer tcfirm = new TicketConfirmer(this, this);
                        tcfirm.checkForFilesToConfirm();
                    }
                }
            }
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Starts the missing-ticket task only while the stored flag is false. The preference is set to
     * true before the task starts, so as long as it stays true, further taps only show the
     * still-running message. Without a connection nothing starts.
     */
    public void fehlendeTicketsNachladen() {
        try {
            //fehlende Tickets nachladen
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            if (NetworkUtil.isConnectionAvailable(getBaseContext())) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean taskBereitsAufgerufen = pref.getBoolean("fehlendeTicketsNachladen", false);
                if (!taskBereitsAufgerufen) {
                    pref.edit().putBoolean("fehlendeTicketsNachladen",true).apply();
                    //Task zum Nachladen fehlender Karten starten
                    FehlendeTicketsTask fehlendeTicketsTask = new FehlendeTicketsTask(this, this);
                    // The task receives a single empty string as its argument.
                    fehlendeTicketsTask.execute(new String[]{""});
                    builder.setMessage(getString(R.string.fehlendeKartenWerdenGeladen));
                } else {
                    builder.setMessage(getString(R.string.aktuelleSucheLaeuftNoch));
                }
            } else {
                builder.setMessage(getString(R.string.nachladenNurBeiInternet));
            }
            // The OK button is coloured in onShow because getButton returns its view only once the
            // dialog is shown.
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(MainActivity.burgfarbe);
                }
            });
            dialog.show();
        }catch (Exception e) {
            CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Handles only the calendar request code. When the first result is granted and a customer
     * number is set, the calendar preferences are checked. A null result and any other code do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResult) {
        if (permissionResult == null)
            return;
        switch (requestCode) {
            case AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (permissionResult.length > 0
                            && permissionResult[0] == PackageManager.PERMISSION_GRANTED) {
                        if (UserUtils.kundennummer > 0) {
                            //kalendereinstellungen lesen und diverse Einstellungen vornehmen
                            CalendarUtil.checkCalendarPrefs(this);
                        }
                    }
                } catch (Exception e) {
                    CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                }
                return;
            }
        }
    }
    
    @Override
    protected int getNavDrawerPos() {
    	return NavigationDrawerFragment.POS_KARTEN;
    }
    
    public void checkPendingGf() {
    }

	/**
	 * Orders rows by datum and uhrzeit joined with a space, compared through
	 * DateUtil.compareDateStr. A failure is logged and the pair then counts as equal.
	 */
	private class TicketListComparator implements Comparator<HashMap<String, String>> {

        public int compare(HashMap<String, String> left, HashMap<String, String> right) {
            int diff = 0;
            try {
                String leftDateTime = left.get("datum") + " " + left.get("uhrzeit");
                String rightDateTime = right.get("datum") + " " + right.get("uhrzeit");
                diff = DateUtil.compareDateStr(leftDateTime, rightDateTime);
            }catch (Exception e) {
                CultLogger.addRecordToLog("TICKETLISTE Exception:" + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
            return diff;
        }
    }
    
    


}
