/*
 * Shows one ticket of a group of connected tickets as a QR code and lets the user step to the
 * neighbouring tickets by swiping or by the arrow icons. onCreate reads the barcode, the
 * "|"-separated list of connected file names, the current file name and the performance details
 * from the intent extras, and getPrevAndNextFile works out the neighbours from them. Moving to a
 * neighbour starts a fresh instance of this activity with extras built by showTargetTicket, then
 * finishes this one. Those extras come from the zipped ticket file through handleZipInput or, when
 * no such file exists, from the database. Tapping the QR image opens the detailed ticket view
 * instead.
 */
package com.melberen.burgtheaterapp;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.QRCodeUtil;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketQRAnzeigeActivity extends NavigationDrawerActivity {
	
	/**
	 * Full "|"-separated list of connected ticket files, forwarded unchanged to every screen
	 * opened from here so each one can find its own neighbours.
	 */
	String connectedFileListTotal = "";

	/**
	 * Name of the ticket shown here; prevFile and nextFile stay "" when there is no neighbour on
	 * that side, which hides that arrow and makes a swipe that way show a dialog instead.
	 */
	String fileName = "";
	String prevFile = "";
	String nextFile = "";

	/**
	 * X positions of the last touch-down and touch-up, compared in dispatchTouchEvent.
	 */
	float x1,x2;

	/**
	 * Minimum horizontal travel, in the pixel units returned by MotionEvent.getX, for a touch to
	 * count as a swipe.
	 */
	final int MIN_DISTANCE = 150;

	/**
	 * Filled as a side effect of handleZipInput and passed on by startTicketAnzeige; they keep
	 * their previous value when no ticket file is read.
	 */
	Bitmap logo = null;
	Bitmap background = null;

	/**
	 * Kept in a field so the dialog's own OK listener can dismiss it.
	 */
	AlertDialog burgDialog;

	/**
	 * Performance details from the intent, copied unchanged into the extras of every screen opened
	 * from here.
	 */
	String haus,vorstellung,datum,uhrzeit,autor,ort,beschreibung,preis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while setting up the screen is logged, and the screen stays as far as setup
		// got.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_ticket_qr);
			onCreateDrawer();
			
			String barcode = "";
			String title = "";
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				barcode = extras.getString("BARCODE");
				title = extras.getString("TITLE");
				connectedFileListTotal = extras.getString("CONNECTED_FILES_TOTAL");
				fileName = extras.getString("FILENAME");
				// Must run after connectedFileListTotal and fileName are set, since it reads both.
				getPrevAndNextFile();
				
				haus = extras.getString("HAUS");
				vorstellung = extras.getString("VORSTELLUNG");
				datum = extras.getString("DATUM");
				uhrzeit = extras.getString("UHRZEIT");
				autor = extras.getString("AUTOR");
				ort = extras.getString("ORT");
				beschreibung = extras.getString("BESCHREIBUNG");
				preis = extras.getString("PREIS");
				
			}
			aktAktion = title;
			
	    	ImageView img = (ImageView)findViewById(R.id.imageView3);
			Bitmap bitmap = QRCodeUtil.createQRCode(barcode,this);
			img.setImageBitmap(bitmap);

			// A tap on the code opens the detailed view of the same ticket.
			img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					startTicketAnzeige(fileName);
				}
			});
			
			ImageView prevTicket = (ImageView)findViewById(R.id.prevTicket);
			prevTicket.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showPrevTicket();
				}
			});
			
			// The arrow is hidden rather than removed, so the layout keeps its place; a swipe
			// towards the missing side still shows the no-more-tickets dialog.
			if(prevFile.equals(""))prevTicket.setVisibility(View.INVISIBLE);

			// Both axes use the same factor, so the arrow keeps its proportions.
			prevTicket.setScaleX(TextUtil.getViewScaleByPref(this));
			prevTicket.setScaleY(TextUtil.getViewScaleByPref(this));

			ImageView nextTicket = (ImageView)findViewById(R.id.nextTicket);
			nextTicket.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showNextTicket();
				}
			});
			
			if(nextFile.equals(""))nextTicket.setVisibility(View.INVISIBLE);

			nextTicket.setScaleX(TextUtil.getViewScaleByPref(this));
			nextTicket.setScaleY(TextUtil.getViewScaleByPref(this));

	    }
	    catch (Exception e) {
			CultLogger.addRecordToLog("TICKET QR Anzeige Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
	    }

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Ending the activity whenever it leaves the foreground keeps it off the back stack,
		// whether the user leaves the app or another ticket screen is started.
		finish();
	}
	
	@Override
	public void setActionbarLayout(){
		DrawerUtil.setActionbarlayout(R.layout.qr_actionbar);   
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent touchevent) {
        // Handled here, before any child view, so a swipe is seen even when it starts on the QR
        // image. The event is still passed on below, a swipe's end as a cancel, so the image's
        // click does not open the ticket as well.
        switch (touchevent.getAction()) {
        case MotionEvent.ACTION_DOWN: {
        		x1 = touchevent.getX();
        		break;
        	}
                case MotionEvent.ACTION_UP: {
        		x2 = touchevent.getX();
    			float deltaX = x2 - x1;

        		// horizontal swipe: right-to-left shows the next ticket, left-to-right the previous one
        		if (Math.abs(deltaX) > MIN_DISTANCE)
                {
    				// x1 > x2 means the finger moved left; for example, down at 600 and up at 300
    				// gives deltaX -300, past the 150 limit, so the next ticket opens.
    				if (x1 > x2)showNextTicket();
    				else showPrevTicket();
    				touchevent.setAction(MotionEvent.ACTION_CANCEL);
                }
        		break;
                }
        default:break;
        }
        return super.dispatchTouchEvent(touchevent);
    }
	
	// finds the neighbours of fileName in the "|"-separated list of connected files
	public void getPrevAndNextFile(){
		// Walks the list one entry at a time, remembering the entry before the current one; for
		// "a|b|c" and fileName "b", the first pass stores "a" and the second matches "b", so
		// prevFile becomes "a" and nextFile "c".
		String olderFile = "";
		String rest = connectedFileListTotal;
		boolean found = false;
		// If fileName is not in the list, the loop ends when rest is used up and both neighbours
		// stay "".
		while(!rest.equals("")&&!found){
			int sepIndex = rest.indexOf("|");
			if(sepIndex>0){
				found = fileName.equals(rest.substring(0, sepIndex));
			}
			else{
				// No separator left means this is the last entry, so on a match nextFile stays "".
				found = fileName.equals(rest);
			}
			if(found){
				prevFile = olderFile;
				if(sepIndex>0){
					rest = rest.substring(sepIndex+1);
					nextFile = rest;
					// Keeps only the entry directly after the match and drops the rest of the
					// list.
					if(nextFile.contains("|"))nextFile = nextFile.substring(0,nextFile.indexOf("|"));
				}
			}
			else{
				if(sepIndex>0){
					olderFile = rest.substring(0,sepIndex);
					rest = rest.substring(sepIndex+1);	
				} 
				else rest = "";
			}
				
		}
	}
	
	public void showNextTicket(){
		// With no next ticket, a dialog says there is none instead of changing screens.
		if(!nextFile.equals("")) showTargetTicket(nextFile,true);
		else{
			View.OnClickListener keinWeiteresTicketOCL = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				    burgDialog.dismiss();
				}
			};
			burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), keinWeiteresTicketOCL, null, null);
			burgDialog.show();
		}
	}
	
	/**
	 * Works like showNextTicket, towards the previous ticket.
	 */
	public void showPrevTicket(){
		if(!prevFile.equals("")) showTargetTicket(prevFile,false);
		else{
			View.OnClickListener keinWeiteresTicketOCL = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				    burgDialog.dismiss();
				}
			};
			burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), keinWeiteresTicketOCL, null, null);
			burgDialog.show();
		}
	}
	
	/**
	 * Builds the extras for targetFile's QR screen, starts it and finishes this one; isNext only
	 * picks the slide-in animation.
	 */
	public void showTargetTicket(String targetFile,boolean isNext) {
    	Intent intent = new Intent(this, TicketQRAnzeigeActivity.class);
    	JSONObject passJson = null;
    	
    	// A ticket stored as a zip file is read from there; otherwise passJson stays null and the
    	// database branch below supplies the data.
    	if(new File(getFilesDir().getAbsolutePath()+"/"+targetFile).exists()) passJson = handleZipInput(targetFile);
    	
		try {
			String bereichStr = "";
			String logeLabel = "";
			String logeStr = "";

			String reiheLabel = "";
			String reiheStr = "";

			String platzLabel = "";
			String platzStr = "";
			
	    	if(passJson!=null){
	    		JSONObject barcodeObj = passJson.getJSONObject("barcode");
	    		intent.putExtra("BARCODE", barcodeObj.getString("message"));
	    		
				JSONObject eventTicketO = passJson.getJSONObject("eventTicket");
				JSONArray auxiliaryFieldsArr = eventTicketO.getJSONArray("auxiliaryFields");
				
				// Only the four known keys are used and any other auxiliary field is skipped; a
				// key missing from the ticket leaves its strings empty.
				for(int w=0;w<auxiliaryFieldsArr.length();w++){
					JSONObject auxField = auxiliaryFieldsArr.getJSONObject(w); 
					
					if(auxField.getString("key").equals("seating_plan_area")){
						bereichStr = auxField.getString("value").trim();
					}
					else{
						 if(auxField.getString("key").equals("loge")){
							 logeLabel = auxField.getString("label");
							 logeStr = auxField.getString("value");
						 }
						 else{ 
							 if(auxField.getString("key").equals("row")){
								 reiheLabel = auxField.getString("label");
								 reiheStr = auxField.getString("value");
							 }
							 else{ 
								 if(auxField.getString("key").equals("seat")){
									 platzLabel = auxField.getString("label");
									 platzStr = auxField.getString("value");
								 }
							 }
						 }						
					}
				}				
	    	}
	    	else{
	    		CultDbHelper dbh = new CultDbHelper(this);
	    		HashMap<String,String> tMap = dbh.getAnzeigeInfosFuerTicket(targetFile);
	    		
	    		bereichStr = tMap.get("bereich");
	    		logeStr = tMap.get("loge");
	    		// The database has no labels, so a single letter marks that a value is present;
	    		// below, only whether a label is empty matters.
	    		if(!logeStr.equals(""))logeLabel = "L";
	    		reiheStr = tMap.get("reihe");
	    		if(!reiheStr.equals(""))reiheLabel = "R";
	    		platzStr = tMap.get("platz");
	    		if(!platzStr.equals(""))platzLabel = "P";
	    		
	    		intent.putExtra("BARCODE", tMap.get("barcode"));
	    	}
    		// The seat text is built from fixed letters, e.g. area "Parkett", loge "3", row "5"
    		// and seat "12" give the title "Parkett L 3 R 5 P 12"; a part whose label is empty is
    		// left out.
    		if(!logeLabel.equals(""))bereichStr += " L "+logeStr;
			if(!reiheLabel.equals(""))bereichStr += " R "+reiheStr;
			String title = bereichStr; 
			if(!platzLabel.equals(""))title = bereichStr + " P "+platzStr;

			intent.putExtra("TITLE", title);
			intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
			intent.putExtra("FILENAME", targetFile);

			intent.putExtra("HAUS", haus);
			intent.putExtra("VORSTELLUNG", vorstellung);
			intent.putExtra("DATUM", datum);
			intent.putExtra("UHRZEIT", uhrzeit);
			intent.putExtra("AUTOR", autor);
			intent.putExtra("ORT", ort);
			intent.putExtra("BESCHREIBUNG", beschreibung);
			intent.putExtra("PREIS", preis);

			// Custom transition animations through ActivityOptions need API level 16, so older
			// devices start the screen without them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				// Going to the next ticket enters with animation_left_right and going back enters
				// with animation_right_left; both use the same exit animation.
				startActivity(intent,(isNext?ActivityOptions.makeCustomAnimation(getApplicationContext(),R.anim.animation_left_right,R.anim.animation_left_right2).toBundle():ActivityOptions.makeCustomAnimation(getApplicationContext(),R.anim.animation_right_left,R.anim.animation_left_right2).toBundle()));
			}
			else{
				startActivity(intent);
			}
			// Finishing here replaces this screen instead of stacking it under the new one.
			finish();
		}
	    catch (Exception e) {
			CultLogger.addRecordToLog("TICKET QR Anzeige Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
	    }
	}

    // reads pass.json, logo.png and background.png from the zipped ticket file
    public JSONObject handleZipInput(String targetFile){
		JSONObject passJson = null;
		// try-with-resources closes both streams even when reading fails; any error is logged and
		// whatever was parsed so far is returned, which is null if pass.json was not reached.
		try (final FileInputStream fin = openFileInput(targetFile);
			ZipInputStream zis = new ZipInputStream(fin)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				if(entryName.equals("pass.json")){
					byte[] buffer = new byte[1024];
				    int count;
				    // read returns -1 at the end of the current entry, so only pass.json's bytes
				    // are collected; they are decoded once, as UTF-8.
				    while ((count = zis.read(buffer, 0, 1024))>= 0)  {
				        bytes.write(buffer, 0, count);
				    }
				    passJson = new JSONObject(bytes.toString("UTF-8"));
				}
				else if(entryName.equals("logo.png")){
					// decodeStream reads only the current entry, since ZipInputStream reports end
					// of stream at each entry's end.
					logo = BitmapFactory.decodeStream(zis);
				}
				else if(entryName.equals("background.png")){
					background = BitmapFactory.decodeStream(zis);
				}
			}
		}
	    catch (Exception e) {
			CultLogger.addRecordToLog("TICKET QR Anzeige Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
	    }
		return(passJson);
    }
	
	/**
	 * Opens the detailed ticket view for targetFile; handleZipInput runs first because it fills
	 * the logo and background that are passed on.
	 */
	public void startTicketAnzeige(String targetFile){
		Intent intent = new Intent(this, TicketanzeigeActivity.class);
		
		JSONObject passJson = null;

	   	// Without a zip file, passJson stays null, and logo and background keep whatever an
	   	// earlier read left in them.
	   	if(new File(getFilesDir().getAbsolutePath()+"/"+targetFile).exists())	passJson = handleZipInput(targetFile);
		try {
			startActivity(TicketAnzeigeIntentExtras.makeExtras(intent, passJson, logo, background, targetFile,"connected_ticket",connectedFileListTotal,haus,vorstellung,datum,uhrzeit,autor,ort,beschreibung,this));
			finish();
		}
	    catch (Exception e) {
			CultLogger.addRecordToLog("TICKET QR Anzeige Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
	    }
	}

}
