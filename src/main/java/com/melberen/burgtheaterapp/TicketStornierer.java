/*
 * Cancels tickets for which a request file exists. checkForFilesToStorno lists the files in the
 * service's files directory whose names start with "reqstorno" in any case, takes three sequence
 * values from each name and starts a StornoTask for the matching ticket file. fillSeqs writes
 * those values into shared fields, so it must run just before stornoTicket for the same file. When
 * a task finishes, onStornoTaskCompleted updates the database, deletes files and, on a refusal,
 * posts a notification.
 */
package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.OnStornoTaskCompleted;
import com.melberen.culturalllibrary.StornoTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class TicketStornierer implements OnStornoTaskCompleted {
	
	/**
	 * Service whose context supplies the files directory, preferences, strings and database.
	 */
	private PushService mPushService = null;
	
	StornoTask stornoTask = null;
	
	/**
	 * Set by fillSeqs from the current request file name and read by stornoTicket; each file
	 * overwrites the values of the one before it.
	 */
	String gfSeq="";
	String vorstNum="";
	String platzSeq="";
	/**
	 * Rebuilt on every getStornoFiles call, so it holds only the request files present at that
	 * scan.
	 */
	ArrayList<String> fileList;
	

	
	public TicketStornierer(PushService pService){
		mPushService =  pService;
	}
	
	public void checkForFilesToStorno(){
		try{
			getStornoFiles();
			for(int cnt=0;cnt<fileList.size();cnt++){
				String filename = fileList.get(cnt);
				fillSeqs(filename);
				// For example, "reqstorno_12_345_6.txt" becomes "ticket_12_345_6.pkpass": the part
				// from the first "_" onward is kept behind a new prefix.
				String ticketFile = "ticket"+filename.substring(filename.indexOf("_"));
				ticketFile = ticketFile.replace(".txt", ".pkpass");
				stornoTicket(ticketFile);			
			}
		}
		catch(Exception e){
			CultLogger.addRecordToLog("TICKET Stornierer Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}		
	}
	
	protected void getStornoFiles() {
		try{
			fileList = new ArrayList<String>();
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
			    {
					// The match is case-insensitive.
					if (name.length() > 6 && name.toLowerCase().startsWith("reqstorno")) {
						return true;
					} 
					else {
						return false;
					}
			    }
			};
			// Only names are listed, not paths; later steps rebuild full paths from getFilesDir.
			String fileListTemp[] = mPushService.getFilesDir().list(filter);
			for (int i=0;i<fileListTemp.length;i++)fileList.add(fileListTemp[i]);
		}
		catch(Exception e){
			CultLogger.addRecordToLog("TICKET Stornierer Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}		
	}

	// parses "<prefix>_<gfSeq>_<vorstNum>_<platzSeq>.<ext>"
	protected void fillSeqs(String filename){
		try{
			// For "reqstorno_12_345_6.txt" the rest after the first "_" is "12_345_6.txt", giving
			// gfSeq "12" and vorstNum "345"; platzSeq "6.txt" is then cut at the "." to "6". A
			// name without these separators throws, and the error is logged.
			String restStr = filename.substring(filename.indexOf("_")+1);
			int idx = restStr.indexOf("_");
			gfSeq = restStr.substring(0,idx);
			restStr = restStr.substring(idx+1);
			idx = restStr.indexOf("_");
			vorstNum = restStr.substring(0,idx);
			platzSeq = restStr.substring(idx+1);
			idx = platzSeq.indexOf(".");
			platzSeq = platzSeq.substring(0,idx);
		}
		catch(Exception e){
			CultLogger.addRecordToLog("TICKET Stornierer Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}		
	}

	protected void stornoTicket(String ticketFile){
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mPushService);
	    
    	CultDbHelper cultDbHelper = new CultDbHelper(mPushService);
		// Whether the ticket was received is looked up and passed to the task along with the
		// sequences.
		boolean erhalten = cultDbHelper.isTicketErhalten(ticketFile);

		// This object is the completion listener; the cookie and user agent come from static
		// fields of MainActivity, and appId falls back to "BurgtheaterAPP" when the preference is
		// unset.
		stornoTask = new StornoTask(this, mPushService, ticketFile, gfSeq, vorstNum, platzSeq,  null, MainActivity.cookie, MainActivity.userAgentStr,mPushService.getString(R.string.leitungUnterbrochen),mPushService.getString(R.string.Gutschrift), sharedPref.getString("appId","BurgtheaterAPP"), erhalten);
		stornoTask.execute("");
	}


	@Override
	public void onStornoTaskCompleted(String response, String ticketName) {
		try{
			// The request name is rebuilt from the ticket name's suffix, starting at its first
			// "_"; a request written with ".txt" (see checkForFilesToStorno) keeps that extension.
			String reqFileName = "reqstorno"+ticketName.substring(ticketName.indexOf("_"));
			if (!new File(mPushService.getFilesDir().getAbsolutePath()+"/"+reqFileName).exists()) reqFileName = reqFileName.replace(".pkpass", ".txt");
			CultDbHelper cultDbHelper = new CultDbHelper(mPushService);
			// On success the ticket is marked cancelled in the database, and both the ticket file
			// and its request file are deleted.
			if(response.equals("ok")){

				cultDbHelper.stornoTicket(ticketName);
				cultDbHelper.setStornoInit(ticketName, false);
				fileLoeschen(ticketName);
				fileLoeschen(reqFileName);				
			}
			else{
				// A broken connection leaves everything as it is, including the request file, so
				// the next checkForFilesToStorno picks it up again; any other answer counts as a
				// refusal.
				if(!response.equals(mPushService.getString(R.string.leitungUnterbrochen))){
					// A refusal restores the ticket as a normal one, deletes the request so it is
					// not retried, and notifies the user with a link to the ticket list.
					cultDbHelper.addCompletedTicket(ticketName);
					cultDbHelper.setStornoInit(ticketName, false);
					cultDbHelper.resetStornoTicket(ticketName);
					fileLoeschen(reqFileName);
					Intent intent = new Intent(mPushService, TicketlisteActivity.class);
					intent.putExtra("CALLER", "mainactivity");
					NotifyUtil.makeNotification(mPushService, intent , mPushService.getString(R.string.StornierenFehlergeschlagen), mPushService.getString(R.string.KarteNichtStorniert));
				}
			}
		}
		catch(Exception e){
			CultLogger.addRecordToLog("TICKET Stornierer Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}		
	}

    protected void fileLoeschen(String filename){
    	try{
    		File saveDir = mPushService.getFilesDir();
    		File deleteFile = new File(saveDir.getAbsolutePath()+"/"+filename);
    		// The result of delete is ignored, so a missing file is passed over without notice.
    		deleteFile.delete();
    	}
		catch(Exception e){
			CultLogger.addRecordToLog("TICKET Stornierer Exception:"+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}
    }
	

}
