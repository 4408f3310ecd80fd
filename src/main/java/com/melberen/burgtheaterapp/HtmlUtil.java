/*
 * Supplies the opening and closing HTML around app texts, so a body placed between
 * getHeadWithFonts and getFoot gets UTF-8, the georgia font from the app assets, no margin and
 * black text.
 */
package com.melberen.burgtheaterapp;

// Rahmen für HTML-Texte der App (Mitteilungen) mit der Schrift Georgia der App aus assets/fonts
public class HtmlUtil {

    public static String getHeadWithFonts() {
        return "<html><head><meta charset=\"utf-8\"><style>"
                + "@font-face {font-family: 'georgia'; src: url('file:///android_asset/fonts/georgia.ttf');}"
                + "body {margin: 0; color: #000000;}</style></head><body>";
    }

    public static String getFoot() {
        return "</body></html>";
    }
}
