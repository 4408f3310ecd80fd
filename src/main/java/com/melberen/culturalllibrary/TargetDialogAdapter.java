/*
 * Lists names for a selection dialog, one TextView row each, in the app font.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melberen.burgtheaterapp.R;

import java.util.ArrayList;

// Die Kontakte, an die ein Ticket weitergegeben werden kann, ein Name je Zeile
public class TargetDialogAdapter extends ArrayAdapter<String> {

    public TargetDialogAdapter(Context context, ArrayList<String> namen) {
        super(context, R.layout.target_row, namen);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because ArrayAdapter, given only a layout, requires that layout to be a
        // TextView; the font is set on every call because rows are reused.
        TextView zeile = (TextView) super.getView(position, convertView, parent);
        zeile.setTypeface(TypefaceUtil.georgia);
        return zeile;
    }
}
