/*
 * Reads the SIM country and the device's own number into static fields. countryIso becomes "" when
 * absent, while the number fields keep their previous values ("" at first) when no usable number
 * is read or reading fails.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.telephony.TelephonyManager;

// Land und Telefonnummer des Geräts, für die Kontaktfelder der Webseiten
public class TelephonInfo {
    public static String countryCode = "";
    public static String countryIso = "";
    public static String prefix = "";
    public static String telNr = "";

    public static void init(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso();
            String nummer = tm.getLine1Number();
            if (nummer != null && nummer.startsWith("+") && nummer.length() > 6) {
                // After the "+", two digits go to countryCode, the next three to prefix and the
                // rest to telNr, so "+1234567890" gives "12", "345" and "67890".
                countryCode = nummer.substring(1, 3);
                prefix = nummer.substring(3, 6);
                telNr = nummer.substring(6);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("TelephonInfo Exception e = " + e, "INFO", "TelephonInfo", "init", 0, ctx);
        }
    }
}
