/*
 * Maps the font-size preference to an sp increase of 0, 2, 4 or 6 and applies it in three ways:
 * added to an existing pixel size after converting it to sp, as a scale factor relative to 16 sp,
 * and as an absolute span over a whole string. Every helper reads the preference again on each
 * call, so a changed setting takes effect on the next call.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

// Schriftgröße nach der Einstellung pref_schriftgroesse (standard, gross, groesser, amGroessten)
public class TextUtil {

    // Zuwachs in sp zum Wert der Einstellung
    public static float getTextIncreaseByValue(String value) {
        if ("gross".equals(value)) {
            return 2;
        }
        if ("groesser".equals(value)) {
            return 4;
        }
        if ("amGroessten".equals(value)) {
            return 6;
        }
        // Any other value yields no increase, including "standard" (the default used in
        // getTextIncreaseByPref) and null.
        return 0;
    }

    public static float getTextIncreaseByPref(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return getTextIncreaseByValue(prefs.getString("pref_schriftgroesse", "standard"));
    }

    // Nimmt eine Größe in Pixel und gibt die Größe in sp samt dem Zuwachs der Einstellung.
    public static int getTextSizeSpIncreaseByPref(Context ctx, float currentSizePx) {
        // Dividing by scaledDensity converts pixels to sp. For example, 42 px at scaledDensity 3.0
        // is 14 sp; adding 4 for "groesser" gives 18.
        float sp = currentSizePx / ctx.getResources().getDisplayMetrics().scaledDensity;
        return Math.round(sp + getTextIncreaseByPref(ctx));
    }

    // Vergrößerung von Bildern und Symbolen im Verhältnis zur Standardschrift (16 sp)
    public static float getViewScaleByPref(Context ctx) {
        // For "amGroessten" this is (16 + 6) / 16 = 1.375, and "standard" gives exactly 1.
        return (16 + getTextIncreaseByPref(ctx)) / 16;
    }

    public static CharSequence getSpannableStringBySizePref(String text, Context ctx) {
        SpannableString spannable = new SpannableString(text);
        // The true flag makes the size sp instead of px. The cast truncates, but every increase is
        // a whole number. An empty text gives a span of length zero.
        spannable.setSpan(new AbsoluteSizeSpan((int) (16 + getTextIncreaseByPref(ctx)), true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
