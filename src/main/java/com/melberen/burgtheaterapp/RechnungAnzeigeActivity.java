/*
 * Shows one invoice as formatted text in a single TextView, built as HTML from the extras of the
 * starting intent. onCreate sets up the layout, drawer, font and text size, then renders the
 * string that getRechnungHtml returns. getRechnungHtml is static and takes its Context as a
 * parameter, so it needs no activity instance. It writes the header, one paragraph per detail row,
 * the totals, the payment lines and the additional info in that order. Header values go through
 * text(), which HTML-escapes them and turns missing keys into "".
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.RechnungDetail;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

import java.util.ArrayList;

// Eine Rechnung mit den Extras von RechnungAnzeigeIntentExtras: Kopf, Zeilen je Vorstellung und Preis, Summen, Zahlungen
public class RechnungAnzeigeActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rechnung_anzeige);
        onCreateDrawer();
        aktAktion = getString(R.string.rechnung);
        TextView rechnungText = findViewById(R.id.rechnungText);
        rechnungText.setTypeface(TypefaceUtil.georgia);
        // The current size is passed through TextUtil so a user preference can enlarge it before
        // it is set.
        rechnungText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, rechnungText.getTextSize()));
        // If the intent carries no extras, the first lookup inside getRechnungHtml throws; that is
        // logged and the view shows an empty string.
        rechnungText.setText(Html.fromHtml(getRechnungHtml(getIntent().getExtras(), this)));
    }

    @Override
    protected int getNavDrawerPos() {
        return NavigationDrawerFragment.POS_RECHNUNGEN;
    }

    // Die Rechnung als HTML, für die Anzeige und den Druck
    static String getRechnungHtml(Bundle extras, Context ctx) {
        StringBuilder html = new StringBuilder();
        try {
            html.append("<h3>").append(ctx.getString(R.string.RechnungNr, text(extras, "RECHNUNGSNUMMER"))).append("</h3>");
            // Any value other than "0", including a missing key (null), adds the duplicate notice.
            if (!"0".equals(extras.getString("DUPLIKAT"))) {
                html.append("<p><b>").append(ctx.getString(R.string.Duplikat)).append("</b></p>");
            }
            // Each header value goes through text(), so a missing key prints as an empty line
            // rather than "null".
            html.append("<p>").append(ctx.getString(R.string.RechnungDatum, text(extras, "RDATUM"))).append("</p><p>")
                    .append(text(extras, "ANREDE")).append("<br>").append(text(extras, "NAME")).append("<br>")
                    .append(text(extras, "ADR1")).append("<br>").append(text(extras, "ADR2")).append("</p><p>")
                    .append(ctx.getString(R.string.RechnungKunde, text(extras, "KUNDENNUMMER"), text(extras, "BENUTZERNAME"))).append("<br>")
                    .append(ctx.getString(R.string.RechnungGeschaeftsfall, text(extras, "GESCHAEFTSFALL"), text(extras, "BUCHUNGSCODE"))).append("<br>")
                    .append(ctx.getString(R.string.RechnungZustellart, text(extras, "ZUSTELLART"))).append("</p>");
            // A missing list yields no detail rows; the loop condition also covers null.
            ArrayList<String> rdListe = extras.getStringArrayList("RDLISTE");
            for (int i = 0; rdListe != null && i < rdListe.size(); i++) {
                RechnungDetail rd = RechnungDetail.parse(rdListe.get(i));
                // Only the performance and venue names are escaped here; date, time and the
                // amounts are inserted as RechnungDetail returns them, with the amounts trimmed of
                // surrounding blanks.
                html.append("<p><b>").append(TextUtils.htmlEncode(rd.getVorstellung())).append("</b><br>")
                        .append(TextUtils.htmlEncode(rd.getHaus())).append(", ").append(rd.getVdatum()).append(" ").append(rd.getUhrzeit())
                        .append("<br>").append(ctx.getString(R.string.RechnungZeile, rd.getAnzahl(), rd.getSummeNetto().trim(),
                                rd.getProzent().trim(), rd.getMwst().trim(), rd.getSumme().trim())).append("</p>");
            }
            html.append("<p><b>").append(ctx.getString(R.string.RechnungGesamt, text(extras, "GESAMT_ANZAHL"),
                    text(extras, "GESAMT_SUMME_NETTO").trim(), text(extras, "GESAMT_MWST").trim(), text(extras, "GESAMT_SUMME").trim())).append("</b></p><p>");
            ArrayList<String> zahlarten = extras.getStringArrayList("ZAHLARTLISTE");
            ArrayList<String> preise = extras.getStringArrayList("ZAHLARTPREISLISTE");
            // Each payment type is paired with the price at the same index, so ZAHLARTPREISLISTE
            // must be in the same order and at least as long as ZAHLARTLISTE.
            for (int i = 0; zahlarten != null && i < zahlarten.size(); i++) {
                html.append(TextUtils.htmlEncode(zahlarten.get(i))).append(": ").append(preise.get(i).trim()).append("<br>");
            }
            html.append("</p><p>").append(text(extras, "ZUSATZINFO")).append("</p>");
        } catch (Exception e) {
            // On any failure the error is logged with the class name, method and line of stack
            // frame 2, and the HTML built so far is still returned.
            CultLogger.addRecordToLog("RechnungAnzeige Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return html.toString();
    }

    /**
     * Returns "" for a missing key, otherwise the value HTML-escaped, so markup in server data
     * shows as plain text.
     */
    static String text(Bundle extras, String key) {
        String wert = extras.getString(key);
        return wert == null ? "" : TextUtils.htmlEncode(wert);
    }
}
