// Stand-in for the phone's calendar app (the CalendarContract provider, authority "com.android.calendar"), which
// Robolectric does not have. Tests and the start class register it with register(); it is not in the manifest.
// It keeps calendars and events in an in-memory SQLite database and notifies nobody of changes.
package com.melberen.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

/**
 * Serves calendars and events from two SQLite tables in an unnamed, in-memory database that each
 * instance opens in onCreate; a URI names a table list or, with a trailing number, one row whose
 * id is joined to the caller's selection.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final String CALENDARS = "Calendars";
    private static final String EVENTS = "Events";

    private static final int CALENDARS_DIR = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS_DIR = 3;
    private static final int EVENTS_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS_DIR);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDARS_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS_DIR);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENTS_ID);
    }

    private SQLiteOpenHelper helper;

    /** Registers a new, empty calendar provider for the running Robolectric application. */
    public static CalendarProviderStub register() {
        return Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
    }

    /** Adds a local calendar the app may write to (owner access) and returns its id. */
    public long addCalendar(String accountName, String displayName) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.NAME, displayName);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, accountName);
        values.put(Calendars.VISIBLE, 1);
        return helper.getWritableDatabase().insert(CALENDARS, null, values);
    }

    @Override
    public boolean onCreate() {
        helper = new Db(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        return helper.getReadableDatabase().query(table(match), projection, withId(uri, match, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != CALENDARS_DIR && match != EVENTS_DIR) {
            throw new IllegalArgumentException("Insert not supported for " + uri);
        }
        // Only a missing calendar id makes an event insert fail here; the real provider also
        // demands a start time and a time zone.
        long id = helper.getWritableDatabase().insertOrThrow(table(match), null, values);
        return ContentUris.withAppendedId(match == EVENTS_DIR ? Events.CONTENT_URI : Calendars.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return helper.getWritableDatabase().update(table(match), values, withId(uri, match, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Rows are removed at once; the phone's calendar provider instead marks an app's deleted
        // events with DELETED set to 1 until a sync adapter removes them.
        return helper.getWritableDatabase().delete(table(match), withId(uri, match, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case CALENDARS_DIR: return "vnd.android.cursor.dir/calendars";
            case CALENDARS_ID: return "vnd.android.cursor.item/calendar";
            case EVENTS_DIR: return "vnd.android.cursor.dir/event";
            default: return "vnd.android.cursor.item/event";
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // Only calendars and events are served, so Instances, Reminders or Attendees URIs,
            // which the phone provider accepts, throw here.
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return (match == CALENDARS_DIR || match == CALENDARS_ID) ? CALENDARS : EVENTS;
    }

    /** For an item URI, the row's id joined to the caller's selection. */
    private static String withId(Uri uri, int match, String selection) {
        if (match != CALENDARS_ID && match != EVENTS_ID) {
            return selection;
        }
        String idClause = "_id = " + ContentUris.parseId(uri);
        return (selection == null || selection.trim().isEmpty()) ? idClause : idClause + " AND (" + selection + ")";
    }

    /** In-memory database (no file name). */
    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CALENDARS + " ("
                    + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.ACCOUNT_NAME + " TEXT, "
                    + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.NAME + " TEXT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                    + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT " + Calendars.CAL_ACCESS_OWNER + ", "
                    + Calendars.OWNER_ACCOUNT + " TEXT, "
                    + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, "
                    + Calendars.DELETED + " INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + EVENTS + " ("
                    + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER NOT NULL, "
                    + Events.TITLE + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, "
                    + Events.DESCRIPTION + " TEXT, "
                    + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, "
                    + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.EVENT_TIMEZONE + " TEXT, "
                    + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
