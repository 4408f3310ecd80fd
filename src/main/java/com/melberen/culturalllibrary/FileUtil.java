/*
 * Writes text files privately into the app's files directory. Forwarding order files stored there
 * are parsed back into a map of their five semicolon-separated fields.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.HashMap;

// Dateien im Dateiverzeichnis der App, darunter die Aufträge zur Weitergabe (reqfwd...)
public class FileUtil {

    public static boolean writeFile(Context ctx, String fileName, String inhalt) {
        // MODE_PRIVATE replaces an existing file of the same name rather than appending to it.
        try (FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(inhalt.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("FileUtil Exception e = " + e, "INFO", "FileUtil", "writeFile", 0, ctx);
            return false;
        }
    }

    /**
     * Liest einen Weitergabe-Auftrag "mobil1|mobil2;email1|email2;familienname;vorname;J|N" in die Schlüssel
     * zielMobil, zielEmail, zielFamily, zielGiven und boxOffice; null, wenn die Datei nicht lesbar ist.
     */
    public static HashMap<String, String> readForwardInfoFromFile(Context ctx, String fileName) {
        try {
            String inhalt = new String(ApiUtils.readAll(ctx.openFileInput(fileName)), "UTF-8");
            // Limit -1 keeps empty trailing fields, so "a;b;;;" still gives five parts. Fewer than
            // five parts return null, the same as an unreadable file. Fields after the fifth are
            // ignored, and the "|" lists inside fields stay unsplit.
            String[] teile = inhalt.split(";", -1);
            if (teile.length < 5) {
                return null;
            }
            HashMap<String, String> info = new HashMap<>();
            info.put("zielMobil", teile[0]);
            info.put("zielEmail", teile[1]);
            info.put("zielFamily", teile[2]);
            info.put("zielGiven", teile[3]);
            // Only the last field is trimmed, which drops a line break after J or N.
            info.put("boxOffice", teile[4].trim());
            return info;
        } catch (Exception e) {
            CultLogger.addRecordToLog("FileUtil Exception e = " + e, "INFO", "FileUtil", "readForwardInfoFromFile", 0, ctx);
            return null;
        }
    }
}
