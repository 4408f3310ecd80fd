/*
 * Shows a multi-choice list setting in the app's fonts. Each bind of its row runs the shared
 * passeSchriftAn, and correctTextSize stores a new size value and triggers a fresh bind.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;

// MultiSelectListPreference in der Schrift der App (siehe BurgPreference)
public class BurgMultiSelectListPreference extends MultiSelectListPreference {
    /**
     * Null until correctTextSize sets it; passeSchriftAn then uses the saved setting instead.
     */
    String schriftgroesse;

    public BurgMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BurgPreference.passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        // The row is bound again, and only that applies the stored value to its views.
        notifyChanged();
    }
}
