package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BenutzerEinstellungenTest extends AppTestBase {

    @Test
    public void screenFromDrawer() {
        anmelden(4711, "A7F3K9", "Anna", "Muster");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BenutzerEinstellungen e = ausDrawer(main, NavigationDrawerFragment.POS_EINSTELLUNGEN, BenutzerEinstellungen.class);
        warteBis(() -> true);
        assertEquals("<", ((TextView) e.findViewById(R.id.beenden)).getText().toString());
        assertTrue((e.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        PreferenceFragment f = (PreferenceFragment) e.getFragmentManager().findFragmentById(R.id.container);
        System.out.println("PREF " + f.findPreference("pref_knr").getSummary());
        ListView lv = f.getView().findViewById(android.R.id.list);
        System.out.println("LV " + lv.getCount());
    }
}
