/*
 * Shared setup for the app's Robolectric tests. Each test gets a fresh BackendStub on a free port,
 * and PushService.appBase is pointed at it. Static login, filter and calendar-queue state in
 * UserUtils, DrawerUtil, MainFilter and MainActivity is reset, so one test's values do not carry
 * into the next. Subclasses call anmelden before they start activities, then use warteBis to let
 * background requests finish and ausDrawer to follow a drawer tap to the screen it opens.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.melberen.backend.BackendStub;
import com.melberen.culturalllibrary.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The app's world for a test: the backend stand-in on a free port, the app's static state as after a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStub backend;
    protected Application app;

    @Before
    public void startBackend() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps any device id derived from it the same in every test, so
        // request lines that contain it can be compared.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Port 0 lets BackendStub take a free port; baseUrl reports the one chosen, and the app's
        // requests are sent there through PushService.appBase.
        backend = BackendStub.start(0);
        PushService.appBase = backend.baseUrl();
        // Clears stored and static login data; the flags and lists below are static too and would
        // otherwise keep the previous test's values.
        UserUtils.clearUserData(app);
        DrawerUtil.loggedIn = false;
        MainFilter.spielstaetten.clear();
        MainActivity.kalenderFrageOffen = false;
        MainActivity.kalVorstellungList.clear();
        MainActivity.kalHausList.clear();
        MainActivity.kalBeginnStrList.clear();
        MainActivity.kalEndeStrList.clear();
        MainActivity.kalZeitzoneList.clear();
        MainActivity.kalUnterdrueckeZeitList.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Logs the customer in as the web page does after its login (AktuelleStueckeActivity's bridge stores the same). */
    protected void anmelden(long kundennummer, String userCode, String vorname, String nachname) {
        UserUtils.kundennummer = kundennummer;
        UserUtils.userCode = userCode;
        UserUtils.vorname = vorname;
        UserUtils.nachname = nachname;
        // The static fields are set first because both save calls take only the app and store what
        // the statics hold.
        UserUtils.saveLoginData(app);
        UserUtils.saveVorNachName(app);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads meanwhile. */
    protected static void warteBis(BooleanSupplier bedingung) {
        // Deadline of 15 seconds; the assertion fails the test instead of letting the loop run
        // forever.
        long ende = System.currentTimeMillis() + 15000;
        while (!bedingung.getAsBoolean()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende);
            // Idling runs the callbacks that background threads have posted to the main looper;
            // the 20 ms sleep gives those threads time to post.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle after the condition holds runs work posted together with the result, so
        // callers can assert on the UI at once; warteBis(() -> true) thus only runs pending
        // main-looper work once.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the drawer item of the given position on a screen and starts the screen it opens. */
    protected <T extends Activity> T ausDrawer(NavigationDrawerActivity von, int position, Class<T> erwartet) {
        ListView liste = von.findViewById(R.id.drawer_list);
        // Items are matched by their adapter item id, not by their index, and the id is also
        // passed as the click's id argument.
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            if (liste.getAdapter().getItemId(i) == position) {
                liste.performItemClick(liste.getAdapter().getView(i, null, liste), i, position);
            }
        }
        // Robolectric records the intent but does not start the activity, so it is built here from
        // that intent. If no item matched, this is null and getComponent throws.
        Intent intent = shadowOf(von).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(erwartet.getName()));
        return Robolectric.buildActivity(erwartet, intent).setup().get();
    }
}
