/*
 * Lists the customer's messages or offers from the local database in one activity whose type a new
 * intent can switch. liste is shared with the adapter and refilled from CultDbHelper in every
 * onResume; tapping a row marks it read and opens MitteilungActivity with that row's fields.
 */
package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.melberen.culturalllibrary.CultDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

// Die Mitteilungen (typ 1) oder Angebote (typ 2) des Kunden aus der Datenbank; ungelesene fett.
public class MitteilungslisteActivity extends NavigationDrawerActivity {
    public static final int TYP_MITTEILUNG = 1;
    public static final int TYP_ANGEBOT = 2;
    int typ = TYP_MITTEILUNG;
    /**
     * The same list object is handed to every adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    ArrayList<HashMap<String, String>> liste = new ArrayList<>();
    MitteilungListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitteilungsliste);
        onCreateDrawer();
        zeigeTyp(getIntent().getIntExtra("typ", TYP_MITTEILUNG));
    }

    // Mitteilungen oder Angebote; die Zeilen füllt onResume.
    void zeigeTyp(int typ) {
        this.typ = typ;
        aktAktion = getString(typ == TYP_MITTEILUNG ? R.string.mitteilungen : R.string.angebote);
        // The type goes into the adapter's constructor, so a type change needs a new adapter; it
        // shows the old rows until onResume refills liste.
        adapter = new MitteilungListViewAdapter(this, liste, typ);
        ((ListView) findViewById(R.id.mitteilungListe)).setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The drawer reuses this activity with FLAG_ACTIVITY_REORDER_TO_FRONT; onResume follows
        // and loads rows of the new type.
        zeigeTyp(intent.getIntExtra("typ", TYP_MITTEILUNG));
        updateDrawerTitles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        liste.clear();
        // The database is queried on every resume, so rows marked read in the meantime are shown
        // as read.
        liste.addAll(new CultDbHelper(this).getMitteilungen(typ));
        adapter.notifyDataSetChanged();
    }

    // Öffnet die Mitteilung der Zeile und merkt sie als gelesen.
    public void startMitteilungAnzeige(int position) {
        HashMap<String, String> mitteilung = liste.get(position);
        // The read time is stored in seconds; the row's "id" must be numeric, or parseLong throws.
        new CultDbHelper(this).setMitteilungGelesen(Long.parseLong(mitteilung.get("id")), System.currentTimeMillis() / 1000);
        Intent intent = new Intent(this, MitteilungActivity.class);
        intent.putExtra("TITEL", mitteilung.get("titel"));
        intent.putExtra("DATUM", mitteilung.get("datum"));
        intent.putExtra("GUELTIG_BIS", mitteilung.get("gueltigBis"));
        intent.putExtra("aktion", aktAktion);
        intent.putExtra("dbid", mitteilung.get("id"));
        startActivity(intent);
    }

    @Override
    protected int getNavDrawerPos() {
        // Both drawer entries lead to this class, and the base lookup would return its first
        // match, POS_MITTEILUNGEN, for both, so the type decides here.
        return typ == TYP_MITTEILUNG ? NavigationDrawerFragment.POS_MITTEILUNGEN : NavigationDrawerFragment.POS_ANGEBOTE;
    }
}
