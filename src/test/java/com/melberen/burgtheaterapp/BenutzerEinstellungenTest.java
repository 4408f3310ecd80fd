/*
 * Drives the settings screen through the full app start. Each test stores a login or none, opens
 * MainActivity through the launcher intent and waits for the start's backend loads. It then taps
 * the settings entry in the drawer and works on the PreferenceFragment in R.id.container. Changes
 * go through the preferences' change listeners, and the app's dialogs are read and answered
 * through ShadowDialog's latest dialog only. Results are checked in the summaries, the default
 * SharedPreferences, BackendStub's data and request lines, and the calendar provider.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.CancellationSignal;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.melberen.stubs.AndroidKeyStoreStub;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.UserUtils;
import com.melberen.stubs.CalendarProviderStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The settings screen (drawer position 4) with its preferences, dialogs and tasks. */
public class BenutzerEinstellungenTest extends AppTestBase {
    private SharedPreferences prefs;
    /**
     * Set by oeffnen; a test that opens the screen twice continues on the second start's screen
     * and fragment.
     */
    private BenutzerEinstellungen screen;
    private PreferenceFragment frag;

    @Before
    public void frischerStart() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // App statics that AppTestBase does not reset; the harmful-app list is emptied so the
        // virus check finds nothing unless a test sets one.
        BenutzerEinstellungen.calendarAvailable = false;
        CalendarUtil.noKalenderSelected = false;
        SafetyNetClient.setHarmfulApps(Collections.<HarmfulAppsData>emptyList());
    }

    /**
     * Starts the app through its launcher intent and opens the settings from the drawer. With a stored login the start
     * loads the customer's data and the country codes from the backend; the screen opens when they are there.
     */
    private void oeffnen() {
        // The country maps are static and filled during the start; clearing them makes the wait
        // below depend only on this start's load.
        UserUtils.landVorwahlKzMap.clear();
        UserUtils.landVorwahlSelectionMap.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The expected count is read from BackendStub's own 'laender' array, so the wait does not
        // depend on a fixed number.
        int laender = backend.data().optJSONArray("laender").length();
        // Without a login (kundennummer 0) nothing is loaded and the wait ends at once. With a
        // login it ends when every country is in the selection map, e.g. at size 3 for three
        // countries in the data.
        warteBis(() -> UserUtils.kundennummer == 0 || UserUtils.landVorwahlSelectionMap.size() == laender);
        screen = ausDrawer(main, NavigationDrawerFragment.POS_EINSTELLUNGEN, BenutzerEinstellungen.class);
        // Runs pending main-looper work once, because warteBis idles again after its condition
        // holds.
        warteBis(() -> true);
        frag = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container);
    }

    private long kalender() {
        // The permissions are granted before registering; the returned calendar id, as a string,
        // is what kalender_wahl_list stores.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return CalendarProviderStub.register().addCalendar("anna@example.at", "Privat");
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        // Unchecked cast, so a wrong type fails with ClassCastException where the caller assigns
        // the result; an unknown key gives null, which some tests assert.
        return (T) frag.findPreference(key);
    }

    /** Changes a preference as the UI does: through its change listener. */
    private void aendern(String key, Object wert) {
        Preference p = pref(key);
        // The listener alone decides what happens: it may ask first and leave the value unchanged,
        // because no value is stored here. A preference without a listener throws at this call.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, wert);
    }

    private static Dialog dialog() {
        // Always the most recent dialog; meldung, ok and abbrechen act on whichever dialog was
        // opened last.
        return ShadowDialog.getLatestDialog();
    }

    private static String meldung() {
        return ((TextView) dialog().findViewById(R.id.message)).getText().toString();
    }

    private static void ok() {
        dialog().findViewById(R.id.okButton).performClick();
    }

    private static void abbrechen() {
        dialog().findViewById(R.id.cancelButton).performClick();
    }

    private void warteAufMeldung(String text) {
        // The dialog may appear only after a backend answer, so each part is checked for null
        // before the text is compared.
        warteBis(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.message) != null && meldung().equals(text));
    }

    private List<String> termine() {
        List<String> l = new ArrayList<>();
        // Ordered by _ID, so titles come back in the order the entries were written.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE}, null, null, Events._ID)) {
            while (c.moveToNext()) {
                l.add(c.getString(0));
            }
        }
        return l;
    }

    @Test
    public void screenFromDrawerShowsThePreferences() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // The summaries and the country value come from BackendStub's customer data for 4711,
        // which is loaded during the start.
        oeffnen();
        assertEquals("<", ((TextView) screen.findViewById(R.id.beenden)).getText().toString());
        assertEquals(app.getString(R.string.einstellungen), ((TextView) screen.findViewById(R.id.ab_akt_aktion)).getText().toString());
        // FLAG_SECURE is a bit in the window flags, so it is tested by masking.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ListView lv = frag.getView().findViewById(android.R.id.list);
        assertTrue(lv.getCount() > 20);
        assertEquals("4711", pref("pref_knr").getSummary().toString());
        assertFalse(pref("pref_knr").isEnabled());
        assertEquals("Anna", pref("pref_vorname").getSummary().toString());
        assertEquals("Herrengasse 7/3", pref("pref_str").getSummary().toString());
        ListPreference land = pref("pref_landVorwahl1");
        assertEquals("+43", land.getSummary().toString());
        assertEquals("43 (Österreich)", land.getValue());
        // One list entry per country in the backend data.
        assertEquals(backend.data().optJSONArray("laender").length(), land.getEntries().length);
        assertNull(pref("pref_vibrate"));
        // The '<' view ends the screen.
        screen.findViewById(R.id.beenden).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userDataChangeIsConfirmedSentAndShown() throws Exception {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        aendern("pref_email", "t.berger@example.com");
        // The change asks for confirmation first; the new value only arrives after ok and the
        // backend round trip.
        assertEquals(String.format(app.getString(R.string.aendernAuf), app.getString(R.string.e_mail), "t.berger@example.com"), meldung());
        ok();
        warteBis(() -> "t.berger@example.com".equals(UserUtils.email));
        assertEquals("t.berger@example.com", pref("pref_email").getSummary().toString());
        assertEquals("t.berger@example.com", prefs.getString("email", ""));
        // The backend object is locked while its data is read, since request threads may change
        // it; index 1 of 'kunden' holds customer 4712 in this data.
        synchronized (backend) {
            assertEquals("t.berger@example.com", backend.data().getJSONArray("kunden").getJSONObject(1).getString("EMAIL"));
        }
    }

    @Test
    public void countryCodeAndPhoneNumberChange() {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        ListPreference land = pref("pref_landVorwahl1");
        assertTrue(Arrays.asList(land.getEntries()).contains("49 (Deutschland)"));
        assertEquals("43 (Österreich)", land.getValue());
        // Choosing '49 (Deutschland)' yields landVorwahlTel1 '+49' and the country letter 'D' once
        // the backend has answered.
        aendern("pref_landVorwahl1", "49 (Deutschland)");
        ok();
        warteBis(() -> "+49".equals(UserUtils.landVorwahlTel1));
        assertEquals("+49", land.getSummary().toString());
        assertEquals("D", UserUtils.landKzVorwahlTel1);
        aendern("pref_tel1", "5550001");
        ok();
        warteBis(() -> UserUtils.tel1 == 5550001L);
        assertEquals("5550001", pref("pref_tel1").getSummary().toString());
        // Changing only the number keeps the stored prefix vorwahlTel1 at 676.
        assertEquals(676L, UserUtils.vorwahlTel1);
    }

    @Test
    public void userDataRefusedByBackendKeepsTheOldValue() throws Exception {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        aendern("pref_plz", "12");
        ok();
        // The two-digit postcode is refused with this message; the summary, the preferences and
        // the backend data all keep '1080'.
        warteAufMeldung("Die Postleitzahl muss aus 4 oder 5 Ziffern bestehen.");
        assertEquals("1080", pref("pref_plz").getSummary().toString());
        assertEquals("1080", prefs.getString("plz", ""));
        synchronized (backend) {
            assertEquals("1080", backend.data().getJSONArray("kunden").getJSONObject(1).getString("PLZ"));
        }
    }

    @Test
    public void offlineNeitherDataChangeNorLogout() {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        // A null active network counts as offline, so both the change and the logout show a
        // message and change nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        aendern("pref_ort", "Graz");
        assertEquals(app.getString(R.string.BenutzerdatenAendernNichtMoeglich), meldung());
        screen.findViewById(R.id.abmeldenButton).performClick();
        assertEquals(app.getString(R.string.AbmeldenNichtMoeglich), meldung());
        assertEquals("Wien", pref("pref_ort").getSummary().toString());
        assertEquals(4712, UserUtils.kundennummer);
    }

    @Test
    public void logoutThroughBoundPushService() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // Card data is stored before the start so that the logout can be checked to wipe it.
        prefs.edit().putBoolean("kkAvail", true).putString("kkJsonStr", "{\"karte\":1}").commit();
        PushService dienst = Robolectric.setupService(PushService.class);
        // Binding to PushService hands out this service's binder, so the screen's logout runs
        // through the bound service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), dienst.onBind(null));
        oeffnen();
        screen.findViewById(R.id.abmeldenButton).performClick();
        // A customer with stored card data gets the card notice added after a newline.
        assertEquals(app.getString(R.string.abmeldenInfo) + "\n" + app.getString(R.string.abmeldenKKInfo), meldung());
        ok();
        warteBis(() -> !DrawerUtil.loggedIn);
        // BackendStub records each request as a line; the logout line joins type, customer number
        // and device id with '|'.
        assertTrue(backend.lines().contains("logout|4711|" + DeviceUtils.getDeviceId(app)));
        assertEquals(0, UserUtils.kundennummer);
        assertEquals(0, prefs.getLong("kundennummer", 0));
        assertFalse(prefs.getBoolean("kkAvail", true));
        assertEquals("", prefs.getString("kkJsonStr", ""));
    }

    @Test
    public void logoutAsksAboutTheAppsCalendarEntriesNeinDeletesThem() {
        long kal = kalender();
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        prefs.edit().putStringSet("kalender_wahl_list", Collections.singleton(String.valueOf(kal))).commit();
        oeffnen();
        // With one chosen calendar the entry is written at once, so the logout has an app entry to
        // ask about.
        CalendarUtil.macheKalenderEintragLautEinstellungen(screen, "Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30",
                "Europe/Vienna", screen, false);
        assertEquals(1, termine().size());
        screen.findViewById(R.id.abmeldenButton).performClick();
        ok();
        assertEquals(app.getString(R.string.kalenderEintraegeLoeschenFrage), meldung());
        // The cancel button of the second question deletes the entries both from the provider and
        // from the app's id table.
        abbrechen();
        assertTrue(termine().isEmpty());
        assertTrue(new CultDbHelper(app).getCalendarEntryIds().isEmpty());
        // The logout itself then finishes in the background.
        warteBis(() -> UserUtils.kundennummer == 0);
    }

    @Test
    public void logoutHiddenForGuestsAndInactiveDuringMaintenance() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // In maintenance mode the logout view shows the maintenance text and has no click
        // listener.
        prefs.edit().putBoolean("WartungAktiv", true).commit();
        oeffnen();
        TextView abmelden = screen.findViewById(R.id.abmeldenButton);
        assertEquals(app.getString(R.string.AbmeldenWartung), abmelden.getText().toString());
        assertFalse(abmelden.hasOnClickListeners());
        // Second start without a login: the logout view is gone and the user data cannot be
        // edited.
        UserUtils.clearUserData(app);
        oeffnen();
        assertEquals(View.GONE, screen.findViewById(R.id.abmeldenButton).getVisibility());
        assertFalse(pref("pref_vorname").isEnabled());
    }

    @Test
    public void choosingACalendarWritesTheQueuedEntries() {
        long kal = kalender();
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnen();
        // No calendar is chosen yet, so the entry is queued in MainActivity's static lists and
        // noKalenderSelected is set instead of writing.
        CalendarUtil.macheKalenderEintragLautEinstellungen(screen, "Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30",
                "Europe/Vienna", screen, false);
        assertTrue(CalendarUtil.noKalenderSelected);
        MultiSelectListPreference wahl = pref("kalender_wahl_list");
        assertEquals(Collections.singletonList("Privat"), Arrays.asList(wahl.getEntries()));
        // Choosing the calendar writes the queued entry and empties the queues.
        aendern("kalender_wahl_list", new HashSet<>(Collections.singleton(String.valueOf(kal))));
        assertEquals(Collections.singletonList("Faust I"), termine());
        assertEquals(Collections.singleton(String.valueOf(kal)), prefs.getStringSet("kalender_wahl_list", null));
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
        assertTrue(MainActivity.kalUnterdrueckeZeitList.isEmpty());
    }

    @Test
    public void queuedQuestionsAreAskedOneByOne() {
        long kal = kalender();
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // Two entries are queued before the start. After a calendar is chosen, each question
        // appears only once the previous one is answered.
        CalendarUtil.kalenderEintragVormerken("Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30", "Europe/Vienna", false);
        CalendarUtil.kalenderEintragVormerken("Nathan der Weise", "Burgtheater", "8.1.2027 19:30", "8.1.2027 22:30", "Europe/Vienna", false);
        oeffnen();
        aendern("kalender_wahl_list", new HashSet<>(Collections.singleton(String.valueOf(kal))));
        assertEquals(String.format(app.getString(R.string.InKalenderEintragenFrage), "Faust I", "24.12.2026", "19:30"), meldung());
        ok();
        assertEquals(String.format(app.getString(R.string.InKalenderEintragenFrage), "Nathan der Weise", "8.1.2027", "19:30"), meldung());
        // Cancelling the second question drops that entry, so only the first is written and no
        // question stays open.
        abbrechen();
        assertEquals(Collections.singletonList("Faust I"), termine());
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
        assertFalse(MainActivity.kalenderFrageOffen);
    }

    @Test
    public void switchingFromNieAddsMissingEntriesForTheTickets() throws Exception {
        long kal = kalender();
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // a delivered ticket of business case 5001 in the database (as DownloadTicketBatchTask stores it)
        String datum = ZonedDateTime.of(LocalDate.now(ZoneId.of("Europe/Vienna")).plusDays(10), LocalTime.of(19, 30),
                ZoneId.of("Europe/Vienna")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX"));
        CultDbHelper db = new CultDbHelper(app);
        // The JSON has unquoted keys and values, which org.json accepts.
        db.addRechnung("rechnung_5001.json", new JSONObject("{case_details: {GF_SEQ: 5001}}"));
        // The ticket is tied to the invoice by its file name; the entry title later joins the
        // performance name with the business case number 5001.
        db.setTicketGeladen("ticket_5001_1001_1.pkpass", new JSONObject("{eventTicket: {headerFields: [{key: datum, value: '" + datum
                + "'}], primaryFields: [{key: vorstellung, value: 'Faust I'}], secondaryFields: [{key: haus, value: Burgtheater}]}}"),
                "rechnung_5001.json");
        prefs.edit().putString("pref_kalender", "nie").putStringSet("kalender_wahl_list", Collections.singleton(String.valueOf(kal))).commit();
        oeffnen();
        // Switching from 'nie' to 'immer' offers to add entries for the stored tickets; ok writes
        // one entry per ticket.
        aendern("pref_kalender", "immer");
        assertEquals(app.getString(R.string.moechtenSieKalendereintraegeNachtragen), meldung());
        ok();
        assertEquals(Collections.singletonList("Faust I " + app.getString(R.string.Geschaeftsfall) + " 5001"), termine());
        Dialog vorher = dialog();
        // Switching again opens no new dialog, because this ticket's entry exists; the latest
        // dialog is still the same object.
        aendern("pref_kalender", "immer");
        assertTrue("no second offer once the entry is there", dialog() == vorher);
    }

    @Test
    public void presaleBoxAndMissingCalendars() {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        ListPreference verhalten = pref("pref_kalender");
        // Without any calendar the behaviour is 'nie', and both calendar preferences are disabled.
        assertEquals("nie", verhalten.getValue());
        assertFalse(verhalten.isEnabled());
        assertFalse(pref("pref_vorverkauf_termine").isEnabled());

        // Second start with a calendar: the calendar choice stays disabled until presale dates are
        // switched on.
        kalender();
        prefs.edit().putString("pref_kalender", "nie").commit();
        oeffnen();
        assertFalse(pref("kalender_wahl_list").isEnabled());
        aendern("pref_vorverkauf_termine", true);
        assertTrue(pref("kalender_wahl_list").isEnabled());
    }

    @Test
    public void creditCardDataClearedOnlyAfterJa() {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        prefs.edit().putBoolean("kkAvail", true).putString("kkJsonStr", "{\"karte\":1}").putBoolean("pref_kreditkarte", true).commit();
        oeffnen();
        CheckBoxPreference karte = pref("pref_kreditkarte");
        // With card data stored, the card preference is shown and the mandate preference is not.
        assertNull(pref("pref_einzieher"));
        // Unchecking asks first; cancel keeps the box checked and the stored card data.
        karte.performClick(frag.getPreferenceScreen());
        assertEquals(app.getString(R.string.KreditkartendatenLoeschen), meldung());
        abbrechen();
        assertTrue(karte.isChecked());
        assertTrue(prefs.getBoolean("kkAvail", false));
        karte.performClick(frag.getPreferenceScreen());
        ok();
        assertFalse(karte.isChecked());
        assertFalse(prefs.getBoolean("kkAvail", true));
        assertEquals("", prefs.getString("kkJsonStr", null));
    }

    @Test
    public void directDebitCustomerSeesTheMandateInsteadOfTheCard() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnen();
        // For customer 4711 the mandate preference replaces the card preference, and the section
        // title changes to match.
        assertNull(pref("pref_kreditkarte"));
        assertNotNull(pref("pref_einzieher"));
        assertEquals(app.getString(R.string.Einziehungsauftrag), pref("pref_key_kreditkarte_settings").getTitle().toString());
    }

    @Test
    public void bonusPointsFromBackend() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnen();
        pref("pref_bonuspunkte").performClick(frag.getPreferenceScreen());
        // The balance 1250 comes from BackendStub's data for customer 4711; the dialog also shows
        // the customer number.
        warteAufMeldung(String.format(app.getString(R.string.AktuellerBonuspunktestand), 1250));
        assertEquals(app.getString(R.string.KundennummerLabel, "4711"), ((TextView) dialog().findViewById(R.id.kundennummer)).getText().toString());
    }

    @Test
    public void bonusPointsWithoutCard() {
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        pref("pref_bonuspunkte").performClick(frag.getPreferenceScreen());
        // Customer 4712 has no card, so the dialog says so instead of showing a balance.
        warteAufMeldung(app.getString(R.string.NochKeineBundestheaterCard));
    }

    @Test
    public void virusCheckListsHarmfulApps() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnen();
        pref("pref_virencheck").performClick(frag.getPreferenceScreen());
        warteAufMeldung(app.getString(R.string.KeineGefaehrlichenApps));
        // With one harmful app, the result lists its package name on a new line after the heading
        // text.
        SafetyNetClient.setHarmfulApps(Collections.singletonList(new HarmfulAppsData("com.example.schadsoftware", new byte[0], 1)));
        pref("pref_virencheck").performClick(frag.getPreferenceScreen());
        warteAufMeldung(app.getString(R.string.GefaehrlicheApps) + "\ncom.example.schadsoftware");
    }

    @Test
    public void fingerprintLock() {
        // The key store and fingerprint hardware with one enrolled finger offer the fingerprint
        // lock and hide the code lock.
        AndroidKeyStoreStub.register();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        assertNull(pref("pref_code"));
        CheckBoxPreference fingerabdruck = pref("pref_fingerprint");
        aendern("pref_fingerprint", true);
        assertTrue(fingerabdruck.isChecked());
        assertTrue(prefs.getBoolean("checkFingerprint", false));
        // switching off needs the finger: a wrong one keeps the lock, the right one switches it off
        aendern("pref_fingerprint", false);
        assertEquals(app.getString(R.string.BitteIdentifizierenFingerabdruck), meldung());
        // A failed match leaves the lock on, so a new switch-off attempt is made for the
        // successful match.
        fm.authenticationFails();
        assertTrue(prefs.getBoolean("checkFingerprint", false));
        aendern("pref_fingerprint", false);
        fm.authenticationSucceeds();
        assertFalse(fingerabdruck.isChecked());
        assertFalse(prefs.getBoolean("checkFingerprint", true));
    }

    @Test
    public void codeLockWhereThereIsNoFingerprintHardware() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        anmelden(4712, "B2M8Q4", "Thomas", "Berger");
        oeffnen();
        // Without fingerprint hardware the code lock is offered instead.
        assertNull(pref("pref_fingerprint"));
        CheckBoxPreference code = pref("pref_code");
        aendern("pref_code", true);
        ((TextView) dialog().findViewById(R.id.input)).setText("1234");
        ((TextView) dialog().findViewById(R.id.input2)).setText("1234");
        // Both inputs hold the same code; it is stored as its SHA-1 hash.
        ok();
        assertTrue(code.isChecked());
        assertEquals(EncryptUtil.getSha1("1234"), prefs.getString("checkCodeStr", ""));

        aendern("pref_code", false);
        assertEquals(app.getString(R.string.CodeEingebenUmAuszuschalten), meldung());
        ((TextView) dialog().findViewById(R.id.input)).setText("9999");
        ok();
        // A wrong code shows CodeUngueltig and keeps the lock on.
        assertEquals(app.getString(R.string.CodeUngueltig), meldung());
        assertTrue(code.isChecked());
        assertTrue(prefs.getBoolean("checkCode", false));

        aendern("pref_code", false);
        ((TextView) dialog().findViewById(R.id.input)).setText("1234");
        // The right code switches the lock off and clears the stored hash to an empty string.
        ok();
        assertFalse(code.isChecked());
        assertFalse(prefs.getBoolean("checkCode", true));
        assertEquals("", prefs.getString("checkCodeStr", null));
    }

    @Test
    public void fontSizeChangesTheScreenLive() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        oeffnen();
        // scaledDensity turns sp into pixels. 'amGroessten' gives 30 sp for the back view and 24
        // sp for the logout view and preference titles, i.e. 30 and 24 pixels at scaledDensity
        // 1.0.
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        aendern("pref_schriftgroesse", "amGroessten");
        assertEquals(30 * sp, ((TextView) screen.findViewById(R.id.beenden)).getTextSize(), 0.01);
        assertEquals(24 * sp, ((TextView) screen.findViewById(R.id.abmeldenButton)).getTextSize(), 0.01);
        // A row view built after the change is checked too, so new rows pick up the new size.
        View zeile = pref("pref_vorname").getView(null, frag.getView().findViewById(android.R.id.list));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()),
                ((TextView) zeile.findViewById(android.R.id.title)).getTextSize(), 0.01);
    }
}
