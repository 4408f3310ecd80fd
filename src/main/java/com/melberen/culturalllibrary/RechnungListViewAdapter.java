/*
 * Binds a list of string maps to invoice rows. Each map supplies "id", "nr", "datum" and "color",
 * and getView fills a recycled or newly inflated row with the number and the date.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberen.burgtheaterapp.R;

import java.util.ArrayList;
import java.util.HashMap;

// Zeilen der Rechnungsliste (Nummer und Datum); neue Rechnungen ("color" = "new") sind fett.
public class RechnungListViewAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * The list is held by reference, so changes made by its owner show after notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, String>> data;

    public RechnungListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        this.activity = activity;
        this.data = list;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    // Die "id" der Zeile ist ihr Index in der Dateiliste der Rechnungen.
    public long getItemId(int position) {
        // Long.parseLong throws NumberFormatException when "id" is missing or not a number.
        return Long.parseLong(data.get(position).get("id"));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old style, so text and typeface are set on every call;
        // otherwise a reused bold row would stay bold.
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.rechnungrow, parent, false);
        HashMap<String, String> rechnung = data.get(position);
        // Calling equals on the constant also handles a missing "color", which gives the normal
        // style.
        int stil = "new".equals(rechnung.get("color")) ? Typeface.BOLD : Typeface.NORMAL;
        TextView nr = row.findViewById(R.id.nr);
        nr.setText(rechnung.get("nr"));
        nr.setTypeface(TypefaceUtil.georgia, stil);
        nr.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, activity.getResources().getDimension(R.dimen.zeilenschrift)));
        TextView datum = row.findViewById(R.id.datum);
        datum.setText(rechnung.get("datum"));
        datum.setTypeface(TypefaceUtil.georgia, stil);
        datum.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, activity.getResources().getDimension(R.dimen.zeilenschrift)));
        return row;
    }
}
