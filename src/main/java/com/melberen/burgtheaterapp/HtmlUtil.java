package com.melberen.burgtheaterapp;

// Rahmen für HTML-Texte der App (Mitteilungen) mit den Schriften der App aus assets/fonts
public class HtmlUtil {

    public static String getHeadWithFonts() {
        return "<html><head><meta charset=\"utf-8\"><style>"
                + "@font-face {font-family: 'georgia'; src: url('file:///android_asset/fonts/georgia.ttf');}"
                + "@font-face {font-family: 'larsMono'; src: url('file:///android_asset/fonts/larsMono.ttf');}"
                + "body {margin: 0; color: #000000;}</style></head><body>";
    }

    public static String getFoot() {
        return "</body></html>";
    }
}
