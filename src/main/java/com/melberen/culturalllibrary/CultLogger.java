/*
 * Builds one log line from a time stamp, the level and the source position, writes it to logcat,
 * and appends it to a file in the app's files directory. The method is synchronized, so concurrent
 * callers never interleave lines in the file.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Protokoll der App: jeder Eintrag geht ins Android-Log und, wenn ein Context da ist, in die Protokolldatei.
public class CultLogger {
    public static final String LOG_FILE = "cultlog.txt";

    public static synchronized void addRecordToLog(String msg, String level, String className, String methodName, int line, Context ctx) {
        String record = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).format(new Date())
                + " " + level + " " + className + "." + methodName + ":" + line + " " + msg;
        // Only the exact level "ERROR" goes to Log.e; every other level, including the "INFO" the
        // other classes pass, goes to Log.i.
        if ("ERROR".equals(level)) {
            Log.e("Cult", record);
        } else {
            Log.i("Cult", record);
        }
        if (ctx == null) {
            return;
        }
        // The true flag appends, so the file grows with every record; a write failure is reported
        // only to logcat.
        try (FileWriter writer = new FileWriter(new File(ctx.getFilesDir(), LOG_FILE), true)) {
            writer.write(record + "\n");
        } catch (Exception e) {
            Log.e("Cult", "Protokoll nicht schreibbar: " + e);
        }
    }
}
