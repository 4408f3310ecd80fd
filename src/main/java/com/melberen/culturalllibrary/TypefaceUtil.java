package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Typeface;

// Die Schriften der App aus assets/fonts
public class TypefaceUtil {
    public static Typeface georgia = Typeface.SERIF;
    public static Typeface helvetica = Typeface.SANS_SERIF;
    public static Typeface helveticaBold = Typeface.DEFAULT_BOLD;
    public static Typeface larsMono = Typeface.MONOSPACE;
    public static Typeface larsRegular = Typeface.SANS_SERIF;
    public static Typeface larsRegularItalic = Typeface.SANS_SERIF;
    static boolean created = false;

    public static synchronized void create(Context ctx) {
        if (created) {
            return;
        }
        try {
            georgia = Typeface.createFromAsset(ctx.getAssets(), "fonts/georgia.ttf");
            helvetica = Typeface.createFromAsset(ctx.getAssets(), "fonts/helvetica.ttf");
            helveticaBold = Typeface.create(helvetica, Typeface.BOLD);
            larsMono = Typeface.createFromAsset(ctx.getAssets(), "fonts/larsMono.ttf");
            larsRegular = Typeface.createFromAsset(ctx.getAssets(), "fonts/larsRegular.ttf");
            larsRegularItalic = Typeface.createFromAsset(ctx.getAssets(), "fonts/larsRegularItalic.ttf");
            created = true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("TypefaceUtil Exception e = " + e, "INFO", "TypefaceUtil", "create", 0, ctx);
        }
    }
}
