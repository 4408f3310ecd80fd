/*
 * Keeps the invoice list filter in static fields that all screens share for the life of the
 * process. init clears the selections and the search term but leaves the month and venue lists as
 * they are.
 */
package com.melberen.culturalllibrary;

import java.util.ArrayList;
import java.util.HashMap;

// Filter der Rechnungsliste: Monate (ohne "Alle"), Spielstätten (mit "Alle") und die Auswahl
public class RechnungFilter {
    public static String monatSelected = "";
    public static String spielstaetteSelected = "";
    public static String suchbegriff = "";
    public static ArrayList<String> jahrmonat = new ArrayList<>();
    public static HashMap<String, String> jahrmonatMonatMap = new HashMap<>();
    public static ArrayList<String> monat = new ArrayList<>();
    public static ArrayList<String> spielstaetten = new ArrayList<>();

    public static void init() {
        monatSelected = "";
        spielstaetteSelected = "";
        suchbegriff = "";
    }

    public static boolean hasPreviousMonat(String monatName) {
        // Returns false for the first month and for a name not in the list, where indexOf gives
        // -1.
        return monat.indexOf(monatName) > 0;
    }

    public static boolean hasNextMonat(String monatName) {
        int idx = monat.indexOf(monatName);
        return idx >= 0 && idx < monat.size() - 1;
    }
}
