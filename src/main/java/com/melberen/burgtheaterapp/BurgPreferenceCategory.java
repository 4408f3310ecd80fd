/*
 * Shows a settings category header in the app's fonts. The shared passeSchriftAn runs on every
 * bind, and correctTextSize stores a new size value and causes a rebind.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

// PreferenceCategory in der Schrift der App (siehe BurgPreference)
public class BurgPreferenceCategory extends PreferenceCategory {
    /**
     * Null until correctTextSize is called, meaning the saved setting is used.
     */
    String schriftgroesse;

    public BurgPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BurgPreference.passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        // notifyChanged leads to a new bind, which applies the stored value.
        notifyChanged();
    }
}
