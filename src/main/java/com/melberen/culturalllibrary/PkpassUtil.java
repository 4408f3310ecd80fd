/*
 * Opens a ticket file as a zip stream and pulls out single entries: pass.json is parsed as JSON
 * and the PNG entries become Bitmaps. getFelder flattens the eventTicket field groups into one
 * key-to-value map. getVorstellungInfoFromJSON then picks the performance data out of that map.
 * Every read reopens and scans the zip from its start, so loading pass, logo and background means
 * three passes over the file.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Lesen der Tickets (.pkpass: ein Zip mit pass.json, logo.png und background.png) im Dateiverzeichnis der App
public class PkpassUtil {
    /**
     * Groups are read in this order, so a key present in several groups keeps the value of the
     * later group. For example, a key in both headerFields and backFields takes the backFields
     * value.
     */
    static final String[] FELDGRUPPEN = {"headerFields", "primaryFields", "secondaryFields", "auxiliaryFields", "backFields"};

    // Der Inhalt eines Eintrags der .pkpass-Datei, null wenn Datei oder Eintrag fehlen
    public static byte[] getEntry(Context ctx, String fileName, String entryName) {
        // getFileStreamPath resolves the name inside the app's files directory, so fileName must
        // be a bare name without path separators.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(ctx.getFileStreamPath(fileName)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    // Returns at the first entry whose name matches exactly, reading the stream
                    // positioned at that entry's data. A missing entry falls through to null.
                    return ApiUtils.readAll(zis);
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("PkpassUtil Exception e = " + e, "INFO", "PkpassUtil", "getEntry", 0, ctx);
        }
        return null;
    }

    // pass.json der .pkpass-Datei, null wenn sie fehlt oder nicht lesbar ist
    public static JSONObject handleZipInput(Context ctx, String fileName) {
        try {
            byte[] pass = getEntry(ctx, fileName, "pass.json");
            // Bytes are decoded as UTF-8; invalid JSON is logged and gives null, the same as a
            // missing entry.
            return pass == null ? null : new JSONObject(new String(pass, "UTF-8"));
        } catch (Exception e) {
            CultLogger.addRecordToLog("PkpassUtil Exception e = " + e, "INFO", "PkpassUtil", "handleZipInput", 0, ctx);
            return null;
        }
    }

    public static Bitmap getLogo(Context ctx, String fileName) {
        return getBitmap(ctx, fileName, "logo.png");
    }

    public static Bitmap getBackground(Context ctx, String fileName) {
        return getBitmap(ctx, fileName, "background.png");
    }

    static Bitmap getBitmap(Context ctx, String fileName, String entryName) {
        byte[] bytes = getEntry(ctx, fileName, entryName);
        // decodeByteArray returns null for bytes that are no image, so callers get null for both
        // missing and unreadable images.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Alle Felder des Tickets (key -> value) und "barcode" mit der Nachricht des Barcodes
    public static HashMap<String, String> getFelder(JSONObject pass) {
        HashMap<String, String> felder = new HashMap<>();
        if (pass == null) {
            return felder;
        }
        JSONObject ticket = pass.optJSONObject("eventTicket");
        // A pass without eventTicket skips the groups but still gets the barcode entry.
        for (int g = 0; ticket != null && g < FELDGRUPPEN.length; g++) {
            JSONArray gruppe = ticket.optJSONArray(FELDGRUPPEN[g]);
            for (int i = 0; gruppe != null && i < gruppe.length(); i++) {
                JSONObject feld = gruppe.optJSONObject(i);
                felder.put(feld.optString("key"), feld.optString("value"));
            }
        }
        JSONObject barcode = pass.optJSONObject("barcode");
        // "barcode" is written after the fields, so it overrides a field with that key; a missing
        // barcode object gives "".
        felder.put("barcode", barcode == null ? "" : barcode.optString("message"));
        return felder;
    }

    // Die Daten der Vorstellung aus pass.json, mit denselben Schlüsseln wie CultDbHelper.getVorstellungInfoFromId
    public static HashMap<String, String> getVorstellungInfoFromJSON(JSONObject pass) {
        HashMap<String, String> felder = getFelder(pass);
        HashMap<String, String> info = new HashMap<>();
        // A null pass gives a map with no keys at all, unlike a pass lacking fields, which gets
        // every key with its default.
        if (pass == null) {
            return info;
        }
        // Missing fields map to "", so callers can read all six keys without null checks.
        for (String key : new String[]{"haus", "vorstellung", "datum", "autor", "ort", "beschreibung"}) {
            info.put(key, felder.containsKey(key) ? felder.get(key) : "");
        }
        info.put("uhrzeit", info.get("datum"));
        // The pass keys veranst_num and vorst_num are renamed to veranstNum and vorstNum. Their
        // defaults are "0" and "" when absent.
        info.put("veranstNum", felder.containsKey("veranst_num") ? felder.get("veranst_num") : "0");
        info.put("vorstNum", felder.containsKey("vorst_num") ? felder.get("vorst_num") : "");
        return info;
    }
}
