// Stand-in for the phone's contacts (the ContactsContract provider, authority "com.android.contacts"), which
// Robolectric does not have. Tests and the start class register it with register(); it is not in the manifest.
// It serves ContactsContract.Data (structured name, e-mail and phone rows, with the contact's display name
// joined in, as on a phone) and ContactsContract.Contacts from an in-memory SQLite database. Read only for the
// app: insert, update and delete are refused.
package com.melberen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

/**
 * Keeps each added contact as rows in one in-memory data table, each row carrying the contact's id
 * and display name, and answers Contacts queries from a view grouping those rows by contact;
 * addContact numbers contacts from one per instance.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String DATA = "data";
    private static final String CONTACTS = "contacts";

    private static final int DATA_DIR = 1;
    private static final int CONTACTS_DIR = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA_DIR);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS_DIR);
    }

    private SQLiteOpenHelper helper;
    private long nextContactId = 1;

    /** Registers a new, empty contacts provider for the running Robolectric application. */
    public static ContactsProviderStub register() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds one contact: display name "given family" (trimmed), a structured-name row and, when given, one e-mail
     * row and one mobile phone row.
     */
    public synchronized void addContact(String given, String family, String email, String phone) {
        long contactId = nextContactId++;
        String displayName = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues name = row(contactId, displayName, StructuredName.CONTENT_ITEM_TYPE, displayName);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        db.insert(DATA, null, name);

        if (email != null) {
            ContentValues mail = row(contactId, displayName, Email.CONTENT_ITEM_TYPE, email);
            mail.put(Email.TYPE, Email.TYPE_HOME);
            db.insert(DATA, null, mail);
        }
        if (phone != null) {
            ContentValues tel = row(contactId, displayName, Phone.CONTENT_ITEM_TYPE, phone);
            tel.put(Phone.TYPE, Phone.TYPE_MOBILE);
            db.insert(DATA, null, tel);
        }
    }

    private static ContentValues row(long contactId, String displayName, String mimeType, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, contactId);
        values.put(Data.RAW_CONTACT_ID, contactId);
        values.put(Data.DISPLAY_NAME, displayName);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        return values;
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
        String table;
        switch (MATCHER.match(uri)) {
            case DATA_DIR: table = DATA; break;
            case CONTACTS_DIR: table = CONTACTS; break;
            // Only the data and contacts lists are matched, so paths the phone provider serves,
            // such as data/phones, data/emails, a single contact or raw contacts, throw here.
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == CONTACTS_DIR ? Contacts.CONTENT_TYPE : "vnd.android.cursor.dir/data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The phone's provider accepts writes from an app holding the contacts write permission;
        // this one refuses every insert, update and delete.
        throw new UnsupportedOperationException("read only stand-in: use addContact");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only stand-in");
    }

    /** In-memory database (no file name): one data table and a contacts view over it. */
    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DATA + " ("
                    + Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Data.CONTACT_ID + " INTEGER NOT NULL, "
                    + Data.RAW_CONTACT_ID + " INTEGER NOT NULL, "
                    + Data.DISPLAY_NAME + " TEXT, "
                    + Data.MIMETYPE + " TEXT NOT NULL, "
                    + Data.DATA1 + " TEXT, "
                    + Data.DATA2 + " TEXT, "
                    + Data.DATA3 + " TEXT)");
            db.execSQL("CREATE VIEW " + CONTACTS + " AS SELECT "
                    + Data.CONTACT_ID + " AS " + Contacts._ID + ", "
                    + "MAX(" + Data.DISPLAY_NAME + ") AS " + Contacts.DISPLAY_NAME + ", "
                    + "MAX(" + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "') AS " + Contacts.HAS_PHONE_NUMBER
                    + " FROM " + DATA + " GROUP BY " + Data.CONTACT_ID);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
