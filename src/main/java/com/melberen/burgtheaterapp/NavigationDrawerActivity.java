/*
 * Base class for pages with the navigation drawer. A subclass calls setContentView and then
 * onCreateDrawer, which wraps that content in the drawer layout and attaches
 * NavigationDrawerFragment; onPostCreate then refreshes the drawer header and the title bar.
 * DrawerUtil.aktActivity is set to the current page in onCreate and onResume. Each page reports
 * its drawer position through getNavDrawerPos, which drives the fallback title, the highlighted
 * entry and navigation.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melberen.culturalllibrary.TypefaceUtil;

// Grundlage der Seiten mit Navigationsleiste: legt die Leiste um den Inhalt und führt die Titelzeile.
public class NavigationDrawerActivity extends Activity {
    /**
     * Appended to the WebView user agent and sent with the API calls in MainActivity and
     * PushService.
     */
    public static String userAgentStr = " BurgtheaterApp";
    /**
     * The page's own title; while it is empty, restoreActionBar uses the title of the page's
     * drawer entry.
     */
    public String aktAktion = "";
    protected NavigationDrawerFragment mNavigationDrawerFragment;
    protected DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets appBase here too, so every page has the server address even if PushService has not
        // been created yet.
        PushService.initAppBase(this);
        TypefaceUtil.create(this);
        DrawerUtil.aktActivity = this;
    }

    // Legt die Navigationsleiste um den mit setContentView gesetzten Inhalt.
    public void onCreateDrawer() {
        // Requires setContentView to have run: child 0 of the content frame is that layout, and it
        // is moved into drawer_content.
        ViewGroup content = findViewById(android.R.id.content);
        View inhalt = content.getChildAt(0);
        content.removeView(inhalt);
        // Inflated against content to get its layout parameters but not attached, so it can be
        // added once the old view has been moved.
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, content, false);
        ((FrameLayout) mDrawerLayout.findViewById(R.id.drawer_content)).addView(inhalt);
        content.addView(mDrawerLayout);
        View drawerView = mDrawerLayout.findViewById(R.id.navigation_drawer);
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        getFragmentManager().beginTransaction().replace(R.id.navigation_drawer, mNavigationDrawerFragment).commit();
        // Runs the transaction at once, so the fragment's list and header exist before this method
        // returns.
        getFragmentManager().executePendingTransactions();
        mNavigationDrawerFragment.setUp(drawerView, mDrawerLayout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawer, float offset) {
                View burg = findViewById(R.id.ab_burg);
                if (DrawerUtil.animateBurg && burg != null) {
                    // offset runs from 0 (closed) to 1 (open), so a half-open drawer turns the
                    // view by 45 degrees; this happens only while DrawerUtil.animateBurg is set,
                    // which onDrawerClosed resets.
                    burg.setRotation(90 * offset);
                }
            }

            @Override
            public void onDrawerOpened(View drawer) {
                DrawerUtil.removeAktionTextFromActionBar(NavigationDrawerActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawer) {
                DrawerUtil.animateBurg = false;
                // Puts back the page title that onDrawerOpened took out.
                restoreActionBar();
            }
        });
        setActionbarLayout();
    }

    public void setActionbarLayout() {
        DrawerUtil.setActionbarlayout(R.layout.actionbar);
    }

    // Zeigt den Titel der Seite in der Titelzeile; ohne eigenen Titel den ihres Eintrags in der Navigationsleiste.
    public void restoreActionBar() {
        TextView aktion = findViewById(R.id.ab_akt_aktion);
        if (aktion != null) {
            String titel = aktAktion;
            // The loop stops once a title is found: a page whose getNavDrawerPos is 14 and whose
            // aktAktion is empty matches index 7 and gets the information title, while a page at
            // -1 with no own title shows empty text.
            for (int i = 0; i < NavigationDrawerFragment.POSITIONEN.length && (titel == null || titel.isEmpty()); i++) {
                if (NavigationDrawerFragment.POSITIONEN[i] == getNavDrawerPos()) {
                    titel = getString(NavigationDrawerFragment.TITEL[i]);
                }
            }
            aktion.setText(titel);
            aktion.setTypeface(TypefaceUtil.larsMono);
        }
    }

    // Zeigt in der Navigationsleiste, ob ein Kunde angemeldet ist.
    public void updateDrawerTitles() {
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setHeader(getString(DrawerUtil.loggedIn ? R.string.angemeldet : R.string.nichtAngemeldet));
        }
        restoreActionBar();
    }

    // Das Menü der Ticketanzeige (Ticket weitergeben)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only TicketanzeigeActivity inflates a menu; other pages get none.
        if (this instanceof TicketanzeigeActivity) {
            getMenuInflater().inflate(R.menu.ticketanzeige, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Die Position der eigenen Seite in der Navigationsleiste, -1 für eine Seite, die dort nicht steht.
    protected int getNavDrawerPos() {
        // Returns the first SEITEN entry for the page's class, so a class listed twice
        // (MitteilungslisteActivity) always gets its first position unless it overrides this.
        for (int i = 0; i < NavigationDrawerFragment.SEITEN.length; i++) {
            if (NavigationDrawerFragment.SEITEN[i] == getClass()) {
                return NavigationDrawerFragment.POSITIONEN[i];
            }
        }
        return -1;
    }

    // Wird beim Zurückkehren auf die Seite aufgerufen; Seiten mit Daten vom Server prüfen hier, ob sie neu laden.
    public void checkUpdate() {
    }

    void toggleDrawer() {
        // Does nothing before onCreateDrawer has set the layout.
        if (mDrawerLayout == null) {
            return;
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    // Öffnet die Seite, deren getNavDrawerPos() position liefert.
    void onNavigationDrawerItemSelected(int position) {
        for (int i = 0; i < NavigationDrawerFragment.POSITIONEN.length; i++) {
            // Choosing the page's own entry starts nothing; positions are unique, so at most one
            // page starts.
            if (NavigationDrawerFragment.POSITIONEN[i] == position && position != getNavDrawerPos()) {
                Intent intent = new Intent(this, NavigationDrawerFragment.SEITEN[i]);
                // An existing instance is brought forward instead of a new one being stacked, and
                // it gets the intent in onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Every page gets typ: TYP_ANGEBOT only for position 5 (offers), TYP_MITTEILUNG
                // for all others.
                intent.putExtra("typ", position == NavigationDrawerFragment.POS_ANGEBOTE ? MitteilungslisteActivity.TYP_ANGEBOT : MitteilungslisteActivity.TYP_MITTEILUNG);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so aktAktion and the drawer are set when the title
        // is shown.
        updateDrawerTitles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again here so that, after the user returns from another page, DrawerUtil refers to
        // the visible one.
        DrawerUtil.aktActivity = this;
        checkUpdate();
    }
}
