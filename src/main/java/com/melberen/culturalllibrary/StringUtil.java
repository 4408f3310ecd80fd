/*
 * Wraps or shortens text to fit narrow displays.
 */
package com.melberen.culturalllibrary;

// Kürzen und Umbrechen von Texten für schmale Anzeigen
public class StringUtil {

    // Bricht den Text nach höchstens maxLen Zeichen um, an einem Leerzeichen wenn möglich.
    public static String formatMaxLen(String text, int maxLen, String lineSep) {
        StringBuilder sb = new StringBuilder();
        String rest = text.trim();
        while (rest.length() > maxLen) {
            // lastIndexOf searches at or before index maxLen, so "ab cd ef" with maxLen 4 gives
            // "ab", "cd" and "ef" joined by lineSep. Without such a space the cut is made hard at
            // maxLen; maxLen must be at least 1.
            int pos = rest.lastIndexOf(' ', maxLen);
            if (pos <= 0) {
                pos = maxLen;
            }
            sb.append(rest.substring(0, pos).trim()).append(lineSep);
            rest = rest.substring(pos).trim();
        }
        return sb.append(rest).toString();
    }

    // Kürzt den Text auf maxLen Zeichen, mit "…" am Ende.
    public static String formatMaxLenMarquee(String text, int maxLen) {
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen - 1) + "\u2026";
    }
}
