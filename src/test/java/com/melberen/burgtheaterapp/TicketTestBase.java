/*
 * Sets up every ticket test: before each test it clears the static venue filter and the
 * contacts-ready flag, signs in customer 4711 and opens a CultDbHelper on the app context.
 * Subclasses call liefere to run the post-purchase delivery for given transaction numbers,
 * meineKarten to reach the ticket list through the start page's drawer, and zeigeTickets to open
 * one row's ticket screen, usually in that order. Each of these helpers waits on observable state
 * instead of a fixed delay. The other helpers read the last started activity, the latest or all
 * shown dialogs, text views and files in the app's files directory, so assertions can follow the
 * screens as a user would.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ContactsUtil;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.UserUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Anna Muster (4711) with the tickets that the app's delivery stored, and the ways the screens open one another. */
@Config(qualifiers = "de-rAT")
public abstract class TicketTestBase extends AppTestBase {
    protected MainActivity main;
    protected CultDbHelper db;

    @Before
    public void anmeldenAlsAnna() {
        // Static lists outlive a single test in the same JVM, so clearing them keeps one test's
        // venues and contacts state out of the next.
        TicketFilter.spielstaetten.clear();
        ContactsUtil.contactListReady = false;
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // Kept in a field so liefere and the subclasses can check stored, pending and confirmed
        // tickets.
        db = new CultDbHelper(app);
    }

    /** The delivery after a purchase (GfTask: invoice, tickets, database, calendar as the settings say), until its tickets are stored. */
    protected List<String> liefere(boolean mitKalender, int... gfs) {
        // Only files with the prefix ticket_<gf>_ are kept; for gf 5001, ticket_5001_1001_1.pkpass
        // is kept but no file of 5007.
        List<String> tickets = new ArrayList<>();
        for (int gf : gfs) {
            // The file names are read from the backend straight after this call, so they do not
            // depend on the task having finished; the last flag decides whether calendar entries
            // are written.
            new GfTask(gf, true, false, false, null, app, PushService.appBase, false, null, "", "", true, mitKalender).execute("");
            for (String t : backend.ticketsOf(UserUtils.kundennummer)) {
                if (t.startsWith("ticket_" + gf + "_")) {
                    tickets.add(t);
                }
            }
        }
        // Waits until each ticket exists on disk, is recorded in the database and is no longer
        // pending; any one missing keeps the wait going. With no gfs the list is empty and
        // allMatch is true at once.
        warteBis(() -> tickets.stream().allMatch(t -> new File(app.getFilesDir(), t).exists() && db.isTicketStored(t) && !db.isFilePending(t, app)));
        return tickets;
    }

    /** "Meine Karten" from the drawer of the start page; PushService is bound as the system would bind it. */
    protected TicketlisteActivity meineKarten() {
        PushService dienst = Robolectric.setupService(PushService.class);
        // Binding PushService to this started instance lets activities that bind the service
        // receive its binder as they would from the system.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), dienst.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The start page counts as loaded once the venue list has more than one entry; opening the
        // drawer earlier would race that loading.
        warteBis(() -> MainFilter.spielstaetten.size() > 1);
        return ausDrawer(main, NavigationDrawerFragment.POS_KARTEN, TicketlisteActivity.class);
    }

    /** Taps "Tickets anzeigen" in a row of the list and waits for the ticket options from the server. */
    protected TicketanzeigeActivity zeigeTickets(TicketlisteActivity liste, int zeile) {
        ListView lv = liste.findViewById(R.id.ticketListe);
        // The row is built from the adapter with no recycled view, so its button can be clicked
        // without the list having laid out any children.
        lv.getAdapter().getView(zeile, null, lv).findViewById(R.id.ticketsAnzeigenButton).performClick();
        TicketanzeigeActivity ticket = gestartet(liste, TicketanzeigeActivity.class);
        // The screen is usable only once the server's answer has set both fields; a negative
        // stornoUntilUnix counts as not yet answered, while 0 (storno closed) is accepted.
        warteBis(() -> ticket.stornoUntilUnix != null && ticket.stornoUntilUnix >= 0 && ticket.transferPossible != null);
        return ticket;
    }

    /** The screen that von started last, started as the system would. */
    protected static <T extends Activity> T gestartet(Activity von, Class<T> klasse) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // started screen or null.
        Intent intent = shadowOf(von).getNextStartedActivity();
        assertEquals(klasse.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent so that its extras reach onCreate.
        return Robolectric.buildActivity(klasse, intent).setup().get();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, "" for a dialog without one (e.g. the progress). */
    protected static String meldung() {
        Dialog d = dialog();
        // Empty both when no dialog was shown and when the latest has no message view, so callers
        // can poll with equals or isEmpty without null checks.
        return d == null || d.findViewById(R.id.message) == null ? "" : text(d, R.id.message);
    }

    /** Whether a dialog with this message was shown. */
    protected static boolean gezeigt(String meldung) {
        // All dialogs shown since the last ShadowDialog.reset are searched, because a later dialog
        // may cover the one carrying the message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.message) != null && text(d, R.id.message).equals(meldung)) {
                return true;
            }
        }
        return false;
    }

    protected boolean datei(String name) {
        return new File(app.getFilesDir(), name).exists();
    }
}
