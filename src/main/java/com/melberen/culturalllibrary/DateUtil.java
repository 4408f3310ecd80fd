/*
 * Turns pass date strings into display text. Display dates are compared through a numeric key
 * shaped like yyyyMMddHHmm, so numeric order equals time order.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

import java.util.GregorianCalendar;

// Datumstexte: das Datum der .pkpass-Datei ("2026-12-24T19:30+01:00") und die Anzeige "24.12.2026" / "19:30"
public class DateUtil {

    // "2026-12-24T19:30+01:00" -> "24.12.2026"
    public static String convertPkPassDatum(String pkpassDatum, Context ctx) {
        try {
            // parseInt drops leading zeros, so "2026-03-05T..." becomes "5.3.2026", the d.M.yyyy
            // form that sortKey reads back. Input shorter than ten characters throws, is logged
            // and gives "".
            return Integer.parseInt(pkpassDatum.substring(8, 10)) + "." + Integer.parseInt(pkpassDatum.substring(5, 7))
                    + "." + pkpassDatum.substring(0, 4);
        } catch (Exception e) {
            CultLogger.addRecordToLog("DateUtil Exception e = " + e, "INFO", "DateUtil", "convertPkPassDatum", 0, ctx);
            return "";
        }
    }

    // "2026-12-24T19:30+01:00" -> "19:30"
    public static String convertPkPassUhrzeit(String pkpassDatum, Context ctx) {
        try {
            return pkpassDatum.substring(11, 16);
        } catch (Exception e) {
            CultLogger.addRecordToLog("DateUtil Exception e = " + e, "INFO", "DateUtil", "convertPkPassUhrzeit", 0, ctx);
            return "";
        }
    }

    // Vergleicht "d.M.yyyy HH:mm" zeitlich (<0, 0, >0).
    public static int compareDateStr(String a, String b) {
        return Long.compare(sortKey(a), sortKey(b));
    }

    // Vergleicht "d.M.yyyy" zeitlich.
    public static int compareDateStrWithoutTime(String a, String b) {
        // Only the text before the first space is compared, so two times on the same day compare
        // as 0.
        return Long.compare(sortKey(a.trim().split(" ")[0]), sortKey(b.trim().split(" ")[0]));
    }

    public static boolean isBefore(GregorianCalendar a, GregorianCalendar b) {
        return a.before(b);
    }

    // "d.M.yyyy[ HH:mm]" -> yyyyMMddHHmm als Zahl, 0 wenn nicht lesbar
    static long sortKey(String s) {
        try {
            String[] teile = s.trim().split(" ");
            String[] d = teile[0].split("\\.");
            // Example: "5.3.2026 19:30" gives 2026*100000000 + 3*1000000 + 5*10000 + 1930 =
            // 202603051930. Any unreadable input gives 0, so it sorts before every valid date.
            long key = Long.parseLong(d[2]) * 100000000L + Long.parseLong(d[1]) * 1000000L + Long.parseLong(d[0]) * 10000L;
            if (teile.length > 1) {
                // The time may use ":" or "." as separator.
                String[] t = teile[1].split("[:.]");
                key += Long.parseLong(t[0]) * 100 + Long.parseLong(t[1]);
            }
            return key;
        } catch (Exception e) {
            return 0;
        }
    }
}
