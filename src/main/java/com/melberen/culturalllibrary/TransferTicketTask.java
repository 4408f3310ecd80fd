/*
 * Carries out the transfer of one ticket. It builds the same query as the check plus box_office,
 * calls transfer_ticket_v1.mc under the given appBase, closes the progress dialog, and hands the
 * listener the result, the pkpass file name and the id of the worker thread.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

// Gibt das Ticket an die Empfängerin weiter, oder hinterlegt es mit ihrem Namen an der Kassa.
public class TransferTicketTask extends TicketAuftragTask {
    private final OnTransferTicketCompleted mListener;
    private final String mFilePkpass;
    private final String mAppBase;
    private final String mParameter;
    /**
     * The id of the pool thread that made the server call. It is set in doInBackground and passed
     * on in onPostExecute.
     */
    private long threadId;

    public TransferTicketTask(OnTransferTicketCompleted listener, String gfSeq, String vorstNum, String platzSeq,
                              ArrayList<String> emails, ArrayList<String> mobilNrn, String zielGiven, String zielFamily,
                              boolean kassaHinterlegen, Context context, ProgressDialog progress, String filePkpass, String cookie,
                              String userAgent, String leitungUnterbrochen, String appId, String appBase) {
        super(context, progress, cookie, userAgent, leitungUnterbrochen, appId);
        mListener = listener;
        mFilePkpass = filePkpass;
        mAppBase = appBase;
        // Die Listen werden hier gelesen, der Aufrufer darf sie danach für die nächste Weitergabe neu füllen.
        mParameter = ticketParameter(gfSeq, vorstNum, platzSeq, appId) + listenParameter("email", emails)
                + listenParameter("mobile", mobilNrn) + "&given=" + Uri.encode(zielGiven) + "&family=" + Uri.encode(zielFamily)
                + "&box_office=" + (kassaHinterlegen ? "J" : "N");
    }

    @Override
    protected String doInBackground(String... params) {
        // Recorded before the call, so the listener gets the id of the thread that made it.
        threadId = Thread.currentThread().getId();
        return aufrufen(mAppBase, "transfer_ticket_v1.mc?" + mParameter);
    }

    @Override
    protected void onPostExecute(String result) {
        // Unlike the check, this closes the dialog on every result, because no further step
        // follows in this task.
        progressSchliessen();
        mListener.onTransferTicketCompleted(result, mFilePkpass, threadId);
    }
}
