package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

// Die Anmeldung und die Daten des Kunden, gespeichert in den Einstellungen
public class UserUtils {
    public static long kundennummer = 0;
    public static String userCode = "";
    public static String vorname = "";
    public static String nachname = "";
    public static String email = "";
    public static String loginname = "";
    public static String plz = "";
    public static String ort = "";
    public static String strasse = "";
    public static String gebDatum = "";
    public static String landVorwahlTel1 = "";
    public static String landKzVorwahlTel1 = "";
    public static long vorwahlTel1 = 0;
    public static long tel1 = 0;
    public static boolean istVerkaufFuehr = false;
    public static boolean hatEinzieher = false;
    // "43 (Österreich)" -> Länderkennzeichen, und "43" -> "43 (Österreich)"
    public static HashMap<String, String> landVorwahlKzMap = new HashMap<>();
    public static HashMap<String, String> landVorwahlSelectionMap = new HashMap<>();

    public static void saveLoginData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong("kundennummer", kundennummer).putString("userCode", userCode).commit();
    }

    public static void readLoginData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        kundennummer = prefs.getLong("kundennummer", 0);
        userCode = prefs.getString("userCode", "");
    }

    public static void saveVorNachName(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("vorname", vorname).putString("nachname", nachname).commit();
    }

    public static void readVorNachName(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        vorname = prefs.getString("vorname", "");
        nachname = prefs.getString("nachname", "");
    }
}
