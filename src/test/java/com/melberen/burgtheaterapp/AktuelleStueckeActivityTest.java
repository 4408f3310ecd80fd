/*
 * Robolectric tests of the current-performances screen. Each test opens it from MainActivity's
 * drawer, takes the WebView, its client and the bridge registered as "MelberenApp", then drives
 * page loads, bridge calls and clicks the way the page and the WebView would. The backend field
 * serves filter data, tickets and customer data, and warteBis polls until background work has
 * changed the shared state. That state lives in static fields of AktStueckeFilter, DrawerUtil,
 * MainActivity and the activity itself, which is why frischerStart resets it before every test.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melberen.culturalllibrary.AktStueckeFilter;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.UserUtils;
import com.melberen.stubs.CalendarProviderStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/** Aktuelle Stücke as the drawer opens it; the page's bridge and the WebView's callbacks called as page and WebView do. */
public class AktuelleStueckeActivityTest extends AppTestBase {
    private AktuelleStueckeActivity akt;
    private WebView web;
    private WebViewClient client;
    private AktuelleStueckeActivity.WebAppInterface bridge;
    private String start;

    @Before
    public void frischerStart() {
        // Each opening leaves a 10 s WaitWebPageTask on the AsyncTask pool, which lives on from test to test in this
        // JVM; a phone never opens so many screens in 10 s. Room for them, so that the filter tasks are not held up.
        ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setMaximumPoolSize(200);
        // The filter lists and the cached filter JSON are static. Without clearing them, a test
        // would see the previous test's data and its warteBis conditions could pass before the new
        // data arrives.
        AktStueckeFilter.spielstaetten.clear();
        AktStueckeFilter.monat.clear();
        AktuelleStueckeActivity.filterJson = null;
        DrawerUtil.headerInfo = "";
        DrawerUtil.mainAktion = "";
        // The first URL the screen loads. Later URLs are compared against it with filter
        // parameters appended.
        start = backend.baseUrl() + "app/performance_schedule_repertoire.mc?process_mode=normal_mobile";
    }

    /** Opens the screen from the drawer and waits for its filter data (so that no task of it outlives the test). */
    private void oeffnen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        akt = ausDrawer(main, NavigationDrawerFragment.POS_AKTUELLE_STUECKE, AktuelleStueckeActivity.class);
        web = akt.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
        bridge = (AktuelleStueckeActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("MelberenApp");
        // More than one entry means the venues arrived after "Alle", so the filter task has
        // finished.
        warteBis(() -> AktStueckeFilter.spielstaetten.size() > 1);
    }

    private void oeffnenUndLaden() {
        oeffnen();
        geladen(start);
    }

    /** The WebView loads url: start, then finish (which also cancels the page's reload task). */
    private void geladen(String url) {
        // onPageStarted comes first, as the screen shows its progress on start and hides it on
        // finish.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    private String url() {
        // After a backend page finishes, the screen loads a script, so this can be a javascript:
        // URL instead of the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    private String text(int id) {
        return ((TextView) akt.findViewById(id)).getText().toString();
    }

    private AlertDialog filterDialog() {
        // Clicking the magnifier opens the filter dialog, which is then the latest AlertDialog.
        akt.findViewById(R.id.lupe_icon).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void screenFromDrawerShowsRepertoireWithFilterRowAndProgress() {
        oeffnen();
        assertEquals(start, url());
        assertEquals(app.getString(R.string.aktuelleStuecke), akt.aktAktion);
        // Before the first page finishes, the loading progress is shown. With "Alle" selected the
        // left arrow is GONE and the right one only INVISIBLE.
        assertTrue(ShadowDialog.getShownDialogs().contains(AktuelleStueckeActivity.progress));
        assertEquals("Lade Vorstellungen", shadowOf(AktuelleStueckeActivity.progress).getTitle().toString());
        assertEquals("Alle", text(R.id.gewaehlterMonat));
        assertEquals(View.GONE, akt.findViewById(R.id.monatLinks).getVisibility());
        assertEquals(View.INVISIBLE, akt.findViewById(R.id.monatRechts).getVisibility());

        geladen(start);
        assertFalse(AktuelleStueckeActivity.progress.isShowing());
        // Finishing the page injects a script that tells the page it runs inside the app.
        assertTrue(url(), url().startsWith("javascript: ") && url().contains("var _mobile_device_is_melberen_app = '1';"));
        assertEquals(View.VISIBLE, akt.findViewById(R.id.filterZeile).getVisibility());

        String warenkorb = backend.baseUrl() + "app/shopping_cart.mc";
        // Another backend page shows the transition progress and hides the filter row, which
        // belongs only to the repertoire page.
        client.onPageStarted(web, warenkorb, null);
        assertTrue(AktuelleStueckeActivity.progressTrans.isShowing());
        assertEquals(View.GONE, akt.findViewById(R.id.filterZeile).getVisibility());
        client.onPageFinished(web, warenkorb);
        assertFalse(AktuelleStueckeActivity.progressTrans.isShowing());
        // Leaves to the start screen through the drawer.
        ausDrawer(akt, NavigationDrawerFragment.POS_START, MainActivity.class);
    }

    @Test
    public void noConnectionPageContinuesWithTheFailedPage() throws Exception {
        oeffnenUndLaden();
        String saalplan = backend.baseUrl() + "app/seating_plan.mc?vorst_num=1002";
        // A connection error replaces the page with the bundled offline page and remembers the
        // failed URL for the bridge.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", saalplan);
        assertEquals("file:///android_asset/keineVerbindung.html", url());
        assertEquals(saalplan, bridge.getContinuePage());
        String seite = new String(com.melberen.culturalllibrary.ApiUtils.readAll(app.getAssets().open("keineVerbindung.html")), "UTF-8");
        // The offline page calls getContinuePage, which links the asset to the bridge method
        // checked above.
        assertTrue(seite.contains("MelberenApp.getContinuePage()"));
    }

    @Test
    public void filterDataFromBackendFillsListsAndCacheAndCheckUpdateRefreshesIt() throws Exception {
        oeffnen();
        // Venues follow "Alle" in alphabetical order, and two maps translate between venue name
        // and house code in each direction.
        assertEquals(Arrays.asList("Alle", "Akademietheater", "Burgtheater", "Kasino", "Vestibül"), AktStueckeFilter.spielstaetten);
        assertEquals("BURG", AktStueckeFilter.hausMap.get("Burgtheater"));
        assertEquals("Kasino", AktStueckeFilter.hausKzMap.get("KASI"));
        // months with performances that are not stock, in order, as the backend's wall-clock dates
        TreeSet<String> monate = new TreeSet<>();
        // The expected months are rebuilt from the backend's own data. The first seven characters
        // of BEGINN give yyyy-MM, and the TreeSet sorts them and drops duplicates.
        JSONArray vorstellungen = backend.data().getJSONArray("vorstellungen");
        for (int i = 0; i < vorstellungen.length(); i++) {
            JSONObject v = vorstellungen.getJSONObject(i);
            if (!v.getString("IST_LAGER").equals("J")) {
                monate.add(v.getString("BEGINN").substring(0, 7));
            }
        }
        List<String> erwartet = new ArrayList<>(Collections.singletonList("Alle"));
        for (String m : monate) {
            // Month name plus year. A key ending in "-03" gives month 3, and the map value is "3_"
            // plus the year, because parseInt drops the leading zero.
            String name = CalendarUtil.getMonatNameFromNr(Integer.parseInt(m.substring(5)), app) + " " + m.substring(0, 4);
            erwartet.add(name);
            assertEquals(Integer.parseInt(m.substring(5)) + "_" + m.substring(0, 4), AktStueckeFilter.monatJahrMap.get(name));
        }
        assertEquals(erwartet, AktStueckeFilter.monat);
        String cache = PreferenceManager.getDefaultSharedPreferences(app).getString("aktStkFilter", "");
        // The filter data is also cached under aktStkFilter, which the next test relies on when
        // the backend is away.
        assertTrue(new JSONObject(cache).getJSONObject("all_season_performances").has("1009"));

        // 20 minutes later the screen asks again on its return (checkUpdate); the Kasino's performances became stock
        synchronized (backend) {
            for (int i = 0; i < vorstellungen.length(); i++) {
                if (vorstellungen.getJSONObject(i).getString("HAUS_KZ").equals("KASI")) {
                    vorstellungen.getJSONObject(i).put("IST_LAGER", "J");
                }
            }
        }
        // Moving lastUpdate back 21 minutes puts it past the 20-minute mark, so checkUpdate
        // fetches again.
        akt.lastUpdate.add(java.util.Calendar.MINUTE, -21);
        akt.checkUpdate();
        // Kasino drops out once all of its performances are stock, since only non-stock
        // performances count.
        warteBis(() -> !AktStueckeFilter.spielstaetten.contains("Kasino"));
        assertEquals(Arrays.asList("Alle", "Akademietheater", "Burgtheater", "Vestibül"), AktStueckeFilter.spielstaetten);
    }

    @Test
    public void filterDataComesFromTheCacheWhenTheBackendIsAway() {
        oeffnen();
        // These are copies, because frischerStart clears the static lists in place.
        List<String> spielstaetten = new ArrayList<>(AktStueckeFilter.spielstaetten);
        List<String> monate = new ArrayList<>(AktStueckeFilter.monat);

        // With the backend stopped, the second opening has to fill the lists without it, and they
        // still match the first opening.
        backend.stop();
        // Clears the statics again so that nothing survives from the first opening.
        frischerStart();
        oeffnen();
        assertEquals(spielstaetten, AktStueckeFilter.spielstaetten);
        assertEquals(monate, AktStueckeFilter.monat);
    }

    @Test
    public void filterDialogSearchesAndResetRestoresTheLists() {
        oeffnenUndLaden();
        AlertDialog dialog = filterDialog();
        ((Spinner) dialog.findViewById(R.id.spielstaettenSpinner)).setSelection(AktStueckeFilter.spielstaetten.indexOf("Burgtheater"));
        ((EditText) dialog.findViewById(R.id.suchbegriffText)).setText("Ödön von Horváth");
        // OK closes the dialog and loads the start URL with the chosen filters.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        // The venue becomes its house code, and the search text is form-encoded as UTF-8, with ö
        // as %C3%B6 and spaces as +.
        assertEquals(start + "&filter_performances_haus_kz=BURG&filter_performances_search_string=%C3%96d%C3%B6n+von+Horv%C3%A1th", url());
        // The criteria line shows the venue and the search text on separate lines.
        assertEquals("Burgtheater\nÖdön von Horváth", text(R.id.suchKriterien));
        // the lists follow the search
        warteBis(() -> AktStueckeFilter.spielstaetten.equals(Arrays.asList("Alle", "Burgtheater")));
        // Finishes the filtered page so its reload task does not outlive the test.
        geladen(url());

        dialog = filterDialog();
        // Reopening the dialog shows the filter that is in force.
        assertEquals("Burgtheater", ((Spinner) dialog.findViewById(R.id.spielstaettenSpinner)).getSelectedItem());
        assertEquals("Ödön von Horváth", ((EditText) dialog.findViewById(R.id.suchbegriffText)).getText().toString());
        // Closing with the X keeps the filter and requests no new page; the last URL is the
        // injected script.
        dialog.findViewById(R.id.closeX).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(url().startsWith("javascript:"));

        // Cancel resets the filter: the plain start URL loads and the criteria line is emptied.
        filterDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(start, url());
        assertEquals("", text(R.id.suchKriterien));
        // clearing the search fetches the whole lists again
        warteBis(() -> AktStueckeFilter.spielstaetten.contains("Kasino"));
        geladen(start);
    }

    @Test
    public void monthFromDialogAndArrowsStepThroughTheMonths() {
        oeffnenUndLaden();
        // Index 0 is "Alle", so indexes 1 and 2 are the first two real months.
        String erster = AktStueckeFilter.monat.get(1);
        String zweiter = AktStueckeFilter.monat.get(2);
        AlertDialog dialog = filterDialog();
        ((Spinner) dialog.findViewById(R.id.monatSpinner)).setSelection(1);
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(start + monatParameter(erster), url());
        geladen(url());
        assertEquals(erster, text(R.id.gewaehlterMonat));
        // On the first month only the right arrow is visible.
        assertEquals(View.GONE, akt.findViewById(R.id.monatLinks).getVisibility());
        assertEquals(View.VISIBLE, akt.findViewById(R.id.monatRechts).getVisibility());

        // The right arrow steps to the next month in the list, and after that the left arrow
        // appears.
        akt.findViewById(R.id.monatRechts).performClick();
        assertEquals(start + monatParameter(zweiter), url());
        // Each step is finished with geladen so the month label updates.
        geladen(url());
        assertEquals(zweiter, text(R.id.gewaehlterMonat));
        assertEquals(View.VISIBLE, akt.findViewById(R.id.monatLinks).getVisibility());

        akt.findViewById(R.id.monatLinks).performClick();
        assertEquals(start + monatParameter(erster), url());
        geladen(url());
    }

    private static String monatParameter(String monat) {
        // Turns a map value such as "3_Y" into &month=3&year=Y.
        String[] mj = AktStueckeFilter.monatJahrMap.get(monat).split("_");
        return "&month=" + mj[0] + "&year=" + mj[1];
    }

    @Test
    public void bridgeChangeMonthReloadsThePageWithTheFilter() {
        oeffnenUndLaden();
        String monat = AktStueckeFilter.monat.get(2);
        String[] mj = AktStueckeFilter.monatJahrMap.get(monat).split("_");
        // The page's month change passes a house code plus month and year. The screen reloads with
        // both filters and shows the venue name for that code.
        bridge.filter_performances_change_month("AKAD", mj[0], mj[1], null);
        assertEquals(start + "&filter_performances_haus_kz=AKAD" + monatParameter(monat), url());
        assertEquals("Akademietheater", text(R.id.suchKriterien));
        geladen(url());
        assertEquals(monat, text(R.id.gewaehlterMonat));
    }

    @Test
    public void bridgeHeaderInfoSetsTheTitleAndReturnsThePrevious() {
        oeffnenUndLaden();
        // setHeaderInfo returns the previous header, which is empty after frischerStart, and shows
        // the new header in the action bar.
        assertEquals("", bridge.setHeaderInfo("Faust I"));
        assertEquals("Faust I", text(R.id.ab_akt_aktion));
        assertEquals("Faust I", bridge.setHeaderInfo("Warenkorb"));
        // The value is also kept in DrawerUtil.headerInfo.
        assertEquals("Warenkorb", DrawerUtil.headerInfo);
    }

    @Test
    public void bridgeLoginStoresLoginMarksDrawerAndSendsDeviceDetails() {
        oeffnenUndLaden();
        // The page passes the code, customer number and names. The login is stored, the drawer
        // header changes, and the device details go to the backend, whose reply fills UserUtils.
        bridge.setLoginInfo("A7F3K9", 4711, "Anna", "Muster");
        // Waits, because the drawer is marked only after the login has been handled in the
        // background.
        warteBis(() -> DrawerUtil.loggedIn);
        assertEquals(4711, PreferenceManager.getDefaultSharedPreferences(app).getLong("kundennummer", 0));
        assertEquals("A7F3K9", PreferenceManager.getDefaultSharedPreferences(app).getString("userCode", ""));
        assertEquals("Muster", PreferenceManager.getDefaultSharedPreferences(app).getString("nachname", ""));
        assertEquals(app.getString(R.string.angemeldet),
                ((TextView) akt.mNavigationDrawerFragment.getView().findViewById(R.id.drawer_header)).getText().toString());
        // the backend's answer to the device details: the customer's data
        assertEquals("anna.muster@example.at", UserUtils.email);
        assertEquals("anna.muster@example.at", PreferenceManager.getDefaultSharedPreferences(app).getString("email", ""));
    }

    @Test
    public void bridgeGeschaeftsfallAbschlussDeliversTicketsAndInvoice() throws Exception {
        // Gives the data directory 500000 free blocks out of 1000000, so a StatFs read of it
        // reports free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnenUndLaden();
        // Closing business case 5001 sets the main action and starts the delivery under the
        // transition progress.
        bridge.setGeschaeftsfallAbschluss(5001);
        assertEquals("Abschluss", DrawerUtil.mainAktion);
        assertTrue(AktuelleStueckeActivity.progressTrans.isShowing());
        CultDbHelper db = new CultDbHelper(app);
        // Waits until the second ticket file exists and no case is pending any more.
        warteBis(() -> new File(app.getFilesDir(), "ticket_5001_1001_2.pkpass").exists() && !db.isAnyGfPending());

        // Both tickets of the case are listed in order, each tied to the performance and to the
        // invoice file of case 5001.
        assertEquals(Arrays.asList("ticket_5001_1001_1.pkpass", "ticket_5001_1001_2.pkpass"), db.getTicketFiles());
        for (String ticket : db.getTicketFiles()) {
            assertEquals("Faust I", db.getVorstellungInfoFromId(db.getVorstellungIdFromTicket(ticket), app).get("vorstellung"));
            assertEquals("rechnung_5001.json", db.getRechnungfileForTicket(ticket));
        }
        JSONObject rechnung = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "rechnung_5001.json").toPath()), "UTF-8"));
        assertEquals(5001, rechnung.getJSONObject("case_details").getInt("GF_SEQ"));
        // The stored invoice carries the case number and two hausPreisInfo entries.
        assertEquals(2, rechnung.getJSONObject("hausPreisInfo").length());
    }

    @Test
    public void handleTicketsFalseStopsTheDelivery() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        // The handleTickets preference is switched off before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("handleTickets", false).commit();
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnenUndLaden();
        bridge.setGeschaeftsfallAbschluss(5001);
        assertEquals("Abschluss", DrawerUtil.mainAktion);
        // With delivery off the main action is still set, but no progress appears, and no invoice
        // file or ticket rows are written.
        assertFalse(AktuelleStueckeActivity.progressTrans.isShowing());
        warteBis(() -> true);
        assertFalse(new File(app.getFilesDir(), "rechnung_5001.json").exists());
        assertTrue(new CultDbHelper(app).getTicketFiles().isEmpty());
    }

    @Test
    public void pkpassLinkOfThePageDownloadsTheTicket() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnenUndLaden();
        String pkpass = backend.baseUrl() + "app/pkpass/ticket_5001_1001_2.pkpass";
        // Returning true keeps the WebView from loading the pkpass URL itself; the screen
        // downloads it with a percentage progress.
        assertTrue(client.shouldOverrideUrlLoading(web, pkpass));
        assertTrue(AktuelleStueckeActivity.progressProzent.isShowing());
        assertEquals("Lade Ticket", shadowOf(AktuelleStueckeActivity.progressProzent).getTitle().toString());
        CultDbHelper db = new CultDbHelper(app);
        warteBis(() -> new File(app.getFilesDir(), "ticket_5001_1001_2.pkpass").exists() && !db.isAnyGfPending());
        assertEquals(Collections.singletonList("ticket_5001_1001_2.pkpass"), db.getTicketFiles());
        assertEquals("Faust I", db.getVorstellungInfoFromId(db.getVorstellungIdFromTicket("ticket_5001_1001_2.pkpass"), app).get("vorstellung"));
    }

    @Test
    public void seatingPlanLinkOpensMainActivityOtherLinksStay() {
        oeffnenUndLaden();
        String saalplan = backend.baseUrl() + "app/seating_plan.mc?vorst_num=1001";
        // A seating-plan link leaves this screen. MainActivity starts with CLEAR_TOP and the
        // action SpielplanVonAktuelle, and loads the plan URL in its own WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, saalplan));
        Intent intent = shadowOf(akt).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SpielplanVonAktuelle", intent.getStringExtra("AKTION"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(saalplan, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        String info = backend.baseUrl() + "app/information.md";
        // Other backend pages load in this WebView and start no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, info));
        assertEquals(info, url());
        assertEquals(null, shadowOf(akt).getNextStartedActivity());

        // a foreign page opens in the browser, and one reached by a redirect gets no phone number or e-mail
        String fremd = "https://www.example.org/spielplan.html";
        // A URL outside the backend goes to the system browser through ACTION_VIEW, while this
        // WebView stays on the last page.
        assertTrue(client.shouldOverrideUrlLoading(web, fremd));
        assertEquals(info, url());
        intent = shadowOf(akt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(fremd, intent.getDataString());
        // Finishing the foreign page loads nothing into the WebView, unlike backend pages, which
        // get the injected script.
        geladen(fremd);
        assertEquals(info, url());
        geladen(info);
    }

    @Test
    public void messageLinkLoadsItsPageInTheRunningScreen() {
        oeffnenUndLaden();
        // A message screen is built on its own. Its bridge's msgOpenURL with the target
        // aktuelleStuecke starts this activity.
        MitteilungActivity mitteilung = Robolectric.buildActivity(MitteilungActivity.class, new Intent()
                .putExtra("TITEL", "Neu im Spielplan").putExtra("DATUM", "1.12.2026").putExtra("GUELTIG_BIS", "31.12.2026")
                .putExtra("dbid", "7")).setup().get();
        String seite = start + "&filter_performances_haus_kz=KASI";
        ((MitteilungActivity.WebAppInterface) shadowOf((WebView) mitteilung.findViewById(R.id.mitteilungWebview))
                .getJavascriptInterface("MelberenApp")).msgOpenURL(seite, "aktuelleStuecke");
        Intent intent = shadowOf(mitteilung).getNextStartedActivity();
        assertEquals(AktuelleStueckeActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is handed to the running screen, which loads the link's page in place.
        akt.onNewIntent(intent);
        assertEquals(seite, url());
        geladen(seite);
    }

    private long kalenderMitErlaubnis() {
        // Registers a stub provider with one calendar, grants both calendar permissions, and
        // stores that calendar's id as the only chosen calendar.
        long kalender = CalendarProviderStub.register().addCalendar("anna.muster@example.at", "Privat");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("kalender_wahl_list", Collections.singleton(String.valueOf(kalender))).commit();
        return kalender;
    }

    private List<String> termine() {
        List<String> l = new ArrayList<>();
        // Lists title, location and start millis of every event in the provider as
        // title|location|start.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART},
                null, null, null)) {
            while (c.moveToNext()) {
                l.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2));
            }
        }
        return l;
    }

    private static long wien(String zeit) {
        // Reads a local time in Europe/Vienna, so the expected start matches the time zone passed
        // to the bridge.
        return LocalDateTime.parse(zeit).atZone(ZoneId.of("Europe/Vienna")).toInstant().toEpochMilli();
    }

    private void kalenderEintrag() {
        // Start and end are passed as day.month.year hour:minute text together with a separate
        // time-zone id.
        bridge.setKalenderEintrag("Faust I", "Burgtheater", "25.12.2026 19:30", "25.12.2026 23:00", "Europe/Vienna");
    }

    @Test
    public void bridgeKalenderEintragWritesTheEntryIntoTheChosenCalendar() {
        kalenderMitErlaubnis();
        oeffnenUndLaden();
        kalenderEintrag();
        // With no pref_kalender value stored, the entry goes straight into the chosen calendar.
        assertEquals(Collections.singletonList("Faust I|Burgtheater|" + wien("2026-12-25T19:30")), termine());
    }

    @Test
    public void kalenderSettingFragenQueuesThePerformanceToAsk() {
        kalenderMitErlaubnis();
        // "fragen" defers the entry: nothing is written, the question flag is set, and the
        // performance is queued in parallel lists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", "fragen").commit();
        oeffnenUndLaden();
        kalenderEintrag();
        assertTrue(termine().isEmpty());
        assertTrue(MainActivity.kalenderFrageOffen);
        assertEquals(Collections.singletonList("Faust I"), MainActivity.kalVorstellungList);
        assertEquals(Collections.singletonList("25.12.2026 19:30"), MainActivity.kalBeginnStrList);
        assertEquals(Collections.singletonList("Europe/Vienna"), MainActivity.kalZeitzoneList);

        // a performance is queued once per date, also where its title and that date are queued apart
        bridge.setKalenderEintrag("Maria Stuart", "Burgtheater", "26.12.2026 19:30", "26.12.2026 22:00", "Europe/Vienna");
        bridge.setKalenderEintrag("Faust I", "Burgtheater", "26.12.2026 19:30", "26.12.2026 23:00", "Europe/Vienna");
        kalenderEintrag();
        // Four calls queue three entries; only the exact repeat of the first title and start is
        // dropped.
        assertEquals(Arrays.asList("Faust I", "Maria Stuart", "Faust I"), MainActivity.kalVorstellungList);
        assertEquals(Arrays.asList("25.12.2026 19:30", "26.12.2026 19:30", "26.12.2026 19:30"), MainActivity.kalBeginnStrList);
    }

    @Test
    public void kalenderSettingNieWritesNoEntry() {
        kalenderMitErlaubnis();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", "nie").commit();
        oeffnenUndLaden();
        kalenderEintrag();
        // "nie" neither writes nor queues anything.
        assertTrue(termine().isEmpty());
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
    }

    @Test
    public void bridgeKollisionAsksForPermissionThenShowsTheOverlap() {
        oeffnenUndLaden();
        bridge.prufeKalenderKollision("25.12.2026 19:30", "25.12.2026 23:00", "Europe/Vienna");
        // Without the permission the first check only requests READ_CALENDAR.
        assertTrue(Arrays.asList(shadowOf(akt).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CALENDAR));

        long kalender = kalenderMitErlaubnis();
        ContentValues probe = new ContentValues();
        probe.put(Events.CALENDAR_ID, kalender);
        probe.put(Events.TITLE, "Chorprobe");
        probe.put(Events.DTSTART, wien("2026-12-25T18:00"));
        probe.put(Events.DTEND, wien("2026-12-25T20:00"));
        probe.put(Events.EVENT_TIMEZONE, "Europe/Vienna");
        // The inserted event runs from 18:00 to 20:00 and so overlaps the 19:30 to 23:00 window by
        // 30 minutes.
        app.getContentResolver().insert(Events.CONTENT_URI, probe);
        bridge.prufeKalenderKollision("25.12.2026 19:30", "25.12.2026 23:00", "Europe/Vienna");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.Kollision_gefunden), dialog.getTitle().toString());
        // The dialog names the overlapping event by its title.
        assertEquals("Überschneidung mit Chorprobe", dialog.getMessage().toString());
    }

    @Test
    public void registrationServiceSendsTheTokenOfTheLoggedInCustomer() throws Exception {
        oeffnen();
        Intent[] registrierung = new Intent[1];
        // Opening the screen starts the registration service. The loop takes started services
        // until that one turns up and keeps its intent for the direct starts below.
        warteBis(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(MelberenRegistrationServiceIntent.class.getName())) {
                registrierung[0] = i;
            }
            return registrierung[0] != null;
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // without a customer the token is not sent, and the flag says so (set as if an earlier run had sent it)
        prefs.edit().putBoolean(MelberenRegistrationServiceIntent.SENT_TOKEN_TO_SERVER, true).commit();
        // Run without a login, the service clears the flag, which shows that the token was not
        // sent.
        Robolectric.buildService(MelberenRegistrationServiceIntent.class, registrierung[0]).create().startCommand(0, 1);
        warteBis(() -> !prefs.getBoolean(MelberenRegistrationServiceIntent.SENT_TOKEN_TO_SERVER, true));

        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // After login the same intent runs again, and the flag turns true once the token has been
        // sent.
        Robolectric.buildService(MelberenRegistrationServiceIntent.class, registrierung[0]).create().startCommand(0, 2);
        warteBis(() -> prefs.getBoolean(MelberenRegistrationServiceIntent.SENT_TOKEN_TO_SERVER, false));
        // Reads the token from InstanceID to build the expected backend line.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // The backend logs the login as customer number, device id, token and platform, separated
        // by |.
        assertTrue(backend.lines().contains("login|4711|a1b2c3d4e5f60718|" + token + "|Android"));
        synchronized (backend) {
            // The backend stores the same device id and token with the first customer's first
            // device.
            JSONObject geraet = backend.data().getJSONArray("kunden").getJSONObject(0).getJSONArray("GERAETE").getJSONObject(0);
            assertEquals("a1b2c3d4e5f60718", geraet.getString("device_id"));
            assertEquals(token, geraet.getString("TOKEN"));
        }
    }
}
