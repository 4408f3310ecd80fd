/*
 * Binds a list of ticket maps to rows in a ticket list screen, choosing one of four row layouts
 * per item from the length of the house-plus-time text, the font-size preference and
 * UserUtils.istVerkaufFuehr. getView inflates a fresh row each time, fills its views from the map
 * keys such as "haus", "uhrzeit", "datum", "anzahl" and "autor", applies typefaces and scaled text
 * sizes, and wires buttons that call back into TicketlisteActivity. The view fields are shared and
 * reassigned on every getView call, so they only ever refer to the most recently built row. A
 * failure while filling a row is logged and the partly filled row is still returned.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("all")
public class TicketListViewAdapter extends BaseAdapter{

	Activity activity;
	/**
	 * Public and not copied, so changes made by the owner show on the next redraw; each map must
	 * hold the keys read in getView.
	 */
	public ArrayList<HashMap<String, String>> list;
	
	TextView autorView;
	TextView hausView;
	TextView vorstellungView;
	TextView wochentagView;
	TextView tagView;
	TextView monatView;
	TextView anzahlView;
	Button ticketAnzeigeButton;	
	TextView ticketAnzeigeView;
	TextView rechnungDruckenView;
	
	
	public TicketListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
		try {
			this.activity = activity;
			this.list = list;
		   	// Prepares the shared TypefaceUtil fonts that getView reads later.
		   	TypefaceUtil.create(activity);
		} catch (Exception e) {
			CultLogger.addRecordToLog("TicketListViewAdapter Exception = " + e, "INFO", 
				Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
		      	Thread.currentThread().getStackTrace()[2].getMethodName(),
		      	Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);
		}
	}
	
    @Override
    public int getCount() {
        return list.size();
    }
 
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Row ids come from the item's "id" string; a missing or non-numeric value throws
        // NumberFormatException here.
        return Long.parseLong(list.get(position).get("id"));
    }
    
    /**
     * convertView is never reused, so each call inflates a new row.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
        View vi;
 
        LayoutInflater inflater = activity.getLayoutInflater();
 
        final HashMap<String, String> item = list.get(position);
       
        String color = item.get("color");    
        
        // Wenn der Hausname wegen der Vergrößerung in 2 Zeilen
	    // dargestellt muss, muss das Layout angepasst werden !
 
        String hausTMP = item.get("haus") + " | ";					
		// Runs before the try block, so a missing "uhrzeit" or "haus" entry makes getView throw
		// instead of logging.
		String uhrzeitTMP = item.get("uhrzeit").replace(":", ".") + " " + activity.getString(R.string.Uhr); 
		
		// The tall layout is chosen when the combined text reaches 27 characters, e.g. a
		// 15-character house name gives 18 with " | ", and a time part of 9 or more characters
		// then selects it.
		boolean hausLayoutBig = hausTMP.length() + uhrzeitTMP.length() < 27 ? false : true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String prefSchriftgroesse = prefs.getString("pref_schriftgroesse", "standard");
		if (prefSchriftgroesse.equals("amGroessten")) {
			// bei größter Schrift immer das zweizeilige Layout
			hausLayoutBig = true;
		}
		
		if (!hausLayoutBig) {
			if (!UserUtils.istVerkaufFuehr) {
				// The "_verk" layouts are used in the istVerkaufFuehr mode, and only then is the
				// invoice button looked up below.
				vi = inflater.inflate(R.layout.ticketrow_burg, null);
			} else {
				vi = inflater.inflate(R.layout.ticketrow_burg_verk, null);
			}
		} else {
			if (!UserUtils.istVerkaufFuehr) {
				vi = inflater.inflate(R.layout.ticketrow_burg_haus_hoch, null);
			} else {
				vi = inflater.inflate(R.layout.ticketrow_burg_haus_hoch_verk, null);		
			}
		}

	    try {
	    
	        hausView = (TextView) vi.findViewById(R.id.hausText);
	        hausView.setTypeface(TypefaceUtil.georgia);
	        String hausAndUhrzeitText = hausTMP + uhrzeitTMP;
	        hausView.setText(Html.fromHtml(hausAndUhrzeitText));
	        // Each view's text size from its layout is passed through
	        // TextUtil.getTextSizeSpIncreaseByPref and set back.
	        hausView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, hausView.getTextSize()));
	        vorstellungView = (TextView) vi.findViewById(R.id.vorstellung); // vorst.
	        vorstellungView.setTypeface(TypefaceUtil.larsRegularItalic);
	    	vorstellungView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, vorstellungView.getTextSize()));
	        wochentagView = (TextView) vi.findViewById(R.id.wochentag); // Wochentag
	    	wochentagView.setTypeface(TypefaceUtil.larsRegular);
	    	wochentagView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, wochentagView.getTextSize()));
	        anzahlView = (TextView) vi.findViewById(R.id.anzahl); // Anzahl
	        anzahlView.setTypeface(TypefaceUtil.georgia);
	    	anzahlView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, anzahlView.getTextSize()));
	        autorView = (TextView) vi.findViewById(R.id.autor); // Autor
	        autorView.setTypeface(TypefaceUtil.larsRegularItalic);
	    	autorView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, autorView.getTextSize()));
	        tagView = (TextView) vi.findViewById(R.id.tagText); // Datum Tag
	        tagView.setTypeface(TypefaceUtil.larsMono);
	    	tagView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, tagView.getTextSize()));
	        monatView = (TextView) vi.findViewById(R.id.monat); // Datum Monat
	        monatView.setTypeface(TypefaceUtil.larsMono);	        
	    	monatView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, monatView.getTextSize()));

	        ticketAnzeigeView = (TextView) vi.findViewById(R.id.ticketsAnzeigenButton);
	        ticketAnzeigeView.setBackgroundColor(MainActivity.burgfarbe);
	        ticketAnzeigeView.setTypeface(TypefaceUtil.larsMono);
	    	ticketAnzeigeView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, ticketAnzeigeView.getTextSize()));
	    	if (UserUtils.istVerkaufFuehr) {
		        rechnungDruckenView= (TextView) vi.findViewById(R.id.letzteRechnungDruckenButton);
		        rechnungDruckenView.setBackgroundColor(MainActivity.burgfarbe);
		        rechnungDruckenView.setTypeface(TypefaceUtil.larsMono);
		    	rechnungDruckenView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(activity, rechnungDruckenView.getTextSize()));
	    	}
	        
		    String vorstellung = item.get("vorstellung");
		    vorstellung = "\u2039" + vorstellung + "\u203a"; // Titel in Guillemets
		    vorstellungView.setText(vorstellung);
		    
		    String datum = item.get("datum");
		    // The day is the text before the first dot, e.g. "24.12." gives "24"; a date with no
		    // dot makes substring throw and the row is returned partly filled.
		    int datumEnd = datum.indexOf(".");
			String tag = datum.substring(0, datumEnd);
			tagView.setText(tag);
		    
		    wochentagView.setText(item.get("wochentag"));
		    
		    String anzahl = item.get("anzahl");
		    int anzahlInt = Integer.parseInt(anzahl);
		    anzahl += " ";
		    // Counts below 2 use the singular string, e.g. "1" shows "1 " plus R.string.Ticket and
		    // "3" uses R.string.Tickets; a non-numeric count throws.
		    anzahl += anzahlInt < 2 ? activity.getString(R.string.Ticket) : activity.getString(R.string.Tickets);
		    anzahlView.setText(anzahl);
		    
		    String autor = item.get("autor");
		    // The placeholder ". -" is shown as an empty author line.
		    if (autor.equals(". -")) {
		    	autor = "";
		    }
		    autorView.setText(autor);
		    
		    monatView.setText(item.get("monat"));
		    
		    // The listener captures this row's map, and the cast means the adapter must be hosted
		    // by a TicketlisteActivity or the click throws ClassCastException.
		    View.OnClickListener startTicketAnzeigeClickListener = new View.OnClickListener() {
	        	public void onClick(View v) {
	        		((TicketlisteActivity)activity).startTicketAnzeige(item.get("fileName"),
	        				item.get("haus"), item.get("vorstellung"), item.get("datum"), item.get("uhrzeit"),
	        				item.get("autor"), item.get("ort"), item.get("beschreibung"));
	        	}
	        };
	        ticketAnzeigeView.setOnClickListener(startTicketAnzeigeClickListener);
	        
	    	if (UserUtils.istVerkaufFuehr) {
	        	rechnungDruckenView.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		((TicketlisteActivity)activity).startRechnungDruck(item.get("fileName"));
		        	}
		        });      		
	    	}
	        if (color.equalsIgnoreCase("new")) {
	        	
	        }
		    // Logs every bound row with its title and date.
		    CultLogger.addRecordToLog("TICKETLISTE Adapter zeige in liste vorstellung:" + vorstellung + " datum = " + datum, "INFO", 
		    		Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);	    
	        
	    } catch (Exception e) {
		    CultLogger.addRecordToLog("TICKETLISTE Adapter Exception:" + e, "INFO", 
		    		Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), activity);
	    }
	    return vi;
	}

}
