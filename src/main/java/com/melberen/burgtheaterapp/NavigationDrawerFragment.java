/*
 * The drawer's entry list: three parallel arrays give each entry its position, title and page
 * class at the same index. The adapter reports each entry's position as its item id; the click
 * listener closes the drawer and passes that id to the hosting NavigationDrawerActivity, and
 * getView highlights the entry whose position matches the host's getNavDrawerPos. The host calls
 * setUp after adding the fragment, so the fragment can close the drawer and answer isDrawerOpen.
 */
package com.melberen.burgtheaterapp;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.TypefaceUtil;

import java.util.ArrayList;

// Die Liste der Navigationsleiste. Jeder Eintrag trägt die Position, die getNavDrawerPos() seiner Seite liefert.
public class NavigationDrawerFragment extends Fragment {
    // Positionen der Seiten in der Navigationsleiste
    static final int POS_START = 0;
    static final int POS_KARTEN = 1;
    static final int POS_AKTUELLE_STUECKE = 2;
    static final int POS_MITTEILUNGEN = 3;
    static final int POS_EINSTELLUNGEN = 4;
    static final int POS_ANGEBOTE = 5;
    /**
     * The positions have gaps (10, 14), so they are not list indexes; POSITIONEN maps each index
     * to its position.
     */
    static final int POS_RECHNUNGEN = 10;
    static final int POS_INFORMATION = 14;

    /**
     * POSITIONEN, TITEL and SEITEN must keep the same length and order, since index i of each
     * describes one entry.
     */
    static final int[] POSITIONEN = {POS_START, POS_KARTEN, POS_AKTUELLE_STUECKE, POS_MITTEILUNGEN, POS_EINSTELLUNGEN, POS_ANGEBOTE,
            POS_RECHNUNGEN, POS_INFORMATION};
    static final int[] TITEL = {R.string.startseite, R.string.meineKarten, R.string.aktuelleStuecke, R.string.mitteilungen,
            R.string.einstellungen, R.string.angebote, R.string.meineRechnungen, R.string.information};
    /**
     * MitteilungslisteActivity appears twice, for messages and offers; the typ extra tells them
     * apart.
     */
    static final Class<?>[] SEITEN = {MainActivity.class, TicketlisteActivity.class, AktuelleStueckeActivity.class,
            MitteilungslisteActivity.class, BenutzerEinstellungen.class, MitteilungslisteActivity.class, RechnunglisteActivity.class,
            InformationActivity.class};

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private TextView mHeaderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mHeaderView = view.findViewById(R.id.drawer_header);
        mDrawerListView = view.findViewById(R.id.drawer_list);
        ArrayList<String> titel = new ArrayList<>();
        for (int t : TITEL) {
            titel.add(getString(t));
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.drawer_item, R.id.drawer_item_text, titel) {
            @Override
            public long getItemId(int index) {
                // The id is the drawer position, not the index: index 6 gives 10 (invoices), and
                // onItemClick receives it as its last argument.
                return POSITIONEN[index];
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(index, convertView, parent);
                item.setTypeface(TypefaceUtil.larsMono);
                // The cast needs the host to be a NavigationDrawerActivity; the current page's
                // entry is shown as activated.
                item.setActivated(POSITIONEN[index] == ((NavigationDrawerActivity) getActivity()).getNavDrawerPos());
                return item;
            }
        });
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long position) {
                // mDrawerLayout is null until setUp has run; the click is still passed on.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                ((NavigationDrawerActivity) getActivity()).onNavigationDrawerItemSelected((int) position);
            }
        });
        return view;
    }

    void setUp(View fragmentContainerView, DrawerLayout drawerLayout) {
        mFragmentContainerView = fragmentContainerView;
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // False before setUp has run.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    void setHeader(String text) {
        // Before onCreateView the header does not exist yet, and the text is dropped.
        if (mHeaderView != null) {
            mHeaderView.setText(text);
        }
    }
}
