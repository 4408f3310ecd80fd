/*
 * Sends a cancellation request for one ticket. The constructor builds the query once,
 * doInBackground calls the server through aufrufen, and onPostExecute closes the progress dialog
 * and passes the raw server reply and the ticket file to the listener.
 */
package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.melberen.burgtheaterapp.PushService;

// Storniert das Ticket beim Server; die Gutschrift bucht der Server unter der Bezeichnung gutschriftText.
public class StornoTask extends TicketAuftragTask {
    private final OnStornoTaskCompleted mListener;
    private final String mTicketFile;
    private final String mParameter;

    public StornoTask(OnStornoTaskCompleted listener, Context context, String ticketFile, String gfSeq, String vorstNum,
                      String platzSeq, ProgressDialog progress, String cookie, String userAgent, String leitungUnterbrochen,
                      String gutschriftText, String appId, boolean erhalten) {
        super(context, progress, cookie, userAgent, leitungUnterbrochen, appId);
        mListener = listener;
        mTicketFile = ticketFile;
        // erhalten becomes J or N, and gutschriftText is URI-encoded so that spaces or an & in it
        // cannot break the query.
        mParameter = ticketParameter(gfSeq, vorstNum, platzSeq, appId) + "&erhalten=" + (erhalten ? "J" : "N")
                + "&gutschrift_bez=" + Uri.encode(gutschriftText);
    }

    @Override
    protected String doInBackground(String... params) {
        return aufrufen(PushService.appBase, "storno_ticket_v1.mc?" + mParameter);
    }

    @Override
    protected void onPostExecute(String result) {
        progressSchliessen();
        // mTicketFile tells the listener which ticket the reply belongs to.
        mListener.onStornoTaskCompleted(result, mTicketFile);
    }
}
