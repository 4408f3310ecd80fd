/*
 * Shows a text-entry setting in the app's fonts. The shared passeSchriftAn restyles title and
 * summary on every bind, and correctTextSize stores a new size value and triggers a rebind.
 */
package com.melberen.burgtheaterapp;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

// EditTextPreference in der Schrift der App (siehe BurgPreference)
public class BurgEditTextPreference extends EditTextPreference {
    /**
     * Null means passeSchriftAn reads the size from the saved setting.
     */
    String schriftgroesse;

    public BurgEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BurgPreference.passeSchriftAn(view, getContext(), schriftgroesse);
    }

    public void correctTextSize(String schriftgroesse) {
        this.schriftgroesse = schriftgroesse;
        // The stored value takes effect only on the rebind that notifyChanged causes.
        notifyChanged();
    }
}
