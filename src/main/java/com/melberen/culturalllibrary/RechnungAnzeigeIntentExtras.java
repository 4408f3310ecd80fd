/*
 * Turns a stored invoice, a JSON file in the app's private files, into the extras of the invoice
 * screens. makeExtras creates a fresh instance and calls fillExtras, which reads the file and
 * copies the customer and header fields. It then groups the hausPreisInfo tickets by performance
 * and price into RechnungDetail lines, sums gross, net and tax, merges payments by description and
 * adds extra info from the database. The fields preis and preisNetto carry the current ticket from
 * fillExtras into getNewRd, and the g totals hold for one call, so each invoice needs its own
 * instance or calls one after another.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Die Extras der Rechnungsanzeige (RechnungAnzeigeActivity, PrintRechnungActivity) aus einer Rechnungsdatei.
 */
public class RechnungAnzeigeIntentExtras {
    Context ctx;
    /**
     * Gross price of the ticket being processed; the loop in fillExtras sets it before getNewRd
     * reads it.
     */
    Double preis;
    /**
     * preisNetto is the current ticket's net amount; gPreis, gPreisNetto and gMwst are the invoice
     * totals of gross, net and tax over all tickets.
     */
    Double preisNetto, gPreis = 0.0, gPreisNetto = 0.0, gMwst = 0.0;

    /**
     * Only makeExtras creates instances, so the totals and current-ticket fields start fresh for
     * each invoice.
     */
    RechnungAnzeigeIntentExtras(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the same Intent it was given, with the extras added; exceptions from reading or
     * parsing the file are passed on unchanged.
     */
    public static Intent makeExtras(Intent intent, String curFileName, Context ctx) throws Exception {
        return new RechnungAnzeigeIntentExtras(ctx).fillExtras(intent, curFileName);
    }

    /**
     * Builds every extra for the invoice screen from the invoice file curFileName. Any failure, including a
     * missing "payment" object, goes to the caller.
     */
    Intent fillExtras(Intent intent, String curFileName) throws Exception {
        RechnungDetail rechnungDetail;
        HashMap<Double, RechnungDetail> rechnungDetails;
        HashMap<Double, RechnungDetail> rechnungDetailsKopie;

        // Totals are reset on every call, because they are fields and would otherwise add up
        // across invoices.
        gPreis = 0.0;
        gPreisNetto = 0.0;
        gMwst = 0.0;

        // openFileInput reads from the app's private files directory, so a missing file throws
        // FileNotFoundException to the caller.
        InputStream fis = ctx.openFileInput(curFileName);
        int lesBytes = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read returns -1 only at the end of the stream; each pass appends exactly the lesBytes
        // bytes read, so a short last block is not padded.
        while ((lesBytes = fis.read(buffer, 0, buffer.length)) >= 0) {
            bytes.write(buffer, 0, lesBytes);
        }
        fis.close();
        // The whole byte array is decoded at once, so a UTF-8 character split across two 1024-byte
        // blocks is still read correctly.
        JSONObject jsonObject = new JSONObject(bytes.toString("UTF-8"));
        // Without case_details, getJSONObject throws JSONException here before any extra is set.
        JSONObject jsonRechnung = jsonObject.getJSONObject("case_details");

        String nr = JSONUtil.getString(jsonRechnung, "RECH_NUM", "");
        Integer datumInt = JSONUtil.getInt(jsonRechnung, "DATUM", 0);
        Calendar c = Calendar.getInstance();
        // DATUM is in seconds and is widened to long before the multiplication, since any value
        // above 2,147,483 seconds times 1000 would overflow int. A missing DATUM gives 0, the
        // start of the Unix epoch.
        c.setTimeInMillis((long) datumInt * 1000);
        int monat = 1 + c.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, hence the + 1. The parts are not zero-padded and follow
        // the device time zone, so day 5 of month index 2 starts with "5.3.".
        String datum = c.get(Calendar.DAY_OF_MONTH) + "." + monat + "." + c.get(Calendar.YEAR);

        String name = "";
        // Without user_data, empty strings are still sent so the next screen always finds the
        // keys.
        if (jsonObject.has("user_data")) {
            JSONObject jsonUser = jsonObject.getJSONObject("user_data");
            // ANREDE is copied as it is; the other user fields are combined below.
            intent.putExtra("ANREDE", JSONUtil.getString(jsonUser, "ANREDE", ""));
            // The title is trimmed and followed by a space only when it is not empty. For
            // example, "Dr." with VORNAME and NACHNAME gives "Dr. <VORNAME> <NACHNAME>".
            name = name + JSONUtil.getString(jsonUser, "TITEL", "");
            name = name.trim();
            if (!name.equals("")) {
                name = name + " ";
            }
            name = name + JSONUtil.getString(jsonUser, "VORNAME", "") + " " + JSONUtil.getString(jsonUser, "NACHNAME", "");
            intent.putExtra("ADR1", JSONUtil.getString(jsonUser, "STRASSE", ""));
            // Country code, postal code and town are joined with single spaces even when a part is
            // empty, so missing parts leave extra spaces.
            intent.putExtra("ADR2", JSONUtil.getString(jsonUser, "LAND_KZ", "") + " " + JSONUtil.getString(jsonUser, "PLZ", "") + " " + JSONUtil.getString(jsonUser, "ORT", ""));
            intent.putExtra("BENUTZERNAME", JSONUtil.getString(jsonUser, "LOGIN_NAME", ""));
        } else {
            intent.putExtra("ANREDE", "");
            intent.putExtra("ADR1", "");
            intent.putExtra("ADR2", "");
            intent.putExtra("BENUTZERNAME", "");
        }

        // NAME is set after the branch so it is always present, and it is empty when there is no
        // user_data.
        intent.putExtra("NAME", name);

        intent.putExtra("KUNDENNUMMER", JSONUtil.getString(jsonRechnung, "FKUS_KUNDEN_NUM", ""));
        intent.putExtra("RECHNUNGSNUMMER", nr);
        intent.putExtra("GESCHAEFTSFALL", JSONUtil.getString(jsonRechnung, "GF_SEQ", ""));
        intent.putExtra("BUCHUNGSCODE", JSONUtil.getString(jsonRechnung, "ABHOL_CODE", ""));
        intent.putExtra("RDATUM", datum);
        intent.putExtra("ZUSTELLART", JSONUtil.getString(jsonRechnung, "DELIVERY_NAME", ""));
        intent.putExtra("FILENAME", curFileName);

        ArrayList<String> rdListe = new ArrayList<String>();
        // Maps the performance key to a map from gross price to its merged detail line.
        HashMap<String, HashMap<Double, RechnungDetail>> rdGesamtListe = new HashMap<String, HashMap<Double, RechnungDetail>>();

        int anz = 0;

        ArrayList<String> zahlartListe = new ArrayList<String>();
        ArrayList<String> zahlartPreisListe = new ArrayList<String>();
        JSONObject jsonPayment;
        HashMap<String, Double> zahlartMap = new HashMap<String, Double>();

        if (jsonObject.has("hausPreisInfo")) {

            JSONObject jsonHausPreis = jsonObject.getJSONObject("hausPreisInfo");
            // The log record's class, method and line are taken from one stack trace element; the
            // class name is cut after its last dot to drop the package.
            CultLogger.addRecordToLog("CULT-RECHNUNG-ANZEIGE hauspreis = " + jsonHausPreis, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);

            // Each key names one ticket entry. JSONObject keys have no guaranteed order, which
            // does not matter here because all values are summed or grouped.
            Iterator<String> plat_nums = jsonHausPreis.keys();
            while (plat_nums.hasNext()) {
                String plat_num = plat_nums.next();
                JSONObject precInfo = jsonHausPreis.getJSONObject(plat_num);
                preis = JSONUtil.getDouble(precInfo, "KARTENPREIS", 0.0);
                // A missing KARTENPREIS or MWST_SATZ reads as 0.0; a rate of 0 gives no tax, so
                // preisNetto equals the gross price.
                Double mwstProzent = JSONUtil.getDouble(precInfo, "MWST_SATZ", 0.0);
                // The price is gross, so the tax share is preis * p / (100 + p), rounded to
                // whole cents. Example: 12.00 at 13 %: 12 / 113 * 13 * 100 = 138.05, rounded
                // to 138, so mwstDeuro is 1.38 and preisNetto is 10.62. Rounding each ticket
                // this way keeps netto + tax equal to the gross price for every ticket, and so
                // also for the totals.
                long mwst = Math.round((preis / (100 + mwstProzent)) * mwstProzent * 100);
                double mwstDeuro = ((double) mwst) / 100;
                preisNetto = preis - mwstDeuro;

                gPreis = preis + gPreis;
                gPreisNetto = preisNetto + gPreisNetto;
                gMwst = gMwst + mwstDeuro;
                String haus = JSONUtil.getString(precInfo, "HAUS_BEZ", "");
                String vorst = haus + JSONUtil.getString(precInfo, "VORST_BEZ", "");
                // Tickets are grouped per performance, with a key made by joining venue name,
                // performance name and start time in seconds. Inside a group, tickets with
                // exactly the same price (a Double map key) are merged into one line.
                String vSchlussel = vorst + JSONUtil.getInt(precInfo, "VORST_DATZT", 0);
                if (!rdGesamtListe.containsKey(vSchlussel)) {
                    rechnungDetails = new HashMap<Double, RechnungDetail>();
                    // getNewRd reads the fields preis and preisNetto rather than taking them
                    // as arguments. Both must already hold this ticket's values (set above)
                    // before the call, or the new detail gets another ticket's amounts.
                    rechnungDetail = getNewRd(precInfo, mwstDeuro, mwstProzent);
                    // preis is autoboxed to a Double key. Double equality compares exact values,
                    // so 12.0 and 12.00 share a line while 12.0 and 12.005 do not.
                    rechnungDetails.put(preis, rechnungDetail);
                    rdGesamtListe.put(vSchlussel, rechnungDetails);
                } else {
                    rechnungDetails = rdGesamtListe.get(vSchlussel);
                    if (!rechnungDetails.containsKey(preis)) {
                        rechnungDetail = getNewRd(precInfo, mwstDeuro, mwstProzent);
                        rechnungDetails.put(preis, rechnungDetail);
                    } else {
                        // A second ticket with the same price is added onto the existing line:
                        // the count goes up by one and the netto, tax and gross sums grow by
                        // this ticket's amounts. The sums are stored as plain number strings
                        // so they can be parsed again here.
                        rechnungDetail = rechnungDetails.get(preis);
                        rechnungDetail.setAnzahl("" + (Integer.parseInt(rechnungDetail.getAnzahl()) + 1));
                        // This reuses the field preisNetto for the running sum. The next loop
                        // pass sets it afresh at the top, so the carried value does not leak
                        // into the next ticket.
                        preisNetto = preisNetto + Double.parseDouble(rechnungDetail.getSummeNetto());
                        rechnungDetail.setSummeNetto("" + preisNetto);
                        // The tax sum is kept unrounded as a double string; rounding to cents
                        // happens only in formatDecimal.
                        rechnungDetail.setMwst("" + (mwstDeuro + Double.parseDouble(rechnungDetail.getMwst())));
                        rechnungDetail.setSumme("" + (Double.parseDouble(rechnungDetail.getSumme()) + preis));
                        rechnungDetails.remove(preis);
                        rechnungDetails.put(preis, rechnungDetail);
                    }
                    rdGesamtListe.remove(vSchlussel);
                    rdGesamtListe.put(vSchlussel, rechnungDetails);
                }
                // Each hausPreisInfo entry counts as one ticket for GESAMT_ANZAHL.
                anz++;
            }

        }

        // Formatting with " €" must happen only after all tickets are merged, because the
        // merge step parses these strings with Double.parseDouble. The order of rdListe
        // follows HashMap iteration and is not sorted.
        for (HashMap.Entry<String, HashMap<Double, RechnungDetail>> entry : rdGesamtListe.entrySet()) {
            rechnungDetailsKopie = entry.getValue();
            for (HashMap.Entry<Double, RechnungDetail> kopieEntry : rechnungDetailsKopie.entrySet()) {
                rechnungDetail = kopieEntry.getValue();
                rechnungDetail.setSummeNetto(formatDecimal(Double.parseDouble(rechnungDetail.getSummeNetto())) + " €");
                rechnungDetail.setMwst(formatDecimal(Double.parseDouble(rechnungDetail.getMwst())) + " €");
                rechnungDetail.setSumme(formatDecimal(Double.parseDouble(rechnungDetail.getSumme())) + " €");
                rdListe.add(rechnungDetail.stringyfy());
            }
        }
        // RDLISTE holds one JSON string per line. With an empty or missing hausPreisInfo it is an
        // empty list, and every total below is formatted from 0.
        intent.putStringArrayListExtra("RDLISTE", rdListe);
        // The count is sent as a string, like all the other totals.
        intent.putExtra("GESAMT_ANZAHL", anz + "");
        intent.putExtra("GESAMT_SUMME_NETTO", formatDecimal(gPreisNetto) + " €");
        intent.putExtra("GESAMT_MWST", formatDecimal(gMwst) + " €");
        intent.putExtra("GESAMT_SUMME", formatDecimal(gPreis) + " €");

        // When payment is missing, this throws after all ticket extras are already on the intent;
        // the caller gets the exception, not a partial result.
        jsonPayment = jsonRechnung.getJSONObject("payment");
        Iterator<String> pays = jsonPayment.keys();
        while (pays.hasNext()) {
            String pay = pays.next();
            JSONObject payment = jsonPayment.getJSONObject(pay);
            Double zahlart_preis = JSONUtil.getDouble(payment, "PREIS", 0.0);
            // A missing PREIS counts as 0.0, and a missing ZAHLART_BEZ becomes the empty
            // description, which forms its own line.
            String zahlart_bez = JSONUtil.getString(payment, "ZAHLART_BEZ", "");
            // Payments with the same ZAHLART_BEZ are summed into one line. For example, two
            // entries of 30.0 and 25.0 with one description give "        55 €".
            if (!zahlartMap.containsKey(zahlart_bez)) {
                zahlartMap.put(zahlart_bez, zahlart_preis);
            } else {
                Double prevPreis = zahlartMap.get(zahlart_bez);
                Double curPreis = prevPreis + zahlart_preis;

                zahlartMap.remove(zahlart_bez);
                zahlartMap.put(zahlart_bez, curPreis);
            }
        }

        // zahlartListe and zahlartPreisListe are filled in the same loop, so their entries
        // line up by index.
        for (HashMap.Entry<String, Double> entry : zahlartMap.entrySet()) {
            String zahlart_bez = entry.getKey();
            zahlartListe.add(zahlart_bez);
            Double zahlart_preis = entry.getValue();
            zahlartPreisListe.add(formatDecimal(zahlart_preis) + " €");
        }
        intent.putStringArrayListExtra("ZAHLARTLISTE", zahlartListe);
        intent.putStringArrayListExtra("ZAHLARTPREISLISTE", zahlartPreisListe);

        CultDbHelper dbHelper = new CultDbHelper(ctx);
        // Ticket names are looked up by the invoice file name; when none are found, the extra info
        // is the empty string.
        ArrayList<String> nurTicketNamen = dbHelper.getTicketnamesForRechnung(curFileName);
        String zusatzInfoText = "";
        // The extra info of all tickets is joined without a separator.
        for (int z = 0; z < nurTicketNamen.size(); z++) {
            // A ticket name that appears twice adds its extra info twice.
            zusatzInfoText = zusatzInfoText + dbHelper.getTicketZusatzinfo(nurTicketNamen.get(z));
        }

        intent.putExtra("ZUSATZINFO", zusatzInfoText);

        // A missing DUPLIKAT is sent as "0".
        String duplikat = "";
        if (jsonRechnung.has("DUPLIKAT")) {
            duplikat = JSONUtil.getString(jsonRechnung, "DUPLIKAT", "0");
        } else {
            duplikat = "0";
        }

        intent.putExtra("DUPLIKAT", duplikat);

        return intent;
    }

    /**
     * Creates the first detail line for a price group, holding one ticket. Amounts are stored as
     * plain number strings for later merging. If a lookup fails, the failure is logged and the
     * detail is returned with the fields set so far.
     */
    public RechnungDetail getNewRd(JSONObject precInfo, double mwstDeuro, double mwstProzent) {
        RechnungDetail rechnungDetail = new RechnungDetail();
        try {
            rechnungDetail.setHaus(JSONUtil.getString(precInfo, "HAUS_BEZ", ""));
            rechnungDetail.setVorstellung(JSONUtil.getString(precInfo, "VORST_BEZ", ""));
            // datzt is unboxed and widened to long for setDatzt; a missing VORST_DATZT gives 0.
            Integer datzt = JSONUtil.getInt(precInfo, "VORST_DATZT", 0);
            rechnungDetail.setDatzt(datzt);
            Calendar cal = Calendar.getInstance();
            // VORST_DATZT is in seconds and is widened to long before scaling to milliseconds.
            cal.setTimeInMillis((long) datzt * 1000);
            TimeZone tz = TimeZone.getTimeZone("Europe/Vienna");
            boolean isDst = tz.inDaylightTime(cal.getTime());
            // The shift depends on whether the instant falls in Vienna summer time: two hours back
            // in summer time and one hour back otherwise. Date and time are then read in the
            // device time zone.
            if (isDst) {
                cal.add(Calendar.HOUR_OF_DAY, -2);
            } else {
                cal.add(Calendar.HOUR_OF_DAY, -1);
            }
            int vMonat = cal.get(Calendar.MONTH) + 1;
            // Like the invoice date, day and month are not zero-padded.
            String vDatum = cal.get(Calendar.DAY_OF_MONTH) + "." + vMonat + "." + cal.get(Calendar.YEAR);
            rechnungDetail.setVdatum(vDatum);

            int minute = cal.get(Calendar.MINUTE);
            String minuteStr = minute + "";
            // Minutes are padded to two digits, so 19:05 is not shown as 19:5.
            if (minute < 10)
                minuteStr = "0" + minute;
            // Hours are not padded, so 9:05 stays 9:05 while minutes always have two digits.
            String vUhrzeit = cal.get(Calendar.HOUR_OF_DAY) + ":" + minuteStr;
            rechnungDetail.setUhrzeit(vUhrzeit);

            rechnungDetail.setAnzahl("1");
            rechnungDetail.setSummeNetto("" + (preisNetto));

            // The rate goes through formatDecimal, so a rate of 20.0 is stored as the padded text
            // "        20" without a euro sign.
            rechnungDetail.setProzent(formatDecimal(mwstProzent));
            rechnungDetail.setMwst("" + (mwstDeuro));
            rechnungDetail.setSumme("" + (preis));

            // hole veranstNum aus db
            CultDbHelper dbHelper = new CultDbHelper(ctx);
            GregorianCalendar vorstDatum = new GregorianCalendar();
            // Here the performance time is read in GMT to build the date used for the database
            // lookup.
            vorstDatum.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The same VORST_DATZT is read again as a long; with GMT set on vorstDatum, the lookup
            // date does not depend on the device time zone.
            long vorstDatZt = JSONUtil.getLong(precInfo, "VORST_DATZT", 0L);

            vorstDatum.setTimeInMillis(vorstDatZt * 1000);

            // The performance id comes from the date string built by CalendarUtil together with
            // the performance name from VORST_BEZ.
            long vId = dbHelper.getVorstellungId(CalendarUtil.getPkpassDatumFromCalendar(vorstDatum), JSONUtil.getString(precInfo, "VORST_BEZ", ""));
            HashMap<String, String> vInfo = dbHelper.getVorstellungInfoFromId(vId, ctx);

            // A missing or non-numeric "veranstNum" makes parseLong throw; the catch below then
            // leaves veranstNum at 0 from RechnungDetail's initializer.
            Long veranstNum = Long.parseLong(vInfo.get("veranstNum"));

            // A veranstNum of 0 from the performance record falls back to the ticket named by
            // DATEI_NAME. Without that key, 0 is stored.
            if (veranstNum != 0) {
                rechnungDetail.setVeranstNum(veranstNum);
            } else {
                if (precInfo.has("DATEI_NAME")) {
                    veranstNum = dbHelper.getVeranstNumFromTicket(JSONUtil.getString(precInfo, "DATEI_NAME", ""));
                    rechnungDetail.setVeranstNum(veranstNum);
                } else {
                    rechnungDetail.setVeranstNum(0L);
                }
            }
        } catch (Exception e) {
            // All amounts and texts are set before the database work, so a failing lookup still
            // yields a line with correct sums; only veranstNum may stay 0.
            CultLogger.addRecordToLog("BURG RECHNUNGSLISTE Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return rechnungDetail;
    }

    /**
     * Returns a right-aligned string 10 characters wide. Values within 0.004 of a whole number
     * print without decimals, and all others print with two. Examples: 50.0 gives "        50",
     * 49.999 gives "        50", 5.38 gives "      5.38". String.format uses the default locale,
     * so the decimal separator follows the device settings.
     */
    public String formatDecimal(double value) {
        String SPattern = "%10.2f";
        String stmp;

        // Math.round gives the nearest whole number, and negative values behave the same way, so
        // -2.001 prints as "        -2". Values wider than 10 characters are not cut, so
        // 12345678.5 prints as the 11-character "12345678.50".
        double gerundet = Math.round((value));
        if (Math.abs(gerundet - value) < 0.004f) {
            SPattern = "%10.0f";
            stmp = String.format(SPattern, value);
        } else {
            stmp = String.format(SPattern, value);
        }
        return stmp;
    }
}
