/*
 * Runs the message flow with a logged-in customer and a real PushService bound to the app; the
 * setup waits until the backend's messages of types 1 and 2 are stored in CultDbHelper. Tests open
 * messages from MitteilungslisteActivity into MitteilungActivity and follow links through the
 * WebView's JavaScript interface. They also check read receipts: reading stores one, and a
 * pushWake broadcast or a Firebase data message makes the service send a messageRead line. The
 * receipt is deleted only when the backend accepts it. CultFirebaseService stores its token and
 * sends a login line only while a customer is logged in.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

public class MitteilungTest extends AppTestBase {
    private CultDbHelper db;
    private PushService pushService;

    @Before
    public void anmeldenUndPushServiceStarten() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        db = new CultDbHelper(app);
        pushService = Robolectric.setupService(PushService.class);
        // Binding requests for PushService receive this instance's binder, so activities and the
        // Firebase service reach the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), pushService.onBind(null));
        // The service fetches one message of each type; the tests below expect message 7 as the
        // first row of the default list.
        warteBis(() -> db.getMitteilungen(1).size() == 1 && db.getMitteilungen(2).size() == 1);
    }

    /**
     * Clicks the show button of one list row, checks that the started intent targets
     * MitteilungActivity, and builds that activity from it.
     */
    private MitteilungActivity mitteilungOeffnen(MitteilungslisteActivity liste, int zeile) {
        ListView listView = liste.findViewById(R.id.mitteilungListe);
        listView.getAdapter().getView(zeile, null, listView).findViewById(R.id.anzeigenButton).performClick();
        Intent intent = shadowOf(liste).getNextStartedActivity();
        assertEquals(MitteilungActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MitteilungActivity.class, intent).setup().get();
    }

    @Test
    public void messageListFromDrawerOpensTheMessageAndMarksItRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MitteilungslisteActivity liste = ausDrawer(main, NavigationDrawerFragment.POS_MITTEILUNGEN, MitteilungslisteActivity.class);
        ListView listView = liste.findViewById(R.id.mitteilungListe);
        assertEquals(1, listView.getAdapter().getCount());
        TextView titel = listView.getAdapter().getView(0, null, listView).findViewById(R.id.titel);
        // An unread message has a bold title.
        assertEquals(Typeface.BOLD, titel.getTypeface().getStyle() & Typeface.BOLD);

        MitteilungActivity mitteilung = mitteilungOeffnen(liste, 0);
        // Opening message 7 stores a read receipt for its id.
        assertTrue(db.getMessagesReadStored().containsKey(7L));
        assertEquals(app.getString(R.string.mitteilungen), mitteilung.aktAktion);
        assertTrue(((TextView) mitteilung.findViewById(R.id.mitteilungDatum)).getText().toString().startsWith(app.getString(R.string.Datum)));
        String html = shadowOf((WebView) mitteilung.findViewById(R.id.mitteilungWebview)).getLastLoadDataWithBaseURL().data;
        // The message body from the database is wrapped between the shared HTML head with fonts
        // and the foot.
        assertTrue(html.startsWith(HtmlUtil.getHeadWithFonts()) && html.endsWith(HtmlUtil.getFoot()));
        assertTrue(html.contains(db.getMitteilungZuId(7)));

        // onResume reloads the list, so the now-read title loses its bold style; a null typeface
        // counts as not bold.
        liste.onResume();
        TextView gelesen = listView.getAdapter().getView(0, null, listView).findViewById(R.id.titel);
        assertEquals(0, gelesen.getTypeface() == null ? 0 : gelesen.getTypeface().getStyle() & Typeface.BOLD);
    }

    @Test
    public void linksOfTheMessageOpenTheirScreens() {
        MitteilungslisteActivity liste = Robolectric.buildActivity(MitteilungslisteActivity.class,
                new Intent().putExtra("typ", MitteilungslisteActivity.TYP_ANGEBOT)).setup().get();
        MitteilungActivity mitteilung = mitteilungOeffnen(liste, 0);
        ShadowWebView web = shadowOf((WebView) mitteilung.findViewById(R.id.mitteilungWebview));
        Object bridge = web.getJavascriptInterface("MelberenApp");
        String url = backend.baseUrl() + "app/seating_plan.mc?vorst_num=1001";
        // Each row holds the link type passed to msgOpenURL, the activity it must start, and the
        // AKTION extra that activity receives; the URL is passed through unchanged.
        String[][] faelle = {{"spielplan-karten", MainActivity.class.getName(), "SpielplanVonMitteilung"},
                {"wahlabo", MainActivity.class.getName(), "WahlaboVonMitteilung"},
                {"aktuelleStuecke", AktuelleStueckeActivity.class.getName(), "AktStueckeVonMitteilung"}};
        for (String[] fall : faelle) {
            ((MitteilungActivity.WebAppInterface) bridge).msgOpenURL(url, fall[0]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(fall[1], intent.getComponent().getClassName());
            assertEquals(fall[2], intent.getStringExtra("AKTION"));
            assertEquals(url, intent.getStringExtra("URL"));
        }
        ((MitteilungActivity.WebAppInterface) bridge).msgOpenURL(url, "unbekannt");
        // An unknown link type starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ticketLinkOfTheMessageOpensTheDeliveredTicket() {
        // Delivers the tickets of business case 5001; two ticket files for performance 1001 are
        // expected.
        new GfTask(5001, true, false, true, null, app, PushService.appBase, false, null, "", "", true, false).execute("");
        warteBis(() -> db.getTicketFilesForVorst("1001", false, false).size() == 2);
        MitteilungslisteActivity liste = Robolectric.buildActivity(MitteilungslisteActivity.class).setup().get();
        MitteilungActivity mitteilung = mitteilungOeffnen(liste, 0);
        Object bridge = shadowOf((WebView) mitteilung.findViewById(R.id.mitteilungWebview)).getJavascriptInterface("MelberenApp");
        ((MitteilungActivity.WebAppInterface) bridge).msgOpenURL("1001", "eintrittskarte");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TicketanzeigeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ticket_5001_1001_1.pkpass", intent.getStringExtra("FILENAME"));
        // The first ticket file is opened, and all connected files are passed joined by a vertical
        // bar; UHRZEIT has five characters, as in 19:30.
        assertEquals("ticket_5001_1001_1.pkpass|ticket_5001_1001_2.pkpass", intent.getStringExtra("CONNECTED_FILES_TOTAL"));
        assertEquals("Faust I", intent.getStringExtra("VORSTELLUNG"));
        assertEquals(5, intent.getStringExtra("UHRZEIT").length());
    }

    @Test
    public void readReceiptIsSentOnWakeAndDeletedWhenTheBackendAnswersOk() {
        db.setMitteilungGelesen(7, 1765000000L);
        // The wake broadcast makes the service send each stored receipt as messageRead, id and
        // read time; the receipt is removed once the backend accepts it.
        app.sendBroadcast(new Intent("com.melberen.pushWake"));
        warteBis(() -> !db.isAnyMessageReadStored());
        assertTrue(backend.lines().contains("messageRead|7|1765000000"));
    }

    @Test
    public void refusedReadReceiptStaysStored() {
        db.addMitteilung(99, 1, "Alt", "<p>alt</p>", "1.1.2026", "1.2.2026");
        db.setMitteilungGelesen(99, 1765000000L);
        app.sendBroadcast(new Intent("com.melberen.pushWake"));
        // The backend refuses message 99, so after the line has been sent the receipt must still
        // be stored.
        warteBis(() -> backend.lines().contains("messageRead|99|1765000000"));
        assertTrue(db.getMessagesReadStored().containsKey(99L));
    }

    @Test
    public void firebaseStoresTheTokenSendsTheLoginLineAndWakesThePushService() {
        // FCM creates the service anew for each event; a later instance binds PushService too
        Robolectric.buildService(CultFirebaseService.class).create().destroy();
        // The second instance is the one under test; the token preference filling up shows its
        // start-up has finished.
        CultFirebaseService firebase = Robolectric.buildService(CultFirebaseService.class).create().get();
        warteBis(() -> !PreferenceManager.getDefaultSharedPreferences(app).getString("firebaseToken", "").equals(""));
        firebase.onNewToken("token-neu");
        // The login line carries the customer number, the device id, the new token and the
        // platform name.
        String login = "login|4711|" + DeviceUtils.getDeviceId(app) + "|token-neu|Android";
        warteBis(() -> backend.lines().contains(login));

        db.setMitteilungGelesen(7, 1765000001L);
        HashMap<String, String> daten = new HashMap<>();
        daten.put("typ", "mitteilung");
        // A data message of type mitteilung flushes stored read receipts the same way the wake
        // broadcast does.
        firebase.onMessageReceived(new RemoteMessage("sender", daten, "Neue Mitteilung"));
        warteBis(() -> !db.isAnyMessageReadStored());
        assertTrue(backend.lines().contains("messageRead|7|1765000001"));
    }

    @Test
    public void withoutCustomerTheLoginLineIsNotSent() throws Exception {
        // Without a customer number, a new token must not lead to a login line.
        com.melberen.culturalllibrary.UserUtils.clearUserData(app);
        CultFirebaseService firebase = Robolectric.buildService(CultFirebaseService.class).create().get();
        warteBis(() -> true);
        firebase.onNewToken("token-gast");
        // A fixed 300 ms pause gives any sending thread time to run before the absence of a login
        // line is checked.
        Thread.sleep(300);
        for (String line : backend.lines()) {
            assertFalse(line, line.startsWith("login|"));
        }
    }
}
