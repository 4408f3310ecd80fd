/*
 * Sends locally stored "message read" records to the server through the push service and deletes
 * each record once the server answers "ok". checkForMsgReadToSend reads the stored map of message
 * id to timestamp on the calling thread and passes it to a background task that sends one record
 * per doSend call.
 */
package com.melberen.burgtheaterapp;

import android.os.AsyncTask;

import com.melberen.culturalllibrary.CultDbHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageReadForwarder {

    private PushService mPushService = null;
    /**
     * Shared by all tasks of this instance; after any non-ok answer it stays non-ok, so later
     * tasks from the same forwarder send nothing.
     */
    String serviceAntwort = "ok";

    public MessageReadForwarder(PushService ps) {
        mPushService = ps;
    }
    public void checkForMsgReadToSend() {
        // alle gespeicherten gelesenen MSG lesen und die neuen an den Server senden
        CultDbHelper dbHelper = new CultDbHelper(mPushService.getApplicationContext());
        if (dbHelper.isAnyMessageReadStored()) {
            HashMap<Long, Long> msgsRead = dbHelper.getMessagesReadStored();
            SendTask sendTask = new SendTask(msgsRead);
            sendTask.execute("");
        }
    }

    private class SendTask extends AsyncTask<String, Void, String> {

        HashMap<Long, Long> msgsRead;

        public SendTask(HashMap<Long, Long> msgsRead) {
            this.msgsRead = msgsRead;
        }

        @Override
        protected String doInBackground(String... url) {

            if (mPushService != null) {
                CultDbHelper dbHelper = new CultDbHelper(mPushService.getApplicationContext());

                Iterator<Map.Entry<Long, Long>> it = msgsRead.entrySet().iterator();
                // Iterate until no more entries
                while (serviceAntwort.equalsIgnoreCase("ok") && it.hasNext()) {

                    // Get current entry and increment position
                    Map.Entry<Long, Long> entry = it.next();
                    long msgId = entry.getKey();
                    long ts = entry.getValue();
                    String str = "messageRead";
                    // Message id 42 with timestamp 1234 gives "messageRead|42|1234".
                    str += "|" + msgId + "|" + ts;

                    serviceAntwort = mPushService.doSend(str, true);
                    if (serviceAntwort.equalsIgnoreCase("ok")) {
                        // Deleting only after an "ok" keeps a record stored until the server has
                        // accepted it.
                        dbHelper.deleteMessageRead(msgId);
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }
}
