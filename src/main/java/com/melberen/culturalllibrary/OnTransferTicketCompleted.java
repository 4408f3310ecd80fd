/*
 * Callback for a finished ticket transfer, which passes a threadId alongside the result and the
 * ticket file name.
 */
package com.melberen.culturalllibrary;

// Ergebnis einer Weitergabe: "ok", der Text leitungUnterbrochen oder die Meldung des Servers, mit der Ticketdatei
public interface OnTransferTicketCompleted {
    void onTransferTicketCompleted(String result, String fileNamePkpass, long threadId);
}
