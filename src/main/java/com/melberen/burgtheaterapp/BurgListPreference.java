/*
 * Shows a single-choice list setting in the app's fonts. Every bind calls the shared
 * passeSchriftAn, and correctTextSize stores a new size value and causes the row to rebind.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

// ListPreference in der Schrift der App (siehe BurgPreference)
public class BurgListPreference extends ListPreference {
    /**
     * Stays null until correctTextSize; until then the saved setting decides.
     */
    String schriftgroesse;

    public BurgListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BurgPreference.passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        // Triggers onBindView again, so the new size is applied at once.
        notifyChanged();
    }
}
