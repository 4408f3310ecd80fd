/*
 * Converts between the app's date text, pkpass timestamps and Calendar objects, and reads and
 * writes events through the device calendar provider. Insert paths build their ContentValues with
 * terminWerte or ganztagWerte and pass them to insertTermin, which records each new event id in
 * CultDbHelper. deleteCalendarEntry removes that record again, so the app's list of its own events
 * follows inserts and deletes. Every public provider method checks its permission first and logs
 * instead of throwing.
 */
package com.melberen.culturalllibrary;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kalender-Hilfen auf dem Kalender-Provider des Geräts (CalendarContract). Alle Mitglieder sind statisch;
 * die App-Klasse com.melberen.burgtheaterapp.CalendarUtil erbt davon (daher öffentlich und nicht final).
 *
 * Datumsformate: App-Text "d.M.yyyy HH:mm" (Zeitzone getrennt angegeben), pkpass-Datum
 * "yyyy-MM-dd'T'HH:mmXXX" mit dem Wiener Offset der Wanduhrzeit, z. B. "2026-12-24T19:30+01:00".
 *
 * Ohne READ_CALENDAR liefern die Leseabfragen nichts (leere Liste bzw. null), ohne WRITE_CALENDAR schreiben
 * die Schreibmethoden nichts. Fehler werden nur protokolliert.
 */
public class CalendarUtil {

    /**
     * Liest "d.M.yyyy HH:mm" oder "d.M.yyyy" (dann 00:00) als Wanduhrzeit in der Zone zoneId (null oder leer:
     * Standardzone des Geräts). Gibt nie null zurück: ein nicht lesbarer Text ergibt die aktuelle Zeit
     * (protokolliert).
     */
    public static GregorianCalendar calendarFromString(String dateTime, String zoneId, Context ctx) {
        // A zone id that TimeZone does not know yields GMT, not the device zone.
        TimeZone zone = (zoneId == null || zoneId.trim().equals(""))
                ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId.trim());
        GregorianCalendar cal = new GregorianCalendar(zone);
        try {
            // Null becomes "", which matches neither pattern and so gives the current time.
            String text = dateTime == null ? "" : dateTime.trim();
            Date datum = null;
            // zuerst mit Uhrzeit, dann nur das Datum; der ganze Text muss gelesen werden
            String[] muster = {"d.M.yyyy HH:mm", "d.M.yyyy"};
            // The loop stops at the first pattern that reads the whole text; e.g. "24.12.2026
            // 19:30" matches the first, and "24.12.2026" fails it and matches the second at 00:00.
            for (int i = 0; i < muster.length && datum == null; i++) {
                SimpleDateFormat format = new SimpleDateFormat(muster[i], Locale.GERMAN);
                // Strict parsing rejects impossible values such as "31.2.2026" or "25:00" instead
                // of rolling them over.
                format.setLenient(false);
                format.setTimeZone(zone);
                ParsePosition pos = new ParsePosition(0);
                Date d = format.parse(text, pos);
                // The position check rejects trailing text, e.g. "24.12.2026 19:30 Uhr" fails both
                // patterns.
                if (d != null && pos.getIndex() == text.length()) {
                    datum = d;
                }
            }
            if (datum == null) {
                CultLogger.addRecordToLog("CalendarUtil Datum nicht lesbar: \"" + dateTime + "\", nehme jetzt",
                        "INFO", "CalendarUtil", "calendarFromString", 0, ctx);
            } else {
                // setTime keeps the calendar's zone, so its fields read back as the wall-clock
                // time in that zone.
                cal.setTime(datum);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "calendarFromString", 0, ctx);
        }
        return cal;
    }

    /**
     * Wie calendarFromString(String, String, Context), in der Standardzeitzone des Geräts.
     */
    public static GregorianCalendar calendarFromString(String dateTime, Context ctx) {
        return calendarFromString(dateTime, null, ctx);
    }

    /**
     * "d.M.yyyy HH:mm" in der Zeitzone des Kalenders selbst, die Umkehrung von calendarFromString.
     * "" bei null oder Fehler.
     */
    public static String formatCalendar(GregorianCalendar cal, Context ctx) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy HH:mm", Locale.GERMAN);
            // Formatting in the calendar's own zone returns its wall-clock fields, e.g. a Vienna
            // calendar at 18:30 UTC in December gives "24.12.2026 19:30".
            format.setTimeZone(cal.getTimeZone());
            return format.format(cal.getTime());
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "formatCalendar", 0, ctx);
            return "";
        }
    }

    /**
     * Liest das pkpass-Datum ("2026-12-24T19:30+01:00"; Sekunden und "Z" werden auch verstanden) und gibt
     * diesen Zeitpunkt als Kalender in der Zone Europe/Vienna zurück. Ohne Offset gilt die Wanduhrzeit als
     * Wiener Zeit. Nie null: ein nicht lesbarer Text ergibt die aktuelle Zeit (protokolliert).
     */
    public static GregorianCalendar convertPkpassDatum(String pkpassDatum) {
        TimeZone wien = TimeZone.getTimeZone("Europe/Vienna");
        GregorianCalendar ergebnis = new GregorianCalendar(wien);
        try {
            // Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 optional second (fraction
            // dropped), 7 optional offset as "Z", "+01", "+0100" or "+01:00"; a space may stand in
            // for "T".
            Matcher m = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?$").matcher(pkpassDatum == null ? "" : pkpassDatum.trim());
            if (!m.matches()) {
                CultLogger.addRecordToLog("CalendarUtil pkpass-Datum nicht lesbar: \"" + pkpassDatum + "\", nehme jetzt",
                        "INFO", "CalendarUtil", "convertPkpassDatum", 0, null);
                // On no match the result is the current time, already in the Vienna zone.
                return ergebnis;
            }
            String offsetStr = m.group(7);
            // Wanduhrzeit zuerst in der Zone des Offsets (ohne Offset: Wien) ansetzen
            TimeZone quelle;
            if (offsetStr == null) {
                quelle = wien;
            } else if (offsetStr.equals("Z")) {
                quelle = TimeZone.getTimeZone("UTC");
            } else {
                // The sign is cut off and the colon removed, e.g. "+01:00" gives "0100", 1 hour
                // and 0 minutes, hence the zone "GMT+01:00"; "-0530" gives "GMT-05:30".
                String ziffern = offsetStr.substring(1).replace(":", "");
                int stunden = Integer.parseInt(ziffern.substring(0, 2));
                int minuten = ziffern.length() > 2 ? Integer.parseInt(ziffern.substring(2)) : 0;
                quelle = TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                        offsetStr.substring(0, 1), stunden, minuten));
            }
            GregorianCalendar wand = new GregorianCalendar(quelle);
            // clear() zeroes the milliseconds and every field not set below, so nothing of the
            // current time leaks in.
            wand.clear();
            // Calendar months start at 0, hence the minus one; a missing second counts as 0.
            wand.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            // The same instant is moved into Vienna, e.g. "2026-12-24T18:30Z" reads back as 19:30
            // in the result.
            ergebnis.setTimeInMillis(wand.getTimeInMillis());
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "convertPkpassDatum", 0, null);
        }
        return ergebnis;
    }

    /**
     * Schlüssel für die Suche in der DB: die Wanduhrzeit von cal in seiner eigenen Zone (Aufrufer setzen GMT
     * auf einen Kalender, dessen Wanduhrzeit Wiener Zeit ist) samt dem Wiener Offset, der zu dieser
     * Wanduhrzeit gilt, z. B. "2026-12-24T19:30+01:00". In der doppelten Stunde der Umstellung auf Winterzeit
     * gilt der Sommer-Offset, in der fehlenden Stunde der Umstellung auf Sommerzeit ebenfalls. "" bei null.
     */
    public static String getPkpassDatumFromCalendar(GregorianCalendar cal) {
        try {
            // The fields are read in cal's own zone, so a calendar set to GMT yields its
            // wall-clock values unchanged.
            int jahr = cal.get(Calendar.YEAR);
            int monat = cal.get(Calendar.MONTH) + 1;
            int tag = cal.get(Calendar.DAY_OF_MONTH);
            int stunde = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // Wanduhrzeit als wäre sie UTC
            GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(jahr, monat - 1, tag, stunde, minute, 0);
            // Reading the wall clock as UTC millis means a candidate offset gives the instant
            // wandMillis - offset, which can then be checked against Vienna's rules.
            long wandMillis = utc.getTimeInMillis();

            // Ein Offset passt, wenn er zu dem Zeitpunkt gilt, den er mit der Wanduhrzeit ergibt.
            TimeZone wien = TimeZone.getTimeZone("Europe/Vienna");
            int winter = wien.getRawOffset();
            int sommer = winter + wien.getDSTSavings();
            // July example: 19:30 minus the summer offset of 2 hours is 17:30 UTC, where Vienna's
            // offset is 2 hours, so summer fits and the key ends in "+02:00"; in December only the
            // winter offset fits.
            boolean sommerPasst = wien.getOffset(wandMillis - sommer) == sommer;
            boolean winterPasst = wien.getOffset(wandMillis - winter) == winter;
            // In the spring gap, e.g. 02:30 on the last Sunday of March, summer gives 00:30 UTC
            // (offset still 1 hour) and winter gives 01:30 UTC (offset already 2 hours), so
            // neither fits and the offset in force at 01:30 UTC, 2 hours, is used.
            int offset;
            // In the repeated autumn hour, e.g. 02:30 on the last Sunday of October, both offsets
            // fit; testing summer first makes it win.
            if (sommerPasst) {
                offset = sommer;
            } else if (winterPasst) {
                offset = winter;
            } else {
                // Lücke der Umstellung auf Sommerzeit: Offset nach der Umstellung
                offset = wien.getOffset(wandMillis - winter);
            }

            // The absolute value keeps minutes and hours positive for the sign handled separately,
            // e.g. 3600000 ms gives 60 minutes and "+01:00".
            int offsetMinuten = Math.abs(offset) / 60000;
            return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d%s%02d:%02d", jahr, monat, tag, stunde, minute,
                    offset < 0 ? "-" : "+", offsetMinuten / 60, offsetMinuten % 60);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "getPkpassDatumFromCalendar", 0, null);
            return "";
        }
    }

    /**
     * Ids der nicht gelöschten Termine im Kalender kalenderId, deren Beginn (DTSTART) in [beginn, ende] liegt
     * und deren Titel mit vorstellung beginnt (die Aufrufer geben den reinen Titel oder den Titel mit
     * angehängtem " Geschäftsfall ..."). Leere Liste, nie null.
     */
    public static ArrayList<Integer> vorstIsInCalendar(Context ctx, GregorianCalendar beginn, GregorianCalendar ende,
                                                       String vorstellung, String kalenderId) {
        ArrayList<Integer> idList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Without read permission the empty list is returned before any query is made.
            if (ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return idList;
            }
            String[] projection = {CalendarContract.Events._ID, CalendarContract.Events.TITLE};
            // Both bounds on DTSTART are inclusive, and events flagged as deleted are left out.
            String selection = CalendarContract.Events.CALENDAR_ID + " = ? AND "
                    + CalendarContract.Events.DELETED + " = 0 AND "
                    + CalendarContract.Events.DTSTART + " >= ? AND "
                    + CalendarContract.Events.DTSTART + " <= ?";
            String[] selectionArgs = {kalenderId, String.valueOf(beginn.getTimeInMillis()),
                    String.valueOf(ende.getTimeInMillis())};
            cursor = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection,
                    selectionArgs, CalendarContract.Events.DTSTART + " ASC");
            if (cursor != null) {
                // A null title prefix becomes "", which every non-null event title starts with, so
                // every event in the range matches.
                String titelAnfang = vorstellung == null ? "" : vorstellung;
                while (cursor.moveToNext()) {
                    String titel = cursor.getString(1);
                    // Titelvergleich hier statt mit LIKE: genau, auch bei Umlauten und % oder _ im Titel
                    if (titel != null && titel.startsWith(titelAnfang)) {
                        idList.add(cursor.getInt(0));
                    }
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "vorstIsInCalendar", 0, ctx);
        } finally {
            // The cursor is closed on every path, including the permission return and exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * Legt einen Termin von beginn bis ende im Kalender kalenderId an (Ort = haus, Zeitzone zeitzone, ohne
     * Angabe die des Geräts). Gibt die Id des Termins zurück, -1 bei Fehler oder ohne WRITE_CALENDAR.
     */
    public static long setCalendarEntry(Context ctx, String titel, String haus, GregorianCalendar beginn,
                                        GregorianCalendar ende, String zeitzone, String kalenderId, String beschreibung) {
        long eventId = -1;
        try {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            ContentValues values = terminWerte(titel, haus, beginn, ende, zeitzone, beschreibung);
            // A non-numeric or null calendar id throws here; the catch logs it and -1 is returned.
            values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(kalenderId.trim()));
            // eventId stays -1 if insertTermin finds no provider or the insert gives no URI.
            eventId = insertTermin(ctx, values);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "setCalendarEntry", 0, ctx);
        }
        return eventId;
    }

    /**
     * Legt einen ganztägigen Termin am Datum von beginn (in dessen Zone) im Kalender kalenderId an, wie der
     * Provider es verlangt: Mitternacht UTC bis Mitternacht UTC des Folgetags, Zeitzone "UTC".
     * Gibt die Id des Termins zurück, -1 bei Fehler oder ohne WRITE_CALENDAR.
     */
    public static long setCalendarEntryAllDay(Context ctx, String titel, String haus, GregorianCalendar beginn,
                                              String kalenderId, String beschreibung) {
        long eventId = -1;
        try {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            // All-day values use midnight UTC boundaries instead of beginn's own time.
            ContentValues values = ganztagWerte(titel, haus, beginn, beschreibung);
            values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(kalenderId.trim()));
            eventId = insertTermin(ctx, values);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "setCalendarEntryAllDay", 0, ctx);
        }
        return eventId;
    }

    /**
     * Schreibt Titel, Ort, Zeiten, Zeitzone und Beschreibung in den Termin eventId (danach kein ganztägiger
     * Termin mehr). kalenderId wird nicht geändert: der Termin bleibt in seinem Kalender.
     */
    public static void updateCalendarEntry(Context ctx, String titel, String haus, GregorianCalendar beginn,
                                           GregorianCalendar ende, String zeitzone, String kalenderId,
                                           Integer eventId, String beschreibung) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Der Provider erlaubt bei einer Termin-Uri keine Selection.
            ctx.getContentResolver().update(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    terminWerte(titel, haus, beginn, ende, zeitzone, beschreibung), null, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "updateCalendarEntry", 0, ctx);
        }
    }

    /**
     * Macht aus dem Termin eventId einen ganztägigen Termin am Datum von beginn (wie setCalendarEntryAllDay)
     * und schreibt Titel, Ort und Beschreibung.
     */
    public static void updateCalendarEntryAllDay(Context ctx, String titel, String haus, GregorianCalendar beginn,
                                                 String kalenderId, Integer eventId, String beschreibung) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The Javadoc-described change to an all-day event keeps the id, so the app's record
            // in CultDbHelper needs no update.
            ctx.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    ganztagWerte(titel, haus, beginn, beschreibung), null, null);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "updateCalendarEntryAllDay", 0, ctx);
        }
    }

    // Titel, Ort, Beschreibung und Zeiten eines Termins von beginn bis ende (Zeitzone zeitzone, ohne Angabe die des Geräts)
    static ContentValues terminWerte(String titel, String haus, GregorianCalendar beginn, GregorianCalendar ende, String zeitzone,
                                     String beschreibung) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, titel);
        values.put(CalendarContract.Events.EVENT_LOCATION, haus);
        values.put(CalendarContract.Events.DESCRIPTION, beschreibung);
        // DTSTART and DTEND are absolute instants in milliseconds; EVENT_TIMEZONE below only tells
        // the provider how to show them.
        values.put(CalendarContract.Events.DTSTART, beginn.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, ende.getTimeInMillis());
        values.put(CalendarContract.Events.ALL_DAY, 0);
        // A null or blank zone falls back to the device's default zone id.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, (zeitzone == null || zeitzone.trim().equals(""))
                ? TimeZone.getDefault().getID() : zeitzone.trim());
        return values;
    }

    // Ein ganztägiger Termin am Datum von beginn, wie der Provider ihn verlangt: Mitternacht UTC bis Mitternacht UTC
    // des Folgetags, Zeitzone "UTC"
    static ContentValues ganztagWerte(String titel, String haus, GregorianCalendar beginn, String beschreibung) {
        GregorianCalendar tagUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        tagUtc.clear();
        // The date is taken from beginn's own zone, e.g. 00:30 Vienna on 24.12.2026 (23:30 UTC on
        // the 23rd) still gives 24.12.2026 00:00 UTC to 25.12.2026 00:00 UTC.
        tagUtc.set(beginn.get(Calendar.YEAR), beginn.get(Calendar.MONTH), beginn.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The clone keeps add() from also moving tagUtc, which is still needed as the start.
        GregorianCalendar folgetag = (GregorianCalendar) tagUtc.clone();
        folgetag.add(Calendar.DAY_OF_MONTH, 1);
        ContentValues values = terminWerte(titel, haus, tagUtc, folgetag, "UTC", beschreibung);
        // Overrides the ALL_DAY 0 that terminWerte put in.
        values.put(CalendarContract.Events.ALL_DAY, 1);
        return values;
    }

    // Legt den Termin an und vermerkt ihn als Eintrag der App; -1 ohne Kalender-Provider (dann gibt es keinen Client)
    static long insertTermin(Context ctx, ContentValues values) throws android.os.RemoteException {
        // acquireContentProviderClient gives null when no provider serves the calendar authority.
        ContentProviderClient client = ctx.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY);
        if (client == null) {
            CultLogger.addRecordToLog("CalendarUtil kein Kalender-Provider", "INFO", "CalendarUtil", "insertTermin", 0, ctx);
            return -1;
        }
        Uri uri;
        try {
            uri = client.insert(CalendarContract.Events.CONTENT_URI, values);
        } finally {
            // The client is released even if insert throws; the RemoteException then reaches the
            // caller's catch, which returns -1.
            client.release();
        }
        // A null URI means nothing was inserted, so nothing is recorded.
        if (uri == null) {
            return -1;
        }
        long eventId = ContentUris.parseId(uri);
        // The id is recorded only after a successful insert, so the app's list never holds an id
        // that was not created.
        new CultDbHelper(ctx).addCalendarEntryId(eventId);
        return eventId;
    }

    /**
     * Löscht den Termin eventId.
     */
    public static void deleteCalendarEntry(Context ctx, int eventId) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ctx.getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
            // The record is removed once delete returns without throwing; the deleted row count is
            // not checked.
            new CultDbHelper(ctx).removeCalendarEntryId(eventId);
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "deleteCalendarEntry", 0, ctx);
        }
    }

    /**
     * Die Kalender, in die geschrieben werden darf (Zugriff mindestens CAL_ACCESS_CONTRIBUTOR). Spalten:
     * 0 Kontoname, 1 Anzeigename (wird gezeigt), 2 Id (wird in kalender_wahl_list gespeichert).
     * null, wenn es keinen Kalender-Provider gibt oder READ_CALENDAR fehlt. Der Aufrufer schließt den Cursor.
     */
    public static Cursor getAvailableCalendars(Context ctx) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = {CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars._ID};
            // The access level is compared as a number, so read-only and other levels below
            // contributor are left out.
            String selection = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
            String[] selectionArgs = {String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
            // Sorted by id so the list order stays stable between calls.
            return resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs,
                    CalendarContract.Calendars._ID + " ASC");
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "getAvailableCalendars", 0, ctx);
            return null;
        }
    }

    /**
     * Die nicht gelöschten Termine im Kalender kalenderId, die [beginn, ende) überschneiden (Beginn vor ende und
     * Ende nach beginn), nach Beginn sortiert. Spalten: 0 Id, 1 Beginn, 2 Titel (wird gezeigt), 3 Ort.
     * null, wenn es keinen Kalender-Provider gibt oder READ_CALENDAR fehlt. Der Aufrufer schließt den Cursor.
     */
    public static Cursor getCheckCalendarCursor(Activity activity, GregorianCalendar beginn, GregorianCalendar ende,
                                                String kalenderId) {
        try {
            if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            String[] projection = {CalendarContract.Events._ID, CalendarContract.Events.DTSTART,
                    CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION};
            // Overlap test: for 19:00–22:00 an event 18:00–19:00 is left out (its end is not after
            // 19:00), while one from 21:30–23:00 is included.
            String selection = CalendarContract.Events.CALENDAR_ID + " = ? AND "
                    + CalendarContract.Events.DELETED + " = 0 AND "
                    + CalendarContract.Events.DTSTART + " < ? AND "
                    + CalendarContract.Events.DTEND + " > ?";
            // The argument order follows the placeholders: calendar id, then ende for the start
            // test, then beginn for the end test.
            String[] selectionArgs = {kalenderId, String.valueOf(ende.getTimeInMillis()),
                    String.valueOf(beginn.getTimeInMillis())};
            return activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection,
                    selectionArgs, CalendarContract.Events.DTSTART + " ASC");
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "getCheckCalendarCursor", 0, activity);
            return null;
        }
    }

    /**
     * Anzahl der in den Einstellungen gewählten Kalender (String-Set "kalender_wahl_list").
     */
    public static int getAnzSelectedCalendar(Context ctx) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Without the preference the default empty set gives 0.
            Set<String> kalWahlSet = prefs.getStringSet("kalender_wahl_list", new HashSet<String>());
            return kalWahlSet == null ? 0 : kalWahlSet.size();
        } catch (Exception e) {
            CultLogger.addRecordToLog("CalendarUtil Exception e = " + e, "INFO", "CalendarUtil", "getAnzSelectedCalendar", 0, ctx);
            return 0;
        }
    }
}
