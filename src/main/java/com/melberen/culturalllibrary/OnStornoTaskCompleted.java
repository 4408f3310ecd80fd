/*
 * Callback interface that lets the code performing a cancellation report back to whatever started
 * it.
 */
package com.melberen.culturalllibrary;

// Ergebnis einer Stornierung: "ok", der Text leitungUnterbrochen oder die Meldung des Servers, mit der Ticketdatei
public interface OnStornoTaskCompleted {
    void onStornoTaskCompleted(String result, String ticketFileName);
}
