/*
 * Holds one invoice line, a performance at one price, and carries it between screens as JSON text:
 * stringyfy writes every field under its own key and parse reads them back. The count and the
 * amounts are strings, because the builder stores plain numbers while merging tickets and then
 * replaces them with formatted euro text before the line is sent.
 */
package com.melberen.culturalllibrary;

import org.json.JSONException;
import org.json.JSONObject;

// Eine Zeile einer Rechnung: eine Vorstellung zu einem Preis, mit Anzahl, Netto, Steuer und Summe
public class RechnungDetail {
    private String haus = "";
    private String vorstellung = "";
    /**
     * Start time of the performance in seconds, kept as a long; it has no getter and only travels
     * through stringyfy and parse.
     */
    private long datzt = 0;
    private String vdatum = "";
    private String uhrzeit = "";
    /**
     * The count must stay an integer string, since merging parses it with Integer.parseInt;
     * getNewRd sets it to "1" for a new line.
     */
    private String anzahl = "0";
    private String summeNetto = "";
    private String prozent = "";
    private String mwst = "";
    private String summe = "";
    /**
     * Stays 0 when the lookup fails or finds no number.
     */
    private long veranstNum = 0;

    public void setHaus(String haus) { this.haus = haus; }
    public String getHaus() { return haus; }
    public void setVorstellung(String vorstellung) { this.vorstellung = vorstellung; }
    public String getVorstellung() { return vorstellung; }
    public void setDatzt(long datzt) { this.datzt = datzt; }
    public void setVdatum(String vdatum) { this.vdatum = vdatum; }
    public String getVdatum() { return vdatum; }
    public void setUhrzeit(String uhrzeit) { this.uhrzeit = uhrzeit; }
    public String getUhrzeit() { return uhrzeit; }
    public void setAnzahl(String anzahl) { this.anzahl = anzahl; }
    public String getAnzahl() { return anzahl; }
    public void setSummeNetto(String summeNetto) { this.summeNetto = summeNetto; }
    public String getSummeNetto() { return summeNetto; }
    public void setProzent(String prozent) { this.prozent = prozent; }
    public String getProzent() { return prozent; }
    public void setMwst(String mwst) { this.mwst = mwst; }
    public String getMwst() { return mwst; }
    public void setSumme(String summe) { this.summe = summe; }
    public String getSumme() { return summe; }
    public void setVeranstNum(long veranstNum) { this.veranstNum = veranstNum; }

    // Als Text für die Intent-Liste RDLISTE; parse liest ihn wieder.
    public String stringyfy() {
        try {
            return new JSONObject().put("haus", haus).put("vorstellung", vorstellung).put("datzt", datzt).put("vdatum", vdatum)
                    .put("uhrzeit", uhrzeit).put("anzahl", anzahl).put("summeNetto", summeNetto).put("prozent", prozent)
                    .put("mwst", mwst).put("summe", summe).put("veranstNum", veranstNum).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Keys missing from the text give "" for strings and 0 for numbers, so a partial object still
     * parses; only text that is not a JSON object throws.
     */
    public static RechnungDetail parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        RechnungDetail rd = new RechnungDetail();
        rd.haus = json.optString("haus");
        rd.vorstellung = json.optString("vorstellung");
        rd.datzt = json.optLong("datzt");
        rd.vdatum = json.optString("vdatum");
        rd.uhrzeit = json.optString("uhrzeit");
        rd.anzahl = json.optString("anzahl");
        rd.summeNetto = json.optString("summeNetto");
        rd.prozent = json.optString("prozent");
        rd.mwst = json.optString("mwst");
        rd.summe = json.optString("summe");
        rd.veranstNum = json.optLong("veranstNum");
        return rd;
    }
}
