/*
 * Extends a library calendar helper with the app's own steps for writing performances into the
 * device calendar. The main entry point checks both calendar permissions. It then goes through
 * each calendar chosen in the "kalender_wahl_list" preference and either updates the entries
 * already found for the performance or creates a new one, timed or all-day. When no calendar is
 * chosen, or the "fragen" preference is set, the performance data are appended to parallel static
 * lists in MainActivity for later handling. Those lists must stay aligned index by index. Other
 * helpers map weekday and month numbers to localized strings, prompt for a calendar choice and
 * warn about colliding events.
 */
package com.melberen.burgtheaterapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.JSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarUtil extends com.melberen.culturalllibrary.CalendarUtil {

	/**
	 * Holds the prompt built by checkCalendarPrefs so that its button listeners, created before
	 * the dialog exists, can reach it and dismiss it.
	 */
	static AlertDialog burgDialog;

	/**
	 * Set to true when a run reaches the preference lookup and finds no chosen calendar, so the
	 * performance is only queued; set to false when at least one calendar is chosen. Runs that
	 * stop at the permission check leave it unchanged.
	 */
	public static boolean noKalenderSelected;
	
	/**
	 * The unterdrueckeZeit flag selects all-day entries that carry the "start time not yet known"
	 * text instead of timed entries. Any exception is only logged, so the caller learns nothing of
	 * a failure except through noKalenderSelected.
	 */
	public static void macheKalenderEintragLautEinstellungen(Activity mActivity, String vorstellung,
																														String haus, String beginnStr,
																														String endeStr, String zeitzone,
																														Context mContext, boolean unterdrueckeZeit) {

		try {
			// Check Erlaubnis
			int writePermissionCheck = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.WRITE_CALENDAR);
			int readPermissionCheck = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.READ_CALENDAR);

			// Both permissions are needed before anything is written. With a null activity, as
			// passed by setKalendarFromJson, a missing permission makes the call return without
			// asking the user.
			if (!(writePermissionCheck == PackageManager.PERMISSION_GRANTED) || !(readPermissionCheck == PackageManager.PERMISSION_GRANTED)) {
				if (mActivity != null) {
					// When the system asks for a rationale, the explanation dialog is shown
					// instead of the direct requests, and it passes only WRITE_CALENDAR.
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_CALENDAR)) {
						PermissionUtil.showPermissonReason(mActivity.getString(R.string.writeCalendarReason), mActivity,
								Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR, true);
					} else {
						// Both requests use the same code, so the result handler cannot tell them apart
						// by request code.
						if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
							PermissionUtil.requestPermission(mActivity,Manifest.permission.WRITE_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
						}
						if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
							PermissionUtil.requestPermission(mActivity,Manifest.permission.READ_CALENDAR, AktuelleStueckeActivity.CULT_REQUEST_CODE_WRITE_CALENDAR);
						}
					}
				}
			} else {

				// Both times are parsed with the given zone before the preferences are read, so an
				// exception while parsing ends the call in the catch block.
				GregorianCalendar beginnGregorian = CalendarUtil.calendarFromString(beginnStr, zeitzone, mContext);
				GregorianCalendar endeGregorian = CalendarUtil.calendarFromString(endeStr, zeitzone, mContext);

				// Setze Einträge in Kalender gemäß Übersicht aus Preferences;
				// zunächst Liste der gewählten Kalender gemäß Preferences
				Set<String> kalWahlSet = new HashSet<>();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// When the preference is absent, the empty default set is returned, and the
				// queuing branch below runs.
				kalWahlSet = prefs.getStringSet("kalender_wahl_list",
						kalWahlSet);

				if (kalWahlSet.size() > 0) {
					// je gewähltem Kalender, ...
					noKalenderSelected=false;
					for (String kalWahl : kalWahlSet) {
						// ... falls Vorst. in Kalender schon vorhanden, diese updaten, ..
						ArrayList<Integer> preexistingCalendarEntries = vorstIsInCalendar(mContext, beginnGregorian, endeGregorian, vorstellung, kalWahl);
						if (preexistingCalendarEntries.size() > 0) {
							// vorhandene Kalendereinträge aktualisieren
							for(int i = 0; i < preexistingCalendarEntries.size(); i++) {
								// The last argument is empty for timed entries and is the
								// BeginnzeitNochNichtBekannt string for all-day ones. All-day
								// updates take no end time and no zone.
								if(!unterdrueckeZeit) {
									updateCalendarEntry(mContext, vorstellung, haus, beginnGregorian, endeGregorian, zeitzone, kalWahl, preexistingCalendarEntries.get(i), "");
								} else {
									updateCalendarEntryAllDay(mContext, vorstellung, haus, beginnGregorian, kalWahl, preexistingCalendarEntries.get(i), mContext.getString(R.string.BeginnzeitNochNichtBekannt));
								}
							}							
						} else {
							// ... falls Vorst. nicht in Kalender vorhanden, neuen Eintrag anlegen;
							if(!unterdrueckeZeit) {
					      setCalendarEntry(mContext, vorstellung, haus, beginnGregorian, 
									        endeGregorian, zeitzone, kalWahl, "");
							} else {
					      setCalendarEntryAllDay(mContext, vorstellung, haus, beginnGregorian,
						        	kalWahl, mContext.getString(R.string.BeginnzeitNochNichtBekannt));
							}
						}
					}
				} else {
					// kein Kalender gewählt;
					// in diesem Fall nur Vorstellung für spätere Bearbeitung speichern
					
					noKalenderSelected=true;
					// All six lists are appended in the same order, so index i refers to the same
					// performance in each. The raw strings are stored, not the parsed calendars.
					MainActivity.kalVorstellungList.add(vorstellung);
					MainActivity.kalHausList.add(haus);
					MainActivity.kalBeginnStrList.add(beginnStr);
					MainActivity.kalEndeStrList.add(endeStr);
					MainActivity.kalZeitzoneList.add(zeitzone);
					MainActivity.kalUnterdrueckeZeitList.add(unterdrueckeZeit);
				}
			}

		} catch (Exception e) {
			// Logs at INFO level with the simple class name, method name and line number taken
			// from stack frame 2 of the current thread. The exception is not rethrown.
			CultLogger.addRecordToLog("CalendarUtil Exception e = " + e,
					"INFO",Thread.currentThread().getStackTrace()[2].getClassName()
							.substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") +
									1),Thread.currentThread().getStackTrace()[2].getMethodName(),
					Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}

	}

	/**
	 * The switch covers all seven DAY_OF_WEEK values, so a Friday date yields R.string.Fr, for
	 * example. An exception yields the empty string.
	 */
	public static String getWochentagZuCalendar(GregorianCalendar vorstBeginnGregorian, Context mContext) {
		// Gib Wochentagkürzel für Calendar-Objekt als String zurück
		try {
			String wochentag="";
			int wochentagIndex = vorstBeginnGregorian.get(Calendar.DAY_OF_WEEK);
			switch (wochentagIndex) {
			case Calendar.SUNDAY:
				wochentag=mContext.getString(R.string.So);
				break;
			case Calendar.MONDAY:
				wochentag=mContext.getString(R.string.Mo);
				break;
			case Calendar.TUESDAY:
				wochentag=mContext.getString(R.string.Di);
				break;
			case Calendar.WEDNESDAY:
				wochentag=mContext.getString(R.string.Mi);
				break;
			case Calendar.THURSDAY:
				wochentag=mContext.getString(R.string.Do);
				break;
			case Calendar.FRIDAY:
				wochentag=mContext.getString(R.string.Fr);
				break;
			case Calendar.SATURDAY:
				wochentag=mContext.getString(R.string.Sa);
				break;
			}

			return wochentag;
		} catch (Exception e) {
			CultLogger.addRecordToLog("CalendarUtil Exception e = " + e,
					"INFO",Thread.currentThread().getStackTrace()[2].getClassName()
							.substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") +
									1),Thread.currentThread().getStackTrace()[2].getMethodName(),
					Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
			
			return "";
		}	
	}	
	
	/**
	 * The month number is 1-based (1 is Jaenner, 12 is Dezember), unlike Calendar.MONTH, which
	 * counts from 0. Any value outside 1 to 12 returns the empty string.
	 */
	public static String getMonatNameFromNr(int monatNr, Context mContext) {
		// Gib Monatsnamen für als Int übergebene Monatsnummer zurück
		String monat = "";
		
		switch(monatNr) {
		case 1: monat = mContext.getString(R.string.Jaenner);
			break;
		case 2: monat = mContext.getString(R.string.Februar);
			break;
		case 3: monat = mContext.getString(R.string.Maerz);
			break;
		case 4: monat = mContext.getString(R.string.April);
			break;
		case 5: monat = mContext.getString(R.string.Mai);
			break;
		case 6: monat = mContext.getString(R.string.Juni);
			break;
		case 7: monat = mContext.getString(R.string.Juli);
			break;
		case 8: monat = mContext.getString(R.string.August);
			break;
		case 9: monat = mContext.getString(R.string.September);
			break;
		case 10: monat = mContext.getString(R.string.Oktober);
			break;
		case 11: monat = mContext.getString(R.string.November);
			break;
		case 12: monat = mContext.getString(R.string.Dezember);
			break;				
		}

		return monat;
	}
	

	/**
	 * Sets "pref_kalender" to "nie" when no calendar is available, either because the cursor is
	 * null or because it has no rows, and that also suppresses the prompt. Otherwise, if no
	 * calendar is chosen yet, it asks the user. "Yes" opens the settings with the extra
	 * KALENDER=1, and "no" stores "nie" so the question is not repeated.
	 */
	protected static void checkCalendarPrefs(final Activity mActivity) {
	  try {	  
			// überprüfe, ob Kalender verfügbar und gewählt sind; wenn nicht, Anwender zur Kalenderwahl auffordern
	  	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			
			Cursor curCal = CalendarUtil.getAvailableCalendars(mActivity);
			if(curCal != null) {
				// On a fresh cursor, moveToNext is false only when there are no rows, so this
				// tests for an empty result.
				if(!curCal.moveToNext()) {
		  		prefs.edit()
					 .putString("pref_kalender", "nie")
					 .apply();					
				}
				curCal.close();
			} else {
	  		prefs.edit()
				 .putString("pref_kalender", "nie")
				 .apply();					
			}
			
			// Ist Kalender nicht auf "nie" gesetzt?
			if(!prefs.getString("pref_kalender", "immer").equals("nie")) {
		  	Set<String> kalWahlList = new HashSet<>();
		  	kalWahlList = prefs.getStringSet("kalender_wahl_list", kalWahlList);
		  	
		  	if(!kalWahlList.iterator().hasNext()) {
					// Frage, ob Kalender gewählt werden soll
			    View.OnClickListener ja = new View.OnClickListener() {
	          @Override
	          public void onClick(View view) {
	            // user clicks yes button
		        	Intent intent = new Intent(mActivity, BenutzerEinstellungen.class);
		        	intent.putExtra("KALENDER", "1");
		        	mActivity.startActivity(intent);
		        	
		        	burgDialog.dismiss();
	          }
	        };
	        
			    View.OnClickListener nein = new View.OnClickListener() {
	          @Override
	          public void onClick(View view) {
	            // user clicks no button
	        	  prefs.edit()
	        	  	.putString("pref_kalender", "nie")
	        	  	.apply();
	        	  
	        	  burgDialog.dismiss();
	          }
	        };	        
	        
		      burgDialog = BurgAlertDialog.create(mActivity,
		        	null, mActivity.getString(R.string.KeinKalenderGewaehltFrage),
		        	mActivity.getString(R.string.ja), ja,
		        	mActivity.getString(R.string.nein), nein, null, false, true);
		      
		      burgDialog.show();		  		
		  	}
	  	}
		} catch (Exception e) {
      CultLogger.addRecordToLog("CalendarUtil Exception e = " + e,
          "INFO",Thread.currentThread().getStackTrace()[2].getClassName()
              .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") +
                  1),Thread.currentThread().getStackTrace()[2].getMethodName(),
          Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);

		}	
	}
	
	/**
	 * kollisionTitel becomes the dialog title. hinweisVorhanden becomes the message text,
	 * followed by column 2 of the first matching row.
	 */
	public static boolean checkCalendar(Activity mActivity, 
			GregorianCalendar beginnGregorian, GregorianCalendar endeGregorian,
			String zeitzone, String kalenderId, String kollisionTitel, String hinweisVorhanden) {
		// Überprüfe Kalender auf vorhandene Einträge im Zeitfenster [beginnGregorian, endeGregorian], 
		// Rückgabe ist true, wenn vorhandene Einträge gefunden wurden, bzw. false, wenn nicht
		
		// Return-Boolean
		boolean vorhandeneEintragePresent=false;
		
		// Hole Cursor mit Liste der Eintragungen im fraglichen Zeitfenster
		Cursor eventsCursor = getCheckCalendarCursor(mActivity, beginnGregorian, 
				endeGregorian, kalenderId);		
		// moveToNext places the cursor on the first matching row, which showKollisionAlert reads
		// before the cursor is closed below.
		if(eventsCursor!=null && eventsCursor.moveToNext()) {
			// Es gibt vorhandene Eintrage im betroffenen Zeitfenster
			
			// Alert-Dialog mit Adresse aus Event-Zeile hochziehen
			vorhandeneEintragePresent = true;
			
			showKollisionAlert(mActivity, kollisionTitel, hinweisVorhanden, eventsCursor, 2);
			
		}
		// The cursor is closed whether or not it had rows.
		if(eventsCursor!=null) {
			eventsCursor.close();
		}
		
		return vorhandeneEintragePresent;		
	}	
	
	/**
	 * Reads the column locationColumnNr from the cursor's current row, so the caller must already
	 * have moved the cursor onto a row. The alert cannot be cancelled and closes only through its
	 * OK button.
	 */
	public static void showKollisionAlert(final Activity mActivity, String kollisionTitel, String hinweisVorhanden,
                                                                                    Cursor eventsCursor, int locationColumnNr) {
		// zeige Alert-Dialog bei Kollision mit Kalendereinträgen
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		
		alert.setTitle(kollisionTitel);
		// For example, the hint "Bereits eingetragen:" with the column value "Wien" becomes
		// "Bereits eingetragen: Wien".
		hinweisVorhanden = hinweisVorhanden + " "+eventsCursor.getString(locationColumnNr);
    alert.setMessage(hinweisVorhanden);
    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Dialog schließen
      	dialog.dismiss();
      }
    });
     
    alert.setCancelable(false);		
    alert.show();
	}

	/**
	 * Turns one booking JSON object into a calendar entry. The title is VORST_BEZ, extended by the
	 * booking code or, if that is blank, by the business case. The house comes from HAUS_BEZ. The
	 * value "immer" writes at once, with no activity, so no permission prompt. "fragen" queues the
	 * entry, and any other value does nothing.
	 */
	public static void setKalendarFromJson(JSONObject eintrag, Context mContext,
                                         String kalenderPref,String buchungscode, String geschaeftsfall) {

    String haus = JSONUtil.getString(eintrag, "HAUS_BEZ", "");
    String vorstellung = JSONUtil.getString(eintrag, "VORST_BEZ", "");

    if(buchungscode!=null && !buchungscode.trim().equals("")) {
      vorstellung+=" "+mContext.getString(R.string.buchungscode)+" "+buchungscode;
    } else if(geschaeftsfall!=null && !geschaeftsfall.trim().equals("")) {
      vorstellung+=" "+mContext.getString(R.string.Geschaeftsfall)+" "+geschaeftsfall;
    }

    // Both fields are seconds since the epoch, and 0 stands for a missing value.
    Long datZt = JSONUtil.getLong(eintrag, "VORST_DATZT", 0L);
    Long austrittsZeit = JSONUtil.getLong(eintrag, "AUSTRITTSZEITPUNKT", 0L);
    // kein Austrittszeitpunkt -> ermittle über DAUER
    if(austrittsZeit <= 0){
      Long dauerInt = JSONUtil.getLong(eintrag, "DAUER", 0L);
      if(dauerInt > 0){
        // DAUER counts minutes. For example, a start of 1700000000 with DAUER 150 gives an end of
        // 1700000000 + 9000 = 1700009000.
        austrittsZeit = datZt + dauerInt * 60L;
      } else {
        // keine andere Information gegeben -> gehe von drei Stunden aus
        austrittsZeit = datZt + 3 * 3600L;
      }
    }

    GregorianCalendar vorstBeginnGregorian =  new GregorianCalendar();
    // Seconds become milliseconds. setTimeZone then keeps the instant and changes only the zone
    // whose fields formatCalendar formats.
    vorstBeginnGregorian.setTimeInMillis(datZt * 1000L);
    vorstBeginnGregorian.setTimeZone(TimeZone.getTimeZone("GMT"));
    String datumUhrzeitStr = formatCalendar(vorstBeginnGregorian, mContext);

    GregorianCalendar vorstEndeGregorian =  new GregorianCalendar();
    vorstEndeGregorian.setTimeInMillis(austrittsZeit * 1000L);
    vorstEndeGregorian.setTimeZone(TimeZone.getTimeZone("GMT"));
    String endeZeitStr = formatCalendar(vorstEndeGregorian, mContext);

    // Only the exact value "J" turns on all-day mode; a missing field counts as "N".
    boolean unterdrueckeZeit = JSONUtil.getString(eintrag, "UNTERDRUECKE_ZEIT", "N").equals("J");

      if(!kalenderPref.equals("nie")) {
        if(kalenderPref.equals("immer")) {
          CalendarUtil.macheKalenderEintragLautEinstellungen(null, vorstellung, haus,
              datumUhrzeitStr, endeZeitStr, "Europe/Vienna", mContext, unterdrueckeZeit);
        } else if(kalenderPref.equals("fragen")) {
          kalenderEintragVormerken(vorstellung, haus, datumUhrzeitStr, endeZeitStr, "Europe/Vienna", unterdrueckeZeit);
        }
      }

  }

  // Einträge zum Fragen vormerken
  public static void kalenderEintragVormerken(String vorstellung, String haus, String datumUhrzeitStr, String endeZeitStr, String zeitzone, boolean unterdrueckeZeit) {
          // An entry counts as already queued when both its title and its start string match the
          // same index. House, end time and flag are not compared.
          boolean vorgemerkt = false;
          for (int i = 0; i < MainActivity.kalVorstellungList.size(); i++) {
            vorgemerkt = vorgemerkt || (MainActivity.kalVorstellungList.get(i).equals(vorstellung)
                && MainActivity.kalBeginnStrList.get(i).equals(datumUhrzeitStr));
          }
          // kalenderFrageOffen is set only when a new entry is actually added.
          if(!vorgemerkt) {
            // falls es den Eintrag noch nicht gibt
            MainActivity.kalenderFrageOffen=true;
            MainActivity.kalVorstellungList.add(vorstellung);
            MainActivity.kalHausList.add(haus);
            MainActivity.kalBeginnStrList.add(datumUhrzeitStr);
            MainActivity.kalEndeStrList.add(endeZeitStr);
            MainActivity.kalZeitzoneList.add(zeitzone);
            MainActivity.kalUnterdrueckeZeitList.add(unterdrueckeZeit);
          }
  }
}
