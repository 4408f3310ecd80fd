/*
 * Holds static navigation state shared across screens and sets up the custom action bar of the
 * activity stored in aktActivity. setActionbarlayout does nothing until aktActivity is set.
 */
package com.melberen.burgtheaterapp;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

// Zustand der Navigationsleiste und die Titelzeile (ActionBar) der gerade gezeigten Seite
public class DrawerUtil {
    public static String headerInfo = "";
    public static String mainAktion = "";
    public static boolean loggedIn = false;
    static boolean animateBurg = false;
    /**
     * The activity whose action bar and drawer the static methods act on.
     */
    static NavigationDrawerActivity aktActivity;

    // Setzt das Layout der Titelzeile der aktuellen Seite und zeigt darin deren Titel.
    public static void setActionbarlayout(int layoutId) {
        // Without an activity or an action bar there is nothing to set, so the method returns
        // quietly.
        if (aktActivity == null || aktActivity.getActionBar() == null) {
            return;
        }
        ActionBar actionBar = aktActivity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layoutId);
        // Layouts without ab_burg get no handler. Where the view exists, a tap toggles the drawer
        // of whatever activity aktActivity holds at the time of the tap.
        View burg = actionBar.getCustomView().findViewById(R.id.ab_burg);
        if (burg != null) {
            burg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    aktActivity.toggleDrawer();
                }
            });
        }
        aktActivity.restoreActionBar();
    }

    // Das Burg-Symbol dreht sich beim nächsten Öffnen oder Schließen der Navigationsleiste.
    public static void setAnimateBurg(boolean animate) {
        animateBurg = animate;
    }

    /**
     * Clears the action text in the given activity's bar if its layout has that view.
     */
    public static void removeAktionTextFromActionBar(Activity activity) {
        TextView aktion = activity.findViewById(R.id.ab_akt_aktion);
        if (aktion != null) {
            aktion.setText("");
        }
    }
}
