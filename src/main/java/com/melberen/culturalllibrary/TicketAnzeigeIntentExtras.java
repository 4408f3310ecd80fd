/*
 * Builds the extras for the ticket display from a parsed pass.json, the pass's logo and background
 * bitmaps, and the performance data the caller already holds. Field values come from
 * PkpassUtil.getFelder and labels from the eventTicket field groups; wert turns absent keys into
 * empty strings. The background colour is parsed from an rgb(...) text into three ints, the back
 * fields are rendered as escaped HTML, and the background travels either as PNG bytes or, when
 * absent, as a marker id.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Die Extras der Ticketanzeige (TicketanzeigeActivity) aus pass.json, den Bildern der .pkpass-Datei und der Vorstellung
public class TicketAnzeigeIntentExtras {
    /**
     * Matches for example "rgb(120, 30, 45)", with groups 1 to 3 holding the three channels.
     * Whitespace is allowed only after the commas.
     */
    static final Pattern RGB = Pattern.compile("rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)");

    public static Intent makeExtras(Intent intent, JSONObject pass, Bitmap logo, Bitmap background, String fileName, String caller,
                                    String connectedFiles, String haus, String vorstellung, String datum, String uhrzeit,
                                    String autor, String ort, String beschreibung, Context ctx) {
        // felder is used both through wert and directly for PREIS, IST_PSEUDO and
        // UNTERDRUECKE_ZEIT, which have their own defaults.
        HashMap<String, String> felder = PkpassUtil.getFelder(pass);
        HashMap<String, String> labels = getLabels(pass);
        intent.putExtra("HAUS", haus);
        intent.putExtra("VORSTELLUNG", vorstellung);
        intent.putExtra("DATUM", datum);
        intent.putExtra("UHRZEIT", uhrzeit);
        intent.putExtra("AUTOR", autor);
        intent.putExtra("ORT", ort);
        intent.putExtra("BESCHREIBUNG", beschreibung);
        intent.putExtra("ANREDE", wert(felder, "anrede"));
        intent.putExtra("NAME", wert(felder, "name"));
        intent.putExtra("KARTENTYP", wert(felder, "kartentyp"));
        intent.putExtra("BEREICH", wert(felder, "seating_plan_area"));
        intent.putExtra("LOGE", wert(felder, "loge"));
        intent.putExtra("REIHE", wert(felder, "row"));
        intent.putExtra("PLATZ", wert(felder, "seat"));
        intent.putExtra("LOGELABEL", wert(labels, "loge"));
        intent.putExtra("REIHELABEL", wert(labels, "row"));
        intent.putExtra("PLATZLABEL", wert(labels, "seat"));
        intent.putExtra("BARCODE", wert(felder, "barcode"));
        // find searches anywhere in the text. With no pass or no matching colour, all three
        // channels are put as 0.
        Matcher farbe = RGB.matcher(pass == null ? "" : pass.optString("backgroundColor"));
        boolean mitFarbe = farbe.find();
        intent.putExtra("RED", mitFarbe ? Integer.parseInt(farbe.group(1)) : 0);
        intent.putExtra("GREEN", mitFarbe ? Integer.parseInt(farbe.group(2)) : 0);
        intent.putExtra("BLUE", mitFarbe ? Integer.parseInt(farbe.group(3)) : 0);
        intent.putExtra("BACK", getRueckseite(pass));
        intent.putExtra("FILENAME", fileName);
        intent.putExtra("CALLER", caller);
        intent.putExtra("CONNECTED_FILES_TOTAL", connectedFiles);
        // A missing price becomes "0" here, not the empty string that wert would give.
        intent.putExtra("PREIS", felder.containsKey("preis") ? felder.get("preis") : "0");
        intent.putExtra("LOGO", logo);
        if (background != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG ignores the quality value and is lossless. The background is put as a byte
            // array, while the logo is put as the Bitmap itself.
            background.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            intent.putExtra("BACKGROUND", bytes.toByteArray());
        } else {
            // "0": das Bild des Hauses aus den Ressourcen der App
            intent.putExtra("BACKGROUNDID", "0");
        }
        // Only the exact string "1" sets either flag. A missing key (null) or any other value
        // gives "0".
        intent.putExtra("IST_PSEUDO", "1".equals(felder.get("ist_pseudo")) ? "1" : "0");
        intent.putExtra("UNTERDRUECKE_ZEIT", "1".equals(felder.get("unterdruecke_zeit")) ? "1" : "0");
        intent.putExtra("COMM_BLOCKED_TEXT", wert(felder, "comm_blocked_text"));
        return intent;
    }

    /**
     * Returns "" for an absent key. A key that is present with a null value still returns null.
     */
    static String wert(HashMap<String, String> map, String key) {
        return map.containsKey(key) ? map.get(key) : "";
    }

    // Die Beschriftungen der Felder (key -> label)
    static HashMap<String, String> getLabels(JSONObject pass) {
        // Walks every group named in PkpassUtil.FELDGRUPPEN, so a key that occurs in several
        // groups keeps the label of the last group walked. The loop conditions stop without error
        // when the pass, eventTicket or a group is absent.
        HashMap<String, String> labels = new HashMap<>();
        JSONObject ticket = pass == null ? null : pass.optJSONObject("eventTicket");
        for (int g = 0; ticket != null && g < PkpassUtil.FELDGRUPPEN.length; g++) {
            JSONArray gruppe = ticket.optJSONArray(PkpassUtil.FELDGRUPPEN[g]);
            for (int i = 0; gruppe != null && i < gruppe.length(); i++) {
                // optString returns "" for a missing label, so such keys map to an empty label.
                labels.put(gruppe.optJSONObject(i).optString("key"), gruppe.optJSONObject(i).optString("label"));
            }
        }
        return labels;
    }

    // Die Rückseite des Tickets als HTML: die beschrifteten Felder der Rückseite mit Inhalt
    static String getRueckseite(JSONObject pass) {
        // Fields missing either label or value are skipped. Both parts are HTML-escaped, so
        // characters such as < and & show as text. Two back fields give
        // <p><b>L1</b><br>V1</p><p><b>L2</b><br>V2</p>, and no back fields give "".
        StringBuilder back = new StringBuilder();
        JSONObject ticket = pass == null ? null : pass.optJSONObject("eventTicket");
        JSONArray felder = ticket == null ? null : ticket.optJSONArray("backFields");
        for (int i = 0; felder != null && i < felder.length(); i++) {
            JSONObject feld = felder.optJSONObject(i);
            if (!feld.optString("label").equals("") && !feld.optString("value").equals("")) {
                back.append("<p><b>").append(TextUtils.htmlEncode(feld.optString("label"))).append("</b><br>")
                        .append(TextUtils.htmlEncode(feld.optString("value"))).append("</p>");
            }
        }
        return back.toString();
    }
}
