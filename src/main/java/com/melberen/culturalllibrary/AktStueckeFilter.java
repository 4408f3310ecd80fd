/*
 * Holds, in static fields, the filter state of the current plays page: venues, months, the
 * selections, the search term and the lookup maps between venue and month values. Both lists start
 * with an "Alle" entry, so the month navigation treats index 1 as the first real month. init
 * clears only the selections and search term.
 */
package com.melberen.culturalllibrary;

import java.util.ArrayList;
import java.util.HashMap;

// Filter der Seite "Aktuelle Stücke": Spielstätten und Monate (je "Alle" an erster Stelle) und die Auswahl
public class AktStueckeFilter {

    public static ArrayList<String> spielstaetten = new ArrayList<>();
    public static ArrayList<String> monat = new ArrayList<>();
    public static String suchbegriff = "";
    public static String spielstaetteSelected = "";
    public static String monatSelected = "";
    public static HashMap<String, String> hausMap = new HashMap<>();
    public static HashMap<String, String> hausKzMap = new HashMap<>();
    public static ArrayList<String> jahr_monat = new ArrayList<>();
    public static HashMap<String, String> monatJahrMap = new HashMap<>();
    public static HashMap<String, String> monatJahrNameMap = new HashMap<>();

    public static boolean hasPreviousMonat(String monatName) {
        // Index 0 is "Alle" and index 1 the first month, so a predecessor needs index 2 or more;
        // e.g. [Alle, März, April] gives false for März and true for April.
        return monat.indexOf(monatName) > 1;
    }

    public static boolean hasNextMonat(String monatName) {
        int idx = monat.indexOf(monatName);
        // False for an unknown name (-1) and for the last entry.
        return idx >= 0 && idx < monat.size() - 1;
    }

    // Setzt die Auswahl zurück; die Listen bleiben, bis neue Filterdaten kommen.
    public static void init() {
        suchbegriff = "";
        spielstaetteSelected = "";
        monatSelected = "";
    }
}
