/*
 * Drives CalendarUtil against a registered calendar-provider stub, with both calendar permissions
 * granted and a real MainActivity as context, then reads back what landed in the provider's Events
 * table. Each test picks calendars through the kalender_wahl_list preference and then writes or
 * checks entries. It asserts on the provider rows, on MainActivity's static queue lists and flags,
 * or on the dialogs shown. Purchase cases run a GfTask for one business case and let the
 * pref_kalender value decide between writing, skipping and queueing. Static state outlives a test,
 * so the setup resets the flag the tests read.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.stubs.CalendarProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

/** CalendarUtil as the screens, GfTask and the settings call it, on the calendar provider stand-in. */
public class CalendarUtilTest extends AppTestBase {
    /**
     * Expected timestamps are computed in this zone because every call below passes
     * "Europe/Vienna" as the event zone.
     */
    static final ZoneId WIEN = ZoneId.of("Europe/Vienna");
    /**
     * Provider id of the stub calendar; the chosen-calendar preference and checkCalendar take it
     * as a decimal string.
     */
    private long kalender;
    private MainActivity main;

    @Before
    public void kalender() {
        // This static flag survives from one test to the next, and the queueing test asserts it
        // turns true, so every test starts from false.
        CalendarUtil.noKalenderSelected = false;
        kalender = CalendarProviderStub.register().addCalendar("anna@example.at", "Privat");
        // Both permissions are granted up front; the permission tests deny them again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Stores the given ids as the chosen-calendar set; commit writes synchronously, so the very
     * next CalendarUtil call already reads it. With no arguments an empty set is stored.
     */
    private void waehle(String... kalenderIds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("kalender_wahl_list", new HashSet<>(Arrays.asList(kalenderIds))).commit();
    }

    /** The provider's events as "title|location|start|end|allDay|description". */
    private List<String> termine() {
        List<String> l = new ArrayList<>();
        // Ordering by _ID keeps rows in insertion order, and the projection order fixes the column
        // indexes 0 to 5 read below.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.EVENT_LOCATION,
                Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.DESCRIPTION}, null, null, Events._ID)) {
            while (c.moveToNext()) {
                // A null text column would concatenate as the word null, so an expectation ending
                // in an empty field requires an empty stored description.
                l.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|" + c.getLong(3) + "|" + c.getInt(4) + "|" + c.getString(5));
            }
        }
        return l;
    }

    private static long wien(String datumZeit) {
        // Reads an ISO local date-time as Vienna wall time; in winter, 19:30 there is 18:30 UTC,
        // which is one hour less in epoch millis.
        return ZonedDateTime.of(LocalDateTime.parse(datumZeit), WIEN).toInstant().toEpochMilli();
    }

    private void eintragen(String vorstellung, String haus, String beginn, String ende, boolean ohneZeit) {
        // main serves both as context and as the second argument; start and end use the
        // day.month.year hour:minute form.
        CalendarUtil.macheKalenderEintragLautEinstellungen(main, vorstellung, haus, beginn, ende, "Europe/Vienna", main, ohneZeit);
    }

    @Test
    public void entryIsWrittenThenUpdatedInTheChosenCalendar() {
        waehle(String.valueOf(kalender));
        eintragen("Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30", false);
        // Same title and start as the first call but another house and end: the provider must hold
        // only this second version, and the database a single stored entry id.
        eintragen("Faust I", "Akademietheater", "24.12.2026 19:30", "24.12.2026 23:00", false);
        assertEquals(Collections.singletonList("Faust I|Akademietheater|" + wien("2026-12-24T19:30") + "|" + wien("2026-12-24T23:00") + "|0|"),
                termine());
        assertEquals(1, new CultDbHelper(app).getCalendarEntryIds().size());
    }

    @Test
    public void entryWithoutKnownTimeIsAllDay() {
        waehle(String.valueOf(kalender));
        eintragen("Nathan der Weise", "Burgtheater", "8.1.2027 19:30", "8.1.2027 22:30", true);
        // An all-day entry starts at UTC midnight of the day, not Vienna midnight, and lasts
        // exactly 86,400,000 ms, one day. The 19:30 time is dropped, and the description says the
        // start time is not yet known.
        long mitternachtUtc = LocalDate.of(2027, 1, 8).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
        assertEquals(Collections.singletonList("Nathan der Weise|Burgtheater|" + mitternachtUtc + "|" + (mitternachtUtc + 86400000L)
                + "|1|" + app.getString(R.string.BeginnzeitNochNichtBekannt)), termine());
    }

    @Test
    public void withoutChosenCalendarTheEntryIsQueued() {
        // No waehle call, so no calendar is chosen: nothing is written, the flag is raised, and
        // the start string and the ohneZeit value wait in MainActivity's static lists.
        eintragen("Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30", true);
        assertTrue(termine().isEmpty());
        assertTrue(CalendarUtil.noKalenderSelected);
        assertEquals(Collections.singletonList("24.12.2026 19:30"), MainActivity.kalBeginnStrList);
        assertEquals(Collections.singletonList(true), MainActivity.kalUnterdrueckeZeitList);
    }

    @Test
    public void withoutPermissionItAsksAndWritesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        waehle(String.valueOf(kalender));
        eintragen("Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30", false);
        // With both permissions denied, the call asks for them with request code 102, and unlike
        // the no-calendar case it queues nothing.
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
        assertTrue(termine().isEmpty());
    }

    @Test
    public void collisionCheckShowsTheOverlappingEntry() {
        waehle(String.valueOf(kalender));
        eintragen("Faust I", "Burgtheater", "24.12.2026 19:30", "24.12.2026 22:30", false);
        GregorianCalendar beginn = CalendarUtil.calendarFromString("24.12.2026 21:00", "Europe/Vienna", main);
        GregorianCalendar ende = CalendarUtil.calendarFromString("24.12.2026 23:00", "Europe/Vienna", main);
        // The stored entry runs from 19:30 to 22:30, and 21:00 to 23:00 overlaps it. So the check
        // returns true and shows a dialog whose message is the prefix followed by the clashing
        // title.
        assertTrue(CalendarUtil.checkCalendar(main, beginn, ende, "Europe/Vienna", String.valueOf(kalender),
                main.getString(R.string.Kollision_gefunden), main.getString(R.string.Ueberschneidung_mit)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.Kollision_gefunden), shadowOf(d).getTitle().toString());
        assertEquals(main.getString(R.string.Ueberschneidung_mit) + " Faust I", shadowOf(d).getMessage().toString());
        GregorianCalendar spaeter = CalendarUtil.calendarFromString("24.12.2026 22:30", "Europe/Vienna", main);
        // Starting at 22:30, exactly when the stored entry ends, does not count as overlap; no
        // dialog text is needed, hence the empty strings.
        assertFalse(CalendarUtil.checkCalendar(main, spaeter, ende, "Europe/Vienna", String.valueOf(kalender), "", ""));
    }

    @Test
    public void noCalendarChosenQuestionOpensSettingsAtTheCalendarBlock() {
        // the ticket list asks for logged-in customers only
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        DeviceUtils.sendDeviceDetails(app, PushService.appBase, "BurgtheaterAPP", "", "", "1.0", false);
        // With pref_kalender unset and no calendar chosen, the check asks whether to pick one.
        CalendarUtil.checkCalendarPrefs(main);
        Dialog frage = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.KeinKalenderGewaehltFrage), ((TextView) frage.findViewById(R.id.message)).getText().toString());
        frage.findViewById(R.id.okButton).performClick();
        // OK opens the settings screen with KALENDER set to 1, and that screen then selects the
        // calendar block, as asserted below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("KALENDER"));
        BenutzerEinstellungen e = Robolectric.buildActivity(BenutzerEinstellungen.class, intent).setup().get();
        warteBis(() -> true);
        ListView lv = e.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
        // position 14 is the calendar header; the selection lands on its first row
        assertEquals(app.getString(R.string.pref_kat_kalender), lv.getItemAtPosition(14).toString());
        assertEquals("pref_kalender", ((Preference) lv.getSelectedItem()).getKey());

        // A second round, this time cancelled, stores nie as the calendar preference.
        CalendarUtil.checkCalendarPrefs(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals("nie", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_kalender", ""));
    }

    @Test
    public void withoutCalendarsThePreferenceBecomesNie() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // Without read access no calendars are available, so the preference becomes nie and no
        // question dialog stays on screen.
        CalendarUtil.checkCalendarPrefs(main);
        assertEquals("nie", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_kalender", ""));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** GfTask after a purchase: the entries of the business case as pref_kalender says. */
    private void kaufKalender(String kalenderPref) {
        // Logs in, chooses the stub calendar and sets pref_kalender. It then runs GfTask for
        // business case 5001 and waits for status FINISHED, so the provider and the queues are
        // final when the test asserts.
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        waehle(String.valueOf(kalender));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", kalenderPref).commit();
        GfTask t = new GfTask(5001, false, false, false, main, main, PushService.appBase, false, null, "", "", false, true);
        t.execute("");
        warteBis(() -> t.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void purchaseWithImmerWritesTheEntry() {
        kaufKalender("immer");
        // The expected start is ten days after today at 19:30 Vienna time, computed at run time
        // from the current date; the end adds 210 minutes, 12,600,000 ms.
        long beginn = ZonedDateTime.of(LocalDate.now(WIEN).plusDays(10), LocalTime.of(19, 30), WIEN).toInstant().toEpochMilli();
        List<String> t = termine();
        assertEquals(1, t.size());
        // title with the booking code of the business case, end after the performance's DAUER (210 minutes)
        assertTrue(t.get(0), t.get(0).startsWith("Faust I " + app.getString(R.string.buchungscode) + " K7Q2X|Burgtheater|"
                + beginn + "|" + (beginn + 210 * 60000L) + "|0|"));
    }

    @Test
    public void purchaseWithNieWritesNoEntry() {
        kaufKalender("nie");
        // With nie, neither a provider row nor a queued entry appears.
        assertTrue(termine().isEmpty());
        assertTrue(MainActivity.kalVorstellungList.isEmpty());
    }

    @Test
    public void purchaseWithFragenQueuesInsteadOfWriting() {
        kaufKalender("fragen");
        assertTrue(termine().isEmpty());
        // With fragen, the entry is held back and the open-question flag is raised.
        assertTrue(MainActivity.kalenderFrageOffen);
        assertEquals(Collections.singletonList("Faust I " + app.getString(R.string.buchungscode) + " K7Q2X"), MainActivity.kalVorstellungList);
        // One queued entry in each of the six parallel lists gives the total of 6.
        assertEquals(6, MainActivity.kalHausList.size() + MainActivity.kalBeginnStrList.size() + MainActivity.kalEndeStrList.size()
                + MainActivity.kalZeitzoneList.size() + MainActivity.kalUnterdrueckeZeitList.size() + MainActivity.kalVorstellungList.size());
    }

    @Test
    public void weekdayAndMonthNames() {
        GregorianCalendar heiligabend = CalendarUtil.calendarFromString("24.12.2026 19:30", "Europe/Vienna", main);
        // The performance day falls on a Thursday, so the weekday name is the Do string.
        assertEquals(app.getString(R.string.Do), CalendarUtil.getWochentagZuCalendar(heiligabend, main));
        // Calendar.MONTH counts from 0, hence the +1 before looking up the name; 13 lies outside 1
        // to 12 and yields an empty string.
        assertEquals(app.getString(R.string.Dezember), CalendarUtil.getMonatNameFromNr(heiligabend.get(Calendar.MONTH) + 1, main));
        assertEquals(app.getString(R.string.Jaenner), CalendarUtil.getMonatNameFromNr(1, main));
        assertEquals("", CalendarUtil.getMonatNameFromNr(13, main));
    }
}
