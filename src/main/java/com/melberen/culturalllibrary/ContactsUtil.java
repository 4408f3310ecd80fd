/*
 * Keeps an in-memory copy of the device's contacts for choosing who gets a passed-on ticket.
 * buildContactList is the only writer: it reads name, e-mail and phone rows into local collections
 * and, in its finally block, swaps them into the static fields all at once before setting
 * contactListReady. Readers should check contactListReady before using nameList and the maps,
 * because a run first resets it to false. Contacts are merged by trimmed display name, so two
 * contacts with the same name share one entry.
 */
package com.melberen.culturalllibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Zwischenspeicher der Kontakte des Geräts für das Weitergeben von Karten. buildContactList füllt ihn (im
 * Hintergrund aufgerufen); contactListReady sagt, wann die Listen gelesen werden dürfen.
 * Schlüssel aller Maps ist der Anzeigename des Kontakts; Kontakte mit gleichem Anzeigenamen werden
 * zusammengelegt.
 */
public class ContactsUtil {

    /** false während buildContactList läuft, true danach (auch ohne Berechtigung oder bei Fehler). */
    public static volatile boolean contactListReady = false;

    /** Anzeigenamen der Kontakte mit mindestens einer E-Mail-Adresse oder Telefonnummer, ohne Rücksicht auf
     * Groß- und Kleinschreibung sortiert. */
    public static ArrayList<String> nameList = new ArrayList<>();

    /** Name -> E-Mail-Adressen (für jeden Namen in nameList vorhanden, eventuell leer). */
    public static HashMap<String, ArrayList<String>> nameToEmailList = new HashMap<>();

    /** Name -> Telefonnummern (für jeden Namen in nameList vorhanden, eventuell leer). */
    public static HashMap<String, ArrayList<String>> nameToPhoneList = new HashMap<>();

    /** Name -> Familienname ("" wenn unbekannt). */
    public static HashMap<String, String> nameToFamily = new HashMap<>();

    /** Name -> Vorname ("" wenn unbekannt). */
    public static HashMap<String, String> nameToGiven = new HashMap<>();

    /**
     * Liest Vor- und Familienname, E-Mail-Adressen und Telefonnummern aus der Data-Tabelle von
     * ContactsContract. Ohne READ_CONTACTS bleiben die Listen leer. Setzt contactListReady am Anfang auf false
     * und am Ende immer auf true.
     */
    public static void buildContactList(Context ctx) {
        // Reset first so that readers polling the flag wait for this run instead of using the
        // previous result.
        contactListReady = false;

        // Everything is collected in locals; the public fields keep the previous result until the
        // finally block replaces them.
        ArrayList<String> namen = new ArrayList<>();
        HashMap<String, ArrayList<String>> emails = new HashMap<>();
        HashMap<String, ArrayList<String>> telefone = new HashMap<>();
        HashMap<String, String> familie = new HashMap<>();
        HashMap<String, String> vorname = new HashMap<>();

        Cursor cursor = null;
        try {
            // Without the permission nothing is queried, and the finally block publishes empty
            // collections with the flag set to true.
            if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // DATA1 ist bei E-Mail die Adresse, bei Telefon die Nummer; DATA2/DATA3 beim Namen Vor-/Familienname
                String[] projection = {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
                // Only the three MIME types are selected, so every row is a name, e-mail or phone
                // row; the sort order is left out because names are sorted afterwards.
                String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)";
                String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
                        selectionArgs, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String mimeType = cursor.getString(1);
                        // The display name is the map key, so rows without a usable name cannot be
                        // placed anywhere and are dropped.
                        if (name == null || name.trim().equals("") || mimeType == null) {
                            continue;
                        }
                        // Trimming merges display names that differ only by surrounding spaces.
                        name = name.trim();
                        String wert = cursor.getString(2);

                        // When several name rows share a display name, the last one read wins for
                        // given and family name; blank parts never overwrite a stored value.
                        if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            String given = cursor.getString(3);
                            String family = cursor.getString(4);
                            if (given != null && !given.trim().equals("")) {
                                vorname.put(name, given.trim());
                            }
                            if (family != null && !family.trim().equals("")) {
                                familie.put(name, family.trim());
                            }
                        } else if (wert != null && !wert.trim().equals("")) {
                            // Any row that is neither a name row nor an e-mail row must be a phone
                            // row, because of the selection above.
                            HashMap<String, ArrayList<String>> ziel =
                                    mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) ? emails : telefone;
                            ArrayList<String> liste = ziel.get(name);
                            if (liste == null) {
                                liste = new ArrayList<>();
                                ziel.put(name, liste);
                            }
                            // Duplicates are compared after trimming, so the same address stored
                            // on two merged contacts appears once.
                            if (!liste.contains(wert.trim())) {
                                liste.add(wert.trim());
                            }
                        }
                    }
                }

                // Nur Kontakte, an die man eine Karte schicken kann
                HashSet<String> erreichbar = new HashSet<>(emails.keySet());
                // The union of both key sets leaves out contacts that have only a name row; their
                // given and family names can still remain as keys in the name maps.
                erreichbar.addAll(telefone.keySet());
                namen.addAll(erreichbar);
                // The order ignores case, so a lower-case name sorts among the upper-case names
                // instead of after all of them.
                Collections.sort(namen, String.CASE_INSENSITIVE_ORDER);

                // Default values for every listed name mean that a lookup with any entry of
                // nameList never returns null.
                for (String name : namen) {
                    if (!emails.containsKey(name)) {
                        emails.put(name, new ArrayList<String>());
                    }
                    if (!telefone.containsKey(name)) {
                        telefone.put(name, new ArrayList<String>());
                    }
                    if (!familie.containsKey(name)) {
                        familie.put(name, "");
                    }
                    if (!vorname.containsKey(name)) {
                        vorname.put(name, "");
                    }
                }
            }
        } catch (Exception e) {
            // After a failure the finally block still publishes whatever was collected; if the
            // failure happened inside the loop, nameList stays empty even though the e-mail and
            // phone maps may be partly filled.
            CultLogger.addRecordToLog("ContactsUtil Exception e = " + e, "INFO", "ContactsUtil", "buildContactList", 0, ctx);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Neue Listen erst am Ende tauschen, damit Leser nie eine halb gefüllte Liste sehen
            nameToEmailList = emails;
            nameToPhoneList = telefone;
            nameToFamily = familie;
            nameToGiven = vorname;
            nameList = namen;
            // The flag is written last: as a volatile write, it makes all reference assignments
            // above visible to any thread that reads true.
            contactListReady = true;
        }
    }
}
