/*
 * Drives the single-ticket screen end to end: tickets are delivered, the list is opened and a
 * row's tickets are shown, then taps, swipes, menu items and dialog buttons are issued as a user
 * would. It checks the ticket's fields and images, paging to neighbour tickets, to the back side
 * and to the large QR code, actions hidden behind a code or fingerprint, refusal of actions after
 * the deadlines, forwarding to a contact or to the box office, and storno with its calendar
 * cleanup. After every screen change gestartet asserts the target class and builds the next
 * activity from the recorded intent, so each test walks a chain of separately created activities.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.stubs.AndroidKeyStoreStub;
import com.melberen.stubs.CalendarProviderStub;
import com.melberen.stubs.ContactsProviderStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TicketanzeigeActivityTest extends TicketTestBase {

    /** The first ticket of Faust I (5001: two seats, day +10) as the list opens it. */
    private TicketanzeigeActivity faust() {
        // Delivers without calendar entries and only 5001, so the list has a single row and its
        // first ticket is seat 12.
        liefere(false, 5001);
        return zeigeTickets(meineKarten(), 0);
    }

    /** A horizontal swipe over the screen (more than 150 px). */
    private static void wische(Activity a, float von, float bis) {
        // Down and up share the same down time and height, and the up comes 100 ms later, so only
        // the distance from von to bis decides direction: 400 to 100 swipes left, 100 to 400
        // swipes right, each 300 px.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, von, 500, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bis, 500, 0));
    }

    private static int hintergrundFarbe(Activity a) {
        // Reads pixel (1,1) of the content background's bitmap; the cast fails unless an image,
        // not a plain colour, was set as background.
        return ((BitmapDrawable) a.findViewById(android.R.id.content).getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void ticketMitQrCodePlatzPreisUndBildernUndDieNachbartickets() {
        TicketanzeigeActivity ticket = faust();
        assertEquals(app.getString(R.string.title_activity_ticketanzeige), ticket.aktAktion);
        // Only this prefix is fixed; it repeats the parts of the file name ticket_5001_1001_1, and
        // the rest of the barcode varies.
        assertTrue(ticket.getIntent().getStringExtra("BARCODE").startsWith("BT-5001-1001-1-"));
        assertTrue(((ImageView) ticket.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
        assertEquals("19.30", text(ticket, R.id.uhrzeitText));
        assertEquals("Burgtheater", text(ticket, R.id.hausText));
        assertEquals("Faust I", text(ticket, R.id.vorstellungText));
        assertEquals("Frau Anna Muster", text(ticket, R.id.anredeText));
        assertEquals("Parkett", text(ticket, R.id.bereichText));
        assertEquals("5", text(ticket, R.id.reiheText));
        assertEquals("12", text(ticket, R.id.platzText));
        assertEquals(View.GONE, ticket.findViewById(R.id.logeText).getVisibility());
        // contains is used because the currency sign and spacing around 59,00 come from the
        // locale's number format.
        assertTrue(text(ticket, R.id.preisText).contains("59,00"));
        // the background image of the .pkpass (the theatre's colour 236, 214, 218)
        assertEquals(Color.rgb(236, 214, 218), hintergrundFarbe(ticket));
        // The first ticket has no predecessor, so the back arrow is hidden but keeps its space.
        assertEquals(View.INVISIBLE, ticket.findViewById(R.id.prevTicket).getVisibility());

        ticket.findViewById(R.id.nextTicket).performClick();
        // Paging replaces the screen: the current activity finishes and a new one is started for
        // the next seat.
        assertTrue(ticket.isFinishing());
        TicketanzeigeActivity zweites = gestartet(ticket, TicketanzeigeActivity.class);
        assertEquals("13", text(zweites, R.id.platzText));
        assertEquals(View.VISIBLE, zweites.findViewById(R.id.prevTicket).getVisibility());
        assertEquals(View.INVISIBLE, zweites.findViewById(R.id.nextTicket).getVisibility());

        // On the last ticket a leftward swipe has no target and only shows the KeinWeiteresTicket
        // message, while the rightward swipe starts seat 12 again.
        wische(zweites, 400, 100);
        assertEquals(app.getString(R.string.KeinWeiteresTicket), text(dialog(), R.id.message));
        wische(zweites, 100, 400);
        assertEquals("12", text(gestartet(zweites, TicketanzeigeActivity.class), R.id.platzText));
    }

    @Test
    public void titelZeigtDieRueckseiteUndEinTippenWiederDasTicket() {
        TicketanzeigeActivity ticket = faust();
        // Tapping the title flips to the back side and finishes the front.
        ticket.findViewById(R.id.vorstellungText).performClick();
        assertTrue(ticket.isFinishing());
        TicketanzeigeBackActivity rueckseite = gestartet(ticket, TicketanzeigeBackActivity.class);
        String felder = text(rueckseite, R.id.rueckseiteText);
        assertTrue(felder, felder.contains("Universitätsring 2, 1010 Wien") && felder.contains("Anna Muster")
                && felder.contains("Vollpreis") && felder.contains("Einlass 30 Minuten vor Beginn."));
        // The back side shows address, holder, price category and entry note, but never the number
        // 1001 from the barcode and file name.
        assertFalse(felder.contains("1001"));

        rueckseite.findViewById(R.id.rueckseiteText).performClick();
        assertTrue(rueckseite.isFinishing());
        TicketanzeigeActivity wieder = gestartet(rueckseite, TicketanzeigeActivity.class);
        // The front is rebuilt from the FILENAME extra, so the way back lands on the same seat 12.
        assertEquals("ticket_5001_1001_1.pkpass", wieder.getIntent().getStringExtra("FILENAME"));
        assertEquals("12", text(wieder, R.id.platzText));
    }

    @Test
    public void qrCodeGrossMitWischenUndZurueckZumTicket() {
        TicketanzeigeActivity ticket = faust();
        ticket.findViewById(R.id.imageView1).performClick();
        TicketQRAnzeigeActivity qr = gestartet(ticket, TicketQRAnzeigeActivity.class);
        // The QR screen's title is composed from area, row and seat: Parkett, R 5, P 12.
        assertEquals("Parkett R 5 P 12", qr.aktAktion);
        assertTrue(((ImageView) qr.findViewById(R.id.imageView3)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, qr.findViewById(R.id.prevTicket).getVisibility());

        wische(qr, 400, 100);
        // A leftward swipe on the QR screen pages to the next seat's QR view; its barcode ends the
        // prefix with seat index 2.
        TicketQRAnzeigeActivity zweiter = gestartet(qr, TicketQRAnzeigeActivity.class);
        assertEquals("Parkett R 5 P 13", zweiter.aktAktion);
        assertTrue(zweiter.getIntent().getStringExtra("BARCODE").startsWith("BT-5001-1001-2-"));
        zweiter.findViewById(R.id.prevTicket).performClick();
        assertEquals("Parkett R 5 P 12", gestartet(zweiter, TicketQRAnzeigeActivity.class).aktAktion);

        // Tapping the code returns to the ticket of the seat now shown, 13, not to the one the QR
        // view was first opened from.
        zweiter.findViewById(R.id.imageView3).performClick();
        assertTrue(zweiter.isFinishing());
        assertEquals("13", text(gestartet(zweiter, TicketanzeigeActivity.class), R.id.platzText));
    }

    @Test
    public void wischenUeberDemQrCodeOeffnetNurDasNaechsteTicket() {
        TicketanzeigeActivity ticket = faust();
        ticket.findViewById(R.id.imageView1).performClick();
        TicketQRAnzeigeActivity qr = gestartet(ticket, TicketQRAnzeigeActivity.class);
        // The gesture starts 5 px inside the code's right edge and ends 5 px inside its left edge
        // at the same height, so it lies wholly on the image.
        View code = qr.findViewById(R.id.imageView3);
        int[] ort = new int[2];
        code.getLocationInWindow(ort);
        // a swipe from right to left within the code, longer than a tap
        long t = SystemClock.uptimeMillis();
        qr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ort[0] + code.getWidth() - 5, ort[1] + 20, 0));
        // Idling the main looper 200 ms between down and up makes the touch last longer than a
        // tap.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        qr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, ort[0] + 5, ort[1] + 20, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Parkett R 5 P 13", gestartet(qr, TicketQRAnzeigeActivity.class).aktAktion);
        // Exactly one screen was started: the swipe over the code must not also count as a click
        // on it, which would open the ticket screen.
        assertNull(shadowOf(qr).getNextStartedActivity());
    }

    @Test
    public void abholerinnerungStattTicketBeiAbholungAnDerKassa() {
        // 5007 falls in the following month, so the first page of the list holds only 5001.
        liefere(false, 5001, 5007);
        TicketlisteActivity liste = meineKarten();
        // Showing and closing 5001's ticket first means a ticket image was displayed before the
        // reminder opens.
        zeigeTickets(liste, 0).finish();
        liste.findViewById(R.id.naechsterMonatButton).performClick();
        TicketanzeigeActivity ticket = zeigeTickets(liste, 0);
        // At the following month the first row is 5007, whose screen is a pickup reminder instead
        // of a ticket.
        assertEquals(app.getString(R.string.Abholerinnerung), ticket.aktAktion);
        assertEquals("Ihre Karte liegt an der Tageskasse bereit. Abholcode P4Z9R.", text(ticket, R.id.pseudoHinweisText));
        // The reminder layout has no seat view at all, so findViewById returns null.
        assertNull(ticket.findViewById(R.id.platzText));
        // no ticket image in the reminder's .pkpass: the blocked image of the house, not that of the ticket seen before
        int gesperrt = BitmapFactory.decodeResource(app.getResources(), R.drawable.background_burg_blocked).getPixel(1, 1);
        assertEquals(gesperrt, hintergrundFarbe(ticket));
    }

    /**
     * Builds the expected StornoBis text from the DATUM extra read as d.M.yyyy: start at 19:30
     * Vienna time minus 24 hours, written as d.M. H.mm, so a performance day D gives D minus one
     * at 19.30.
     */
    private String stornoBis(TicketanzeigeActivity ticket) {
        // the storno of 5001 closes 24 hours before the start (19:30 in Vienna)
        ZonedDateTime frist = LocalDate.parse(ticket.getIntent().getStringExtra("DATUM"), DateTimeFormatter.ofPattern("d.M.yyyy"))
                .atTime(19, 30).atZone(ZoneId.of("Europe/Vienna")).minusHours(24);
        return String.format(app.getString(R.string.StornoBis), frist.format(DateTimeFormatter.ofPattern("d.M. H.mm")));
    }

    @Test
    public void aktionenNurMitDemRichtigenCode() {
        // The stored code is the SHA-1 of 2468, so the entered code is compared by hash; 1357 must
        // be refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkCode", true)
                .putString("checkCodeStr", EncryptUtil.getSha1("2468")).commit();
        TicketanzeigeActivity ticket = faust();
        ticket.findViewById(R.id.kartenAktionen).performClick();
        // With checkCode on, the actions button first asks for the code.
        assertEquals(app.getString(R.string.IdentifizierenCodeEingeben), text(dialog(), R.id.message));
        ((TextView) dialog().findViewById(R.id.input)).setText("1357");
        dialog().findViewById(R.id.okButton).performClick();
        // A wrong code shows CodeUngueltig and the actions dialog is never created.
        assertEquals(app.getString(R.string.CodeUngueltig), text(dialog(), R.id.message));
        assertNull(ticket.weitergebenStornoDialog);

        // The button is tapped again to get a fresh code prompt.
        ticket.findViewById(R.id.kartenAktionen).performClick();
        ((TextView) dialog().findViewById(R.id.input)).setText("2468");
        dialog().findViewById(R.id.okButton).performClick();
        Dialog aktionen = dialog();
        // The dialog shown after the right code is the one kept in weitergebenStornoDialog.
        assertEquals(aktionen, ticket.weitergebenStornoDialog);
        assertEquals(stornoBis(ticket), text(aktionen, R.id.stornoBisTextView));
        assertEquals(app.getString(R.string.TicketWeitergeben), text(aktionen, R.id.ticketWeitergebenTextView));
        // Once the actions were shown, the button's label changes to WeitergebenStornieren.
        assertEquals(app.getString(R.string.WeitergebenStornieren), text(ticket, R.id.kartenAktionen));
    }

    @Test
    public void aktionenNachDemFingerabdruck() {
        // Keystore stub, granted permission, detected hardware and one enrolled fingerprint
        // together let the screen offer fingerprint identification; checkFingerprint switches the
        // check on.
        AndroidKeyStoreStub.register();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkFingerprint", true).commit();
        TicketanzeigeActivity ticket = faust();

        ticket.findViewById(R.id.kartenAktionen).performClick();
        assertEquals(app.getString(R.string.BitteIdentifizierenFingerabdruck), text(dialog(), R.id.message));
        // A failed reading keeps the prompt with IdentifizierungFehlgeschlagen and opens no
        // actions.
        finger.authenticationFails();
        assertEquals(app.getString(R.string.IdentifizierungFehlgeschlagen), text(dialog(), R.id.message));
        assertNull(ticket.weitergebenStornoDialog);

        // The failed prompt is cancelled first so the next tap starts a new authentication, whose
        // success opens the actions dialog directly.
        dialog().findViewById(R.id.cancelButton).performClick();
        ticket.findViewById(R.id.kartenAktionen).performClick();
        finger.authenticationSucceeds();
        assertTrue(ticket.weitergebenStornoDialog.isShowing());
        assertEquals(stornoBis(ticket), text(ticket.weitergebenStornoDialog, R.id.stornoBisTextView));
    }

    @Test
    public void optionenNachDerFristVerweigert() {
        liefere(false, 5003, 5006);
        TicketlisteActivity liste = meineKarten();
        // 5006: tomorrow; the storno closed 48 hours before the start, forwarding is still open
        TicketanzeigeActivity morgen = zeigeTickets(liste, 0);
        assertEquals("Das weite Land", morgen.getIntent().getStringExtra("VORSTELLUNG"));
        morgen.findViewById(R.id.kartenAktionen).performClick();
        // For 5006 the storno line shows stornoNichtMoeglich instead of a deadline while
        // forwarding stays visible; the label becomes WeitergebenEtc.
        assertEquals(app.getString(R.string.stornoNichtMoeglich), text(dialog(), R.id.stornoBisTextView));
        assertEquals(app.getString(R.string.WeitergebenEtc), text(morgen, R.id.kartenAktionen));
        // Tapping the closed storno line leaves the actions dialog showing.
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        assertTrue(morgen.weitergebenStornoDialog.isShowing());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.ticketWeitergebenTextView).getVisibility());

        // 5003: five days ago; no storno, no transfer, and the actions are gone
        liste.handleFilterResult(app.getString(R.string.verfallene), TicketFilter.monat.get(0), app.getString(R.string.Alle), "");
        TicketanzeigeActivity vorbei = zeigeTickets(liste, 0);
        assertEquals("Minna von Barnhelm", vorbei.getIntent().getStringExtra("VORSTELLUNG"));
        // A past performance hides the actions button, reports no transfer and a storno time of 0.
        assertEquals(View.INVISIBLE, vorbei.findViewById(R.id.kartenAktionen).getVisibility());
        assertFalse(vorbei.transferPossible);
        assertEquals(0L, (long) vorbei.stornoUntilUnix);
        // The click still reaches the hidden view's handler, which answers with
        // VorstellungBereitsBegonnen.
        vorbei.findViewById(R.id.kartenAktionen).performClick();
        assertEquals(app.getString(R.string.VorstellungBereitsBegonnen), text(dialog(), R.id.message));
    }

    /** Opens the contact list from the actions dialog and waits until the contacts are read. */
    private ListView kontakte(TicketanzeigeActivity ticket) {
        ticket.findViewById(R.id.kartenAktionen).performClick();
        dialog().findViewById(R.id.ticketWeitergebenTextView).performClick();
        // Contacts are read in the background, so the list view exists only once they are loaded.
        warteBis(() -> dialog().findViewById(R.id.contactList) != null);
        return dialog().findViewById(R.id.contactList);
    }

    /**
     * Clicks every entry whose text equals name; no match clicks nothing, and duplicate names are
     * each clicked.
     */
    private void waehle(ListView kontakte, String name) {
        for (int i = 0; i < kontakte.getAdapter().getCount(); i++) {
            if (kontakte.getAdapter().getItem(i).equals(name)) {
                kontakte.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void weitergebenAnEinenKontakt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStub kontakte = ContactsProviderStub.register();
        kontakte.addContact("Thomas", "Berger", "thomas.berger@example.at", null);
        kontakte.addContact("Karl", "Unbekannt", "karl@example.org", null);
        TicketanzeigeActivity ticket = faust();

        ListView liste = kontakte(ticket);
        assertEquals(2, liste.getAdapter().getCount());
        ((TextView) dialog().findViewById(R.id.searchText)).setText("BERG");
        ListView gefunden = dialog().findViewById(R.id.contactList);
        assertEquals(1, gefunden.getAdapter().getCount());
        waehle(gefunden, "Thomas Berger");
        warteBis(() -> meldung().equals(app.getString(R.string.ticketWeitergegeben)));

        // Forwarding moves the ticket to customer 4712 on the server, deletes the local file and
        // its ticket entry, yet keeps the WeitergegebenAn note with house, title and recipient.
        assertTrue(backend.ticketsOf(4712).contains("ticket_5001_1001_1.pkpass"));
        assertFalse(datei("ticket_5001_1001_1.pkpass"));
        assertFalse(db.getTicketFiles().contains("ticket_5001_1001_1.pkpass"));
        assertEquals(String.format(app.getString(R.string.WeitergegebenAn), "Burgtheater Faust I", "Thomas Berger"),
                db.getTicketZusatzinfo("ticket_5001_1001_1.pkpass"));
        // Confirming the success closes the ticket screen, since its ticket is gone.
        dialog().findViewById(R.id.okButton).performClick();
        assertTrue(ticket.isFinishing());
    }

    @Test
    public void weitergabeAnSichSelbstLehntDerServerAb() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStub.register().addContact("Anna", "Muster", "anna.muster@example.at", null);
        TicketanzeigeActivity ticket = faust();

        // The same contact picker is reached through the options menu.
        shadowOf(ticket).clickMenuItem(R.id.ticketWeitergabe);
        warteBis(() -> dialog().findViewById(R.id.contactList) != null);
        waehle(dialog().findViewById(R.id.contactList), "Anna Muster");
        warteBis(() -> !meldung().isEmpty());
        // The server's refusal text is shown unchanged as the message.
        assertEquals("Sie können die Karte nicht an sich selbst weitergeben.", meldung());

        // After the refusal nothing has changed: the server still lists the ticket for 4711, the
        // file stays, no reqfwd_ file is left and no forwarding is marked as started.
        assertTrue(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));
        assertTrue(datei("ticket_5001_1001_1.pkpass"));
        assertFalse(datei("reqfwd_5001_1001_1.pkpass"));
        assertFalse(db.isTicketWeiterInit("ticket_5001_1001_1.pkpass"));
    }

    @Test
    public void weitergabeAnDieKassaBrauchtVorUndNachnamen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStub.register().addContact("Karl", "Unbekannt", "karl@example.org", null);
        TicketanzeigeActivity ticket = faust();
        // Picking this contact leads to the box-office dialog, which asks for names instead of
        // forwarding directly.
        waehle(kontakte(ticket), "Karl Unbekannt");
        warteBis(() -> dialog().findViewById(R.id.vornameText) != null);

        Dialog namen = dialog();
        assertEquals(String.format(app.getString(R.string.TicketKassaHinterlegen), app.getString(R.string.e_mailLabel) + " karl@example.org"),
                shadowOf((AlertDialog) namen).getMessage().toString());
        // The first name is prefilled from the contact; a surname of only a blank counts as
        // missing and yields VorUndNachnameAngeben.
        assertEquals("Karl", text(namen, R.id.vornameText));
        ((TextView) namen.findViewById(R.id.nachnameText)).setText(" ");
        namen.findViewById(R.id.okButton).performClick();
        assertEquals(app.getString(R.string.VorUndNachnameAngeben), text(dialog(), R.id.message));

        // Dismissing the hint leaves the names dialog usable, so the corrected surname is
        // submitted from it.
        dialog().findViewById(R.id.okButton).performClick();
        ((TextView) namen.findViewById(R.id.nachnameText)).setText("Huber");
        namen.findViewById(R.id.okButton).performClick();
        warteBis(() -> meldung().equals(app.getString(R.string.ticketWeitergegeben)));
        // Synchronizing on backend keeps its JSON from being read while it is being changed.
        synchronized (backend) {
            JSONObject platz = backend.data().getJSONArray("geschaeftsfaelle").getJSONObject(0).getJSONArray("tickets").getJSONObject(0);
            // The first seat of the first transaction now has the holder KASSA with the entered
            // first and last name.
            assertEquals("KASSA", platz.getString("INHABER"));
            assertEquals("Karl Huber", platz.getString("KASSA_VORNAME") + " " + platz.getString("KASSA_NACHNAME"));
        }
    }

    private int termine() {
        // Counts all events in the provider, not those of one calendar; try-with-resources closes
        // the cursor.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Actions, "Stornieren bis ...", the confirmation with the refund text, yes: the result. */
    private String storniere(TicketanzeigeActivity ticket, String platz) {
        ticket.findViewById(R.id.kartenAktionen).performClick();
        // Opens the confirmation through the storno line of the actions dialog.
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        assertEquals(app.getString(R.string.TicketStornierenUeberschrift), text(dialog(), R.id.title));
        // The expected message joins the question, built from the seat and "title date house",
        // with the refund line for 59.0 in the default locale's currency format, separated by a
        // newline.
        String frage = String.format(app.getString(R.string.TicketStornierenMessage), platz, "Faust I " + ticket.datumAnzeige + " Burgtheater");
        String gutschrift = String.format(app.getString(R.string.KaufpreisKreditkarteGutgeschrieben), NumberFormat.getCurrencyInstance().format(59.0));
        assertEquals(frage + "\n" + gutschrift, meldung());
        dialog().findViewById(R.id.okButton).performClick();
        // Polls until the latest dialog has a non-empty title, then returns that title after
        // confirming the dialog.
        warteBis(() -> dialog().findViewById(R.id.title) != null && !text(dialog(), R.id.title).isEmpty());
        String ergebnis = text(dialog(), R.id.title);
        dialog().findViewById(R.id.okButton).performClick();
        return ergebnis;
    }

    @Test
    public void stornierenEntferntDenKalendereintragMitDerLetztenKarte() {
        // With pref_kalender set to immer and one chosen calendar, delivering 5001 with
        // mitKalender writes exactly one event for the performance.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long kalender = CalendarProviderStub.register().addCalendar("anna.muster@example.at", "Privat");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", "immer")
                .putStringSet("kalender_wahl_list", Collections.singleton(Long.toString(kalender))).commit();
        liefere(true, 5001);
        assertEquals(1, termine());
        TicketlisteActivity liste = meineKarten();

        TicketanzeigeActivity erstes = zeigeTickets(liste, 0);
        assertEquals(app.getString(R.string.TicketWurdeStorniert), storniere(erstes, "Parkett R 5 P 12"));
        assertTrue(erstes.isFinishing());
        // After the first storno only seat 13 is left locally, and the event stays because the
        // performance still has a ticket.
        assertEquals(List.of("ticket_5001_1001_2.pkpass"), db.getTicketFiles());
        assertFalse(datei("ticket_5001_1001_1.pkpass"));
        assertFalse(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));
        assertEquals(1, termine());

        // onResume is called by hand so the list reloads and its first row shows the remaining
        // ticket.
        liste.onResume();
        TicketanzeigeActivity zweites = zeigeTickets(liste, 0);
        assertEquals(app.getString(R.string.TicketWurdeStorniert), storniere(zweites, "Parkett R 5 P 13"));
        // Cancelling the last ticket of the performance removes its event.
        assertEquals(0, termine());
        assertTrue(db.getTicketFiles().isEmpty());
    }

    @Test
    public void einUnterordnerZaehltNichtAlsKarteDerVorstellung() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long kalender = CalendarProviderStub.register().addCalendar("anna.muster@example.at", "Privat");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_kalender", "immer")
                .putStringSet("kalender_wahl_list", Collections.singleton(Long.toString(kalender))).commit();
        liefere(true, 5001);
        // A subdirectory next to the ticket files must not count as a ticket of the performance,
        // otherwise the event would outlive the second storno.
        assertTrue(new File(app.getFilesDir(), "bilder").mkdir());
        TicketlisteActivity liste = meineKarten();
        storniere(zeigeTickets(liste, 0), "Parkett R 5 P 12");
        liste.onResume();
        assertEquals(app.getString(R.string.TicketWurdeStorniert), storniere(zeigeTickets(liste, 0), "Parkett R 5 P 13"));
        assertEquals(0, termine());
    }
}
