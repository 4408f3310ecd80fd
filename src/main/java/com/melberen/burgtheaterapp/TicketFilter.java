/*
 * Holds, in static fields, the filter state that the ticket list screens share: month keys with
 * their lookups, month names, validity options, venues, the current selections and the search
 * term. init clears only the selections and search term and keeps the lists. The month helpers
 * step through monat by position; this list has no "Alle" entry, so index 0 is already a real
 * month.
 */
package com.melberen.burgtheaterapp;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

// Filter der Kartenliste: Monate (ohne "Alle"), Gültigkeit, Spielstätten und die Auswahl
public class TicketFilter {
    // Monatsschlüssel "yyyy" + Monat ab 0, zweistellig ("202402" ist März 2024)
    public static ArrayList<String> jahrmonat = new ArrayList<>();
    public static HashMap<String, String> jahrmonatMonatMap = new HashMap<>();
    public static HashMap<String, GregorianCalendar> jahrmonatCalMap = new HashMap<>();
    public static ArrayList<String> monat = new ArrayList<>();
    public static ArrayList<String> gueltigkeitList = new ArrayList<>();
    public static ArrayList<String> spielstaetten = new ArrayList<>();
    public static String gueltigkeitSelected = "";
    public static String monatSelected = "";
    public static String spielstaetteSelected = "";
    public static String suchbegriff = "";

    public static void init() {
        gueltigkeitSelected = "";
        monatSelected = "";
        spielstaetteSelected = "";
        suchbegriff = "";
    }

    public static boolean hasPreviousMonat(String monatName) {
        // Any month after the first has a predecessor; an unknown name gives index -1 and so
        // false.
        return monat.indexOf(monatName) > 0;
    }

    public static boolean hasNextMonat(String monatName) {
        int idx = monat.indexOf(monatName);
        // False for an unknown name (-1) and for the last month.
        return idx >= 0 && idx < monat.size() - 1;
    }

    public static String getNextMonatName(String monatName) {
        // Callers must check hasNextMonat first; the next month is the entry one position further
        // on.
        return monat.get(monat.indexOf(monatName) + 1);
    }
}
