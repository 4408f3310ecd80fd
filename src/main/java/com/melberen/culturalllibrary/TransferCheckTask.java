/*
 * Asks the server whether a ticket may be passed on. The query combines the ticket and login
 * parameters with every e-mail, every mobile number, and the recipient's given and family names.
 * The request goes to check_transfer_v1.mc under PushService.appBase, and the listener receives
 * the result text together with errorNr.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.melberen.burgtheaterapp.PushService;

import java.util.ArrayList;

// Fragt den Server, ob das Ticket an die Empfängerin (E-Mail-Adressen, Mobilnummern) weitergegeben werden kann.
public class TransferCheckTask extends TicketAuftragTask {
    private final OnTransferCheckCompleted mListener;
    private final String mParameter;

    public TransferCheckTask(OnTransferCheckCompleted listener, String gfSeq, String vorstNum, String platzSeq,
                             ArrayList<String> emails, ArrayList<String> mobilNrn, String zielGiven, String zielFamily,
                             Context context, ProgressDialog progress, String cookie, String userAgent,
                             String leitungUnterbrochen, String appId) {
        super(context, progress, cookie, userAgent, leitungUnterbrochen, appId);
        mListener = listener;
        // Built once on the calling thread, so later changes to the lists do not reach this
        // request.
        mParameter = ticketParameter(gfSeq, vorstNum, platzSeq, appId) + listenParameter("email", emails)
                + listenParameter("mobile", mobilNrn) + "&given=" + Uri.encode(zielGiven) + "&family=" + Uri.encode(zielFamily);
    }

    @Override
    protected String doInBackground(String... params) {
        // appBase is read here, when the task runs, not when it was constructed.
        return aufrufen(PushService.appBase, "check_transfer_v1.mc?" + mParameter);
    }

    // Bei "ok" läuft die Weitergabe mit demselben Fortschrittsdialog weiter.
    @Override
    protected void onPostExecute(String result) {
        if (!result.equals("ok")) {
            // Any result other than "ok" closes the dialog before the listener is told. This
            // includes the interruption text and server messages.
            progressSchliessen();
        }
        mListener.onTransferCheckCompleted(result, errorNr);
    }
}
