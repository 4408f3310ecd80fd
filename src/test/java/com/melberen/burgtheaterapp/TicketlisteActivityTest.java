/*
 * Tests the list of own tickets: one row per performance with house, time, title and count; the
 * row layout chosen by text length, font size and role; month paging; the filter dialog; warnings
 * and calendar questions shown on opening; reloading missing tickets and confirming downloads to
 * the server. Tickets come from liefere and the list from meineKarten. Rows are built directly
 * from the list adapter by zeile, and vorstellungen reads titles from the activity's liste model,
 * so assertions do not wait on layout passes.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.UserUtils;
import com.melberen.stubs.CalendarProviderStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TicketlisteActivityTest extends TicketTestBase {

    private static View zeile(TicketlisteActivity liste, int i) {
        // Builds row i afresh with no recycled view, so it reflects the current preferences; the
        // font test therefore builds the row again after changing them.
        ListView lv = liste.findViewById(R.id.ticketListe);
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> vorstellungen(TicketlisteActivity liste) {
        // Each entry of liste is a map of field names; only the vorstellung value is kept, in list
        // order.
        return liste.liste.stream().map(z -> z.get("vorstellung")).collect(Collectors.toList());
    }

    @Test
    public void meineKartenZeigtJeVorstellungEineZeileUndBestaetigtDieKarten() throws Exception {
        List<String> tickets = liefere(false, 5001);
        TicketlisteActivity liste = meineKarten();

        assertEquals(app.getString(R.string.meineKarten), liste.aktAktion);
        assertEquals(TicketFilter.monat.get(0), text(liste, R.id.gewaehlterMonat));
        assertEquals(app.getString(R.string.gueltige) + " " + app.getString(R.string.Karten), text(liste, R.id.suchKriterien));
        // Two tickets of one performance give a single row with the count 2.
        assertEquals(1, liste.liste.size());
        View zeile = zeile(liste, 0);
        assertEquals("Burgtheater | 19.30 " + app.getString(R.string.Uhr), text(zeile, R.id.hausText));
        // The title is wrapped in the single angle quotation marks U+2039 and U+203A.
        assertEquals("\u2039Faust I\u203a", text(zeile, R.id.vorstellung));
        assertEquals("2 " + app.getString(R.string.Tickets), text(zeile, R.id.anzahl));
        // short house name, standard font, customer: the one-line row without the invoice button
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) zeile).getOrientation());
        assertNull(zeile.findViewById(R.id.letzteRechnungDruckenButton));

        // the downloads are not yet confirmed: the hint, and TicketConfirmer confirms them to the server
        assertTrue(gezeigt(app.getString(R.string.nochNichtAlleKartenGeladen)));
        // Waits for the background confirmation, after which both seats of the transaction carry J
        // on the server.
        warteBis(() -> !db.isAnyTicketToConfirm());
        synchronized (backend) {
            JSONObject gf = backend.data().getJSONArray("geschaeftsfaelle").getJSONObject(0);
            assertEquals("J", gf.getJSONArray("tickets").getJSONObject(0).getString("BESTAETIGT"));
            assertEquals("J", gf.getJSONArray("tickets").getJSONObject(1).getString("BESTAETIGT"));
        }
        // Forgetting the recorded dialogs and reopening the list shows that the hint is no longer
        // raised once nothing is left to confirm.
        ShadowDialog.reset();
        ausDrawer(main, NavigationDrawerFragment.POS_KARTEN, TicketlisteActivity.class);
        assertFalse(gezeigt(app.getString(R.string.nochNichtAlleKartenGeladen)));
    }

    @Test
    public void umlauteUeberDieBlockgrenzeDesPassJson() throws Exception {
        // two runs of umlauts, one byte apart in their alignment: a 1024-byte block of pass.json ends inside one of them
        String beschreibung = "ä".repeat(700) + " " + "ä".repeat(700);
        synchronized (backend) {
            // Each ä takes two bytes in UTF-8, so 1401 characters span several blocks and the test
            // passes only if decoding joins bytes split across a block end.
            backend.data().getJSONArray("vorstellungen").getJSONObject(0).put("BESCHREIBUNG", beschreibung);
        }
        liefere(false, 5001);
        TicketanzeigeActivity ticket = zeigeTickets(meineKarten(), 0);
        ticket.findViewById(R.id.vorstellungText).performClick();
        // The whole description must reach the back side unchanged.
        assertTrue(text(gestartet(ticket, TicketanzeigeBackActivity.class), R.id.rueckseiteText).contains(beschreibung));
    }

    @Test
    public void monatsPfeileUndSchaltflaecheNaechsterMonat() {
        liefere(false, 5001, 5007);
        TicketlisteActivity liste = meineKarten();
        View links = liste.findViewById(R.id.monatLinks);
        View rechts = liste.findViewById(R.id.monatRechts);
        Button naechster = liste.findViewById(R.id.naechsterMonatButton);

        // 5007 lies in the next month, so there are two months; the first shows only its own
        // performance, no left arrow, and a button named after the next month.
        assertEquals(2, TicketFilter.monat.size());
        assertEquals(TicketFilter.monat.get(0), text(liste, R.id.gewaehlterMonat));
        assertEquals(List.of("Faust I"), vorstellungen(liste));
        assertEquals(View.GONE, links.getVisibility());
        assertEquals(TicketFilter.monat.get(1), naechster.getText().toString());

        naechster.performClick();
        assertEquals(TicketFilter.monat.get(1), text(liste, R.id.gewaehlterMonat));
        assertEquals(List.of("Kabale und Liebe"), vorstellungen(liste));
        // On the last month the right arrow is hidden but keeps its space, while the next-month
        // button disappears.
        assertEquals(View.INVISIBLE, rechts.getVisibility());
        assertEquals(View.GONE, naechster.getVisibility());

        // The arrows move one month in either direction.
        links.performClick();
        assertEquals(List.of("Faust I"), vorstellungen(liste));
        rechts.performClick();
        assertEquals(List.of("Kabale und Liebe"), vorstellungen(liste));
    }

    private void filtern(TicketlisteActivity liste, int gueltigkeit, String spielstaette, String suchbegriff) {
        liste.findViewById(R.id.lupe_icon).performClick();
        Dialog filter = dialog();
        Spinner haeuser = filter.findViewById(R.id.spielstaettenSpinner);
        // The venue is chosen by its position in the static TicketFilter.spielstaetten; a name not
        // in that list gives index -1.
        haeuser.setSelection(TicketFilter.spielstaetten.indexOf(spielstaette));
        ((Spinner) filter.findViewById(R.id.gueltigkeitFilterSpinner)).setSelection(gueltigkeit);
        // the earliest month: the past performance (Minna von Barnhelm, 5 days ago)
        ((Spinner) filter.findViewById(R.id.monatSpinner)).setSelection(0);
        ((TextView) filter.findViewById(R.id.suchbegriffText)).setText(suchbegriff);
        filter.findViewById(R.id.okButton).performClick();
        // OK must close the filter dialog.
        assertFalse(filter.isShowing());
    }

    @Test
    public void filterNachSpielstaetteGueltigkeitMonatUndSuchbegriff() {
        liefere(false, 5001, 5003, 5006);
        TicketlisteActivity liste = meineKarten();
        String gueltigKarten = app.getString(R.string.gueltige) + " " + app.getString(R.string.Karten);
        List<String> start = vorstellungen(liste);
        assertFalse(start.contains("Minna von Barnhelm"));

        // gueltige, ungueltige, benutzte, verfallene, Alle
        filtern(liste, 3, app.getString(R.string.Alle), "lessing");
        // Index 3 selects verfallene; with the search term only the past performance remains.
        assertEquals(List.of("Minna von Barnhelm"), vorstellungen(liste));
        // The criteria line is validity, a space, Karten, then a space, a newline and the search
        // term.
        assertEquals(app.getString(R.string.verfallene) + " " + app.getString(R.string.Karten) + " \nlessing", text(liste, R.id.suchKriterien));

        // With all validities the venue decides: the past performance is not listed for one house
        // and is the only row for the other.
        filtern(liste, 4, "Burgtheater", "");
        assertFalse(vorstellungen(liste).contains("Minna von Barnhelm"));
        filtern(liste, 4, "Akademietheater", "");
        assertEquals(List.of("Minna von Barnhelm"), vorstellungen(liste));

        liste.findViewById(R.id.lupe_icon).performClick();
        // Cancelling resets to valid tickets with an empty search, so the criteria end in a space
        // and the rows match the start.
        dialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(gueltigKarten + " ", text(liste, R.id.suchKriterien));
        assertEquals(start, vorstellungen(liste));
    }

    @Test
    public void warnungBeiKartenInVerschiedenenBereichen() {
        liefere(false, 5002);
        TicketlisteActivity liste = meineKarten();
        String datum = liste.liste.get(0).get("datum");
        // 5002 holds seats in more than one area, so opening the list warns with the title and the
        // row's date.
        assertTrue(gezeigt(String.format(app.getString(R.string.MehrBereicheWarnung), "Nathan der Weise (" + datum + ")")));
        // "Akademietheater | 19.30 Uhr" is 27 characters long: the row with the house on its own line
        View zeile = zeile(liste, 0);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) zeile).getOrientation());
        assertNull(zeile.findViewById(R.id.letzteRechnungDruckenButton));
    }

    @Test
    public void kalenderFragenNachDemKauf() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long kalender = CalendarProviderStub.register().addCalendar("anna.muster@example.at", "Privat");
        // fragen asks per performance: one question for 5001, then one for 5007.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", "fragen")
                .putStringSet("kalender_wahl_list", Collections.singleton(Long.toString(kalender))).commit();
        liefere(true, 5001, 5007);
        TicketlisteActivity liste = meineKarten();

        // The question shows the title with the booking-code label and code, the row's date and
        // 19:30.
        String frage = String.format(app.getString(R.string.InKalenderEintragenFrage),
                "Faust I " + app.getString(R.string.buchungscode) + " K7Q2X", liste.liste.get(0).get("datum"), "19:30");
        assertEquals(frage, text(dialog(), R.id.message));
        // Yes writes the first event and brings up the second question; no skips it, leaving one
        // event and an empty kalVorstellungList.
        dialog().findViewById(R.id.okButton).performClick();
        assertTrue(text(dialog(), R.id.message).contains("Kabale und Liebe"));
        dialog().findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog().isShowing());
        assertTrue(MainActivity.kalVorstellungList.isEmpty());

        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(0).startsWith("Faust I"));
        }
    }

    @Test
    public void fehlendeKartenNachladenAusDerFusszeile() {
        liefere(false, 5001);
        TicketlisteActivity liste = meineKarten();
        liste.findViewById(R.id.fehlendeKartenNachladen).performClick();
        // The footer link starts the reload and shows fehlendeKartenWerdenGeladen straight away.
        assertEquals(app.getString(R.string.fehlendeKartenWerdenGeladen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        List<String> beimServer = backend.ticketsOf(4711);
        // Done once the fehlendeTicketsNachladen flag is cleared (its default true means still to
        // do) and every ticket the server holds for 4711 is stored and not pending.
        warteBis(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fehlendeTicketsNachladen", true)
                && beimServer.stream().allMatch(t -> datei(t) && !db.isFilePending(t, app)));
        // The local ticket files then equal the server's list, in the same order.
        assertEquals(beimServer, db.getTicketFiles());
        ausDrawer(main, NavigationDrawerFragment.POS_KARTEN, TicketlisteActivity.class);
        // The reopened list offers more than one month.
        assertTrue(TicketFilter.monat.size() > 1);
    }

    @Test
    public void verkaufsfuehrungDrucktDieLetzteRechnungUndGroessteSchriftZweizeilig() {
        // Signs in a second customer; sending device details lets the server answer with the role,
        // which must set istVerkaufFuehr.
        anmelden(4713, "C5R1W7", "Lena", "Hofer");
        // after the login the server tells the role (set_device_details)
        DeviceUtils.sendDeviceDetails(app, PushService.appBase, "BurgtheaterAPP", "", "", "1.0", false);
        assertTrue(UserUtils.istVerkaufFuehr);
        liefere(false, 5005);
        TicketlisteActivity liste = meineKarten();

        View zeile = zeile(liste, 0);
        assertEquals("Kasino | 20.00 " + app.getString(R.string.Uhr), text(zeile, R.id.hausText));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) zeile).getOrientation());
        // For this role each row has a print button for the last invoice, which starts
        // PrintRechnungActivity with the transaction number as a string extra.
        zeile.findViewById(R.id.letzteRechnungDruckenButton).performClick();
        Intent druck = shadowOf(liste).getNextStartedActivity();
        assertEquals(PrintRechnungActivity.class.getName(), druck.getComponent().getClassName());
        assertEquals("5005", druck.getStringExtra("GESCHAEFTSFALL"));

        // With the largest font the same row switches to two lines and keeps the print button;
        // zeile is rebuilt so the new preference applies.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_schriftgroesse", "amGroessten").commit();
        zeile = zeile(liste, 0);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) zeile).getOrientation());
        assertTrue(zeile.findViewById(R.id.letzteRechnungDruckenButton) != null);
    }
}
