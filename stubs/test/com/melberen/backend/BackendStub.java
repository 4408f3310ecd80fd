// Stand-in for the theatre's app backend (not reachable here): a small HTTP server on 127.0.0.1 that serves
// the endpoints the app calls (web pages under app/, JSON API under app_api/, pkpass downloads). Every answer is
// computed from stubs/backend-data.json and the request; changes (devices, user data, forwarded or cancelled
// tickets, read receipts) stay in the in-memory data for the server's lifetime.
// Dates: the data holds day offsets relative to the start day (Europe/Vienna); VORST_DATZT is the Vienna
// wall-clock time read as UTC epoch seconds, the pkpass date "yyyy-MM-dd'T'HH:mmXXX" with the Vienna offset.
package com.melberen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request is parsed into an Anfrage (raw path, repeatable query parameters, body) and looked
 * up in the wege map by exact path, with every path under /app/pkpass/ sharing one entry; an
 * unknown path gets a 404 text answer and any exception a 500 text answer. Handlers run inside
 * synchronized (this), so they read and change the one JSON data tree one at a time, and lines()
 * and ticketsOf() lock on the same object. Customer calls go through mitKunde, which answers an
 * error JSON unless kunden_num and user_code match a customer. A ticket counts for a customer only
 * while its STATUS is gueltig and its INHABER is his number: a transfer replaces INHABER and
 * raises VERSION, and a storno sets STATUS to storniert. The constructor fills in the derived
 * dates, STATUS, VERSION and first holders before the server starts taking requests.
 */
public class BackendStub {
    static final ZoneId WIEN = ZoneId.of("Europe/Vienna");
    static final DateTimeFormatter APP_DATUM_ZEIT = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm");
    static final DateTimeFormatter APP_DATUM = DateTimeFormatter.ofPattern("d.M.yyyy");
    static final DateTimeFormatter PKPASS_DATUM = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX");
    static final String[] MONATE = {"Jänner", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
            "September", "Oktober", "November", "Dezember"};
    static final Pattern TICKET_DATEI = Pattern.compile("ticket_(\\d+)_(\\d+)_(\\d+)\\.pkpass");
    static final String KASSA = "KASSA";
    /** Transfers are possible until this long after the start. */
    static final Duration WEITERGABE_NACH_BEGINN = Duration.ofMinutes(20);

    // error numbers of the transfer calls
    static final int FEHLER_NICHT_MEHR_IHRE = 2016254;
    static final int FEHLER_BEGONNEN = 2016255;
    static final int FEHLER_KEIN_ZIEL = 2016256;
    static final int FEHLER_AN_SICH_SELBST = 2016257;
    static final int FEHLER_KEIN_NAME = 2016258;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final LocalDate startTag;
    private final List<String> lines = new ArrayList<>();
    private final byte[] logoPng;
    private final byte[] hintergrundPng;
    private final Map<String, Aufruf> wege = wege();

    // ------------------------------------------------------------------ API for callers

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the data of stubs/backend-data.json. */
    public static BackendStub start(int port) {
        try {
            return new BackendStub(port, ladeDaten());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad data file: " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The lines received by send_line_v1.mc, in order. */
    public List<String> lines() {
        synchronized (this) {
            return new ArrayList<>(lines);
        }
    }

    /** The live data (the server changes it; read it under synchronized (stub) when requests may run). */
    public JSONObject data() {
        return data;
    }

    // ------------------------------------------------------------------ start

    private BackendStub(int port, JSONObject data) throws IOException, JSONException {
        this.data = data;
        this.startTag = LocalDate.now(WIEN);
        JSONObject theater = data.getJSONObject("theater");
        this.logoPng = Pkpass.einfarbigesPng(160, 50, theater.getJSONArray("FARBE"));
        this.hintergrundPng = Pkpass.einfarbigesPng(180, 220, theater.getJSONArray("HINTERGRUND"));
        berechneDaten();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::bearbeite);
        server.start();
    }

    static JSONObject ladeDaten() throws IOException {
        String pfad = System.getProperty("backend.data");
        File datei = pfad != null ? new File(pfad) : null;
        // from the working directory (the project root under Maven) or one of its parents
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); datei == null && dir != null;
             dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/backend-data.json");
            if (f.isFile()) {
                datei = f;
            }
        }
        if (datei == null) {
            throw new IOException("stubs/backend-data.json not found from " + System.getProperty("user.dir"));
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + datei + ": " + e.getMessage(), e);
        }
    }

    /** Turns the relative dates of the data into absolute ones and sets each ticket's first holder. */
    private void berechneDaten() throws JSONException {
        for (JSONObject v : liste("vorstellungen")) {
            LocalDateTime beginn = startTag.plusDays(v.getInt("TAGE")).atTime(LocalTime.parse(v.getString("ZEIT")));
            v.put("BEGINN", beginn.toString());
            v.put("VORST_DATZT", beginn.toEpochSecond(ZoneOffset.UTC));
            v.put("PKPASS_DATUM", beginn.atZone(WIEN).format(PKPASS_DATUM));
            if (!v.has("IST_LAGER")) {
                v.put("IST_LAGER", "N");
            }
        }
        for (JSONObject gf : liste("geschaeftsfaelle")) {
            LocalDateTime kauf = startTag.plusDays(gf.getInt("KAUF_TAGE")).atTime(LocalTime.parse(gf.optString("KAUF_ZEIT", "12:00")));
            gf.put("DATUM", kauf.atZone(WIEN).toEpochSecond());
            for (JSONObject t : liste(gf, "tickets")) {
                if (!t.has("INHABER")) {
                    t.put("INHABER", gf.getLong("kunden_num"));
                }
                t.put("STATUS", "gueltig");
                t.put("VERSION", 0);
            }
        }
        for (JSONObject m : liste("mitteilungen")) {
            LocalDate datum = startTag.plusDays(m.getInt("TAGE"));
            m.put("DATUM", datum.format(APP_DATUM));
            m.put("GUELTIG_BIS", datum.plusDays(m.getInt("GUELTIG_TAGE")).format(APP_DATUM));
        }
    }

    // ------------------------------------------------------------------ HTTP

    record Antwort(int status, String typ, byte[] inhalt) {
    }

    static Antwort json(JSONObject o) {
        return new Antwort(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Antwort text(int status, String s) {
        return new Antwort(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Antwort html(String s) {
        return new Antwort(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Antwort nichtGefunden() {
        return text(404, "Nicht gefunden");
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    static JSONObject fehler(String meldung) throws JSONException {
        return new JSONObject().put("result", "error").put("message", meldung);
    }

    static JSONObject fehler(int nr, String meldung) throws JSONException {
        return new JSONObject().put("result", "error").put("error_nr", nr).put("message", meldung);
    }

    static Antwort unbekannterKunde() throws JSONException {
        return json(fehler("Unbekannter Kunde"));
    }

    /** One request: path, query parameters (repeatable) and the body. */
    static final class Anfrage {
        final String pfad;
        final Map<String, List<String>> parameter = new LinkedHashMap<>();
        final String body;

        Anfrage(HttpExchange ex) throws IOException {
            pfad = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String teil : query.split("&")) {
                    if (teil.isEmpty()) {
                        continue;
                    }
                    int i = teil.indexOf('=');
                    String name = dekodiere(i < 0 ? teil : teil.substring(0, i));
                    String wert = i < 0 ? "" : dekodiere(teil.substring(i + 1));
                    parameter.computeIfAbsent(name, k -> new ArrayList<>()).add(wert);
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String p(String name) {
            List<String> l = parameter.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String p(String name, String vorgabe) {
            String w = p(name);
            return w == null ? vorgabe : w;
        }

        /** All non-empty values of a repeated parameter. */
        List<String> alle(String name) {
            List<String> l = new ArrayList<>();
            for (String w : parameter.getOrDefault(name, List.of())) {
                if (!w.trim().isEmpty()) {
                    l.add(w.trim());
                }
            }
            return l;
        }

        long zahl(String name) {
            try {
                return Long.parseLong(p(name, "").trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** Lenient percent-decoding to UTF-8 (the app does not encode the search term, so a stray '%' stays as it is). */
    static String dekodiere(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static int hex(byte c) {
        return Character.digit((char) c, 16);
    }

    private void bearbeite(HttpExchange ex) throws IOException {
        Antwort a;
        try {
            Anfrage r = new Anfrage(ex);
            Aufruf aufruf = wege.get(r.pfad.startsWith("/app/pkpass/") ? "/app/pkpass/" : r.pfad);
            synchronized (this) {
                a = aufruf == null ? nichtGefunden() : aufruf.bearbeite(r);
            }
        } catch (Exception e) {
            a = text(500, "Interner Fehler: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", a.typ());
        ex.sendResponseHeaders(a.status(), a.inhalt().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.inhalt());
        }
        ex.close();
    }

    interface Aufruf {
        Antwort bearbeite(Anfrage r) throws JSONException;
    }

    interface KundenAufruf {
        Antwort bearbeite(Anfrage r, JSONObject kunde) throws JSONException;
    }

    /** Calls a with the customer of kunden_num + user_code, or answers "Unbekannter Kunde". */
    private Aufruf mitKunde(KundenAufruf a) {
        return r -> {
            JSONObject k = kunde(r);
            return k == null ? unbekannterKunde() : a.bearbeite(r, k);
        };
    }

    private Map<String, Aufruf> wege() {
        Map<String, Aufruf> w = new LinkedHashMap<>();
        w.put("/app", r -> startseite());
        w.put("/app/", r -> startseite());
        w.put("/app/information.md", r -> information());
        w.put("/app/performance_schedule_repertoire.mc", this::repertoire);
        w.put("/app/seating_plan.mc", this::saalplan);
        w.put("/app_api/get_season_performances_v1.mc", this::saisonVorstellungen);
        w.put("/app_api/send_line_v1.mc", this::zeile);
        w.put("/app_api/get_pkpass_v1.mc", r -> pkpass(r, platzAusAnfrage(r)));
        w.put("/app/pkpass/", r -> pkpass(r, platzAusDatei(r.pfad.substring(r.pfad.lastIndexOf('/') + 1))));
        w.put("/app_api/set_device_details_v1.mc", mitKunde(this::geraeteDetails));
        w.put("/app_api/set_user_data_v1.mc", mitKunde(this::benutzerdaten));
        w.put("/app_api/get_bonuspoints_v1.mc", mitKunde(this::bonuspunkte));
        w.put("/app_api/get_messages_v1.mc", mitKunde(this::mitteilungen));
        w.put("/app_api/get_business_case_v1.mc", mitKunde(this::geschaeftsfall));
        w.put("/app_api/get_missing_tickets_v1.mc", mitKunde(this::fehlendeTickets));
        w.put("/app_api/confirm_tickets_v1.mc", mitKunde(this::bestaetigen));
        w.put("/app_api/get_ticket_options_v2.mc", mitKunde(this::ticketOptionen));
        w.put("/app_api/check_transfer_v1.mc", mitKunde((r, k) -> weitergabe(r, k, false)));
        w.put("/app_api/transfer_ticket_v1.mc", mitKunde((r, k) -> weitergabe(r, k, true)));
        w.put("/app_api/storno_ticket_v1.mc", mitKunde(this::storno));
        return w;
    }

    // ------------------------------------------------------------------ data access

    private List<JSONObject> liste(String name) throws JSONException {
        return liste(data, name);
    }

    static List<JSONObject> liste(JSONObject o, String name) throws JSONException {
        JSONArray a = o.optJSONArray(name);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** The customer of kunden_num + user_code, or null. */
    private JSONObject kunde(Anfrage r) throws JSONException {
        JSONObject k = kundeNr(r.zahl("kunden_num"));
        return k != null && k.getString("user_code").equals(r.p("user_code")) ? k : null;
    }

    /** The first entry of the data list whose key holds this number, or null. */
    private JSONObject finde(String liste, String schluessel, long nr) throws JSONException {
        for (JSONObject o : liste(liste)) {
            if (o.optLong(schluessel, Long.MIN_VALUE) == nr) {
                return o;
            }
        }
        return null;
    }

    private JSONObject kundeNr(long knr) throws JSONException {
        return finde("kunden", "kunden_num", knr);
    }

    private JSONObject vorstellung(long vorstNum) throws JSONException {
        return finde("vorstellungen", "VORST_NUM", vorstNum);
    }

    private JSONObject haus(String kz) throws JSONException {
        for (JSONObject h : liste("haeuser")) {
            if (h.getString("HAUS_KZ").equals(kz)) {
                return h;
            }
        }
        return new JSONObject().put("HAUS_KZ", kz).put("HAUS_BEZ", kz).put("ADRESSE", "");
    }

    private String hausBez(JSONObject v) throws JSONException {
        return haus(v.getString("HAUS_KZ")).getString("HAUS_BEZ");
    }

    static Instant beginn(JSONObject v) throws JSONException {
        return LocalDateTime.parse(v.getString("BEGINN")).atZone(WIEN).toInstant();
    }

    static LocalDateTime wandzeit(JSONObject v) throws JSONException {
        return LocalDateTime.parse(v.getString("BEGINN"));
    }

    /** A ticket with its business case. */
    record Platz(JSONObject gf, JSONObject t) {
        long gfSeq() {
            return gf.optLong("GF_SEQ");
        }

        long vorstNum() {
            return t.optLong("VORST_NUM");
        }

        long platzSeq() {
            return t.optLong("PLATZ_SEQ");
        }

        String dateiName() {
            return "ticket_" + gfSeq() + "_" + vorstNum() + "_" + platzSeq() + ".pkpass";
        }

        /** Still valid and held by this customer. */
        boolean gehoert(long knr) {
            return "gueltig".equals(t.optString("STATUS")) && t.optLong("INHABER", -1) == knr;
        }
    }

    private List<Platz> allePlaetze() throws JSONException {
        List<Platz> l = new ArrayList<>();
        for (JSONObject gf : liste("geschaeftsfaelle")) {
            for (JSONObject t : liste(gf, "tickets")) {
                l.add(new Platz(gf, t));
            }
        }
        return l;
    }

    private Platz platz(long gfSeq, long vorstNum, long platzSeq) throws JSONException {
        for (Platz p : allePlaetze()) {
            if (p.gfSeq() == gfSeq && p.vorstNum() == vorstNum && p.platzSeq() == platzSeq) {
                return p;
            }
        }
        return null;
    }

    private Platz platzAusDatei(String dateiName) throws JSONException {
        Matcher m = TICKET_DATEI.matcher(dateiName);
        return m.matches() ? platz(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3))) : null;
    }

    private String landVorwahl(String landKz) throws JSONException {
        for (JSONObject l : liste("laender")) {
            if (l.getString("LAND_KZ").equalsIgnoreCase(landKz)) {
                return l.getString("VORWAHL");
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ web pages

    static String h(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JavaScript string literal in single quotes, to be put into an HTML attribute with h(). */
    static String js(String s) {
        return "'" + (s == null ? "" : s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }

    private String seite(String titel, String inhalt) throws JSONException {
        JSONObject theater = data.getJSONObject("theater");
        JSONArray f = theater.getJSONArray("FARBE");
        String farbe = "rgb(" + f.getInt(0) + "," + f.getInt(1) + "," + f.getInt(2) + ")";
        return "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + h(titel) + " – " + h(theater.getString("NAME")) + "</title>"
                + "<style>body{font-family:Georgia,serif;margin:0 12px 24px}h1{color:" + farbe + "}"
                + "a{color:" + farbe + "}.vorstellung{border-bottom:1px solid #ccc;padding:8px 0}"
                + "button{background:" + farbe + ";color:#fff;border:0;padding:4px 8px;margin:2px}"
                + "table{border-collapse:collapse}td,th{padding:3px 8px;text-align:left}</style>"
                + "</head><body>\n<h1>" + h(titel) + "</h1>\n" + inhalt + "</body></html>\n";
    }

    private String repertoireUrl() {
        return baseUrl() + "app/performance_schedule_repertoire.mc?process_mode=normal_mobile";
    }

    private String saalplanUrl(JSONObject v) throws JSONException {
        return baseUrl() + "app/seating_plan.mc?vorst_num=" + v.getLong("VORST_NUM");
    }

    /** Performances that have not started yet and are not stock, in start order. */
    private List<JSONObject> kommendeVorstellungen() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        Instant jetzt = Instant.now();
        for (JSONObject v : liste("vorstellungen")) {
            if (!"J".equals(v.getString("IST_LAGER")) && beginn(v).isAfter(jetzt)) {
                l.add(v);
            }
        }
        l.sort(Comparator.comparingLong(v -> v.optLong("VORST_DATZT")));
        return l;
    }

    private Antwort startseite() throws JSONException {
        StringBuilder s = new StringBuilder();
        s.append("<p>Willkommen in der App des ").append(h(data.getJSONObject("theater").getString("NAME"))).append("s.</p>\n<ul>\n");
        s.append("<li><a href=\"").append(h(repertoireUrl())).append("\">Spielplan – aktuelle Stücke</a></li>\n");
        for (JSONObject hs : liste("haeuser")) {
            s.append("<li><a href=\"").append(h(repertoireUrl() + "&filter_performances_haus_kz=" + hs.getString("HAUS_KZ")))
                    .append("\">Spielplan ").append(h(hs.getString("HAUS_BEZ"))).append("</a></li>\n");
        }
        s.append("<li><a href=\"").append(h(baseUrl() + "app/information.md")).append("\">Information</a></li>\n</ul>\n");
        s.append("<h2>Nächste Vorstellungen – Saalpläne</h2>\n<ul>\n");
        List<JSONObject> kommend = kommendeVorstellungen();
        for (JSONObject v : kommend.subList(0, Math.min(4, kommend.size()))) {
            s.append("<li><a href=\"").append(h(saalplanUrl(v))).append("\">").append(h(wandzeit(v).format(APP_DATUM_ZEIT)))
                    .append(" ").append(h(v.getString("VORST_BEZ"))).append(" (").append(h(hausBez(v))).append(")</a></li>\n");
        }
        s.append("</ul>\n");
        return html(seite("Willkommen", s.toString()));
    }

    private Antwort information() throws JSONException {
        JSONObject t = data.getJSONObject("theater");
        StringBuilder s = new StringBuilder();
        s.append("<h2>Adresse</h2>\n<p>").append(h(t.getString("NAME"))).append("<br>").append(h(t.getString("ADRESSE"))).append("</p>\n");
        s.append("<h2>Spielstätten</h2>\n<ul>\n");
        for (JSONObject hs : liste("haeuser")) {
            s.append("<li>").append(h(hs.getString("HAUS_BEZ"))).append(": ").append(h(hs.getString("ADRESSE"))).append("</li>\n");
        }
        s.append("</ul>\n<h2>Öffnungszeiten der Kassen</h2>\n<ul>\n");
        for (JSONObject k : liste(t, "KASSEN")) {
            s.append("<li><b>").append(h(k.getString("ORT"))).append("</b>: ").append(h(k.getString("ZEITEN"))).append("</li>\n");
        }
        s.append("</ul>\n<h2>Kontakt</h2>\n<p>Telefon: <a href=\"tel:").append(h(t.getString("TELEFON").replace(" ", ""))).append("\">")
                .append(h(t.getString("TELEFON"))).append("</a><br>E-Mail: <a href=\"mailto:").append(h(t.getString("EMAIL"))).append("\">")
                .append(h(t.getString("EMAIL"))).append("</a><br>Web: <a href=\"").append(h(t.getString("WEB"))).append("\">")
                .append(h(t.getString("WEB"))).append("</a></p>\n<p>").append(h(t.getString("HINWEIS"))).append("</p>\n");
        return html(seite("Information", s.toString()));
    }

    /** Filter shared by the repertoire page and the season performances: house, month/year (wall clock), search. */
    private static boolean passt(JSONObject v, String hausKz, String monat, String jahr, String suche) throws JSONException {
        if (hausKz != null && !hausKz.isEmpty() && !hausKz.equalsIgnoreCase(v.getString("HAUS_KZ"))) {
            return false;
        }
        LocalDateTime w = wandzeit(v);
        if (monat != null && !monat.isEmpty() && !monat.trim().equals(String.valueOf(w.getMonthValue()))) {
            return false;
        }
        if (jahr != null && !jahr.isEmpty() && !jahr.trim().equals(String.valueOf(w.getYear()))) {
            return false;
        }
        if (suche != null && !suche.trim().isEmpty()) {
            String q = suche.trim().toLowerCase(Locale.GERMAN);
            return v.getString("VORST_BEZ").toLowerCase(Locale.GERMAN).contains(q)
                    || v.optString("AUTOR").toLowerCase(Locale.GERMAN).contains(q);
        }
        return true;
    }

    private Antwort repertoire(Anfrage r) throws JSONException {
        String kz = r.p("filter_performances_haus_kz", "");
        String monat = r.p("month", "");
        String jahr = r.p("year", "");
        String suche = r.p("filter_performances_search_string", "");
        List<JSONObject> alle = kommendeVorstellungen();
        StringBuilder s = new StringBuilder();
        List<String> filter = new ArrayList<>();
        if (!kz.isEmpty()) {
            filter.add(haus(kz).getString("HAUS_BEZ"));
        }
        if (!monat.isEmpty() && !jahr.isEmpty() && monat.matches("\\d{1,2}") && jahr.matches("\\d{4}")) {
            filter.add(MONATE[(Integer.parseInt(monat) + 11) % 12] + " " + jahr);
        }
        if (!suche.trim().isEmpty()) {
            filter.add("Suche „" + suche.trim() + "“");
        }
        if (!filter.isEmpty()) {
            s.append("<p class=\"filter\">").append(h(String.join(" · ", filter))).append("</p>\n");
        }
        // month navigation: previous/next of the chosen month, else the months that have performances
        s.append("<p class=\"monate\">");
        if (monat.matches("\\d{1,2}") && jahr.matches("\\d{4}")) {
            LocalDate m = LocalDate.of(Integer.parseInt(jahr), Integer.parseInt(monat), 1);
            s.append(monatsLink(kz, m.minusMonths(1), suche, "‹ ", "")).append(" | ")
                    .append(monatsLink(kz, m.plusMonths(1), suche, "", " ›"));
        } else {
            Set<LocalDate> monate = new TreeSet<>();
            for (JSONObject v : alle) {
                if (passt(v, kz, null, null, suche)) {
                    monate.add(wandzeit(v).toLocalDate().withDayOfMonth(1));
                }
            }
            List<String> links = new ArrayList<>();
            for (LocalDate m : monate) {
                links.add(monatsLink(kz, m, suche, "", ""));
            }
            s.append(String.join(" | ", links));
        }
        s.append("</p>\n");
        int anzahl = 0;
        for (JSONObject v : alle) {
            if (!passt(v, kz, monat, jahr, suche)) {
                continue;
            }
            anzahl++;
            String titel = v.getString("VORST_BEZ");
            String hausBez = hausBez(v);
            String von = wandzeit(v).format(APP_DATUM_ZEIT);
            String bis = wandzeit(v).plusMinutes(v.optInt("DAUER", 120)).format(APP_DATUM_ZEIT);
            s.append("<div class=\"vorstellung\" id=\"vorst_").append(v.getLong("VORST_NUM")).append("\">\n")
                    .append("<div class=\"datum\">").append(h(von)).append("</div>\n")
                    .append("<div class=\"haus\">").append(h(hausBez)).append("</div>\n")
                    .append("<h2 class=\"titel\">").append(h(titel)).append("</h2>\n")
                    .append("<div class=\"autor\">").append(h(v.optString("AUTOR"))).append("</div>\n")
                    .append("<p>").append(h(v.optString("BESCHREIBUNG"))).append("</p>\n")
                    .append("<a class=\"karten\" href=\"").append(h(saalplanUrl(v))).append("\">Karten &amp; Saalplan</a>\n")
                    .append("<button onclick=\"").append(h("MelberenApp.setKalenderEintrag(" + js(titel) + "," + js(hausBez) + ","
                            + js(von) + "," + js(bis) + "," + js(WIEN.getId()) + ")")).append("\">In den Kalender</button>\n")
                    .append("<button onclick=\"").append(h("MelberenApp.prufeKalenderKollision(" + js(von) + "," + js(bis) + ","
                            + js(WIEN.getId()) + ")")).append("\">Kalender prüfen</button>\n")
                    .append("</div>\n");
        }
        if (anzahl == 0) {
            s.append("<p class=\"leer\">Keine Vorstellungen gefunden.</p>\n");
        }
        return html(seite("Spielplan", s.toString()));
    }

    private String monatsLink(String kz, LocalDate monat, String suche, String vor, String nach) {
        String aufruf = "MelberenApp.filter_performances_change_month(" + js(kz) + "," + js(String.valueOf(monat.getMonthValue()))
                + "," + js(String.valueOf(monat.getYear())) + "," + js(suche) + "); return false;";
        return "<a href=\"#\" onclick=\"" + h(aufruf) + "\">" + h(vor + MONATE[monat.getMonthValue() - 1] + " " + monat.getYear() + nach) + "</a>";
    }

    private Antwort saalplan(Anfrage r) throws JSONException {
        JSONObject v = vorstellung(r.zahl("vorst_num"));
        if (v == null) {
            return nichtGefunden();
        }
        Map<String, Integer> verkauft = new LinkedHashMap<>();
        for (Platz p : allePlaetze()) {
            if (p.vorstNum() == v.getLong("VORST_NUM") && !"storniert".equals(p.t.getString("STATUS"))) {
                verkauft.merge(p.t.getString("BEREICH"), 1, Integer::sum);
            }
        }
        JSONObject hs = haus(v.getString("HAUS_KZ"));
        StringBuilder s = new StringBuilder();
        s.append("<p><b>").append(h(wandzeit(v).format(APP_DATUM_ZEIT))).append("</b>, ").append(h(hs.getString("HAUS_BEZ")))
                .append("<br>").append(h(v.optString("AUTOR"))).append("</p>\n<p>").append(h(v.optString("BESCHREIBUNG"))).append("</p>\n");
        s.append("<table class=\"saalplan\">\n<tr><th>Bereich</th><th>Preis</th><th>verkauft</th></tr>\n");
        for (JSONObject b : liste(hs, "BEREICHE")) {
            s.append("<tr><td>").append(h(b.getString("BEZ"))).append("</td><td>")
                    .append(h(String.format(Locale.GERMANY, "%.2f €", b.getDouble("PREIS")))).append("</td><td>")
                    .append(verkauft.getOrDefault(b.getString("BEZ"), 0)).append("</td></tr>\n");
        }
        s.append("</table>\n");
        if (beginn(v).isBefore(Instant.now())) {
            s.append("<p>Diese Vorstellung hat bereits stattgefunden.</p>\n");
        }
        s.append("<p><a href=\"").append(h(repertoireUrl())).append("\">Zurück zum Spielplan</a></p>\n");
        return html(seite(v.getString("VORST_BEZ"), s.toString()));
    }

    // ------------------------------------------------------------------ API: performances

    private JSONObject vorstellungJson(JSONObject v) throws JSONException {
        return new JSONObject()
                .put("VORST_NUM", v.getLong("VORST_NUM"))
                .put("VERANST_NUM", v.getLong("VERANST_NUM"))
                .put("VORST_BEZ", v.getString("VORST_BEZ"))
                .put("AUTOR", v.optString("AUTOR"))
                .put("HAUS_KZ", v.getString("HAUS_KZ"))
                .put("HAUS_BEZ", hausBez(v))
                .put("IST_LAGER", v.getString("IST_LAGER"))
                .put("VORST_DATZT", v.getLong("VORST_DATZT"))
                .put("DAUER", v.optInt("DAUER", 120));
    }

    private Antwort saisonVorstellungen(Anfrage r) throws JSONException {
        List<String> schluessel = r.alle("key_name");
        List<JSONObject> l = liste("vorstellungen");
        l.sort(Comparator.comparingLong(v -> v.optLong("VORST_DATZT")));
        JSONObject alle = new JSONObject();
        for (JSONObject v : l) {
            if (!passt(v, r.p("filter_haus_kz"), r.p("filter_month"), r.p("filter_year"), r.p("filter_search_string"))) {
                continue;
            }
            JSONObject voll = vorstellungJson(v);
            JSONObject aus = voll;
            if (!schluessel.isEmpty()) {
                aus = new JSONObject();
                for (String k : schluessel) {
                    if (voll.has(k)) {
                        aus.put(k, voll.get(k));
                    }
                }
            }
            alle.put(String.valueOf(v.getLong("VORST_NUM")), aus);
        }
        return json(new JSONObject().put("all_season_performances", alle));
    }

    // ------------------------------------------------------------------ API: customer

    /** send_line: one line "cmd|arg|..." in the body; plain-text answer. */
    private Antwort zeile(Anfrage r) throws JSONException {
        String zeile = r.body.replace("\r", "").split("\n", -1)[0].trim();
        lines.add(zeile);
        JSONObject k = kunde(r);
        if (k == null) {
            return text(200, "Unbekannter Kunde");
        }
        String knr = String.valueOf(k.getLong("kunden_num"));
        String[] f = zeile.split("\\|", -1);
        switch (f[0]) {
            case "login":
                if (f.length < 3 || f[2].isEmpty()) {
                    return text(200, "Unbekannter Befehl");
                }
                if (!f[1].equals(knr)) {
                    return text(200, "Unbekannter Kunde");
                }
                JSONObject g = geraet(k, f[2]);
                g.put("ANGEMELDET", Instant.now().getEpochSecond());
                if (f.length > 3 && !f[3].isEmpty()) {
                    g.put("TOKEN", f[3]);
                }
                if (f.length > 4 && !f[4].isEmpty()) {
                    g.put("os", f[4]);
                }
                return text(200, "ok");
            case "logout":
                if (f.length < 3) {
                    return text(200, "Unbekannter Befehl");
                }
                if (!f[1].equals(knr)) {
                    return text(200, "Unbekannter Kunde");
                }
                JSONArray geraete = k.optJSONArray("GERAETE");
                for (int i = geraete == null ? -1 : geraete.length() - 1; i >= 0; i--) {
                    if (geraete.getJSONObject(i).getString("device_id").equals(f[2])) {
                        geraete.remove(i);
                    }
                }
                return text(200, "ok");
            case "messageRead":
                if (f.length < 2) {
                    return text(200, "Unbekannter Befehl");
                }
                for (JSONObject m : liste("mitteilungen")) {
                    if (String.valueOf(m.getLong("ID")).equals(f[1].trim()) && m.getLong("kunden_num") == k.getLong("kunden_num")) {
                        m.put("GELESEN", f.length > 2 && !f[2].isEmpty() ? f[2] : String.valueOf(Instant.now().getEpochSecond()));
                        return text(200, "ok");
                    }
                }
                return text(200, "Unbekannte Mitteilung");
            default:
                return text(200, "Unbekannter Befehl");
        }
    }

    /** The customer's device entry with this id (created when new). */
    private static JSONObject geraet(JSONObject k, String deviceId) throws JSONException {
        JSONArray geraete = k.optJSONArray("GERAETE");
        if (geraete == null) {
            geraete = new JSONArray();
            k.put("GERAETE", geraete);
        }
        for (int i = 0; i < geraete.length(); i++) {
            if (geraete.getJSONObject(i).getString("device_id").equals(deviceId)) {
                return geraete.getJSONObject(i);
            }
        }
        JSONObject g = new JSONObject().put("device_id", deviceId);
        geraete.put(g);
        return g;
    }

    private JSONObject benutzerJson(JSONObject k) throws JSONException {
        String landKz = k.optString("LAND_KZ_VORWAHL_TEL1", "A");
        String vorwahl = landVorwahl(landKz);
        return new JSONObject()
                .put("ANREDE", k.optString("ANREDE"))
                .put("TITEL", k.optString("TITEL"))
                .put("VORNAME", k.optString("VORNAME"))
                .put("NACHNAME", k.optString("NACHNAME"))
                .put("EMAIL", k.optString("EMAIL"))
                .put("LOGIN_NAME", k.optString("LOGIN_NAME"))
                .put("PLZ", k.optString("PLZ"))
                .put("ORT", k.optString("ORT"))
                .put("STRASSE", k.optString("STRASSE"))
                .put("LAND_KZ", k.optString("LAND_KZ"))
                .put("GEB_DATUM", k.optString("GEB_DATUM"))
                .put("LAND_VORWAHL_TEL1", vorwahl == null ? "" : "+" + vorwahl)
                .put("LAND_KZ_VORWAHL_TEL1", landKz)
                .put("VORWAHL_TEL1", k.optString("VORWAHL_TEL1"))
                .put("TEL1", k.optString("TEL1"))
                .put("IST_VERKAUF_FUEHR", k.optString("IST_VERKAUF_FUEHR", "N"))
                .put("HAT_EINZIEHER", k.optString("HAT_EINZIEHER", "N"));
    }

    private Antwort geraeteDetails(Anfrage r, JSONObject k) throws JSONException {
        String deviceId = r.p("device_id", "");
        if (!deviceId.isEmpty()) {
            JSONObject g = geraet(k, deviceId);
            for (String n : new String[] {"app_id", "os", "os_version", "model", "app_version", "free_memory"}) {
                if (r.p(n) != null) {
                    g.put(n, r.p(n));
                }
            }
            g.put("DETAILS_ZEIT", Instant.now().getEpochSecond());
        }
        JSONArray laender = new JSONArray();
        for (JSONObject l : liste("laender")) {
            laender.put(new JSONObject().put("LAND_KZ", l.getString("LAND_KZ")).put("VORWAHL", l.getString("VORWAHL"))
                    .put("BEZ", l.getString("BEZ")));
        }
        return json(ok().put("user_data", benutzerJson(k)).put("country_codes", laender));
    }

    private Antwort benutzerdaten(Anfrage r, JSONObject k) throws JSONException {
        String feld = r.p("field", "");
        String wert = r.p("value", "").trim();
        String schluessel;
        String fehler = null;
        switch (feld) {
            case "vorname": schluessel = "VORNAME"; fehler = wert.isEmpty() ? "Bitte geben Sie einen Vornamen ein." : null; break;
            case "nachname": schluessel = "NACHNAME"; fehler = wert.isEmpty() ? "Bitte geben Sie einen Nachnamen ein." : null; break;
            case "ort": schluessel = "ORT"; fehler = wert.isEmpty() ? "Bitte geben Sie einen Ort ein." : null; break;
            case "strasse": schluessel = "STRASSE"; fehler = wert.isEmpty() ? "Bitte geben Sie eine Straße ein." : null; break;
            case "email":
                schluessel = "EMAIL";
                fehler = wert.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "Bitte geben Sie eine gültige E-Mail-Adresse ein.";
                break;
            case "loginname":
                schluessel = "LOGIN_NAME";
                fehler = wert.isEmpty() ? "Bitte geben Sie einen Benutzernamen ein." : null;
                for (JSONObject anderer : liste("kunden")) {
                    if (anderer != k && anderer.optString("LOGIN_NAME").equalsIgnoreCase(wert)) {
                        fehler = "Dieser Benutzername ist bereits vergeben.";
                    }
                }
                break;
            case "plz": schluessel = "PLZ"; fehler = wert.matches("\\d{4,5}") ? null : "Die Postleitzahl muss aus 4 oder 5 Ziffern bestehen."; break;
            case "vorwahlTel1": schluessel = "VORWAHL_TEL1"; fehler = wert.matches("\\d{1,6}") ? null : "Die Vorwahl darf nur Ziffern enthalten."; break;
            case "tel1": schluessel = "TEL1"; fehler = wert.matches("\\d{3,12}") ? null : "Die Telefonnummer darf nur Ziffern enthalten."; break;
            case "gebDatum":
                schluessel = "GEB_DATUM";
                try {
                    LocalDate d = LocalDate.parse(wert, DateTimeFormatter.ofPattern("d.M.uuuu").withResolverStyle(ResolverStyle.STRICT));
                    fehler = d.isAfter(LocalDate.now(WIEN)) ? "Das Geburtsdatum liegt in der Zukunft." : null;
                } catch (DateTimeParseException e) {
                    fehler = "Bitte geben Sie das Geburtsdatum im Format T.M.JJJJ ein.";
                }
                break;
            case "landVorwahlTel1":
                schluessel = "LAND_KZ_VORWAHL_TEL1";
                fehler = landVorwahl(wert) == null ? "Unbekanntes Land." : null;
                break;
            default:
                return json(fehler("Unbekanntes Feld: " + feld));
        }
        if (fehler != null) {
            return json(fehler(fehler));
        }
        k.put(schluessel, wert);
        return json(ok());
    }

    private Antwort bonuspunkte(Anfrage r, JSONObject k) throws JSONException {
        JSONObject o = new JSONObject();
        if (k.has("BONUSPUNKTE")) {
            o.put("bonuspoints", new JSONObject().put("current_bonuspoints", k.getLong("BONUSPUNKTE")));
        }
        return json(o);
    }

    private Antwort mitteilungen(Anfrage r, JSONObject k) throws JSONException {
        LocalDate heute = LocalDate.now(WIEN);
        JSONArray l = new JSONArray();
        for (JSONObject m : liste("mitteilungen")) {
            if (m.getLong("kunden_num") != k.getLong("kunden_num")
                    || LocalDate.parse(m.getString("GUELTIG_BIS"), APP_DATUM).isBefore(heute)) {
                continue;
            }
            l.put(new JSONObject()
                    .put("ID", m.getLong("ID"))
                    .put("TYP", m.getInt("TYP"))
                    .put("TITEL", m.getString("TITEL").replace("{base}", baseUrl()))
                    .put("TEXT", m.getString("TEXT").replace("{base}", baseUrl()))
                    .put("DATUM", m.getString("DATUM"))
                    .put("GUELTIG_BIS", m.getString("GUELTIG_BIS"))
                    .put("GELESEN", m.has("GELESEN") ? "J" : "N"));
        }
        return json(new JSONObject().put("messages", l));
    }

    // ------------------------------------------------------------------ API: business cases and tickets

    /** A ticket of a business case, with its download link (the app adds the customer's parameters). */
    private JSONObject ticketEintrag(Platz p) throws JSONException {
        JSONObject v = vorstellung(p.vorstNum());
        return new JSONObject()
                .put("file_name", p.dateiName())
                .put("url", baseUrl() + "app_api/get_pkpass_v1.mc?gf_seq=" + p.gfSeq() + "&vorst_num=" + p.vorstNum()
                        + "&platz_seq=" + p.platzSeq())
                .put("DAUER", v.optInt("DAUER", 120))
                .put("VORST_NUM", p.vorstNum())
                .put("PLATZ_SEQ", p.platzSeq())
                .put("HAUS_BEZ", hausBez(v))
                .put("VORST_BEZ", v.getString("VORST_BEZ"))
                .put("VORST_DATZT", v.getLong("VORST_DATZT"))
                .put("ERHALTEN", p.t.optLong("INHABER", -1) == p.gf.getLong("kunden_num") ? "N" : "J");
    }

    /** The business case as the customer knr sees it: his tickets (that pass the filter), the invoice if he bought it. */
    private JSONObject geschaeftsfallJson(JSONObject gf, JSONObject k, Predicate<Platz> filter) throws JSONException {
        long knr = k.getLong("kunden_num");
        JSONArray tickets = new JSONArray();
        for (JSONObject t : liste(gf, "tickets")) {
            Platz p = new Platz(gf, t);
            if (p.gehoert(knr) && filter.test(p)) {
                tickets.put(ticketEintrag(p));
            }
        }
        JSONObject o = new JSONObject().put("GF_SEQ", gf.getLong("GF_SEQ")).put("ABHOL_CODE", gf.optString("ABHOL_CODE"))
                .put("tickets", tickets);
        if (gf.getLong("kunden_num") == knr) {
            o.put("invoice", rechnung(gf));
        }
        return o;
    }

    /** The invoice JSON (what RechnunglisteActivity reads from rechnung_<gf>.json). */
    private JSONObject rechnung(JSONObject gf) throws JSONException {
        long gfSeq = gf.getLong("GF_SEQ");
        JSONObject hausPreis = new JSONObject();
        double summe = 0;
        for (JSONObject t : liste(gf, "tickets")) {
            Platz p = new Platz(gf, t);
            JSONObject v = vorstellung(p.vorstNum());
            summe += t.getDouble("KARTENPREIS");
            hausPreis.put(p.vorstNum() + "_" + p.platzSeq(), new JSONObject()
                    .put("KARTENPREIS", t.getDouble("KARTENPREIS"))
                    .put("MWST_SATZ", t.optDouble("MWST_SATZ", 13.0))
                    .put("HAUS_BEZ", hausBez(v))
                    .put("VORST_BEZ", v.getString("VORST_BEZ"))
                    .put("VORST_DATZT", v.getLong("VORST_DATZT"))
                    .put("DATEI_NAME", p.dateiName()));
        }
        String zahlartKz = String.valueOf(gf.getInt("ZAHLART_KZ"));
        JSONObject zahlung = new JSONObject().put(zahlartKz, new JSONObject()
                .put("PREIS", Math.round(summe * 100) / 100.0)
                .put("ZAHLART_BEZ", data.getJSONObject("zahlarten").optString(zahlartKz, "Zahlart " + zahlartKz)));
        long datum = gf.getLong("DATUM");
        JSONObject details = new JSONObject()
                .put("RECH_NUM", "R-" + Instant.ofEpochSecond(datum).atZone(WIEN).getYear() + "-" + gfSeq)
                .put("DATUM", datum)
                .put("FKUS_KUNDEN_NUM", gf.getLong("kunden_num"))
                .put("GF_SEQ", gfSeq)
                .put("ABHOL_CODE", gf.optString("ABHOL_CODE"))
                .put("DELIVERY_NAME", gf.optString("DELIVERY_NAME", "Mobile Ticket"))
                .put("DUPLIKAT", "0")
                .put("ZAHLART_KZ", gf.getInt("ZAHLART_KZ"))
                .put("payment", zahlung);
        JSONObject k = kundeNr(gf.getLong("kunden_num"));
        JSONObject benutzer = new JSONObject();
        for (String n : new String[] {"ANREDE", "TITEL", "VORNAME", "NACHNAME", "STRASSE", "LAND_KZ", "PLZ", "ORT", "LOGIN_NAME"}) {
            benutzer.put(n, k == null ? "" : k.optString(n));
        }
        return new JSONObject().put("case_details", details).put("user_data", benutzer).put("hausPreisInfo", hausPreis);
    }

    private Antwort geschaeftsfall(Anfrage r, JSONObject k) throws JSONException {
        long knr = k.getLong("kunden_num");
        JSONObject gf = finde("geschaeftsfaelle", "GF_SEQ", r.zahl("gf_id"));
        boolean beteiligt = gf != null && gf.getLong("kunden_num") == knr;
        for (JSONObject t : gf == null ? List.<JSONObject>of() : liste(gf, "tickets")) {
            beteiligt |= new Platz(gf, t).gehoert(knr);
        }
        if (!beteiligt) {
            return json(fehler("Unbekannter Geschäftsfall"));
        }
        return json(new JSONObject().put("business_case", geschaeftsfallJson(gf, k, p -> true)));
    }

    private Antwort fehlendeTickets(Anfrage r, JSONObject k) throws JSONException {
        long knr = k.getLong("kunden_num");
        Set<String> vorhanden = new HashSet<>(r.alle("file_name"));
        JSONArray faelle = new JSONArray();
        for (JSONObject gf : liste("geschaeftsfaelle")) {
            JSONObject o = geschaeftsfallJson(gf, k, p -> !vorhanden.contains(p.dateiName()));
            if (o.getJSONArray("tickets").length() > 0) {
                faelle.put(o);
            }
        }
        return json(new JSONObject().put("business_cases", faelle));
    }

    private Antwort bestaetigen(Anfrage r, JSONObject k) throws JSONException {
        JSONArray bestaetigt = new JSONArray();
        for (String name : r.alle("file_name")) {
            Platz p = platzAusDatei(name);
            if (p != null && p.gehoert(k.getLong("kunden_num"))) {
                p.t.put("BESTAETIGT", "J");
                bestaetigt.put(name);
            }
        }
        return json(ok().put("confirmed", bestaetigt));
    }

    private Platz platzAusAnfrage(Anfrage r) throws JSONException {
        long platzSeq = r.p("platz_seq") != null ? r.zahl("platz_seq") : r.zahl("platz_seq_num");
        return platz(r.zahl("gf_seq"), r.zahl("vorst_num"), platzSeq);
    }

    /** The ticket's zip, by its numbers or (app/pkpass/ticket_G_V_P.pkpass, the web shop's wallet link) its file name. */
    private Antwort pkpass(Anfrage r, Platz p) throws JSONException {
        JSONObject k = kunde(r);
        if (k == null) {
            return new Antwort(404, "application/json; charset=utf-8",
                    fehler("Unbekannter Kunde").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (p == null || !p.gehoert(k.getLong("kunden_num"))) {
            return nichtGefunden();
        }
        // a pickup reminder (pseudo ticket) has no ticket image: the app shows its blocked background of the house
        byte[] zip = Pkpass.zip(passJson(p).toString(2), logoPng, "1".equals(p.t.optString("IST_PSEUDO")) ? null : hintergrundPng);
        return new Antwort(200, "application/vnd.apple.pkpass", zip);
    }

    /** pass.json of a ticket (Apple Wallet eventTicket form), with the current holder's name. */
    JSONObject passJson(Platz p) throws JSONException {
        JSONObject theater = data.getJSONObject("theater");
        JSONObject v = vorstellung(p.vorstNum());
        JSONObject t = p.t;
        JSONArray farbe = theater.getJSONArray("FARBE");
        String anrede = "";
        String name;
        if (KASSA.equals(t.opt("INHABER"))) {
            name = (t.optString("KASSA_VORNAME") + " " + t.optString("KASSA_NACHNAME")).trim();
        } else {
            JSONObject k = kundeNr(t.getLong("INHABER"));
            anrede = k.optString("ANREDE");
            name = (k.optString("TITEL") + " " + k.optString("VORNAME") + " " + k.optString("NACHNAME")).trim();
        }
        String datum = v.getString("PKPASS_DATUM");
        String serial = p.gfSeq() + "_" + p.vorstNum() + "_" + p.platzSeq();
        String code = "BT-" + p.gfSeq() + "-" + p.vorstNum() + "-" + p.platzSeq() + "-"
                + Pkpass.kurzHash(serial + "|" + t.getInt("VERSION") + "|" + t.opt("INHABER"));
        JSONObject ticket = new JSONObject()
                .put("headerFields", new JSONArray().put(feld("datum", "Datum", datum)))
                .put("primaryFields", new JSONArray().put(feld("vorstellung", "Vorstellung", v.getString("VORST_BEZ"))))
                .put("secondaryFields", new JSONArray()
                        .put(feld("haus", "Haus", hausBez(v)))
                        .put(feld("autor", "Autor", v.optString("AUTOR"))))
                .put("auxiliaryFields", platzFelder(t))
                .put("backFields", new JSONArray()
                        .put(feld("ort", "Ort", haus(v.getString("HAUS_KZ")).optString("ADRESSE")))
                        .put(feld("beschreibung", "Beschreibung", v.optString("BESCHREIBUNG")))
                        .put(feld("anrede", "Anrede", anrede))
                        .put(feld("name", "Name", name))
                        .put(feld("kartentyp", "Kartentyp", t.optString("KARTENTYP")))
                        .put(feld("kartentyp_kz", "", t.optString("KARTENTYP_KZ", "N")))
                        .put(feld("preis", "Preis", String.format(Locale.ROOT, "%.2f", t.getDouble("KARTENPREIS"))))
                        .put(feld("vorst_num", "", String.valueOf(p.vorstNum())))
                        .put(feld("veranst_num", "", String.valueOf(v.getLong("VERANST_NUM"))))
                        .put(feld("ist_pseudo", "", t.optString("IST_PSEUDO", v.optString("IST_PSEUDO", "0"))))
                        .put(feld("comm_blocked_text", "", t.optString("COMM_BLOCKED_TEXT")))
                        .put(feld("unterdruecke_zeit", "", v.optString("UNTERDRUECKE_ZEIT", "0")))
                        .put(feld("zusatzinfo", "Hinweis", t.optString("ZUSATZINFO")))
                        .put(feld("hinweis", "Hinweis", theater.optString("HINWEIS"))));
        return new JSONObject()
                .put("formatVersion", 1)
                .put("passTypeIdentifier", theater.getString("PASS_TYPE"))
                .put("serialNumber", serial)
                .put("organizationName", theater.getString("NAME"))
                .put("description", "Eintrittskarte")
                .put("relevantDate", datum)
                .put("foregroundColor", "rgb(255, 255, 255)")
                .put("backgroundColor", "rgb(" + farbe.getInt(0) + ", " + farbe.getInt(1) + ", " + farbe.getInt(2) + ")")
                .put("labelColor", "rgb(255, 255, 255)")
                .put("barcode", new JSONObject().put("format", "PKBarcodeFormatQR").put("message", code)
                        .put("messageEncoding", "iso-8859-1"))
                .put("eventTicket", ticket);
    }

    /** Area, box, row and seat; as in a wallet pass, an empty box, row or seat has no field. */
    static JSONArray platzFelder(JSONObject t) throws JSONException {
        JSONArray a = new JSONArray().put(feld("seating_plan_area", "Bereich", t.optString("BEREICH")));
        String[][] felder = {{"loge", "Loge", "LOGE"}, {"row", "Reihe", "REIHE"}, {"seat", "Platz", "PLATZ"}};
        for (String[] f : felder) {
            if (!t.optString(f[2]).isEmpty()) {
                a.put(feld(f[0], f[1], t.optString(f[2])));
            }
        }
        return a;
    }

    static JSONObject feld(String key, String label, String value) throws JSONException {
        return new JSONObject().put("key", key).put("label", label).put("value", value);
    }

    /** Storno closes STORNO_BIS_STUNDEN hours before the start. */
    private static Instant stornoFrist(Platz p, JSONObject v) throws JSONException {
        return beginn(v).minus(Duration.ofHours(p.gf.optLong("STORNO_BIS_STUNDEN", 24)));
    }

    private static boolean weitergabeMoeglich(JSONObject v) throws JSONException {
        return Instant.now().isBefore(beginn(v).plus(WEITERGABE_NACH_BEGINN));
    }

    static JSONObject nichtMehrIhre() throws JSONException {
        return fehler(FEHLER_NICHT_MEHR_IHRE, "Diese Eintrittskarte ist nicht mehr gültig oder wurde bereits weitergegeben.");
    }

    private Antwort ticketOptionen(Anfrage r, JSONObject k) throws JSONException {
        Platz p = platzAusAnfrage(r);
        if (p == null || !p.gehoert(k.getLong("kunden_num"))) {
            return json(nichtMehrIhre());
        }
        JSONObject v = vorstellung(p.vorstNum());
        JSONObject o = new JSONObject();
        Instant frist = stornoFrist(p, v);
        if (Instant.now().isBefore(frist)) {
            // like VORST_DATZT: the Vienna wall-clock time read as UTC (the app shows it in GMT)
            o.put("storno_possible", 1).put("storno_possible_until", frist.atZone(WIEN).toLocalDateTime().toEpochSecond(ZoneOffset.UTC));
        }
        o.put("transfer_possible", weitergabeMoeglich(v) ? 1 : 0)
                .put("commission_possible", 0)
                .put("invalidate_commission", 0);
        return json(new JSONObject().put("ticket_options", o));
    }

    /** National part of a phone number: digits only, without "+CC"/"00CC" or leading zeros. */
    private String telefonNational(String nummer) throws JSONException {
        String s = nummer.replaceAll("[^0-9+]", "");
        boolean international = s.startsWith("+") || s.startsWith("00");
        s = s.replace("+", "");
        if (international) {
            s = s.replaceFirst("^00", "");
            String laengste = "";
            for (JSONObject l : liste("laender")) {
                String cc = l.getString("VORWAHL");
                if (s.startsWith(cc) && cc.length() > laengste.length()) {
                    laengste = cc;
                }
            }
            s = s.substring(laengste.length());
        }
        return s.replaceFirst("^0+", "");
    }

    private boolean gleicheNummer(String a, String b) throws JSONException {
        String x = telefonNational(a);
        String y = telefonNational(b);
        if (x.length() < 4 || y.length() < 4) {
            return false;
        }
        String kurz = x.length() <= y.length() ? x : y;
        String lang = x.length() <= y.length() ? y : x;
        return lang.equals(kurz) || (kurz.length() >= 8 && lang.endsWith(kurz));
    }

    /** Customers matching one of the e-mails or mobile numbers, in data order. */
    private List<JSONObject> ziele(Anfrage r) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        List<String> mails = r.alle("email");
        List<String> mobile = r.alle("mobile");
        for (JSONObject k : liste("kunden")) {
            boolean treffer = false;
            for (String m : mails) {
                treffer |= m.equalsIgnoreCase(k.optString("EMAIL").trim());
            }
            for (String m : mobile) {
                treffer |= !k.optString("MOBIL").isEmpty() && gleicheNummer(m, k.optString("MOBIL"));
            }
            if (treffer) {
                l.add(k);
            }
        }
        return l;
    }

    /** check_transfer (ausfuehren false) and transfer_ticket (true). */
    private Antwort weitergabe(Anfrage r, JSONObject k, boolean ausfuehren) throws JSONException {
        long knr = k.getLong("kunden_num");
        Platz p = platzAusAnfrage(r);
        if (p == null || !p.gehoert(knr)) {
            return json(nichtMehrIhre());
        }
        if (!weitergabeMoeglich(vorstellung(p.vorstNum()))) {
            return json(fehler(FEHLER_BEGONNEN, "Die Vorstellung hat bereits begonnen. Die Karte kann nicht mehr weitergegeben werden."));
        }
        List<JSONObject> treffer = ziele(r);
        JSONObject ziel = null;
        for (JSONObject t : treffer) {
            if (ziel == null && t != k) {
                ziel = t;
            }
        }
        boolean kassa = "J".equalsIgnoreCase(r.p("box_office", "N"));
        if (ziel == null && !treffer.isEmpty() && !(ausfuehren && kassa)) {
            return json(fehler(FEHLER_AN_SICH_SELBST, "Sie können die Karte nicht an sich selbst weitergeben."));
        }
        if (!ausfuehren) {
            return json(ziel != null ? ok() : new JSONObject().put("result", "anKassaHinterlegen"));
        }
        if (kassa) {
            String vorname = r.p("given", "").trim();
            String nachname = r.p("family", "").trim();
            if (vorname.isEmpty() && nachname.isEmpty()) {
                return json(fehler(FEHLER_KEIN_NAME, "Bitte geben Sie den Namen der Person an, für die die Karte an der Kassa hinterlegt wird."));
            }
            p.t.put("INHABER", KASSA).put("KASSA_VORNAME", vorname).put("KASSA_NACHNAME", nachname);
        } else {
            if (ziel == null) {
                return json(fehler(FEHLER_KEIN_ZIEL, "Zu diesen Angaben wurde kein Kunde gefunden."));
            }
            p.t.put("INHABER", ziel.getLong("kunden_num"));
        }
        p.t.put("VERSION", p.t.getInt("VERSION") + 1).put("WEITERGEGEBEN_VON", knr).remove("BESTAETIGT");
        return json(ok());
    }

    private Antwort storno(Anfrage r, JSONObject k) throws JSONException {
        Platz p = platzAusAnfrage(r);
        if (p == null || !p.gehoert(k.getLong("kunden_num"))) {
            return json(nichtMehrIhre());
        }
        if (!Instant.now().isBefore(stornoFrist(p, vorstellung(p.vorstNum())))) {
            return json(fehler("Storno nicht mehr möglich"));
        }
        p.t.put("STATUS", "storniert").put("STORNIERT_VON", k.getLong("kunden_num"))
                .put("STORNO_ERHALTEN", r.p("erhalten", "N")).put("STORNO_ZEIT", Instant.now().getEpochSecond());
        return json(ok());
    }

    /** For a look from a debugger or a test: the ticket file names that customer knr holds now. */
    public List<String> ticketsOf(long knr) {
        synchronized (this) {
            List<String> l = new ArrayList<>();
            try {
                for (Platz p : allePlaetze()) {
                    if (p.gehoert(knr)) {
                        l.add(p.dateiName());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Collections.sort(l);
            return l;
        }
    }
}
