/*
 * Holds the app's typefaces as shared statics that start as system faces. Code that reads them
 * before create has run still gets a usable font. create swaps in the bundled serif font once; the
 * other faces stay as initialised.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Typeface;

// Die Schriften der App: Georgia aus assets/fonts (auch in den HTML-Texten), die übrigen aus den Schriften des Geräts
public class TypefaceUtil {
    public static Typeface georgia = Typeface.SERIF;
    public static Typeface helvetica = Typeface.SANS_SERIF;
    public static Typeface helveticaBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    public static Typeface larsMono = Typeface.MONOSPACE;
    public static Typeface larsRegular = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    public static Typeface larsRegularItalic = Typeface.create("sans-serif-condensed", Typeface.ITALIC);
    /**
     * Set before loading the asset, so a failed load is not retried and georgia keeps the system
     * serif.
     */
    static boolean created = false;

    /**
     * Being synchronized together with the created flag means that concurrent first calls load the
     * asset only once.
     */
    public static synchronized void create(Context ctx) {
        if (created) {
            return;
        }
        created = true;
        try {
            georgia = Typeface.createFromAsset(ctx.getAssets(), "fonts/georgia.ttf");
        } catch (Exception e) {
            CultLogger.addRecordToLog("TypefaceUtil Exception e = " + e, "INFO", "TypefaceUtil", "create", 0, ctx);
        }
    }
}
