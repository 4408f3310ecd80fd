/*
 * Shows a plain setting row and holds passeSchriftAn, which every Burg preference class calls from
 * its onBindView. Each preference keeps its own size value, and a new one takes effect on the next
 * bind after correctTextSize.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

// Eine Einstellung in der Schrift der App; correctTextSize passt die Größe an einen neuen Wert von pref_schriftgroesse an.
public class BurgPreference extends Preference {
    /**
     * Null means the saved setting is read on each bind; once set, the value stays until the next
     * correctTextSize call.
     */
    String schriftgroesse;

    public BurgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // Runs after super, so the standard views already exist and the app fonts are applied
        // last.
        super.onBindView(view);
        passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        notifyChanged();
    }

    // Titel 18 sp und Zusammenfassung 14 sp, vergrößert nach schriftgroesse (null: nach der gespeicherten Einstellung)
    static void passeSchriftAn(View view, Context context, String schriftgroesse) {
        // The same increase goes to both lines, so with an increase of 4 the title becomes 22 sp
        // and the summary 18 sp.
        float zuwachs = schriftgroesse == null ? TextUtil.getTextIncreaseByPref(context) : TextUtil.getTextIncreaseByValue(schriftgroesse);
        TextView title = view.findViewById(android.R.id.title);
        // A row layout may lack either view; a missing one is simply skipped.
        if (title != null) {
            title.setTypeface(TypefaceUtil.larsMono);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + zuwachs);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setTypeface(TypefaceUtil.georgia);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + zuwachs);
        }
    }
}
