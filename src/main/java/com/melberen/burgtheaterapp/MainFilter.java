/*
 * Keeps the program filter state as static fields shared across the app: available venues and
 * months, the lookup maps, the search term and the current selections. init clears the search
 * term, selects the given venue and picks the month at index 1 as default, falling back to the
 * venue string when there are fewer than two months.
 */
package com.melberen.burgtheaterapp;

import java.util.ArrayList;
import java.util.HashMap;

// Filterkriterien und Filter
public class MainFilter {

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


    /**
     * True only for index 2 or higher, so index 1, the month init selects by default, has no
     * predecessor, and an unknown name (index -1) gives false.
     */
    public static boolean hasPreviousMonat(String monatName) {
        int idx = monat.indexOf(monatName);
        return idx > 1;
    }
    /**
     * With four months, indices 0 to 2 have a next month and index 3 does not; an unknown name
     * gives false.
     */
    public static boolean hasNextMonat(String monatName) {
        int idx = monat.indexOf(monatName);
        return idx >= 0  && idx < monat.size() - 1;
    }

    public static void init(String spielst) {
        suchbegriff = "";
        spielstaetteSelected = spielst;
        if (monat.size() > 1) {
            monatSelected = monat.get(1);
        }
        else {
            monatSelected = spielst;
        }
    }
}
