/*
 * Keeps the logged-in customer in static fields shared across the app and mirrors them in the
 * default SharedPreferences. The number and code are handled by saveLoginData and readLoginData,
 * the names by their own pair, and saveUserData takes the full profile and country dial codes sent
 * by the server. getApiParameter turns the static login into the query part that server calls
 * send. After a restart, readLoginData must run first, or calls carry number 0 and an empty code.
 * clearUserData resets the login fields and removes every stored key.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

// Die Anmeldung und die Daten des Kunden, gespeichert in den Einstellungen
public class UserUtils {
    /**
     * 0 together with an empty userCode means no customer is logged in.
     */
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
    /**
     * Both maps are filled only by saveUserData and are left as they are by clearUserData. A
     * repeated dial code or label overwrites the earlier entry.
     */
    public static HashMap<String, String> landVorwahlSelectionMap = new HashMap<>();

    // Die Parameter, mit denen sich die App beim Server als der angemeldete Kunde ausweist
    public static String getApiParameter(Context ctx) {
        // The app id comes from the stored appId preference, with a fixed default when none is
        // stored.
        return getApiParameter(PreferenceManager.getDefaultSharedPreferences(ctx).getString("appId", "BurgtheaterAPP"));
    }

    public static String getApiParameter(String appId) {
        // Gives for example kunden_num=4711&user_code=A7F3K9&app_id=... . The number is written as
        // a long, and the code and id are percent-encoded.
        return "kunden_num=" + kundennummer + "&user_code=" + Uri.encode(userCode) + "&app_id=" + Uri.encode(appId);
    }

    public static void saveLoginData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the login is stored before the method returns.
        prefs.edit().putLong("kundennummer", kundennummer).putString("userCode", userCode).commit();
    }

    public static void readLoginData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        kundennummer = prefs.getLong("kundennummer", 0);
        userCode = prefs.getString("userCode", "");
        // The two flags are read back here, but saveLoginData does not write them; saveUserData
        // and clearUserData do.
        istVerkaufFuehr = prefs.getBoolean("istVerkaufFuehr", false);
        hatEinzieher = prefs.getBoolean("hatEinzieher", false);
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

    // Übernimmt die Kundendaten und die Landesvorwahlen, die der Server nach der Anmeldung schickt.
    public static void saveUserData(Context ctx, JSONObject userData, JSONArray laender) {
        if (userData != null) {
            // The names keep their current values when the reply lacks them, while the other text
            // fields fall back to empty strings and the numbers to 0.
            vorname = JSONUtil.getString(userData, "VORNAME", vorname);
            nachname = JSONUtil.getString(userData, "NACHNAME", nachname);
            email = JSONUtil.getString(userData, "EMAIL", "");
            loginname = JSONUtil.getString(userData, "LOGIN_NAME", "");
            plz = JSONUtil.getString(userData, "PLZ", "");
            ort = JSONUtil.getString(userData, "ORT", "");
            strasse = JSONUtil.getString(userData, "STRASSE", "");
            gebDatum = JSONUtil.getString(userData, "GEB_DATUM", "");
            landVorwahlTel1 = JSONUtil.getString(userData, "LAND_VORWAHL_TEL1", "");
            landKzVorwahlTel1 = JSONUtil.getString(userData, "LAND_KZ_VORWAHL_TEL1", "");
            vorwahlTel1 = JSONUtil.getLong(userData, "VORWAHL_TEL1", 0);
            tel1 = JSONUtil.getLong(userData, "TEL1", 0);
            // Only "J" counts as true, and a missing flag defaults to "N".
            istVerkaufFuehr = JSONUtil.getString(userData, "IST_VERKAUF_FUEHR", "N").equals("J");
            hatEinzieher = JSONUtil.getString(userData, "HAT_EINZIEHER", "N").equals("J");
            // landKzVorwahlTel1 is kept in memory only; it is not among the keys written here.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("vorname", vorname).putString("nachname", nachname)
                    .putString("email", email).putString("loginname", loginname).putString("plz", plz).putString("ort", ort)
                    .putString("strasse", strasse).putString("gebDatum", gebDatum).putString("landVorwahlTel1", landVorwahlTel1)
                    .putLong("vorwahlTel1", vorwahlTel1).putLong("tel1", tel1).putBoolean("istVerkaufFuehr", istVerkaufFuehr)
                    .putBoolean("hatEinzieher", hatEinzieher).commit();
        }
        // Runs even when userData is null, so a country list on its own still fills the maps.
        for (int i = 0; laender != null && i < laender.length(); i++) {
            JSONObject land = laender.optJSONObject(i);
            String vorwahl = JSONUtil.getString(land, "VORWAHL", "");
            // Missing fields become "", so an entry with no data gives the label " ()" mapped to
            // "".
            String label = vorwahl + " (" + JSONUtil.getString(land, "BEZ", "") + ")";
            landVorwahlKzMap.put(label, JSONUtil.getString(land, "LAND_KZ", ""));
            landVorwahlSelectionMap.put(vorwahl, label);
        }
    }

    // Abmelden: die Anmeldung und die Kundendaten auf dem Gerät löschen
    public static void clearUserData(Context ctx) {
        // email, loginname, the address fields and the phone fields keep their values in memory;
        // only their stored copies are removed below.
        kundennummer = 0;
        userCode = "";
        vorname = "";
        nachname = "";
        istVerkaufFuehr = false;
        hatEinzieher = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        for (String key : new String[]{"kundennummer", "userCode", "vorname", "nachname", "email", "loginname", "plz", "ort", "strasse",
                "gebDatum", "landVorwahlTel1", "vorwahlTel1", "tel1", "istVerkaufFuehr", "hatEinzieher"}) {
            editor.remove(key);
        }
        // All removals go into one commit.
        editor.commit();
    }
}
