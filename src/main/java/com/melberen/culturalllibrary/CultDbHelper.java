/*
 * Keeps the app's SQLite data through SQLiteOpenHelper: tickets keyed by their .pkpass file name,
 * the performances and invoices they point to, pending business cases, messages with queued read
 * receipts, and ids of calendar events the app created. A ticket normally enters as a placeholder
 * through addTicketInfo with status "P", becomes "D" in setTicketGeladen once its file has been
 * parsed, and "C" in setTicketBestaetigt. Passing on and cancelling each use an init flag, then a
 * final flag that also clears completed, and a reset pair for when the action fails. Every query
 * goes through the private helpers count, string and strings, which bind arguments and close their
 * cursor.
 */
package com.melberen.culturalllibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * Die Datenbank der App: Tickets (je .pkpass-Datei eine Zeile), Vorstellungen, Rechnungen, offene Geschäftsfälle,
 * Mitteilungen mit ihren Lesebestätigungen und die Kalendereinträge der App.
 * Status eines Tickets: "P" Download offen, "D" geladen und noch nicht beim Server bestätigt, "C" bestätigt.
 */
public class CultDbHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "cult.db";
    static final int DB_VERSION = 1;

    public CultDbHelper(Context context) {
        // The file is opened or created only on the first getReadableDatabase or
        // getWritableDatabase call, and that first call runs onCreate.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeating these statements on an existing file harmless; the 0 and
        // '' defaults are what readers and the status filters rely on for a freshly inserted
        // placeholder.
        db.execSQL("CREATE TABLE IF NOT EXISTS ticket (filename TEXT PRIMARY KEY, status TEXT, gf_seq TEXT, vorst_num TEXT, platz_seq TEXT, "
                + "vorstellung_id INTEGER DEFAULT 0, veranst_num INTEGER DEFAULT 0, bereich TEXT DEFAULT '', loge TEXT DEFAULT '', "
                + "reihe TEXT DEFAULT '', platz TEXT DEFAULT '', barcode TEXT DEFAULT '', kartentyp TEXT DEFAULT '', preis REAL DEFAULT 0, "
                + "zusatzinfo TEXT DEFAULT '', erhalten INTEGER DEFAULT 0, rechnung TEXT DEFAULT '', completed INTEGER DEFAULT 0, "
                + "weiter_init INTEGER DEFAULT 0, weitergeleitet INTEGER DEFAULT 0, storno_init INTEGER DEFAULT 0, "
                + "storniert INTEGER DEFAULT 0, benutzt INTEGER DEFAULT 0)");
        // The autoincrement id is what ticket.vorstellung_id stores; a ticket with 0 there has no
        // performance, and the inner join in getFilteredTicketList drops it.
        db.execSQL("CREATE TABLE IF NOT EXISTS vorstellung (id INTEGER PRIMARY KEY AUTOINCREMENT, vorst_num TEXT, veranst_num INTEGER, "
                + "haus TEXT, vorstellung TEXT, datum TEXT, autor TEXT, ort TEXT, beschreibung TEXT)");
        // The invoice file name is the key that ticket.rechnung refers to; datum is numeric so
        // that getLetzteRechnungForVorst can order by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS rechnung (filename TEXT PRIMARY KEY, gf_seq TEXT, rech_num TEXT, datum INTEGER, zahlart_kz INTEGER)");
        // The url and file name lists of one business case are kept as single texts joined in
        // addPendingGf.
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_gf (gf_id INTEGER PRIMARY KEY, urls TEXT, filenames TEXT, cookie TEXT DEFAULT '', mit_tickets INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS mitteilung (id INTEGER PRIMARY KEY, typ INTEGER, titel TEXT, text TEXT, datum TEXT, "
                + "gueltig_bis TEXT, gelesen INTEGER DEFAULT 0)");
        // One queued read receipt per message id, with the time it was read.
        db.execSQL("CREATE TABLE IF NOT EXISTS mitteilung_gelesen (id INTEGER PRIMARY KEY, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS kalender_eintrag (event_id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- Tickets

    // Legt ein Ticket an (Status "P" solange der Download läuft).
    public void addTicketInfo(String fileName, String status, String bereich, long vorstellungId, long veranstNum,
                              String zusatzinfo, boolean erhalten, Context ctx) {
        // Entries 0, 1 and 2 of the array are stored as gf_seq, vorst_num and platz_seq, so the
        // file name alone determines the ticket's case, performance and seat.
        String[] seqs = CultUtils.getSeqsFromFileName(fileName);
        ContentValues cv = new ContentValues();
        cv.put("filename", fileName);
        cv.put("status", status);
        cv.put("gf_seq", seqs[0]);
        cv.put("vorst_num", seqs[1]);
        cv.put("platz_seq", seqs[2]);
        cv.put("bereich", bereich);
        cv.put("vorstellung_id", vorstellungId);
        cv.put("veranst_num", veranstNum);
        cv.put("zusatzinfo", zusatzinfo);
        cv.put("erhalten", erhalten ? 1 : 0);
        // REPLACE deletes an existing row with this file name before inserting, so any flags
        // already set (completed, passed on, cancelled, used) and the invoice link fall back to
        // their defaults.
        getWritableDatabase().insertWithOnConflict("ticket", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isTicketStored(String fileName) {
        return count("SELECT COUNT(*) FROM ticket WHERE filename = ?", fileName) > 0;
    }

    /**
     * Übernimmt die Daten der geladenen .pkpass-Datei: die Vorstellung, den Platz und die Rechnung; das Ticket
     * gilt dann als geladen (Status "D") und gehört zu den gültigen Tickets.
     */
    public void setTicketGeladen(String fileName, JSONObject pass, String rechnungFile) {
        // Performance data and seat fields come from the parsed pass; the performance is found
        // again by date and title, not by vorst_num.
        HashMap<String, String> info = PkpassUtil.getVorstellungInfoFromJSON(pass);
        HashMap<String, String> felder = PkpassUtil.getFelder(pass);
        String[] seqs = CultUtils.getSeqsFromFileName(fileName);
        long veranstNum = parseLong(felder.get("veranst_num"));
        // A performance with the same date and title is updated in place, so tickets of one
        // performance share one vorstellung row.
        long vorstellungId = getVorstellungId(info.get("datum"), info.get("vorstellung"));
        ContentValues v = new ContentValues();
        v.put("vorst_num", seqs[1]);
        v.put("veranst_num", veranstNum);
        for (String key : new String[]{"haus", "vorstellung", "datum", "autor", "ort", "beschreibung"}) {
            v.put(key, info.get(key));
        }
        SQLiteDatabase db = getWritableDatabase();
        if (vorstellungId > 0) {
            db.update("vorstellung", v, "id = ?", new String[]{Long.toString(vorstellungId)});
        } else {
            // The new row id becomes the ticket's vorstellung_id below.
            vorstellungId = db.insert("vorstellung", null, v);
        }
        ContentValues cv = new ContentValues();
        cv.put("filename", fileName);
        cv.put("gf_seq", seqs[0]);
        cv.put("vorst_num", seqs[1]);
        cv.put("platz_seq", seqs[2]);
        cv.put("status", "D");
        // completed is set together with status "D", so the ticket immediately counts as valid in
        // the list and filter queries.
        cv.put("completed", 1);
        cv.put("vorstellung_id", vorstellungId);
        cv.put("veranst_num", veranstNum);
        cv.put("bereich", felder.get("seating_plan_area"));
        cv.put("loge", felder.get("loge"));
        cv.put("reihe", felder.get("row"));
        cv.put("platz", felder.get("seat"));
        cv.put("barcode", felder.get("barcode"));
        cv.put("kartentyp", felder.get("kartentyp_kz"));
        cv.put("preis", parseDouble(felder.get("preis")));
        // A null invoice leaves any existing invoice link unchanged on update.
        if (rechnungFile != null) {
            cv.put("rechnung", rechnungFile);
        }
        // A placeholder from addTicketInfo is updated instead of replaced, so erhalten and any
        // flags on that row survive.
        boolean neu = !isTicketStored(fileName);
        // Der Hinweis der .pkpass-Datei, solange das Ticket keinen hat (der Platzhalter des Downloads hat keinen)
        if (neu || getTicketZusatzinfo(fileName).equals("")) {
            cv.put("zusatzinfo", felder.get("zusatzinfo"));
        }
        if (neu) {
            db.insert("ticket", null, cv);
        } else {
            db.update("ticket", cv, "filename = ?", new String[]{fileName});
        }
    }

    // Alle Tickets, die noch dem Kunden gehören (nicht weitergegeben, nicht storniert)
    public ArrayList<String> getTicketFiles() {
        // Placeholders still downloading ("P") are included here, unlike in
        // getTicketFilesForVorst.
        return strings("SELECT filename FROM ticket WHERE weitergeleitet = 0 AND storniert = 0 ORDER BY filename");
    }

    public boolean isFilePending(String fileName, Context ctx) {
        return count("SELECT COUNT(*) FROM ticket WHERE filename = ? AND status = 'P'", fileName) > 0;
    }

    public boolean isAnyTicketToConfirm() {
        // Only tickets still owned by the customer need confirming; passed-on or cancelled ones
        // stay at "D".
        return count("SELECT COUNT(*) FROM ticket WHERE status = 'D' AND weitergeleitet = 0 AND storniert = 0") > 0;
    }

    public ArrayList<String> getTicketsToConfirm() {
        return strings("SELECT filename FROM ticket WHERE status = 'D' AND weitergeleitet = 0 AND storniert = 0");
    }

    public void setTicketBestaetigt(String fileName) {
        setFeld(fileName, "status", "C");
    }

    public Long getVorstellungIdFromTicket(String fileName) {
        // No row gives 0; an existing row always holds a number because the column defaults to 0.
        String id = string("SELECT vorstellung_id FROM ticket WHERE filename = ?", fileName);
        return id == null ? 0L : Long.parseLong(id);
    }

    public Long getVeranstNumFromTicket(String fileName) {
        String num = string("SELECT veranst_num FROM ticket WHERE filename = ?", fileName);
        return num == null ? 0L : Long.parseLong(num);
    }

    public String getBereichFromTicket(String fileName) {
        return nichtNull(string("SELECT bereich FROM ticket WHERE filename = ?", fileName));
    }

    public String getKartentypFromTicket(String fileName) {
        return nichtNull(string("SELECT kartentyp FROM ticket WHERE filename = ?", fileName));
    }

    /**
     * A missing ticket gives 0; otherwise the stored REAL is read back as text and parsed.
     */
    public double getKartenpreisFromTicket(String fileName) {
        String preis = string("SELECT preis FROM ticket WHERE filename = ?", fileName);
        return preis == null ? 0 : Double.parseDouble(preis);
    }

    public String getTicketZusatzinfo(String fileName) {
        return nichtNull(string("SELECT zusatzinfo FROM ticket WHERE filename = ?", fileName));
    }

    public void updateTicketInfo(String fileName, String zusatzinfo) {
        setFeld(fileName, "zusatzinfo", zusatzinfo);
    }

    // Bereich, Loge, Reihe, Platz und Barcode des Tickets, leer statt null
    public HashMap<String, String> getAnzeigeInfosFuerTicket(String fileName) {
        HashMap<String, String> map = new HashMap<>();
        // The column names of the query become the map keys, so all five keys exist even when no
        // ticket matches; the column count is known without a row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT bereich, loge, reihe, platz, barcode FROM ticket WHERE filename = ?", new String[]{fileName})) {
            boolean da = c.moveToFirst();
            for (int i = 0; i < c.getColumnCount(); i++) {
                map.put(c.getColumnName(i), da ? nichtNull(c.getString(i)) : "");
            }
        }
        return map;
    }

    public boolean isTicketErhalten(String fileName) {
        return flag(fileName, "erhalten");
    }

    // Ein Ticket gehört zu den gültigen Tickets (oder wieder, wenn Weitergabe oder Storno scheitern).
    public void addCompletedTicket(String fileName) {
        if (!isTicketStored(fileName)) {
            // Without a row, a minimal one with status "C" is created first; otherwise setFeld
            // would update nothing and the ticket would never count as valid.
            addTicketInfo(fileName, "C", "", 0, 0, "", false, null);
        }
        setFeld(fileName, "completed", 1);
    }

    public void deleteCompletedTicket(String fileName) {
        setFeld(fileName, "completed", 0);
    }

    public void setTicketWeiterInit(String fileName, boolean init) {
        setFeld(fileName, "weiter_init", init ? 1 : 0);
    }

    public boolean isTicketWeiterInit(String fileName) {
        return flag(fileName, "weiter_init");
    }

    /**
     * Clearing completed takes the ticket out of the valid set in getTicketFilesForVorst and
     * getFilteredTicketList.
     */
    public void ticketIstWeitergeleitet(String fileName) {
        setFeld(fileName, "weitergeleitet", 1);
        setFeld(fileName, "completed", 0);
    }

    /**
     * completed is not restored here; a failed hand-over also needs addCompletedTicket to make the
     * ticket valid again.
     */
    public void resetTicketIstWeitergeleitet(String fileName) {
        setFeld(fileName, "weitergeleitet", 0);
        setFeld(fileName, "weiter_init", 0);
    }

    public void setStornoInit(String fileName, boolean init) {
        setFeld(fileName, "storno_init", init ? 1 : 0);
    }

    public boolean isTicketStornoInit(String fileName) {
        return flag(fileName, "storno_init");
    }

    public void stornoTicket(String fileName) {
        setFeld(fileName, "storniert", 1);
        setFeld(fileName, "completed", 0);
    }

    /**
     * As with passing on, completed must be set again separately through addCompletedTicket.
     */
    public void resetStornoTicket(String fileName) {
        setFeld(fileName, "storniert", 0);
        setFeld(fileName, "storno_init", 0);
    }

    /**
     * Die Tickets der Vorstellung; inklUngueltige nimmt weitergegebene und stornierte dazu, nurUngueltige liefert
     * nur diese.
     */
    public ArrayList<String> getTicketFilesForVorst(String vorstNum, boolean inklUngueltige, boolean nurUngueltige) {
        // Invalid also covers completed = 0, so a row that never reached setTicketGeladen or
        // addCompletedTicket counts as invalid.
        String ungueltig = "(weitergeleitet = 1 OR storniert = 1 OR completed = 0)";
        // nurUngueltige takes precedence: with both flags true only invalid tickets are returned;
        // with both false only valid ones.
        String where = nurUngueltige ? ungueltig : inklUngueltige ? "1 = 1" : "NOT " + ungueltig;
        // Downloading placeholders are always excluded.
        return strings("SELECT filename FROM ticket WHERE vorst_num = ? AND status != 'P' AND " + where + " ORDER BY filename", vorstNum);
    }

    /**
     * Die Tickets mit den Daten ihrer Vorstellung, gefiltert nach Monat (null: alle), Spielstätte (alleText oder "":
     * alle), Suchbegriff in Autor oder Titel und besuch: 0 alle, 1 gültige, 2 ungültige, 3 benutzte, 4 verfallene.
     */
    public ArrayList<HashMap<String, String>> getFilteredTicketList(GregorianCalendar monat, String spielstaette,
                                                                   String suchbegriff, int besuch, String alleText, Context ctx) {
        ArrayList<HashMap<String, String>> liste = new ArrayList<>();
        String sql = "SELECT t.filename, t.completed, t.weitergeleitet, t.storniert, t.benutzt, v.datum, v.vorstellung, "
                + "v.haus, v.autor, v.ort, v.beschreibung, t.vorst_num FROM ticket t JOIN vorstellung v ON v.id = t.vorstellung_id "
                + "ORDER BY v.datum";
        GregorianCalendar heute = new GregorianCalendar();
        // Today as yyyy-MM-dd text; datum is expected to begin in the same form so that a plain
        // string comparison orders the days correctly.
        String heuteStr = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", heute.get(Calendar.YEAR), heute.get(Calendar.MONTH) + 1, heute.get(Calendar.DAY_OF_MONTH));
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                String datum = nichtNull(c.getString(5));
                // Invalid means not completed, passed on, or cancelled, matching the condition in
                // getTicketFilesForVorst.
                boolean ungueltig = c.getInt(1) == 0 || c.getInt(2) == 1 || c.getInt(3) == 1;
                boolean benutzt = c.getInt(4) == 1;
                // Only the first ten characters are compared, so a time inside datum does not
                // matter, and a performance later today does not count as past; a datum shorter
                // than ten characters is never past.
                boolean vorbei = datum.length() >= 10 && datum.substring(0, 10).compareTo(heuteStr) < 0;
                // Each besuch value lists what it rejects: 1 keeps valid, unused, not-past
                // tickets; 2 keeps only invalid ones; 3 keeps valid, used ones; 4 keeps valid,
                // unused, past ones; 0 and any other value keep all.
                if ((besuch == 1 && (ungueltig || benutzt || vorbei)) || (besuch == 2 && !ungueltig)
                        || (besuch == 3 && (ungueltig || !benutzt)) || (besuch == 4 && (ungueltig || benutzt || !vorbei))) {
                    continue;
                }
                // Characters 0 to 4 are read as the year and 5 to 7 as the month; Calendar months
                // start at 0, hence the +1.
                if (monat != null && (datum.length() < 7 || Integer.parseInt(datum.substring(0, 4)) != monat.get(Calendar.YEAR)
                        || Integer.parseInt(datum.substring(5, 7)) != monat.get(Calendar.MONTH) + 1)) {
                    continue;
                }
                String haus = nichtNull(c.getString(7));
                // The venue matches by a case-insensitive substring, so a shorter venue name also
                // matches longer house names containing it.
                if (spielstaette != null && !spielstaette.equals("") && !spielstaette.equals(alleText)
                        && !haus.toLowerCase().contains(spielstaette.toLowerCase())) {
                    continue;
                }
                String such = suchbegriff == null ? "" : suchbegriff.trim().toLowerCase();
                // The search term is trimmed and compared case-insensitively against author and
                // title; a blank term filters nothing.
                if (!such.equals("") && !nichtNull(c.getString(8)).toLowerCase().contains(such)
                        && !nichtNull(c.getString(6)).toLowerCase().contains(such)) {
                    continue;
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("filename", c.getString(0));
                map.put("datum", datum);
                map.put("vorstellung", nichtNull(c.getString(6)));
                map.put("haus", haus);
                map.put("autor", nichtNull(c.getString(8)));
                map.put("ort", nichtNull(c.getString(9)));
                map.put("beschreibung", nichtNull(c.getString(10)));
                map.put("vorstNum", nichtNull(c.getString(11)));
                liste.add(map);
            }
        }
        return liste;
    }

    // ---------------------------------------------------------------- Vorstellungen

    public HashMap<String, String> getVorstellungInfoFromId(Long id, Context ctx) {
        HashMap<String, String> map = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT haus, vorstellung, datum, autor, ort, beschreibung, veranst_num, vorst_num "
                + "FROM vorstellung WHERE id = ?", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) {
                // Only the first six columns are copied under their column names; veranst_num and
                // vorst_num are added under different keys below.
                for (int i = 0; i < 6; i++) {
                    map.put(c.getColumnName(i), nichtNull(c.getString(i)));
                }
                // Die Uhrzeit steckt im Datum der .pkpass-Datei (DateUtil.convertPkPassUhrzeit liest sie daraus).
                map.put("uhrzeit", map.get("datum"));
                // getLong on a NULL veranst_num gives 0, so the value is never the text "null".
                map.put("veranstNum", Long.toString(c.getLong(6)));
                map.put("vorstNum", nichtNull(c.getString(7)));
            }
        }
        // An unknown id yields an empty map, not a map of empty strings.
        return map;
    }

    // Die Vorstellung zu Datum (wie in der .pkpass-Datei) und Titel, 0 wenn unbekannt
    public long getVorstellungId(String pkpassDatum, String vorstBez) {
        // Both values must match exactly as stored from the pass; a changed title or date format
        // creates a new performance in setTicketGeladen.
        String id = string("SELECT id FROM vorstellung WHERE datum = ? AND vorstellung = ?", pkpassDatum, vorstBez);
        return id == null ? 0 : Long.parseLong(id);
    }

    // ---------------------------------------------------------------- Rechnungen

    public void addRechnung(String fileName, JSONObject rechnung) {
        // A missing case_details object is replaced by an empty one, so the row is still written
        // with the defaults "" and 0.
        JSONObject details = rechnung.optJSONObject("case_details");
        if (details == null) {
            details = new JSONObject();
        }
        ContentValues cv = new ContentValues();
        cv.put("filename", fileName);
        cv.put("gf_seq", JSONUtil.getString(details, "GF_SEQ", ""));
        cv.put("rech_num", JSONUtil.getString(details, "RECH_NUM", ""));
        cv.put("datum", JSONUtil.getLong(details, "DATUM", 0));
        cv.put("zahlart_kz", JSONUtil.getInt(details, "ZAHLART_KZ", 0));
        // REPLACE overwrites an earlier row for the same invoice file with the new details.
        getWritableDatabase().insertWithOnConflict("rechnung", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getRechnungfileForTicket(String ticketFile) {
        return nichtNull(string("SELECT rechnung FROM ticket WHERE filename = ?", ticketFile));
    }

    public Integer getZahlartKzFromRechnung(String rechnungFile) {
        String kz = string("SELECT zahlart_kz FROM rechnung WHERE filename = ?", rechnungFile);
        // Unknown invoice files give 0.
        return kz == null ? 0 : Integer.parseInt(kz);
    }

    public HashMap<String, String> getRechnungInfoFuerTicketAnzeige(String rechnungFile) {
        HashMap<String, String> map = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT gf_seq, rech_num FROM rechnung WHERE filename = ?", new String[]{rechnungFile})) {
            boolean da = c.moveToFirst();
            map.put("gfNr", da ? nichtNull(c.getString(0)) : "");
            map.put("rechNr", da ? nichtNull(c.getString(1)) : "");
        }
        return map;
    }

    // Die jüngste Rechnung, zu der ein Ticket der Vorstellung gehört
    public String getLetzteRechnungForVorst(String vorstNum) {
        // Invoices are reached through ticket.rechnung, so an invoice without a linked ticket of
        // this performance is not found; no match returns null, not "".
        return string("SELECT r.filename FROM rechnung r JOIN ticket t ON t.rechnung = r.filename WHERE t.vorst_num = ? "
                + "ORDER BY r.datum DESC LIMIT 1", vorstNum);
    }

    public ArrayList<Long> getVorstellungIdsZuRechnung(String rechnungFile, Context ctx) {
        ArrayList<Long> ids = new ArrayList<>();
        // DISTINCT gives each performance once even when the invoice covers several seats; tickets
        // without a performance are skipped.
        for (String id : strings("SELECT DISTINCT vorstellung_id FROM ticket WHERE rechnung = ? AND vorstellung_id > 0", rechnungFile)) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    public ArrayList<String> getTicketnamesForRechnung(String rechnungFile) {
        return strings("SELECT filename FROM ticket WHERE rechnung = ? ORDER BY filename", rechnungFile);
    }

    // ---------------------------------------------------------------- offene Geschäftsfälle

    public void addPendingGf(int gfId, Vector<String> urls, Vector<String> fileNames, boolean mitTickets) {
        ContentValues cv = new ContentValues();
        cv.put("gf_id", gfId);
        // Urls and file names are each stored as one text joined with "|".
        cv.put("urls", android.text.TextUtils.join("|", urls));
        cv.put("filenames", android.text.TextUtils.join("|", fileNames));
        cv.put("mit_tickets", mitTickets ? 1 : 0);
        // REPLACE resets cookie to its default '' whenever a case is added again, so the cookie
        // has to be stored after this call.
        getWritableDatabase().insertWithOnConflict("pending_gf", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addPendingGfCookie(int gfId, String cookie) {
        ContentValues cv = new ContentValues();
        cv.put("cookie", cookie);
        // Updates only an existing case; before addPendingGf this changes no row.
        getWritableDatabase().update("pending_gf", cv, "gf_id = ?", new String[]{Integer.toString(gfId)});
    }

    public void removePendingGf(int gfId) {
        getWritableDatabase().delete("pending_gf", "gf_id = ?", new String[]{Integer.toString(gfId)});
    }

    public boolean isAnyGfPending() {
        return count("SELECT COUNT(*) FROM pending_gf") > 0;
    }

    // ---------------------------------------------------------------- Mitteilungen

    public void addMitteilung(long id, int typ, String titel, String text, String datum, String gueltigBis) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("typ", typ);
        cv.put("titel", titel);
        cv.put("text", text);
        cv.put("datum", datum);
        cv.put("gueltig_bis", gueltigBis);
        // IGNORE keeps an existing message with the same id unchanged, including its read flag.
        getWritableDatabase().insertWithOnConflict("mitteilung", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Die Mitteilungen (typ 1) oder Angebote eines Typs, neueste zuerst
    public ArrayList<HashMap<String, String>> getMitteilungen(int typ) {
        ArrayList<HashMap<String, String>> liste = new ArrayList<>();
        // Ordered by id, not by datum, so the highest id is treated as the newest.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, titel, datum, gueltig_bis, gelesen FROM mitteilung WHERE typ = ? ORDER BY id DESC",
                new String[]{Integer.toString(typ)})) {
            while (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", Long.toString(c.getLong(0)));
                map.put("titel", nichtNull(c.getString(1)));
                map.put("datum", nichtNull(c.getString(2)));
                map.put("gueltigBis", nichtNull(c.getString(3)));
                map.put("gelesen", c.getInt(4) == 1 ? "true" : "false");
                liste.add(map);
            }
        }
        return liste;
    }

    public String getMitteilungZuId(long id) {
        return nichtNull(string("SELECT text FROM mitteilung WHERE id = ?", Long.toString(id)));
    }

    // Merkt die Mitteilung als gelesen; die Lesebestätigung wartet, bis sie beim Server ist.
    public void setMitteilungGelesen(long id, long ts) {
        // Already-read or unknown messages return here, so the first read time is kept and a
        // receipt is never queued twice.
        if (count("SELECT COUNT(*) FROM mitteilung WHERE id = ? AND gelesen = 0", Long.toString(id)) == 0) {
            return;
        }
        ContentValues gelesen = new ContentValues();
        gelesen.put("gelesen", 1);
        getWritableDatabase().update("mitteilung", gelesen, "id = ?", new String[]{Long.toString(id)});
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("ts", ts);
        // The receipt stays queued until deleteMessageRead removes it.
        getWritableDatabase().insertWithOnConflict("mitteilung_gelesen", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isAnyMessageReadStored() {
        return count("SELECT COUNT(*) FROM mitteilung_gelesen") > 0;
    }

    public HashMap<Long, Long> getMessagesReadStored() {
        HashMap<Long, Long> map = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, ts FROM mitteilung_gelesen", null)) {
            while (c.moveToNext()) {
                map.put(c.getLong(0), c.getLong(1));
            }
        }
        return map;
    }

    public void deleteMessageRead(long id) {
        getWritableDatabase().delete("mitteilung_gelesen", "id = ?", new String[]{Long.toString(id)});
    }

    // ---------------------------------------------------------------- Kalendereinträge der App

    public void addCalendarEntryId(long eventId) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventId);
        // IGNORE makes storing the same event id twice harmless.
        getWritableDatabase().insertWithOnConflict("kalender_eintrag", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeCalendarEntryId(long eventId) {
        getWritableDatabase().delete("kalender_eintrag", "event_id = ?", new String[]{Long.toString(eventId)});
    }

    public ArrayList<String> getCalendarEntryIds() {
        // Event ids come back as text, in no fixed order.
        return strings("SELECT event_id FROM kalender_eintrag");
    }

    // ---------------------------------------------------------------- Hilfen

    private void setFeld(String fileName, String feld, Object wert) {
        ContentValues cv = new ContentValues();
        // The value is stored as text; the INTEGER affinity of the flag columns turns "1" back
        // into 1, which flag and the status filters compare against.
        cv.put(feld, String.valueOf(wert));
        getWritableDatabase().update("ticket", cv, "filename = ?", new String[]{fileName});
    }

    private boolean flag(String fileName, String feld) {
        // A flag is true only if the stored value reads exactly "1"; a missing ticket or NULL
        // gives false.
        return "1".equals(string("SELECT " + feld + " FROM ticket WHERE filename = ?", fileName));
    }

    private long count(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // A query without rows gives 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private String string(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Returns null both when no row matches and when the selected value is NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private ArrayList<String> strings(String sql, String... args) {
        ArrayList<String> liste = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                liste.add(c.getString(0));
            }
        }
        return liste;
    }

    private static String nichtNull(String s) {
        return s == null ? "" : s;
    }

    private static long parseLong(String s) {
        try {
            // null or malformed input gives 0 instead of an exception, for example "12.5" here.
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            // "12.5" gives 12.5; null or text that is not a number gives 0.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
