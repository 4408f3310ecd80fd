/*
 * Shows a checkbox setting in the app's fonts. Each bind of its row goes through
 * BurgPreference.passeSchriftAn, and correctTextSize stores a new size value and forces a rebind.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

// CheckBoxPreference in der Schrift der App (siehe BurgPreference)
public class BurgCheckBoxPreference extends CheckBoxPreference {
    /**
     * Null until correctTextSize is called; until then the stored setting decides the size.
     */
    String schriftgroesse;

    public BurgCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BurgPreference.passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        // notifyChanged makes the list bind the row again, so onBindView applies the new value.
        notifyChanged();
    }
}
