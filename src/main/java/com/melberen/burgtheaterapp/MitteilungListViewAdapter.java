/*
 * Binds a list of message maps to mitteilungrow views: each row shows the title as HTML, the date
 * and the valid-until text, bold when "gelesen" is "false", plus a button whose label depends on
 * typ. Clicking the button calls startMitteilungAnzeige on the owning MitteilungslisteActivity
 * with the row position. The text size is computed once, from the first row bound, and reused for
 * every row.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MitteilungListViewAdapter extends BaseAdapter {
    Activity activity;
    /**
     * Each map needs "id" as a decimal long and "titel", "datum", "gueltigBis" and "gelesen"; the
     * list is kept by reference, not copied.
     */
    public ArrayList<HashMap<String, String>> list;
    /**
     * These view fields are reassigned on every getView, so they only ever refer to the views of
     * the row bound last.
     */
    TextView titelView;
    TextView datumView;
    TextView gueltigBisView;
    TextView anzeigenView;
    boolean textSizeIsSet;
    int favoredTextSize;
    int typ;

    public MitteilungListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int typ) {
        super();
        this.activity = activity;
        this.list = list;
        this.textSizeIsSet = false;
        this.typ = typ;

    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // A missing or non-numeric "id" makes parseLong throw.
        String sid = list.get(position).get("id");
        long id = Long.parseLong(sid);
        return id;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        if (view == null) {
            // A recycled row is reused as is; only a fresh one is inflated, with no parent.
            view = inflater.inflate(R.layout.mitteilungrow, null);
        }

        titelView = (TextView) view.findViewById(R.id.titel);
        datumView = (TextView) view.findViewById(R.id.datum);
        gueltigBisView = (TextView) view.findViewById(R.id.gueltigBis);
        HashMap<String, String> mitteilungMap = list.get(position);

        titelView.setText(Html.fromHtml(mitteilungMap.get("titel")));
        titelView.setTypeface(TypefaceUtil.helvetica);
        datumView.setText(mitteilungMap.get("datum"));
        datumView.setTypeface(TypefaceUtil.helvetica);
        gueltigBisView.setText(mitteilungMap.get("gueltigBis"));
        gueltigBisView.setTypeface(TypefaceUtil.helvetica);
        // Only "false", in any letter case, gives bold; any other value gives normal, and a
        // missing key throws NullPointerException.
        if (mitteilungMap.get("gelesen").equalsIgnoreCase("false")) {
            datumView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
            titelView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
            gueltigBisView.setTypeface(TypefaceUtil.georgia, Typeface.BOLD);
        } else {
            datumView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
            titelView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
            gueltigBisView.setTypeface(TypefaceUtil.georgia, Typeface.NORMAL);
        }
        // Derived once from the first row's date text size and the preference, so a later
        // preference change applies only to a new adapter.
        if (!this.textSizeIsSet) {
            this.favoredTextSize = TextUtil.getTextSizeSpIncreaseByPref(activity, datumView.getTextSize());
            this.textSizeIsSet = true;
        }
        titelView.setTextSize(favoredTextSize);
        datumView.setTextSize(favoredTextSize);
        gueltigBisView.setTextSize(favoredTextSize);

        anzeigenView = (TextView) view.findViewById(R.id.anzeigenButton);
        if (typ == MitteilungslisteActivity.TYP_MITTEILUNG) {
            anzeigenView.setText(activity.getString(R.string.MitteilungAnzeigen));
        } else {
            anzeigenView.setText(activity.getString(R.string.AngebotAnzeigen));
        }
        int color = ContextCompat.getColor(activity.getApplicationContext(), R.color.white);
        anzeigenView.setTextColor(color);
        anzeigenView.setBackgroundColor(MainActivity.burgfarbe);
        anzeigenView.setTypeface(TypefaceUtil.larsMono);
        anzeigenView.setTextSize(favoredTextSize);
        // position is final and captured, so each click reports the position the row was bound
        // for.
        anzeigenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the adapter's activity to be a MitteilungslisteActivity; any
                // other activity throws ClassCastException on click.
                MitteilungslisteActivity mlA = (MitteilungslisteActivity) activity;
                mlA.startMitteilungAnzeige(position);
            }
        });

        return view;
    }
}
