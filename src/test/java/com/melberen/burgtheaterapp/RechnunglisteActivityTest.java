/*
 * Robolectric tests for the invoice list under an Austrian German locale, with the device clock
 * set to Vienna and printing routed to a stub. Each test logs a customer in, starts MainActivity,
 * and lets GfTask store chosen business cases from the test backend as invoice files. The tests
 * then open the list through the drawer and check rows, month paging, sorting, the filter dialog
 * and the opened invoice. Both the opened invoice and the print page are checked, along with edge
 * cases of dates, payments, file handles and multi-byte text. Static venue lists, print jobs and
 * the default time zone are shared across tests, so they are reset around each one.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.print.PrintAttributes;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.RechnungFilter;
import com.melberen.stubs.PrintManagerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

/** Meine Rechnungen (drawer position 10) with the invoices that the app's delivery (GfTask) stored from the backend. */
@Config(qualifiers = "de-rAT", shadows = PrintManagerStub.class)
public class RechnunglisteActivityTest extends AppTestBase {
    /**
     * Zone in which delivery dates are built and in which the device runs, so month and day
     * boundaries are predictable.
     */
    private static final ZoneId WIEN = ZoneId.of("Europe/Vienna");
    /**
     * Default zone before the test, put back afterwards so later tests in the same JVM see the
     * original zone.
     */
    private TimeZone zoneVorher;
    private MainActivity main;

    /**
     * Static state (RechnungFilter's venue list, recorded print jobs) survives between tests in
     * one process, so it is cleared before each one.
     */
    @Before
    public void geraetInWien() {
        zoneVorher = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(WIEN));
        RechnungFilter.spielstaetten.clear();
        PrintManagerStub.clear();
    }

    @After
    public void zoneZurueck() {
        TimeZone.setDefault(zoneVorher);
    }

    /** Logs the customer in and starts the app (MainActivity fills the venues from the backend). */
    private void starten(long knr, String code, String vorname, String nachname) {
        // Only the login happens here; the database is opened and closed next so it already exists
        // before the activity starts.
        anmelden(knr, code, vorname, nachname);
        // the database exists from an earlier start: the test's look into it must not race the app creating it
        new CultDbHelper(app).getWritableDatabase().close();
        // setup() drives create, start and resume, so MainActivity begins its backend calls here.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The filter dialog's venue spinner is sized from this static list, so tests wait until it
        // holds more than one entry.
        warteBis(() -> MainFilter.spielstaetten.size() > 1);
    }

    /** The backend's business case gf, bought at kauf (Vienna), delivered by GfTask as after a purchase. */
    private void liefern(int gf, LocalDateTime kauf) throws Exception {
        // Scans all cases and keeps the last one whose GF_SEQ matches; with no match fall stays
        // null and the put below throws NullPointerException.
        JSONObject fall = null;
        for (int i = 0; i < backend.data().getJSONArray("geschaeftsfaelle").length(); i++) {
            JSONObject f = backend.data().getJSONArray("geschaeftsfaelle").getJSONObject(i);
            fall = f.getInt("GF_SEQ") == gf ? f : fall;
        }
        // Changes the backend's data in place, so the delivery below receives this purchase time
        // as epoch seconds of the Vienna local time.
        fall.put("DATUM", kauf.atZone(WIEN).toEpochSecond());
        // Read before delivery, because the wait below treats the invoice as complete once this
        // many ticket names are stored for it.
        int tickets = fall.getJSONArray("tickets").length();
        // GfTask runs asynchronously; nothing is guaranteed stored when execute returns.
        new GfTask(gf, true, false, false, main, main, PushService.appBase, false, null, "", "", true, true).execute("");
        CultDbHelper db = new CultDbHelper(app);
        // The helper is opened separately from the app's own, and the condition is polled until
        // the invoice file has all its tickets recorded.
        warteBis(() -> db.getTicketnamesForRechnung(GfTask.getRechnungFile(gf)).size() == tickets);
        db.close();
    }

    private RechnunglisteActivity oeffnen() {
        // Opens the list the way a user does, through the drawer position for invoices.
        RechnunglisteActivity liste = ausDrawer(main, NavigationDrawerFragment.POS_RECHNUNGEN, RechnunglisteActivity.class);
        geladen(liste);
        return liste;
    }

    /** Waits for the list tasks: their progress dialog closes when the list is shown. */
    private static void geladen(RechnunglisteActivity liste) {
        // The list tasks show a progress dialog until the rows are set, so a closed dialog means
        // the adapter holds the current rows.
        warteBis(() -> !liste.progress.isShowing());
    }

    private static ListView listView(RechnunglisteActivity liste) {
        return liste.findViewById(R.id.rechnungListe);
    }

    /** The rows as the adapter shows them: "number date". */
    private static List<String> zeilen(RechnunglisteActivity liste) {
        // Builds rows with a null convertView, so every row is freshly bound by the adapter and
        // not taken from recycled views on screen.
        ListView lv = listView(liste);
        List<String> zeilen = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View zeile = lv.getAdapter().getView(i, null, lv);
            zeilen.add(text(zeile, R.id.nr) + " " + text(zeile, R.id.datum));
        }
        return zeilen;
    }

    /**
     * Linear scan by invoice number; the error message lists all rows so a failed lookup shows
     * what was there.
     */
    private static int position(RechnunglisteActivity liste, String nr) {
        ListView lv = listView(liste);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text(lv.getAdapter().getView(i, null, lv), R.id.nr).equals(nr)) {
                return i;
            }
        }
        throw new AssertionError(nr + " nicht in " + zeilen(liste));
    }

    private static int stil(RechnunglisteActivity liste, String nr) {
        ListView lv = listView(liste);
        // Returns Typeface.NORMAL or BOLD from the number cell, which the list uses to mark new
        // invoices.
        return ((TextView) lv.getAdapter().getView(position(liste, nr), null, lv).findViewById(R.id.nr)).getTypeface().getStyle();
    }

    /** Taps the row as the list does: with the adapter's item id. */
    private static void tippe(RechnunglisteActivity liste, String nr) {
        ListView lv = listView(liste);
        int i = position(liste, nr);
        // Passing the adapter's own item id matters because the list's click handler receives it
        // as an argument.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Dialog filterDialog(RechnunglisteActivity liste) {
        // The magnifier icon opens the filter dialog; the newest dialog shown is taken as that
        // one.
        liste.findViewById(R.id.lupe_icon).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void waehle(Dialog dialog, int spinnerId, String wert) {
        Spinner spinner = dialog.findViewById(spinnerId);
        @SuppressWarnings("unchecked") ArrayAdapter<String> werte = (ArrayAdapter<String>) spinner.getAdapter();
        // Selects by the adapter's position for the label; a label not in the adapter gives
        // position -1.
        spinner.setSelection(werte.getPosition(wert));
    }

    private Intent geoeffnet(RechnunglisteActivity liste, String nr) {
        tippe(liste, nr);
        // Takes the next started intent and checks its target; with no started activity the
        // getComponent call fails.
        Intent intent = shadowOf(liste).getNextStartedActivity();
        assertEquals(RechnungAnzeigeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String beginn(int vorstNum) throws Exception {
        for (int i = 0; i < backend.data().getJSONArray("vorstellungen").length(); i++) {
            JSONObject v = backend.data().getJSONArray("vorstellungen").getJSONObject(i);
            if (v.getInt("VORST_NUM") == vorstNum) {
                // Formats BEGINN as the invoice prints it: day and month without leading zeros,
                // then a 24-hour time.
                return LocalDateTime.parse(v.getString("BEGINN")).format(DateTimeFormatter.ofPattern("d.M.yyyy HH:mm"));
            }
        }
        throw new AssertionError(vorstNum);
    }

    @Test
    public void listeZeigtDenAeltestenMonatSortiertBlaettertUndSortiertNachKoepfen() throws Exception {
        // Two invoices fall in one month and one in the next, while the current month has none.
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        liefern(5002, LocalDateTime.of(2025, 3, 5, 18, 40));
        liefern(5003, LocalDateTime.of(2025, 4, 2, 9, 5));
        RechnunglisteActivity liste = oeffnen();
        TextView monat = liste.findViewById(R.id.gewaehlterMonat);
        View links = liste.findViewById(R.id.monatLinks);
        View rechts = liste.findViewById(R.id.monatRechts);

        // the current month has no invoice: the list opens at the oldest month, sorted by date
        assertEquals("März 2025", monat.getText().toString());
        // Rows are sorted by ascending date, so the earlier day comes first even though its case
        // number is higher.
        assertEquals(Arrays.asList("R-2025-5002 5.3.2025", "R-2025-5001 20.3.2025"), zeilen(liste));
        // An invoice bought well before now is shown in normal type.
        assertEquals(Typeface.NORMAL, stil(liste, "R-2025-5001"));
        // At the oldest month the left arrow is GONE, while the right arrow stays VISIBLE because
        // a later month exists.
        assertEquals(View.GONE, links.getVisibility());
        assertEquals(View.VISIBLE, rechts.getVisibility());

        // The number header sorts by invoice number ascending, which reverses the date order here.
        liste.findViewById(R.id.nrHead).performClick();
        assertEquals(Arrays.asList("R-2025-5001 20.3.2025", "R-2025-5002 5.3.2025"), zeilen(liste));
        // The date header brings back date order.
        liste.findViewById(R.id.datumHead).performClick();
        assertEquals(Arrays.asList("R-2025-5002 5.3.2025", "R-2025-5001 20.3.2025"), zeilen(liste));

        // Paging loads the next month through the list tasks, so the progress dialog is awaited
        // again.
        rechts.performClick();
        geladen(liste);
        assertEquals("April 2025", monat.getText().toString());
        assertEquals(Collections.singletonList("R-2025-5003 2.4.2025"), zeilen(liste));
        assertEquals(View.VISIBLE, links.getVisibility());
        // At the newest month the right arrow becomes INVISIBLE, not GONE as the left one is at
        // the oldest month.
        assertEquals(View.INVISIBLE, rechts.getVisibility());

        links.performClick();
        geladen(liste);
        assertEquals("März 2025", monat.getText().toString());
        assertEquals(2, zeilen(liste).size());
    }

    @Test
    public void filterDialogWaehltSpielstaetteUndMonatSchliesstUndSetztZurueck() throws Exception {
        // Same three invoices: two months with invoices, so the month spinner holds exactly two
        // entries.
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        liefern(5002, LocalDateTime.of(2025, 3, 5, 18, 40));
        liefern(5003, LocalDateTime.of(2025, 4, 2, 9, 5));
        RechnunglisteActivity liste = oeffnen();
        TextView kriterien = liste.findViewById(R.id.suchKriterien);

        Dialog dialog = filterDialog(liste);
        Spinner spielstaetten = dialog.findViewById(R.id.spielstaettenSpinner);
        // The venue spinner shows every entry of MainFilter's static list, with the all-venues
        // label selected first.
        assertEquals(MainFilter.spielstaetten.size(), spielstaetten.getAdapter().getCount());
        assertEquals(app.getString(R.string.Alle), spielstaetten.getSelectedItem());
        Spinner monate = dialog.findViewById(R.id.monatSpinner);
        // The month spinner starts at the month the list currently shows.
        assertEquals("März 2025", monate.getSelectedItem());
        assertEquals(2, monate.getAdapter().getCount());
        waehle(dialog, R.id.spielstaettenSpinner, "Akademietheater");
        waehle(dialog, R.id.monatSpinner, "April 2025");
        // OK applies both choices, closes the dialog and reloads the list.
        dialog.findViewById(R.id.okButton).performClick();
        geladen(liste);
        assertFalse(dialog.isShowing());
        assertEquals("April 2025", ((TextView) liste.findViewById(R.id.gewaehlterMonat)).getText().toString());
        // The criteria line names the chosen venue; the April invoice is the only one left.
        assertEquals("Akademietheater", kriterien.getText().toString());
        assertEquals(Collections.singletonList("R-2025-5003 2.4.2025"), zeilen(liste));

        dialog = filterDialog(liste);
        // Reopening keeps the last applied venue.
        assertEquals("Akademietheater", ((Spinner) dialog.findViewById(R.id.spielstaettenSpinner)).getSelectedItem());
        waehle(dialog, R.id.spielstaettenSpinner, "Burgtheater");
        // The close cross drops the unapplied change: criteria and rows stay as before.
        dialog.findViewById(R.id.closeX).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Akademietheater", kriterien.getText().toString());
        assertEquals(Collections.singletonList("R-2025-5003 2.4.2025"), zeilen(liste));

        dialog = filterDialog(liste);
        // Cancel resets the filter and returns to the oldest month with empty criteria.
        dialog.findViewById(R.id.cancelButton).performClick();
        geladen(liste);
        assertEquals("März 2025", ((TextView) liste.findViewById(R.id.gewaehlterMonat)).getText().toString());
        assertEquals("", kriterien.getText().toString());
        List<String> zeilen = zeilen(liste);
        // Sorted before comparing, because only the rows after the reset are checked here, not
        // their order.
        Collections.sort(zeilen);
        assertEquals(Arrays.asList("R-2025-5001 20.3.2025", "R-2025-5002 5.3.2025"), zeilen);
    }

    @Test
    public void suchbegriffFindetRechnungUeberDenAutor() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        liefern(5002, LocalDateTime.of(2025, 3, 5, 18, 40));
        RechnunglisteActivity liste = oeffnen();

        Dialog dialog = filterDialog(liste);
        ((EditText) dialog.findViewById(R.id.suchbegriffText)).setText("lessing");
        dialog.findViewById(R.id.okButton).performClick();
        geladen(liste);
        // Nathan der Weise (5002) is by Gotthold Ephraim Lessing; its title does not hold the term
        assertEquals(Collections.singletonList("R-2025-5002 5.3.2025"), zeilen(liste));
        // The criteria line shows the search term as typed.
        assertEquals("lessing", ((TextView) liste.findViewById(R.id.suchKriterien)).getText().toString());
    }

    @Test
    public void zeileOeffnetRechnungMitZeilenJeVorstellungUndPreisSteuerUndZahlungen() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        liefern(5002, LocalDateTime.of(2025, 3, 5, 18, 40));
        RechnunglisteActivity liste = oeffnen();

        Intent intent = geoeffnet(liste, "R-2025-5002");
        // The display activity gets all of its data through 21 extras, including the invoice file
        // name and date.
        assertEquals(21, intent.getExtras().size());
        assertEquals("rechnung_5002.json", intent.getStringExtra("FILENAME"));
        assertEquals("5.3.2025", intent.getStringExtra("RDATUM"));
        // RDLISTE holds one entry per line of the invoice; this case has two lines at different
        // prices.
        assertEquals(2, intent.getStringArrayListExtra("RDLISTE").size());
        RechnungAnzeigeActivity anzeige = Robolectric.buildActivity(RechnungAnzeigeActivity.class, intent).setup().get();
        String rechnung = ((TextView) anzeige.findViewById(R.id.rechnungText)).getText().toString();
        // Net is derived from the gross at 13 %: 49 / 1.13 = 43.36 with 5.64 tax, and 35.20 / 1.13
        // = 31.15 with 4.05 tax. The totals add up to 74.51 net, 9.69 tax and 84.20 gross, and the
        // summary line gives no rate.
        for (String teil : new String[]{"Rechnung Nr. R-2025-5002", "Anna Muster\nHerrengasse 7/3\nA 1010 Wien",
                "Kundennummer: 4711, Benutzername: amuster", "Geschäftsfall: 5002, Buchungscode: M3T8P",
                "Nathan der Weise\nAkademietheater, " + beginn(1003),
                "1 Karte(n): netto 43,36 €, MwSt. 13 % 5,64 €, gesamt 49 €",
                "1 Karte(n): netto 31,15 €, MwSt. 13 % 4,05 €, gesamt 35,20 €",
                "2 Karte(n): netto 74,51 €, MwSt. 9,69 €, gesamt 84,20 €", "Kundenkonto: 84,20 €", "Ermäßigung mit Ausweis"}) {
            assertTrue(teil + " in " + rechnung, rechnung.contains(teil));
        }

        // two seats of one performance at the same price make one line
        intent = geoeffnet(liste, "R-2025-5001");
        // Payment types come as a list; this case was paid by card only.
        assertEquals(Collections.singletonList("Kreditkarte"), intent.getStringArrayListExtra("ZAHLARTLISTE"));
        rechnung = ((TextView) Robolectric.buildActivity(RechnungAnzeigeActivity.class, intent).setup().get()
                .findViewById(R.id.rechnungText)).getText().toString();
        // 118 / 1.13 = 104.42 net and 13.58 tax for the two seats together.
        assertTrue(rechnung, rechnung.contains("Faust I\nBurgtheater, " + beginn(1001)
                + "\n2 Karte(n): netto 104,42 €, MwSt. 13 % 13,58 €, gesamt 118 €"));
    }

    @Test
    public void letzteRechnungDruckenFuerVerkaufsfuehrungDrucktUeberDenPrintManager() throws Exception {
        // A different customer, whose data makes the print button appear after the device details
        // arrive.
        starten(4713, "C5R1W7", "Lena", "Hofer");
        // as after the login: the device details bring the sales-staff flag
        DeviceUtils.sendDeviceDetails(app, PushService.appBase, "BurgtheaterAPP", "", NavigationDrawerActivity.userAgentStr, "1.0", false);
        liefern(5005, LocalDateTime.of(2025, 12, 8, 21, 10));
        TicketlisteActivity tickets = ausDrawer(main, NavigationDrawerFragment.POS_KARTEN, TicketlisteActivity.class);
        // The ticket list fills asynchronously; the first row is the delivered case.
        warteBis(() -> tickets.adapter != null && tickets.adapter.getCount() > 0);
        View zeile = tickets.adapter.getView(0, null, tickets.ticketList);
        // The print button starts PrintRechnungActivity for the invoice of this row, by its
        // number.
        zeile.findViewById(R.id.letzteRechnungDruckenButton).performClick();

        Intent intent = shadowOf(tickets).getNextStartedActivity();
        assertEquals(PrintRechnungActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("R-2025-5005", intent.getStringExtra("RECHNUNGSNUMMER"));
        PrintRechnungActivity druck = Robolectric.buildActivity(PrintRechnungActivity.class, intent).setup().get();
        WebView seite = druck.findViewById(R.id.printView);
        // The invoice is loaded as HTML with a base URL; its text is checked directly from the
        // shadow WebView.
        String html = shadowOf(seite).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Kasimir und Karoline") && html.contains("Kreditkarte: 28 €") && html.contains("Mag. Lena Hofer"));
        // No job exists until the page has finished loading.
        assertTrue(PrintManagerStub.auftraege().isEmpty());

        // The shadow WebView does not finish pages itself, so onPageFinished is called by hand to
        // trigger printing.
        shadowOf(seite).getWebViewClient().onPageFinished(seite, null);
        assertEquals(1, PrintManagerStub.auftraege().size());
        assertEquals("Rechnung Nr. R-2025-5005", PrintManagerStub.auftraege().get(0).name);
        // The job is named after the invoice and printed on A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintManagerStub.auftraege().get(0).attribute.getMediaSize());
    }

    @Test
    public void neueRechnungIstFettMarkiert() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        // Bought now in Vienna, so the invoice counts as new.
        LocalDateTime jetzt = LocalDateTime.now(WIEN);
        liefern(5002, jetzt);
        RechnunglisteActivity liste = oeffnen();
        // The invoice number contains the purchase year, so it is built from the same time value.
        assertEquals(Typeface.BOLD, stil(liste, "R-" + jetzt.getYear() + "-5002"));
    }

    @Test
    public void ohneRechnungBleibenMonatUndListeLeer() {
        starten(4711, "A7F3K9", "Anna", "Muster");
        RechnunglisteActivity liste = oeffnen();
        // With no invoices no month is chosen, and both arrows carry no text.
        assertEquals("", ((TextView) liste.findViewById(R.id.gewaehlterMonat)).getText().toString());
        assertEquals("", ((TextView) liste.findViewById(R.id.monatLinks)).getText().toString());
        assertEquals("", ((TextView) liste.findViewById(R.id.monatRechts)).getText().toString());
        assertEquals(0, listView(liste).getAdapter().getCount());
    }

    @Test
    public void rechnungOhneZahlungWirdGelistetAberNichtGeoeffnet() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        String datei = GfTask.getRechnungFile(5001);
        // The stored invoice JSON is read back so that one field can be removed in place.
        JSONObject rechnung = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(datei).toPath()), StandardCharsets.UTF_8));
        rechnung.getJSONObject("case_details").remove("payment");
        // Mode 0 is MODE_PRIVATE and overwrites the file, so the list reads the changed invoice.
        try (FileOutputStream out = app.openFileOutput(datei, 0)) {
            out.write(rechnung.toString().getBytes(StandardCharsets.UTF_8));
        }
        RechnunglisteActivity liste = oeffnen();
        // The invoice is still listed without a payment entry.
        assertEquals(Collections.singletonList("R-2025-5001 20.3.2025"), zeilen(liste));
        tippe(liste, "R-2025-5001");
        // Tapping it starts no activity.
        assertNull(shadowOf(liste).getNextStartedActivity());
    }

    @Test
    public void rechnungKurzNachMitternachtStehtImMonatIhresListendatums() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        // 1.3.2025 00:30 in Vienna is 28.2.2025 23:30 GMT; the list reads DATUM in GMT, so must the month choice
        liefern(5001, LocalDateTime.of(2025, 3, 1, 0, 30));
        RechnunglisteActivity liste = oeffnen();
        // The list date and the chosen month both follow the GMT day, so the invoice appears in
        // the earlier month.
        assertEquals("Februar 2025", ((TextView) liste.findViewById(R.id.gewaehlterMonat)).getText().toString());
        assertEquals(Collections.singletonList("R-2025-5001 28.2.2025"), zeilen(liste));
    }

    @Test
    public void suchbegriffMitLeerzeichenAmEndeFindetDenTitel() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        liefern(5002, LocalDateTime.of(2025, 3, 5, 18, 40));
        RechnunglisteActivity liste = oeffnen();

        Dialog dialog = filterDialog(liste);
        // as the keyboard's word completion leaves it
        ((EditText) dialog.findViewById(R.id.suchbegriffText)).setText("Weise ");
        dialog.findViewById(R.id.okButton).performClick();
        geladen(liste);
        // The trailing space must not stop the title from matching.
        assertEquals(Collections.singletonList("R-2025-5002 5.3.2025"), zeilen(liste));
    }

    /** The descriptors of this process that are open on the file (Linux: /proc/self/fd). */
    private static long offen(File datei) throws Exception {
        // toRealPath resolves links, so it compares equal to what the descriptor links point at.
        Path pfad = datei.toPath().toRealPath();
        // Linux only: every open descriptor of the process appears as a link in this directory.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A descriptor that closes while the listing runs cannot be read; it counts as
                    // not pointing at the file.
                    return Files.readSymbolicLink(fd).equals(pfad);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void listeFilterUndRechnungLassenDieDateiNichtOffen() throws Exception {
        starten(4711, "A7F3K9", "Anna", "Muster");
        // One invoice is delivered, listed, filtered by month and opened in turn.
        liefern(5001, LocalDateTime.of(2025, 3, 20, 10, 15));
        RechnunglisteActivity liste = oeffnen();
        geoeffnet(liste, "R-2025-5001");
        // After listing and opening, no descriptor may remain open on the invoice file.
        assertEquals(0, offen(app.getFileStreamPath(GfTask.getRechnungFile(5001))));
    }

    @Test
    public void umlautAnDerGrenzeZweierBloeckeBleibtGanz() throws Exception {
        starten(4712, "B2M8Q4", "Thomas", "Berger");
        liefern(5004, LocalDateTime.of(2025, 3, 20, 10, 15));
        // the stored invoice, indented so that the street's 'ä' (two bytes) starts on the last byte of the first 1024
        File datei = app.getFileStreamPath(GfTask.getRechnungFile(5004));
        String inhalt = new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8);
        // Byte offset of the first ä in UTF-8, which can differ from its character index when
        // earlier characters are multi-byte.
        int ae = inhalt.substring(0, inhalt.indexOf("ä")).getBytes(StandardCharsets.UTF_8).length;
        // Replaces the leading brace with a brace plus 1023 - ae spaces. The ä then starts at 1 +
        // (1023 - ae) + (ae - 1) = 1023, the last byte of the first 1024. If ae is above 1023,
        // nCopies throws.
        Files.write(datei.toPath(), ("{" + String.join("", Collections.nCopies(1023 - ae, " "))
                + inhalt.substring(1)).getBytes(StandardCharsets.UTF_8));
        RechnunglisteActivity liste = oeffnen();
        // ADR1 carries the street, which must come through with its ä whole.
        assertEquals("Josefstädter Straße 21", geoeffnet(liste, "R-2025-5004").getStringExtra("ADR1"));
    }
}
