/*
 * Callback through which a pre-transfer check reports back, passing errorNr as a number alongside
 * the result text.
 */
package com.melberen.culturalllibrary;

// Ergebnis der Prüfung vor einer Weitergabe: "ok", "anKassaHinterlegen", der Text leitungUnterbrochen oder die Meldung des Servers
public interface OnTransferCheckCompleted {
    void onTransferCheckCompleted(String result, long errorNr);
}
