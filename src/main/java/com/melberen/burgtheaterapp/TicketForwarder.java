/*
 * Forwards stored tickets to other recipients by reading request files that start with "reqfwd"
 * from the service's files directory and starting a TransferTicketTask for each, then acting on
 * the server answer. checkForFilesToForward drives the flow: getForwardFiles fills fileList,
 * fillSeqs parses the three sequence values from each name, and forwardTicket hands them plus the
 * recipient fields to the task. Those values live in instance fields that each loop pass
 * overwrites, so they must be set before forwardTicket is called. onTransferTicketCompleted
 * receives the result, updates CultDbHelper, deletes files and raises a notification on failure.
 */
package com.melberen.burgtheaterapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.OnTransferTicketCompleted;
import com.melberen.culturalllibrary.TransferTicketTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TicketForwarder implements OnTransferTicketCompleted {
	
	/**
	 * Supplies the files directory, the contexts and the strings used throughout; every method
	 * here depends on it being non-null.
	 */
	private PushService mPushService = null;
	TransferTicketTask ttt = null;
	
	public TicketForwarder(PushService pushService) {
		mPushService = pushService;
	}
	
	/**
	 * Per-request state filled by fillSeqs and checkForFilesToForward and read by forwardTicket
	 * for the ticket currently being processed.
	 */
	String gfSeq = "";
	String vorstNum = "";
	String platzSeq = "";
	ArrayList<String> zielEmailList = new ArrayList<String>();
	ArrayList<String> zielMobilnrList = new ArrayList<String>();
	String zielFamiliy = "";
	String zielGiven = "";
	boolean isBoxOffice;
	
	
	/**
	 * For each accepted file whose forward info can be read, sets the shared fields and starts one
	 * transfer; any exception ends the loop for the remaining files and is only logged.
	 */
	public void checkForFilesToForward() {
		String fileName = null;
		try {
			getForwardFiles();
			
			for (int i = 0; i < fileList.size(); i++) {
				fileName = fileList.get(i);

				HashMap<String, String> vorDatenTMP = FileUtil.readForwardInfoFromFile(mPushService, fileName);
				if (vorDatenTMP != null) {
					fillSeqs(fileName);
					
					// Ziel-Emails und Mobilnummern sind durch nicht maskierte '|' getrennt
					// und werden als Listen weitergegeben.
					
					String zielEmailTMP = vorDatenTMP.get("zielEmail");
										
					String regex = "(?<!\\\\)" + Pattern.quote("|");
					
					String zielEmail[] = zielEmailTMP.split(regex);
					
					zielEmailList.clear();
					for (String emailAdresse : zielEmail) {
						zielEmailList.add(emailAdresse);
					}
					
					String zielMobil[] = vorDatenTMP.get("zielMobil").split(regex);
					zielMobilnrList.clear();
					for (String mobilnummer : zielMobil) {
						zielMobilnrList.add(mobilnummer);
					}
					
					zielFamiliy = vorDatenTMP.get("zielFamily");
					zielGiven = vorDatenTMP.get("zielGiven");
					// Throws if "boxOffice" is absent, which the outer catch logs.
					isBoxOffice = vorDatenTMP.get("boxOffice").equals("J");
					
					// Derives the ticket file name from the request name, e.g.
					// "reqfwd_123_45_6.txt" becomes "reqfwd_123_45_6.pkpass", then
					// "_123_45_6.pkpass", then "ticket_123_45_6.pkpass".
					fileName = fileName.replace(".txt", ".pkpass");
					fileName = fileName.substring(fileName.indexOf("_"));
					fileName = "ticket" + fileName;
					
					forwardTicket(fileName);
				}
			}
			
		} catch (Exception e) {
			// Index 2 of the stack trace is the caller of the current method, so the log records
			// the caller's simple class name, method and line.
			CultLogger.addRecordToLog("TicketForwarder Exception e = " + e, "INFO", 
					Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);	
		}		
	}
	
	ArrayList<String> fileList;
	
	/**
	 * Rebuilds fileList on every call; it accepts names longer than six characters starting with
	 * "reqfwd" in any case, plus any directory.
	 */
	protected void getForwardFiles() {
		try {
			// alle Dateien, die mit "reqfwd" beginnen, sowie Verzeichnisse
			fileList = new ArrayList<String>();
			FilenameFilter fileFilter = new FilenameFilter() {
			    File f;
			    public boolean accept(File dir, String name) {
			    	if (name.length() > 6 && name.toLowerCase().startsWith("reqfwd")) {
	        			return true;
	        		} else {
	        			f = new File(dir.getAbsolutePath() + "/" + name);
	            		return f.isDirectory();
	        		}
			    }
			};
			File filesDir = mPushService.getFilesDir();
			String[] fileListTemp = filesDir.list(fileFilter);
			for (int i = 0; i < fileListTemp.length; i++) {
				fileList.add(fileListTemp[i]);
			}	
		} catch (Exception e) {
			CultLogger.addRecordToLog("TicketForwarder Exception e = " + e, "INFO", 
					Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}
    }
		
	
	/**
	 * Splits a name of the form prefix_A_B_C.ext, e.g. "reqfwd_123_45_6.txt" gives gfSeq "123",
	 * vorstNum "45" and platzSeq "6"; a name with too few underscores or no dot makes substring
	 * throw, which is logged and leaves earlier values in place.
	 */
	protected void fillSeqs(String fileNameTMP) {
		try {
			String file = fileNameTMP.substring(fileNameTMP.indexOf("_")+1);
			int pos = file.indexOf("_");
			gfSeq = file.substring(0, pos);
			file = file.substring(pos+1);
			pos = file.indexOf("_");
			vorstNum = file.substring(0, pos);
			platzSeq = file.substring(pos+1);
			pos = platzSeq.indexOf(".");
			platzSeq = platzSeq.substring(0, pos);
			
		} catch (Exception e) {
			CultLogger.addRecordToLog("TicketForwarder Exception e = " + e, "INFO", 
				Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}
	}
	
	
	protected void forwardTicket(String filePkpass) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mPushService.getApplicationContext());
 		// Falls back to "BurgtheaterAPP" when no "appId" preference is stored.
 		String appID = prefs.getString("appId", "BurgtheaterAPP");
		// Passes this object as the completion callback, so onTransferTicketCompleted receives the
		// outcome.
		ttt = new TransferTicketTask(TicketForwarder.this, gfSeq, vorstNum, platzSeq, zielEmailList,
				zielMobilnrList, zielGiven, zielFamiliy, isBoxOffice, mPushService, null, filePkpass, MainActivity.cookie, MainActivity.userAgentStr, 
				mPushService.getApplicationContext().getString(R.string.leitungUnterbrochen), appID, PushService.appBase);
		ttt.execute("");
	}
	
    @Override
    public void onTransferTicketCompleted(String serverOutput, String fileNamePkpass, long threadId) {
        try {
        	// Maps the ticket name back to its request name, e.g. "ticket_123_45_6.pkpass" becomes
        	// "reqfwd_123_45_6.pkpass".
        	String fileNameForward = "reqfwd" + fileNamePkpass.substring(fileNamePkpass.indexOf("_"));
        	// A request written with ".txt" (see checkForFilesToForward) keeps that extension.
        	if (!new File(mPushService.getFilesDir().getAbsolutePath() + "/" + fileNameForward).exists()) fileNameForward = fileNameForward.replace(".pkpass", ".txt");
    		CultDbHelper cultDbHelper = new CultDbHelper(mPushService);
        	// On "ok" the ticket is marked forwarded and both the request and the ticket file are
        	// deleted.
        	if (serverOutput.equals("ok")) {
        		cultDbHelper.ticketIstWeitergeleitet(fileNamePkpass);
        		cultDbHelper.setTicketWeiterInit(fileNamePkpass, false);
        		fileLoeschen(fileNameForward);
        		fileLoeschen(fileNamePkpass);
        	} else if (serverOutput.equals(mPushService.getString(R.string.leitungUnterbrochen))) {
        		// Leitung unterbrochen oder Timeout
        	} else {
    			// Any other answer resets the forward flags and deletes only the request file,
    			// keeping the ticket file, then notifies the user.
    			cultDbHelper.setTicketWeiterInit(fileNamePkpass, false);
    			cultDbHelper.resetTicketIstWeitergeleitet(fileNamePkpass);
        		fileLoeschen(fileNameForward);
                cultDbHelper.addCompletedTicket(fileNamePkpass);
            	Intent notificationIntent = new Intent(mPushService, TicketlisteActivity.class);
            	notificationIntent.putExtra("CALLER", "mainactivity");
          		NotifyUtil.makeNotification(mPushService, notificationIntent,
          				mPushService.getString(R.string.WeitergebenFehlergeschlagen),
          				mPushService.getString(R.string.KarteNichtWeitergegeben));
        	}
        } catch (Exception e) {
			CultLogger.addRecordToLog("TicketForwarder Exception e = " + e, "INFO", 
					Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}
    }
    
	protected void fileLoeschen(String fileName) {
		try {
			File filesDir = mPushService.getFilesDir();
			File file = new File(filesDir.getAbsolutePath() + "/" + fileName);
			// The boolean returned by delete is ignored, so a file that cannot be removed goes
			// unreported.
			file.delete();	
		} catch (Exception e) {
			CultLogger.addRecordToLog("TicketForwarder Exception e = " + e, "INFO", 
					Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),
	        		Thread.currentThread().getStackTrace()[2].getMethodName(),
	        		Thread.currentThread().getStackTrace()[2].getLineNumber(), mPushService);
		}
	}
}
