/*
 * Shows the invoices stored as JSON files in the app's internal storage as a list that can be
 * narrowed to one month, a venue and a search term, and opens a tapped invoice in
 * RechnungAnzeigeActivity. Each onResume queues PrepareFilterTask on the single-thread
 * ladeExecutor. Its background step scans every invoice file to collect the months into the static
 * RechnungFilter lists, and its UI step picks a start month and queues PrepareListeTask, which
 * builds the filtered rows. Filter changes from the dialog or the month arrows go through
 * handleFilterResult, which stores them in RechnungFilter and queues HandleFilterTask to rebuild
 * the rows. Rows and their file names are built off the UI thread in backgroundliste and
 * curFileList, kept in step with each other, and are copied into liste, the adapter's list, only
 * in onPostExecute.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.PkpassUtil;
import com.melberen.culturalllibrary.RechnungAnzeigeIntentExtras;
import com.melberen.culturalllibrary.RechnungDetail;
import com.melberen.culturalllibrary.RechnungFilter;
import com.melberen.culturalllibrary.RechnungListViewAdapter;
import com.melberen.culturalllibrary.StringUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RechnunglisteActivity extends NavigationDrawerActivity {

    /**
     * Holds the loading dialog of the most recent task. PrepareFilterTask opens it but
     * PrepareListeTask dismisses it, so both must see the same field. HandleFilterTask replaces it
     * with a new dialog of its own.
     */
    ProgressDialog progress;
    /**
     * Sets the title typeface once the loading dialog is shown, because the title view can only be
     * looked up after the dialog exists.
     */
    DialogInterface.OnShowListener progressShowListener;
    ListView rechnungList;
    /**
     * Names returned by getRechnungFiles. Each call replaces the list, and both
     * prepareRechnungFilter and getRechnungListe read it right after calling that method.
     */
    ArrayList<String> fileList;
    /**
     * File names of the invoices that passed the current filter, in the order they were accepted.
     * Entry n belongs to the row whose "id" is n, and startRechnungAnzeige relies on that to find
     * the file for a tapped row.
     */
    ArrayList<String> curFileList = new ArrayList<String>();
    /**
     * Created once, in PrepareFilterTask.onPostExecute, over liste. Later loads only call
     * notifyDataSetChanged.
     */
    RechnungListViewAdapter adapter;

    /**
     * The list the adapter shows. It is changed only on the UI thread: in the tasks' onPostExecute
     * and in onHeaderClicked.
     */
    ArrayList<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
    /**
     * Filled by getRechnungListe on the executor thread and copied into liste afterwards, so the
     * list the adapter reads never changes while a background load runs. Each entry has the keys
     * datum, nr, id, datumInt and color.
     */
    ArrayList<HashMap<String, String>> backgroundliste = new ArrayList<HashMap<String, String>>();
    /**
     * Key used by RechnungListComparator: "nr", "datum" or "datumInt". Any other value makes every
     * comparison 0, which leaves the order unchanged.
     */
    String sortCrit = "";
    /**
     * The activity itself, kept for the inner listeners and tasks that need a Context.
     */
    Activity mActivity;
    /**
     * The shown month text. setMonatLinksRechts and the arrow handlers read their position from
     * this text, not from RechnungFilter.monatSelected.
     */
    TextView monatView;
    TextView monatLinksView;
    TextView monatRechtsView;
    TextView nrHead;
    TextView datumHead;
    TextView suchbegriffView;
    ImageView lupeImage;
    /**
     * The month chosen by setzeStartMonat after the last full load. The dialog's reset button
     * returns to this month.
     */
    String startMonatFuerFilterRuecksetzen = "";
    // The filter and list tasks run one after another, so a month arrow tapped during a load waits
    // for it instead of filling backgroundliste and curFileList at the same time.
    static final Executor ladeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Only wires up the views, fonts and click handlers here. The data is loaded in onResume, so
     * it is read again each time the activity returns to the foreground.
     */
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rechnungliste);

            onCreateDrawer();
            aktAktion = getString(R.string.meineRechnungen);

            mActivity = this;

            rechnungList = (ListView) findViewById(R.id.rechnungListe);

            monatView = (TextView) findViewById(R.id.gewaehlterMonat);
            monatView.setTypeface(TypefaceUtil.larsRegular);
            // Each text view gets its current size enlarged by the user's text-size preference, as
            // computed by TextUtil.
            monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatView.getTextSize()));

            monatLinksView = (TextView) findViewById(R.id.monatLinks);
            monatLinksView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoPreviousMonat();
                }
            });
            monatLinksView.setTypeface(TypefaceUtil.helvetica);
            monatLinksView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatLinksView.getTextSize()));

            monatRechtsView = (TextView) findViewById(R.id.monatRechts);
            monatRechtsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoNextMonat();
                }
            });
            monatRechtsView.setTypeface(TypefaceUtil.helvetica);
            monatRechtsView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, monatRechtsView.getTextSize()));

            suchbegriffView = (TextView) findViewById(R.id.suchKriterien);
            suchbegriffView.setTypeface(TypefaceUtil.larsRegular);
            suchbegriffView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, suchbegriffView.getTextSize()));

            lupeImage = (ImageView) findViewById(R.id.lupe_icon);
            lupeImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog opens with the filter values currently stored in RechnungFilter,
                    // so the user edits the active filter instead of starting from empty fields.
                    showFilterDialog(RechnungFilter.monatSelected, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
                }
            });
            // The search icon is scaled by the same preference as the text, so it grows along with
            // the labels.
            lupeImage.setScaleX(TextUtil.getViewScaleByPref(this));
            lupeImage.setScaleY(TextUtil.getViewScaleByPref(this));

            nrHead = (TextView) findViewById(R.id.nrHead);
            nrHead.setTypeface(TypefaceUtil.larsRegular);
            nrHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, nrHead.getTextSize()));
            nrHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Invoice numbers are compared as strings, so "10" sorts before "9".
                    sortCrit = "nr";
                    onHeaderClicked();
                }
            });

            datumHead = (TextView) findViewById(R.id.datumHead);
            datumHead.setTypeface(TypefaceUtil.larsRegular);
            datumHead.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity, datumHead.getTextSize()));
            datumHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sorts on the raw timestamp text. Second counts with the same number of
                    // digits sort chronologically as strings, and the default 0 for a missing date
                    // sorts before all of them.
                    sortCrit = "datumInt";
                    onHeaderClicked();
                }
            });

        } catch (Exception e) {
            // Logs the exception together with the class name (the part after the last dot),
            // method name and line number taken from one frame of the current thread's stack
            // trace. The same pattern is used for every log call below.
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Starts the load chain on each resume. Because ladeExecutor runs one task at a time, a resume
     * during a running filter load is queued behind it.
     */
    protected void onResume() {
        try {

            super.onResume();

            final PrepareFilterTask prepareFilterTask = new PrepareFilterTask();

            // executeOnExecutor with the shared ladeExecutor, not plain execute, keeps this task
            // in the same queue as PrepareListeTask and HandleFilterTask.
            prepareFilterTask.executeOnExecutor(ladeExecutor,
                    new String[]{""
                    });

            // fuer Drawer-Menue muessen Logindaten geholt werden
            UserUtils.readVorNachName(this);

            // Only switches the drawer to logged-in when a last name was read. An empty or missing
            // name leaves DrawerUtil.loggedIn as it was.
            if ((UserUtils.nachname != null) && !(UserUtils.nachname.equals(""))) {
                DrawerUtil.loggedIn = true;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("RECHNUNGLIST-CREATE = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);

        }
    }

    /**
     * Runs on the executor thread. It rebuilds backgroundliste and curFileList from every invoice
     * file, keeping only invoices in the selected month that also pass the venue and search
     * filters. A file that cannot be read or parsed is logged and skipped, and the loop goes on
     * with the next file.
     */
    protected void getRechnungListe() {
        try {
            StringBuilder sb;
            HashMap<String, String> rechnung;
            int i;
            // Counts the accepted invoices from 0. This becomes each row's "id" and equals the
            // row's index in curFileList.
            int newId = 0;

            // Both lists are cleared together, so entries from an earlier filter never mix with
            // the new ones.
            backgroundliste.clear();
            curFileList.clear();

            // One helper serves all database lookups for the invoices in this pass.
            CultDbHelper dbHelper = new CultDbHelper(this);

            getRechnungFiles();
            for (int k = 0; k < fileList.size(); k++) {
                try {
                    rechnung = new HashMap<String, String>();
                    sb = new StringBuilder();
                    InputStream fis = null;
                    fis = openFileInput(fileList.get(k));
                    int lesBytes = 0;
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // read returns -1 at the end of the stream, which ends the loop. The bytes are
                    // decoded as UTF-8 once all are read, so no character is split between chunks.
                    while ((lesBytes = fis.read(buffer, 0, buffer.length)) >= 0) {
                        bytes.write(buffer, 0, lesBytes);
                    }
                    fis.close();
                    sb.append(bytes.toString("UTF-8"));
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    // Only the "case_details" object is used. A file without it throws
                    // JSONException and is skipped.
                    JSONObject jsonRechnung = jsonObject.getJSONObject("case_details");

                    // Missing fields fall back to defaults here: an empty number and a date of 0.
                    String nr = JSONUtil.getString(jsonRechnung, "RECH_NUM", "");

                    Integer datumInt = JSONUtil.getInt(jsonRechnung, "DATUM", 0);
                    Calendar c = Calendar.getInstance();
                    // DATUM is in seconds. The cast to long happens before multiplying by 1000,
                    // because e.g. 1500000000 * 1000 = 1.5e12 does not fit in an int but does fit
                    // in a long.
                    c.setTimeInMillis((long) datumInt * 1000);
                    // Setting the zone after the time keeps the instant and recomputes the fields
                    // in GMT, so day, month and year are the GMT values.
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Calendar.MONTH counts from 0, so 1 is added for display. For example, day 5
                    // of the third month gives "5.3." followed by the year, with no zero padding.
                    int monat = 1 + c.get(Calendar.MONTH);
                    String datum = c.get(Calendar.DAY_OF_MONTH) + "." + monat + "." + c.get(Calendar.YEAR);

                    // Month name in the device language plus the year. It must be built exactly
                    // like the text in prepareRechnungFilter, because it is compared for equality
                    // with RechnungFilter.monatSelected.
                    String jahrmonatAktRechnung = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + c.get(Calendar.YEAR);
                    boolean relevanterMonat = true;

                    // An empty monatSelected means no month filter, so every month counts as
                    // relevant.
                    if (!RechnungFilter.monatSelected.equals("")) {
                        if (!jahrmonatAktRechnung.equals(RechnungFilter.monatSelected)) {
                            relevanterMonat = false;
                        }
                    }

                    if (relevanterMonat) {
                        boolean inFilterMatches = true;

                        // The database is only consulted when a venue other than "Alle" or a
                        // non-blank search term is set. Otherwise every invoice in the month
                        // matches.
                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))
                                || !RechnungFilter.suchbegriff.trim().equals("")) {
                            // ein nicht gesetzter Filter gilt als erfuellt
                            boolean spielstaettenFilterMatched = RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle));
                            boolean suchbegriffFilterMatched = RechnungFilter.suchbegriff.trim().equals("");

                            // Looks up the performance ids linked to this invoice file by its
                            // name.
                            ArrayList<Long> vIds = dbHelper.getVorstellungIdsZuRechnung(fileList.get(k), this);

                            // With linked performances their data is used. Without any, the
                            // invoice's ticket names are used to find the performance data
                            // instead.
                            if (vIds.size() > 0) {
                                for (int j = 0; j < vIds.size(); j++) {

                                    HashMap<String, String> vInfo = dbHelper.getVorstellungInfoFromId(vIds.get(j), this);

                                    if ((vInfo != null) && !vInfo.isEmpty()) {

                                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))) {
                                            // Case-insensitive substring match of the venue
                                            // against the performance's "haus". Because the flag
                                            // is ORed with itself, one matching performance is
                                            // enough. For example, with performances in house A
                                            // and then house B and filter "B", the flag goes false
                                            // and then true, and stays true.
                                            if ((vInfo.get("haus").toLowerCase().contains(RechnungFilter.spielstaetteSelected.toLowerCase()))
                                                    || spielstaettenFilterMatched) {
                                                spielstaettenFilterMatched = true;
                                            } else {
                                                spielstaettenFilterMatched = false;
                                            }
                                        }

                                        // The trimmed, lowercased term is searched in the author
                                        // and in the performance title. As with the venue, one
                                        // matching performance keeps the flag true for the whole
                                        // invoice.
                                        if (!RechnungFilter.suchbegriff.trim().equals("")) {
                                            if ((vInfo.get("autor").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()))
                                                    || (vInfo.get("vorstellung").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()))
                                                    || suchbegriffFilterMatched) {
                                                suchbegriffFilterMatched = true;
                                            } else {
                                                suchbegriffFilterMatched = false;
                                            }
                                        }
                                    }
                                }

                                // Both filters must hold. A filter that is not set started as true
                                // and stays true.
                                if (spielstaettenFilterMatched && suchbegriffFilterMatched) {
                                    inFilterMatches = true;
                                } else {
                                    inFilterMatches = false;
                                }
                            } else {
                                // Fallback when no performance ids are linked: each ticket name of
                                // the invoice is resolved on its own.
                                ArrayList<String> nurTicketNamen = dbHelper.getTicketnamesForRechnung(fileList.get(k));
                                for (i = 0; i < nurTicketNamen.size(); i++) {

                                    Long vId = dbHelper.getVorstellungIdFromTicket(nurTicketNamen.get(i));

                                    HashMap<String, String> vInfo;
                                    // A positive id means the ticket is known in the database.
                                    // Otherwise the performance data is read from the ticket file
                                    // itself through PkpassUtil.
                                    if (vId > 0) {
                                        vInfo = dbHelper.getVorstellungInfoFromId(vId, this);
                                    } else {
                                        vInfo = PkpassUtil.getVorstellungInfoFromJSON(PkpassUtil.handleZipInput(this, nurTicketNamen.get(i)));
                                    }

                                    if ((vInfo != null) && !vInfo.isEmpty()) {
                                        if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))) {
                                            if ((vInfo.get("haus").toLowerCase().contains(RechnungFilter.spielstaetteSelected.toLowerCase()))
                                                    || spielstaettenFilterMatched) {
                                                spielstaettenFilterMatched = true;
                                            } else {
                                                spielstaettenFilterMatched = false;
                                            }
                                        }
                                        // Same search-term rule as in the branch above, applied to
                                        // the data found through the ticket.
                                        if (!RechnungFilter.suchbegriff.trim().equals("")) {
                                            if ((vInfo.get("autor").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()))
                                                    || (vInfo.get("vorstellung").toLowerCase().contains(RechnungFilter.suchbegriff.trim().toLowerCase()))
                                                    || suchbegriffFilterMatched) {
                                                suchbegriffFilterMatched = true;
                                            } else {
                                                suchbegriffFilterMatched = false;
                                            }
                                        }
                                    }
                                }

                                if (spielstaettenFilterMatched && suchbegriffFilterMatched) {
                                    inFilterMatches = true;
                                } else {
                                    inFilterMatches = false;
                                }
                            }
                        }

                        // Only accepted invoices get a row and an id, so ids stay without gaps
                        // from 0 upwards.
                        if (inFilterMatches) {
                            rechnung.put("datum", datum);
                            rechnung.put("nr", nr);
                            rechnung.put("id", Integer.toString(newId));
                            rechnung.put("datumInt", Integer.toString(datumInt));

                            // Marks the row "new" when the invoice time is less than two hours ago
                            // (see isDatumIntNew). The adapter reads the "color" key.
                            if (isDatumIntNew(datumInt)) {
                                rechnung.put("color", "new");
                            } else {
                                rechnung.put("color", "standard");
                            }
                            newId = newId + 1;
                            backgroundliste.add(rechnung);
                            // Added in the same step as the row, so index newId - 1 in curFileList
                            // is this row's file.
                            curFileList.add(fileList.get(k));
                        }
                    }
                } catch (IOException e) {
                    CultLogger.addRecordToLog("BURG RECHNUNGSLISTE IO Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                } catch (JSONException e) {
                    CultLogger.addRecordToLog("BURG RECHNUNGSLISTE JSON Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                }
            }

        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Runs on the executor thread. It collects every distinct month that has an invoice, no matter
     * which filter is set, into RechnungFilter.jahrmonat (sortable keys) and jahrmonatMonatMap
     * (key to display text).
     */
    protected void prepareRechnungFilter() {
        try {
            // Both collections are cleared first so that a second load does not add its months to
            // those of the first.
            RechnungFilter.jahrmonat.clear();
            RechnungFilter.jahrmonatMonatMap.clear();

            getRechnungFiles();
            for (int k = 0; k < fileList.size(); k++) {
                try {
                    StringBuilder sb = new StringBuilder();
                    InputStream fis = null;
                    fis = openFileInput(fileList.get(k));
                    int lesBytes = 0;
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while ((lesBytes = fis.read(buffer, 0, buffer.length)) >= 0) {
                        bytes.write(buffer, 0, lesBytes);
                    }
                    fis.close();
                    sb.append(bytes.toString("UTF-8"));
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    JSONObject jsonRechnung = jsonObject.getJSONObject("case_details");
                    // Unlike getRechnungListe this uses getInt without a default, so a file
                    // without DATUM throws JSONException and adds no month.
                    Integer datumInt = jsonRechnung.getInt("DATUM");
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis((long) datumInt * 1000);
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The display text uses the device locale and, as in getRechnungListe, GMT. It
                    // must be built exactly like the one there, because the month filter compares
                    // these strings for equality.
                    String jahrmonatAktRechnung = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + c.get(Calendar.YEAR);

                    // Zero-based month number, 0 for January up to 11 for December.
                    int aktMonat = c.get(Calendar.MONTH);

                    // The key is the year followed by a two-digit month index. For example, the
                    // third month gives the year followed by "02", and the eleventh gives the year
                    // followed by "10". The padding makes string order equal chronological order,
                    // which fillRechnungFilter relies on when it sorts the keys.
                    String monatKey = c.get(Calendar.YEAR) + "";
                    if (aktMonat < 10)
                        monatKey = monatKey + "0";
                    monatKey = monatKey + aktMonat;

                    // Each month is added only once. The first file of that month supplies its
                    // display text.
                    if (!RechnungFilter.jahrmonat.contains(monatKey)) {
                        RechnungFilter.jahrmonat.add(monatKey);
                        RechnungFilter.jahrmonatMonatMap.put(monatKey, jahrmonatAktRechnung);
                    }
                } catch (IOException e) {
                    CultLogger.addRecordToLog("BURG RECHNUNGSLISTE IO Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                } catch (JSONException e) {
                    CultLogger.addRecordToLog("BURG RECHNUNGSLISTE JSON Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * pos is used as an index into curFileList, whose entries were added in the same order as the
     * "id" numbers in getRechnungListe. An index out of range is caught and logged, and no
     * activity is started.
     */
    public void startRechnungAnzeige(long pos) {
        try {
            startActivity(RechnungAnzeigeIntentExtras.makeExtras(new Intent(this, RechnungAnzeigeActivity.class), curFileList.get((int) pos), this));
        } catch (Exception e) {
            CultLogger.addRecordToLog("CULT-RECHNUNG-ANZEIGE startRechnungAnzeige Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

    }


    /**
     * Sorts liste in place, ascending, by sortCrit, and redraws the list. Tapping the same header
     * twice keeps the same order. If the adapter does not exist yet, the notify call throws and is
     * logged, but the list is already sorted.
     */
    protected void onHeaderClicked() {
        try {
            Collections.sort(liste, new RechnungListComparator());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Compares two rows by the key named in sortCrit. Any exception, for example a missing key,
     * makes the pair equal. Since Collections.sort is stable, equal rows keep their order.
     */
    private class RechnungListComparator implements Comparator<HashMap<String, String>> {

        public int compare(HashMap<String, String> t, HashMap<String, String> o) {
            int result = 0;
            try {
                switch (sortCrit) {
                    case "nr":
                        result = t.get("nr").compareTo(o.get("nr"));
                        break;
                    case "datum":
                        // Rows are compared by their "d.m.yyyy" text through DateUtil, without the
                        // time of day.
                        result = DateUtil.compareDateStrWithoutTime(t.get("datum"), o.get("datum"));
                        break;
                    case "datumInt":
                        // String comparison of the second counts, which matches numeric order when
                        // both have the same number of digits.
                        result = t.get("datumInt").compareTo(o.get("datumInt"));
                        break;
                }
            } catch (Exception e) {

            }
            return result;

        }
    }

    /**
     * Fills fileList with the names in the app's internal files directory that are longer than 8
     * characters and start with "rechnung" (any case), plus the names of all subdirectories.
     */
    protected void getRechnungFiles() {
        File parentFile;
        try {
            // A new list is assigned before listing, so if listing fails fileList is empty and not
            // left over from an earlier call.
            fileList = new ArrayList<String>();

            // Rechnungsdateien und Verzeichnisse im internen Speicher der App
            FilenameFilter filter = new FilenameFilter() {
                // Reused by each accept call to check whether the entry is a directory.
                File f;

                @Override
                public boolean accept(File dir, String filename) {
                    // "rechnung" has 8 characters, so the length check needs at least one more
                    // character after the prefix.
                    if ((filename.length() > 8) && (filename.toLowerCase()).startsWith("rechnung")) {
                        return true;
                    }
                    f = new File(dir.getAbsolutePath() + "/" + filename);
                    return f.isDirectory();
                }
            };
            parentFile = getFilesDir();
            String[] list = parentFile.list(filter);
            // File.list returns null when the directory cannot be read. The loop then throws, the
            // exception is logged, and fileList stays empty.
            for (int i = 0; i < list.length; i++) {
                fileList.add(list[i]);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * True when the file in internal storage was modified less than two hours ago.
     * File.lastModified returns 0 for a missing file, so a missing file gives false.
     */
    public boolean isFileNew(String filename) {
        boolean newFile = false;
        File file;
        File parentFile;

        try {

            parentFile = getFilesDir();
            file = new File(parentFile.getAbsolutePath() + "/" + filename);

            Date lastMod = new Date(file.lastModified());
            Date actDate = new Date();
            long actTime = actDate.getTime();
            // (2 * 60) * 60 * 1000 = 7,200,000 ms, which is two hours.
            if ((lastMod.getTime() + (2 * 60) * 60 * 1000) > actTime) {
                newFile = true;
            }
        } catch (Exception e) {

        }

        return newFile;
    }

    /**
     * datum is the invoice time in seconds. The invoice is new when that time plus two hours is
     * still later than now, and this also holds for times in the future. For example, an invoice
     * 90 minutes old is new, and one 3 hours old is not.
     */
    public boolean isDatumIntNew(int datum) {
        boolean newDatum = false;

        try {

            // The cast to long happens before multiplying by 1000, for the same overflow reason as
            // in getRechnungListe.
            Date datumDate = new Date((long) datum * 1000);
            long rechnZt = datumDate.getTime();
            Calendar cal = Calendar.getInstance();
            long actTime = cal.getTimeInMillis();

            if ((rechnZt + (2 * 60) * 60 * 1000) > actTime) {
                newDatum = true;
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }

        return newDatum;
    }

    /**
     * The open filter dialog. Its OK, reset and close buttons all dismiss it through this field,
     * so it is assigned before the dialog is shown.
     */
    AlertDialog burgDialog;

    /**
     * Builds and shows the filter dialog with a venue spinner over RechnungFilter.spielstaetten, a
     * month spinner over RechnungFilter.monat and a search field, all preset to the given values.
     * OK applies the selection, reset restores the start state, and the close button or cancelling
     * leaves the filter unchanged.
     */
    public void showFilterDialog(String curMonatSelected, String curSpielstaetteSelected, String curSuchbegriffSelected) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();

            final View filterView = inflater.inflate(R.layout.rechnung_filter_dialog, null);

            ArrayAdapter dataAdapter;

            TextView spielstaettenLabelText = (TextView) filterView.findViewById(R.id.spielstaettenLabelText);
            spielstaettenLabelText.setTypeface(TypefaceUtil.georgia);
            spielstaettenLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, spielstaettenLabelText.getTextSize()));

            Spinner spielstaettenSpinner = (Spinner) filterView.findViewById(R.id.spielstaettenSpinner);
            // The closed spinner text gets 18 sp plus the preference increase. The drop-down rows
            // only get the typeface.
            dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RechnungFilter.spielstaetten) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(TypefaceUtil.georgia);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(TypefaceUtil.georgia);
                    return view;
                }
            };
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spielstaettenSpinner.setAdapter(dataAdapter);

            int posSpielstaette = 0;
            // getPosition finds the entry equal to the current venue. It gives -1 when the value
            // is not in the list.
            posSpielstaette = dataAdapter.getPosition(curSpielstaetteSelected);
            spielstaettenSpinner.setSelection(posSpielstaette);
            final Spinner spielstaetteFilterSpinner = spielstaettenSpinner;

            TextView monatLabelText = (TextView) filterView.findViewById(R.id.monatLabelText);
            monatLabelText.setTypeface(TypefaceUtil.georgia);
            monatLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, monatLabelText.getTextSize()));

            Spinner monatSpinner = (Spinner) filterView.findViewById(R.id.monatSpinner);
            // The months come from fillRechnungFilter, already in chronological order.
            dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RechnungFilter.monat) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(TypefaceUtil.georgia);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + TextUtil.getTextIncreaseByPref(mActivity));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(TypefaceUtil.georgia);
                    return view;
                }
            };
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monatSpinner.setAdapter(dataAdapter);

            int position = 0;
            // The current month is preselected the same way as the venue.
            position = dataAdapter.getPosition(curMonatSelected);
            monatSpinner.setSelection(position);
            final Spinner monatFilterSpinner = monatSpinner;

            TextView suchbegriffLabelText = (TextView) filterView.findViewById(R.id.suchbegriffLabelText);
            suchbegriffLabelText.setTypeface(TypefaceUtil.georgia);
            suchbegriffLabelText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchbegriffLabelText.getTextSize()));

            final EditText suchbegriffText;
            suchbegriffText = (EditText) filterView.findViewById(R.id.suchbegriffText);
            suchbegriffText.setText(curSuchbegriffSelected);
            suchbegriffText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, suchbegriffText.getTextSize()));

            // The dialog is dismissed first, but its views can still be read. Any exception while
            // reading them is swallowed, and the filter stays as it was.
            View.OnClickListener okListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                    try {
                        String jahrmonth = "";
                        // With no months the spinner has no selection, and the empty string means
                        // "no month filter" in getRechnungListe.
                        if (monatFilterSpinner.getSelectedItem() != null)
                            jahrmonth = monatFilterSpinner.getSelectedItem().toString();

                        handleFilterResult(jahrmonth, spielstaetteFilterSpinner.getSelectedItem().toString(), suchbegriffText.getText().toString());
                    } catch (Exception e) {
                    }
                }
            };

            TextView btnOk = (TextView) filterView.findViewById(R.id.okButton);
            btnOk.setText(getString(R.string.suche_starten));
            btnOk.setTextColor(ContextCompat.getColor(this, R.color.white));
            btnOk.setBackgroundColor(MainActivity.burgfarbe);
            btnOk.setTypeface(TypefaceUtil.larsMono);
            btnOk.setOnClickListener(okListener);
            btnOk.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, btnOk.getTextSize()));

            // Resets to the start month from the last full load, all venues and no search term.
            // handleFilterResult only reloads if that differs from the current filter.
            View.OnClickListener cancelListener = new View.OnClickListener() {
                public void onClick(View v) {
                    burgDialog.dismiss();
                    handleFilterResult(startMonatFuerFilterRuecksetzen, getString(R.string.Alle), "");
                }
            };

            TextView btnCancel = (TextView) filterView.findViewById(R.id.cancelButton);
            btnCancel.setText(getString(R.string.zuruecksetzen));
            btnCancel.setTextColor(ContextCompat.getColor(this, R.color.white));
            btnCancel.setBackgroundColor(MainActivity.burgfarbe);
            btnCancel.setTypeface(TypefaceUtil.larsMono);
            btnCancel.setOnClickListener(cancelListener);
            btnCancel.setOnClickListener(cancelListener);
            btnCancel.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, btnCancel.getTextSize()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Gives the reset button a 10 px left margin next to the OK button.
            params.setMargins(10, 0, 0, 0);
            btnCancel.setLayoutParams(params);

            // Back or a tap outside closes the dialog without changing the filter, just like the
            // close button.
            builder.setCancelable(true);

            builder.setView(filterView);
            burgDialog = builder.create();

            TextView closeButton = (TextView) filterView.findViewById(R.id.closeX);
            closeButton.setTypeface(TypefaceUtil.helveticaBold);
            closeButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, closeButton.getTextSize()));

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    burgDialog.dismiss();
                }
            });


            burgDialog.show();
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);

        }
    }

    /**
     * Turns the collected month keys into the display list RechnungFilter.monat, oldest first,
     * because the keys sort chronologically as strings. The venue list is filled from MainFilter
     * only when it is empty, so repeated loads do not add duplicates. The selected venue is reset
     * to "Alle".
     */
    public void fillRechnungFilter() {
        try {
            RechnungFilter.monat.clear();

            Collections.sort(RechnungFilter.jahrmonat);
            for (int i = 0; i < RechnungFilter.jahrmonat.size(); i++) {
                // Every key in jahrmonat has a map entry, because prepareRechnungFilter adds both
                // in the same step.
                RechnungFilter.monat.add(RechnungFilter.jahrmonatMonatMap.get(RechnungFilter.jahrmonat.get(i)));
            }

            if (RechnungFilter.spielstaetten.isEmpty()) {
                RechnungFilter.spielstaetten.addAll(MainFilter.spielstaetten);
            }
            RechnungFilter.spielstaetteSelected = getString(R.string.Alle);

        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Applies a new filter and reloads the rows. If month, venue and search term all equal the
     * stored values, nothing happens, so repeating the same choice triggers no load.
     */
    public void handleFilterResult(String monatSelected, String spielstaetteSelected, String suchbegriffSelected) {

        String suchText;
        try {
            boolean filterChanged = false;
            if (RechnungFilter.monatSelected.equals(monatSelected) &&
                    RechnungFilter.spielstaetteSelected.equals(spielstaetteSelected) &&
                    RechnungFilter.suchbegriff.equals(suchbegriffSelected)) {
                filterChanged = false;
            } else {
                filterChanged = true;
            }
            if (filterChanged) {
                RechnungFilter.monatSelected = monatSelected;
                RechnungFilter.spielstaetteSelected = spielstaetteSelected;
                RechnungFilter.suchbegriff = suchbegriffSelected;

                // The month text is set before setMonatLinksRechts, because that method reads the
                // shown text to decide on the arrows.
                monatView.setText(RechnungFilter.monatSelected);
                monatView.setContentDescription(RechnungFilter.monatSelected);
                setMonatLinksRechts();

                // The summary text shows the venue (if not "Alle") and the search term. A line
                // break goes between them only when both are present, and each part is shortened
                // by StringUtil to 20 and 25 characters.
                suchText = "";
                if (!RechnungFilter.spielstaetteSelected.equals(getString(R.string.Alle))) {
                    suchText = suchText + StringUtil.formatMaxLen(RechnungFilter.spielstaetteSelected, 20, "\n");
                }
                if (!suchText.equals("") && !RechnungFilter.suchbegriff.equals("")) {
                    suchText = suchText + "\n";
                }
                suchText = suchText + StringUtil.formatMaxLenMarquee(RechnungFilter.suchbegriff, 25);

                suchbegriffView.setText(suchText);
                suchbegriffView.setContentDescription(suchText);

                // The reload goes through ladeExecutor, so it waits for any load already running
                // before touching backgroundliste and curFileList.
                new HandleFilterTask().executeOnExecutor(ladeExecutor,
                        new String[]{""
                        });
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Shows or hides the month arrows depending on whether RechnungFilter has a month before or
     * after the shown one. The left arrow is removed from the layout with GONE, while the right
     * one keeps its space with INVISIBLE. Clickability is switched off together with visibility.
     */
    public void setMonatLinksRechts() {
        try {
            // monatLinks
            if (RechnungFilter.hasPreviousMonat(monatView.getText().toString())) {
                monatLinksView.setText("<");
                monatLinksView.setClickable(true);
                monatLinksView.setVisibility(View.VISIBLE);
            } else {
                monatLinksView.setVisibility(View.GONE);
                monatLinksView.setClickable(false);
            }

            if (RechnungFilter.hasNextMonat(monatView.getText().toString())) {
                monatRechtsView.setText(">");
                monatRechtsView.setClickable(true);
                monatRechtsView.setVisibility(View.VISIBLE);
            } else {
                monatRechtsView.setVisibility(View.INVISIBLE);
                monatRechtsView.setClickable(false);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);

        }
    }

    /**
     * Moves to the month before the shown one in RechnungFilter.monat. If the shown month is
     * first, or not found, indexOf gives 0 or -1, get throws, and the exception is logged with the
     * month unchanged.
     */
    public void gotoPreviousMonat() {

        try {
            int aktPos = RechnungFilter.monat.indexOf(monatView.getText());

            String aktMonat = RechnungFilter.monat.get(aktPos - 1);
            monatView.setText(aktMonat);
            monatView.setContentDescription(aktMonat);

            // The arrows are updated before handleFilterResult, which then sets the same month
            // text again and reloads the rows if the month changed.
            setMonatLinksRechts();

            handleFilterResult(aktMonat, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);

        }
    }

    /**
     * Moves to the month after the shown one. If the shown month is last, get throws and the
     * exception is swallowed. If the shown month is not found, indexOf gives -1 and this moves to
     * the first month.
     */
    public void gotoNextMonat() {
        try {
            int aktPos = RechnungFilter.monat.indexOf(monatView.getText());

            String aktMonat = RechnungFilter.monat.get(aktPos + 1);
            monatView.setText(aktMonat);
            monatView.setContentDescription(aktMonat);

            setMonatLinksRechts();

            handleFilterResult(aktMonat, RechnungFilter.spielstaetteSelected, RechnungFilter.suchbegriff);
        } catch (Exception e) {

        }
    }

    /**
     * Used when there are no invoice months. Only the texts are cleared, and the arrows'
     * visibility and RechnungFilter.monatSelected are left as they are.
     */
    protected void keinAktuellerMonatVorhanden() {
        try {
            monatView.setText("");
            monatLinksView.setText("");
            monatRechtsView.setText("");

        } catch (Exception e) {

        }
    }

    /**
     * Sets the filter month directly, without handleFilterResult, so no extra HandleFilterTask
     * starts. The row load is queued right after this by PrepareFilterTask. The month is also
     * remembered as the reset target of the filter dialog.
     */
    protected void setzeStartMonat(String startMonat) {
        try {
            RechnungFilter.monatSelected = startMonat;
            startMonatFuerFilterRuecksetzen = startMonat;
            monatView.setText(RechnungFilter.monatSelected);
            setMonatLinksRechts();
        } catch (Exception e) {
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * First step of a full load. onPreExecute shows the loading dialog, doInBackground rebuilds
     * the month and venue lists, and onPostExecute picks the start month and queues
     * PrepareListeTask, which dismisses the dialog.
     */
    private class PrepareFilterTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            try {
                progress = new ProgressDialog(mActivity);
                progressShowListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        try {
                            // The platform's "alertTitle" view is looked up by name through
                            // getIdentifier. If it is not found, the cast or setTypeface throws
                            // and the exception is swallowed, so the title keeps its default font.
                            TextView alertTitle = (TextView) ((AlertDialog) dialogInterface).findViewById(getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android"));
                            alertTitle.setTypeface(TypefaceUtil.larsMono);
                        } catch (Exception e) {
                        }
                    }
                };
                progress.setOnShowListener(progressShowListener);
                progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Rechnungen), mActivity));
                progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Rechnungen_Werden_geladen), mActivity));
                progress.setIndeterminate(true);
                // The user can close the dialog with Back. The task keeps running, and its later
                // dismiss call applies to an already closed dialog.
                progress.setCancelable(true);
                progress.show();
            } catch (Exception e) {
                //keine Fehlermeldung weil nur Progressdialog
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The order matters: prepareRechnungFilter fills jahrmonat and the map, and
                // fillRechnungFilter turns them into the month list.
                RechnungFilter.init();

                prepareRechnungFilter();
                fillRechnungFilter();
            } catch (Exception e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);

                try {
                    // The adapter is created once over liste. On later resumes only a redraw is
                    // requested.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new RechnungListViewAdapter(mActivity, liste);
                        rechnungList.setAdapter(adapter);
                    }
                } catch (Exception e) {
                }

                // The start month is the current month (named in GMT, like the invoice months) if
                // it has invoices, and otherwise the oldest month that has any. With no invoice
                // months at all, the month header is cleared.
                if (RechnungFilter.monat.size() <= 0) {
                    keinAktuellerMonatVorhanden();
                } else {
                    // The current month is named with the same zone and locale as the invoice
                    // months, so contains() can find it.
                    Calendar aktDat = Calendar.getInstance();
                    aktDat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String aktMonat = aktDat.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + aktDat.get(Calendar.YEAR);
                    if (RechnungFilter.monat.contains(aktMonat)) {
                        setzeStartMonat(aktMonat);
                    } else {
                        // fillRechnungFilter sorted jahrmonat ascending, so element 0 is the
                        // earliest month key.
                        boolean jahrMonatVorhanden = (RechnungFilter.jahrmonat.size() > 0);
                        if (jahrMonatVorhanden) {
                            setzeStartMonat(RechnungFilter.jahrmonatMonatMap.get(RechnungFilter.jahrmonat.get(0)));
                        } else {
                            keinAktuellerMonatVorhanden();
                        }
                    }
                }

                // Queued on ladeExecutor from the UI thread. It runs after any task already
                // waiting there, and by then the start month is stored in RechnungFilter.
                final PrepareListeTask prepareListeTask = new PrepareListeTask();

                prepareListeTask.executeOnExecutor(ladeExecutor,
                        new String[]{""
                        });
            } catch (Exception e) {
                CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Second step of a full load. It builds the rows in the background, then on the UI thread
     * copies them into liste, installs the row click handler, sorts by date and closes the loading
     * dialog opened by PrepareFilterTask.
     */
    private class PrepareListeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                getRechnungListe();
            } catch (Exception e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // liste is replaced entry by entry, not reassigned, because the adapter keeps a
                // reference to this list object.
                liste.clear();

                for (int i = 0; i < backgroundliste.size(); i++) {
                    liste.add(backgroundliste.get(i));
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Set again on each full load, replacing the previous listener.
                rechnungList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The row id, not the visible position, is passed on. The rows are sorted
                        // after loading, so the two can differ.
                        startRechnungAnzeige(id);
                    }
                });

                // A full load always ends sorted by date ascending.
                sortCrit = "datumInt";
                onHeaderClicked();

                // Dismisses whatever dialog the field holds at this point, normally the one opened
                // in PrepareFilterTask.onPreExecute.
                progress.dismiss();
            } catch (Exception e) {
                CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Reload after a filter change. It shows its own loading dialog, rebuilds the rows in the
     * background and copies them into liste. Unlike PrepareListeTask it does not sort, so the rows
     * keep the order in which getRechnungListe added them until a header is tapped, and it keeps
     * the click handler already set.
     */
    private class HandleFilterTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            // Replaces the field, so the dismiss in onPostExecute closes this task's dialog.
            // Unlike PrepareFilterTask this onPreExecute has no try block.
            progress = new ProgressDialog(mActivity);
            progressShowListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView alertTitle = (TextView) ((AlertDialog) dialogInterface).findViewById(getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android"));
                        alertTitle.setTypeface(TypefaceUtil.larsMono);
                    } catch (Exception e) {
                    }
                }
            };
            progress.setOnShowListener(progressShowListener);
            progress.setTitle(TextUtil.getSpannableStringBySizePref(getString(R.string.Lade_Rechnungen), mActivity));
            progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.Rechnungen_Werden_geladen), mActivity));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                getRechnungListe();
            } catch (Exception e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // Cleared and refilled in place, for the same reason as in PrepareListeTask: the
                // adapter holds this list object.
                liste.clear();

                for (int i = 0; i < backgroundliste.size(); i++) {
                    liste.add(backgroundliste.get(i));
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                progress.dismiss();
            } catch (Exception e) {

                CultLogger.addRecordToLog("Main Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
            }
        }
    }

    /**
     * Returns the drawer position constant for the invoice screen to NavigationDrawerActivity.
     */
    protected int getNavDrawerPos() {
        return NavigationDrawerFragment.POS_RECHNUNGEN;
    }
}
