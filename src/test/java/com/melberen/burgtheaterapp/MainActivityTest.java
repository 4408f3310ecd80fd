/*
 * Starts MainActivity from different intents and checks what it does on start. It covers which URL
 * the WebView loads, the drawer and the PushService start, and restoring a stored login into
 * UserUtils' static fields. It also covers filling MainFilter's static lists and maps from the
 * backend. Finally it checks how an AKTION extra with a URL turns into the page to load, both at
 * start and through onNewIntent.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.UserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    private MainActivity starten(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsStartPageAndOpensInformationFromDrawer() {
        MainActivity main = starten(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A launcher start loads the start page (base URL plus app), fills the drawer with more
        // than one row and starts PushService.
        assertEquals(backend.baseUrl() + "app", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(((ListView) main.findViewById(R.id.drawer_list)).getCount() > 1);
        assertEquals(PushService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Picking the information row opens InformationActivity, whose aktAktion is the
        // information title.
        InformationActivity info = ausDrawer(main, NavigationDrawerFragment.POS_INFORMATION, InformationActivity.class);
        assertEquals(app.getString(R.string.information), info.aktAktion);
    }

    @Test
    public void startRestoresTheStoredLogin() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        // Clearing the static fields means the values checked below can only come from the stored
        // login restored during start.
        UserUtils.kundennummer = 0;
        UserUtils.nachname = "";
        MainActivity main = starten(new Intent(Intent.ACTION_MAIN));
        assertEquals(4711, UserUtils.kundennummer);
        assertEquals("A7F3K9", UserUtils.userCode);
        TextView kopf = main.findViewById(R.id.drawer_header);
        assertEquals(app.getString(R.string.angemeldet), kopf.getText().toString());
    }

    @Test
    public void startFillsMainFilterFromBackend() {
        starten(new Intent(Intent.ACTION_MAIN));
        warteBis(() -> MainFilter.spielstaetten.size() > 1);
        // Index 0 of the venues is the Alle entry; the real venues follow, each mapped to its
        // house code.
        assertEquals(app.getString(R.string.Alle), MainFilter.spielstaetten.get(0));
        assertTrue(MainFilter.spielstaetten.contains("Burgtheater"));
        assertTrue(MainFilter.spielstaetten.contains("Akademietheater"));
        assertEquals("BURG", MainFilter.hausMap.get("Burgtheater"));
        // monat.get(1) is the first real month and the default selection; monatJahrMap and
        // monatJahrNameMap map it to its key and back again.
        assertEquals(MainFilter.monat.get(1), MainFilter.monatSelected);
        String ersterMonat = MainFilter.monatJahrMap.get(MainFilter.monat.get(1));
        assertEquals(MainFilter.monat.get(1), MainFilter.monatJahrNameMap.get(ersterMonat));
    }

    @Test
    public void actionWithUrlLoadsThatUrlAlsoOnNewIntent() {
        String url = backend.baseUrl() + "app/seating_plan.mc?vorst_num=1001";
        MainActivity main = starten(new Intent().putExtra("AKTION", "SpielplanVonAktuelle").putExtra("URL", url));
        WebView web = main.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String abo = backend.baseUrl() + "app/seating_plan.mc?vorst_num=1003";
        main.onNewIntent(new Intent().putExtra("AKTION", "WahlaboVonMitteilung").putExtra("URL", abo));
        assertEquals(abo, shadowOf(web).getLastLoadedUrl());
        // An unknown action falls back to the start page even though a URL is given.
        main.onNewIntent(new Intent().putExtra("AKTION", "Unbekannt").putExtra("URL", url));
        assertEquals(backend.baseUrl() + "app", shadowOf(web).getLastLoadedUrl());
    }
}
