/*
 * Robolectric tests for ticket cancel and forward requests that cannot reach the server. A failed
 * request is kept as a file named after the ticket, and the database marks the ticket as having
 * one pending. PushService sends all such files when it starts or is woken, then deletes them.
 * Tests send to a local port where nothing listens to cut the connection, and put
 * PushService.appBase back before the service runs. They check request file contents, database
 * flags, backend ticket lists, the list's ticket count and the notification for a refused forward.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.stubs.ContactsProviderStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Forwarding and cancelling that met no connection: the request files and their retry by PushService. */
public class TicketAuftragWiederholungTest extends TicketTestBase {

    /** An address on this machine where no server listens: the connection is refused as without network. */
    private static String ohneVerbindung() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed on return, so connections
        // to that port are refused.
        try (ServerSocket frei = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + frei.getLocalPort() + "/";
        }
    }

    /**
     * Reads a file from the app's files directory as UTF-8.
     */
    private String inhalt(String datei) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(datei).toPath()), "UTF-8");
    }

    @Test
    public void stornoOhneVerbindungBleibtAlsAuftragBisDerDienstStartet() throws Exception {
        liefere(false, 5001);
        TicketlisteActivity liste = meineKarten();
        TicketanzeigeActivity ticket = zeigeTickets(liste, 0);
        // The working server address is kept to restore it before the service starts.
        String server = PushService.appBase;
        PushService.appBase = ohneVerbindung();

        ticket.findViewById(R.id.kartenAktionen).performClick();
        dialog().findViewById(R.id.stornoBisTextView).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        // The connection error shows as a dialog title; the test waits for it.
        warteBis(() -> dialog().findViewById(R.id.title) != null && text(dialog(), R.id.title).equals(app.getString(R.string.leitungUnterbrochen)));
        dialog().findViewById(R.id.okButton).performClick();
        assertTrue(ticket.isFinishing());
        // The request file is named like the ticket with a request prefix and holds the ticket's
        // file name.
        assertEquals("ticket_5001_1001_1.pkpass", inhalt("reqstorno_5001_1001_1.pkpass"));
        assertTrue(db.isTicketStornoInit("ticket_5001_1001_1.pkpass"));
        // The row counts 1 of the case's two tickets, and the backend still holds the ticket, so
        // nothing has been cancelled there yet.
        liste.onResume();
        assertEquals("1", liste.liste.get(0).get("anzahl"));
        assertTrue(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));

        // with a connection again: PushService sends the open requests at its start
        PushService.appBase = server;
        // Starting the service sends every open request file; removal of the file marks
        // completion.
        Robolectric.setupService(PushService.class);
        warteBis(() -> !datei("reqstorno_5001_1001_1.pkpass"));
        assertFalse(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));
        assertFalse(datei("ticket_5001_1001_1.pkpass"));
        assertFalse(db.isTicketStornoInit("ticket_5001_1001_1.pkpass"));
        // Only the second ticket of the case remains, with its file and the pending flag gone.
        assertEquals(List.of("ticket_5001_1001_2.pkpass"), db.getTicketFiles());
    }

    @Test
    public void auftraegeAlsTextdateiWerdenNachDerAusfuehrungGeloescht() throws Exception {
        liefere(false, 5001);
        // Request files ending in .txt are handled like the ticket-named ones.
        FileUtil.writeFile(app, "reqstorno_5001_1001_1.txt", "ticket_5001_1001_1.pkpass");
        FileUtil.writeFile(app, "reqfwd_5001_1001_2.txt", ";karl@example.org;Unbekannt;Karl;J");
        Robolectric.setupService(PushService.class);
        // Both tickets leave the device: the first by cancellation, the second by forwarding.
        warteBis(() -> !datei("ticket_5001_1001_1.pkpass") && !datei("ticket_5001_1001_2.pkpass"));
        assertFalse(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));
        assertFalse(datei("reqstorno_5001_1001_1.txt"));
        assertFalse(datei("reqfwd_5001_1001_2.txt"));
    }

    @Test
    public void einUnterordnerIstKeinStornoAuftrag() throws Exception {
        liefere(false, 5001);
        // A folder in the files directory must not be taken as a request.
        assertTrue(new File(app.getFilesDir(), "app_bilder").mkdir());
        FileUtil.writeFile(app, "reqstorno_5001_1001_1.pkpass", "ticket_5001_1001_1.pkpass");
        Robolectric.setupService(PushService.class);
        warteBis(() -> !datei("reqstorno_5001_1001_1.pkpass"));
        // the serial executor has run every task that the check started: all answers are in
        CountDownLatch fertig = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(fertig::countDown);
        warteBis(() -> fertig.getCount() == 0);
        assertFalse(backend.ticketsOf(4711).contains("ticket_5001_1001_1.pkpass"));
        // Handling the folder produces no failure notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void weitergabeOhneVerbindungUndDieEndgueltigeAblehnungMeldetEineBenachrichtigung() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact is registered in a stub provider, which needs the read-contacts permission
        // granted.
        ContactsProviderStub.register().addContact("Karl", "Unbekannt", "karl@example.org", null);
        liefere(false, 5001);
        TicketlisteActivity liste = meineKarten();
        TicketanzeigeActivity ticket = zeigeTickets(liste, 0);
        ticket.findViewById(R.id.kartenAktionen).performClick();
        dialog().findViewById(R.id.ticketWeitergebenTextView).performClick();
        warteBis(() -> dialog().findViewById(R.id.contactList) != null);
        ((ListView) dialog().findViewById(R.id.contactList)).performItemClick(null, 0, 0);
        // the check finds no customer: the ticket goes to the box office for the name in the dialog
        warteBis(() -> dialog().findViewById(R.id.vornameText) != null);
        String server = PushService.appBase;
        // Only the final send is cut; the contact check before it used the working server.
        PushService.appBase = ohneVerbindung();
        dialog().findViewById(R.id.okButton).performClick();
        warteBis(() -> meldung().equals(app.getString(R.string.leitungUnterbrochen)));
        dialog().findViewById(R.id.okButton).performClick();
        assertTrue(ticket.isFinishing());
        // The forward request stores the dialog's recipient data in a fixed field order.
        assertEquals(";karl@example.org;Unbekannt;Karl;J", inhalt("reqfwd_5001_1001_1.pkpass"));
        assertTrue(db.isTicketWeiterInit("ticket_5001_1001_1.pkpass"));

        // meanwhile the ticket was cancelled on another phone; the push wake-up sends the request, the server refuses it
        PushService.appBase = server;
        // The ticket is cancelled directly through the API, so the later forward is refused.
        assertEquals("{\"result\":\"ok\"}", ApiUtils.makeApiCall(server + "app_api/storno_ticket_v1.mc?gf_seq=5001&vorst_num=1001&platz_seq=1"
                + "&kunden_num=4711&user_code=A7F3K9&app_id=BurgtheaterAPP", null, null, app));
        // The wake-up broadcast makes PushService send pending requests without a service restart.
        app.sendBroadcast(new Intent("com.melberen.pushWake"));
        warteBis(() -> !datei("reqfwd_5001_1001_1.pkpass"));
        // A refused request is dropped for good: file and flag are removed and the row counts 2
        // again.
        assertFalse(db.isTicketWeiterInit("ticket_5001_1001_1.pkpass"));
        liste.onResume();
        assertEquals("2", liste.liste.get(0).get("anzahl"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The refusal is reported by exactly one notification with a failure title and text.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification meldung = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.WeitergebenFehlergeschlagen), meldung.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.KarteNichtWeitergegeben), meldung.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the ticket list, which shows one row.
        Intent oeffnet = shadowOf(meldung.contentIntent).getSavedIntent();
        assertEquals(TicketlisteActivity.class.getName(), oeffnet.getComponent().getClassName());
        assertEquals(1, Robolectric.buildActivity(TicketlisteActivity.class, oeffnet).setup().get().liste.size());
    }
}
