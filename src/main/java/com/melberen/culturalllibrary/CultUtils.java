/*
 * Splits ticket file names on underscores to get their three sequence parts;
 * getVorstNumFromFileName returns the middle one.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

// Hilfen zu den Dateinamen der Tickets: <präfix>_<gfSeq>_<vorstNum>_<platzSeq>.<endung>
public class CultUtils {

    // gfSeq, vorstNum und platzSeq aus dem Dateinamen, "" wo ein Teil fehlt
    public static String[] getSeqsFromFileName(String fileName) {
        String[] seqs = {"", "", ""};
        // Only text after the last dot is cut, so "t_12_345_6.pkpass" becomes "t_12_345_6" and
        // yields {"12","345","6"}. Parts after the fourth are ignored.
        String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
        String[] teile = name.split("_");
        for (int i = 1; i < teile.length && i <= 3; i++) {
            seqs[i - 1] = teile[i];
        }
        return seqs;
    }

    public static String getVorstNumFromFileName(String fileName, Context ctx) {
        return getSeqsFromFileName(fileName)[1];
    }
}
