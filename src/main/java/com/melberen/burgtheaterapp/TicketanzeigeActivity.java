/*
 * Shows one stored ticket from the intent extras (background, QR code, show, date and seat) and
 * drives the actions on it: stepping to neighbouring tickets of a pipe-separated file list,
 * forwarding to a contact, and cancelling (storno). At creation a TicketOptionsTask asks the
 * ticket options API and leaves stornoUntilUnix and transferPossible for the action dialog to
 * read. Forwarding runs TransferCheckTask and then TransferTicketTask, and cancelling runs
 * StornoTask. Their results come back through the three implemented callbacks, which update
 * database flags, marker files and the ticket file. Most steps share fileName, vorstBeginn, the
 * progress dialog and the burgDialog field.
 */
package com.melberen.burgtheaterapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.ContactsUtil;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.DateUtil;
import com.melberen.culturalllibrary.EncryptUtil;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.FingerprintAuth;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.NetworkUtil;
import com.melberen.culturalllibrary.OnStornoTaskCompleted;
import com.melberen.culturalllibrary.OnTransferCheckCompleted;
import com.melberen.culturalllibrary.OnTransferTicketCompleted;
import com.melberen.culturalllibrary.QRCodeUtil;
import com.melberen.culturalllibrary.StornoTask;
import com.melberen.culturalllibrary.TargetDialogAdapter;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TicketAnzeigeIntentExtras;
import com.melberen.culturalllibrary.TransferCheckTask;
import com.melberen.culturalllibrary.TransferTicketTask;
import com.melberen.culturalllibrary.TypefaceUtil;
import com.melberen.culturalllibrary.UserUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three callback interfaces let the transfer and storno tasks report back here: each task is
 * built with this activity as listener, and its completion method runs the follow-up database,
 * file and dialog steps below.
 */
public class TicketanzeigeActivity extends NavigationDrawerActivity implements OnTransferCheckCompleted, OnTransferTicketCompleted, OnStornoTaskCompleted  {
	public static final String CONNECTED_TICKET = "connected_ticket";
	private static final String FORWARDTICKET = "forwardticket";
	String barcode = "";
	Bitmap logo = null;
	Bitmap background = null;
	String kartentyp = "";
	String bereich = "";
	String loge = "";
	String logeLabel = "";
	String reihe = "";
	String reiheLabel = "";
	String platz = "";
	String platzLabel = "";
	String back = "";
	/**
	 * X coordinates of the last ACTION_DOWN and ACTION_UP, kept between the two events so that
	 * dispatchTouchEvent can measure a horizontal swipe.
	 */
	float x1,x2;
	/**
	 * Horizontal distance in pixels that a swipe must exceed. For example, down at x=400 and up at
	 * x=200 gives deltaX -200; abs(-200) > 150, and since x1 > x2 the next ticket opens.
	 */
	final int MIN_DISTANCE = 150;
	/**
	 * Recipient contact data, filled by handleTargetSelection from the ContactsUtil maps and then
	 * passed to both transfer tasks and written into the reqfwd marker file.
	 */
	ArrayList<String> zielEmailList;
	ArrayList<String> zielMobilnrList;
	String zielGiven = "";
	String zielFamiliy = "";
	/**
	 * Name of the ticket file in the app's files dir. It is the key for every CultDbHelper call
	 * here, and fillSeqs splits it at underscores into gfSeq, vorstNum and platzSeq.
	 */
	String fileName = "";
	/**
	 * Read in three places: CONNECTED_TICKET keeps the left arrow visible, "notification" changes
	 * what the back key does, and any other value is treated as a plain call.
	 */
	String caller = "";
	/**
	 * These three sequence strings stay empty until fillSeqs runs; TicketOptionsTask skips the
	 * server request while any of them is empty.
	 */
	String gfSeq = "";
	String vorstNum = "";
	String platzSeq = "";
	/**
	 * Names of the marker files written just before a forward or storno request and deleted once
	 * the server answer is final, so an interrupted request leaves its file behind.
	 */
	String reqfwdName = "";
	String reqstornoName = "";
	Activity mActivity;
	String haus = "";
	String vorstellung = "";
	String datum = "";
	String datumAnzeige = "";
	String uhrzeit = "";
	String autor = "";
	String ort = "";
	String beschreibung = "";
	Double preis = 0.0;
	/**
	 * Pipe-separated list of ticket file names, for example "a.pkpass|b.pkpass|c.pkpass".
	 * Navigation finds the current ticket in it with indexOf(fileName).
	 */
	String connectedFileListTotal = "";
	private PushService mPushService=null;
	String serviceAntwort = "";
	String apiAntwort = "";
	JSONObject transferJson = null;
	boolean userConfirmDone;
	ProgressDialog progress = null;
	AlertDialog confirmDialog = null;
	AlertDialog targetDialog = null;
	AlertDialog confirmStornoDialog = null;
	AlertDialog stornoAntwortDialog = null;
	AlertDialog weitergebenStornoDialog = null;
	AlertDialog calDelDialog = null;
	Button weitergebenStornoButton;
	/**
	 * Null until the first TicketOptionsTask starts. The task sets it to -1 while running (it
	 * stays -1 on an empty server answer), to 0 when storno is unavailable, and otherwise to the
	 * deadline in seconds since the epoch, later multiplied by 1000.
	 */
	Long stornoUntilUnix = null;
	/**
	 * Kept as a field because the same listener restyles every reuse of the single progress
	 * dialog.
	 */
	DialogInterface.OnShowListener progressShowListener;
	ImageView imageStorno;
	ImageView imageRight;
	ImageView imageLeft;
	AlertDialog burgDialog;
	AlertDialog fingerabdruckDialog;
	AlertDialog mandatoryDialog;
	/**
	 * Tri-state flags: null means the options answer has not arrived yet, and
	 * showWeitergebenStornoDialog then shows a "being checked" text instead of hiding or enabling
	 * the forward option.
	 */
	Boolean transferPossible = null;
	Boolean commissionPossible = null;
	Boolean commissionCancelable = null;
	/**
	 * Replaced in onCreate by the parsed show start; every "20 minutes after start" check clones
	 * it and adds 20 minutes, so the field itself is never shifted.
	 */
	GregorianCalendar vorstBeginn = new GregorianCalendar();

	/**
	 * Both views live in the action dialog and stay null until showWeitergebenStornoDialog
	 * inflates it, which is why every later use checks for null first.
	 */
	TextView stornierenTextView = null;
	TextView weitergebenTextView = null;
	TransferCheckTask tct = null;

	TransferTicketTask ttt = null;
	OnTransferTicketCompleted mttclistener;

	/**
	 * Text size of the time view in pixels, captured once and reused for the date and house views
	 * so all three share one size.
	 */
	float sp18Pixel = 0;
	
	boolean mIsBound = false;
    /**
     * Holds the bound PushService instance between onServiceConnected and onServiceDisconnected;
     * mPushService is null at any other time.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mPushService = ((PushService.PushBinder)binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mPushService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup sits in one try block, so any exception (for example an unparsable
		// PREIS, or a missing IST_PSEUDO extra) logs and skips every later step, leaving the
		// remaining views unconfigured.
		try {
			super.onCreate(savedInstanceState);
			
			String anrede = "";
			String name = "";
			// getString returns null for absent keys. The location and label fields are reset to
			// "" because later code calls equals("") on them; the other fields are shown as read.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				haus = extras.getString("HAUS");
				vorstellung = extras.getString("VORSTELLUNG");
				datum = extras.getString("DATUM");
				uhrzeit = extras.getString("UHRZEIT");
				autor = extras.getString("AUTOR");
				ort = extras.getString("ORT");
				beschreibung = extras.getString("BESCHREIBUNG");
				anrede = extras.getString("ANREDE");
				name = extras.getString("NAME");
				kartentyp = extras.getString("KARTENTYP");
				bereich = extras.getString("BEREICH");
				loge = extras.getString("LOGE");
				if (loge == null) loge = "";
				reihe = extras.getString("REIHE");
				if (reihe == null) reihe = "";
				platz = extras.getString("PLATZ");
				if (platz == null) platz = "";

				logeLabel = extras.getString("LOGELABEL");
				if (logeLabel == null) logeLabel = "";
				reiheLabel = extras.getString("REIHELABEL");
				if (reiheLabel == null) reiheLabel = "";
				platzLabel = extras.getString("PLATZLABEL");
				if (platzLabel == null) platzLabel = "";

				barcode = extras.getString("BARCODE");
				extras.getInt("RED");
				extras.getInt("GREEN");
				extras.getInt("BLUE");
				back = extras.getString("BACK");
				fileName = extras.getString("FILENAME");
				caller = extras.getString("CALLER");
				connectedFileListTotal = extras.getString("CONNECTED_FILES_TOTAL");
				String preisStr = extras.getString("PREIS");
				// Price arrives as a string; Double.parseDouble turns "12.50" into 12.5 and throws
				// on non-numeric text, which ends onCreate through the outer catch.
				if (preisStr !=  null) preis = Double.parseDouble(preisStr);
			}

			// A logo passed as a Bitmap parcelable; showNextTicket and showPreviousTicket forward
			// it, or the one read from the next ticket's zip.
			logo = (Bitmap) getIntent().getParcelableExtra("LOGO");

			String backgroundId = extras.getString("BACKGROUNDID");
			// IST_PSEUDO of "1" selects the pseudo layout and title, the blocked background
			// variants and the hint text in place of the seat fields.
			boolean istPseudo = extras.getString("IST_PSEUDO").equals("1");
			if (istPseudo == true) {
				setContentView(R.layout.activity_ticketanzeige_pseudo);
			} else {
				setContentView(R.layout.activity_ticketanzeige);
			}
			onCreateDrawer();
			if (istPseudo) {
				aktAktion = getString(R.string.Abholerinnerung);
			} else {
				aktAktion = getString(R.string.title_activity_ticketanzeige);
			}
			mActivity = this;
			mttclistener = this;
			
			// Background choice: id "0" uses the built-in image for the house; another id, e.g.
			// "7", loads "background7.png" from the files dir if it exists and falls back to the
			// built-in image; no id decodes the BACKGROUND byte array extra.
			if (backgroundId != null) {
				if (backgroundId.equals("0")) {
					background = getBackground(istPseudo);
				} else {
					String backgroundFileName = "background" + backgroundId + ".png";
					if (new File(getFilesDir().getAbsolutePath() + "/" + backgroundFileName).exists()) {
						background = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+backgroundFileName);
					} else {
						background = getBackground(istPseudo);
					}
				}
			} else {
				byte[] byteArray = getIntent().getByteArrayExtra("BACKGROUND");
				background = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			}
			// The bitmap becomes the background of the whole content view, behind every view of
			// the layout.
			findViewById(android.R.id.content).setBackgroundDrawable(new BitmapDrawable(getResources(),background));
	
			ImageView qrImageView = (ImageView) findViewById(R.id.imageView1);
			// QR code generated from the barcode string; tapping it opens the enlarged code view,
			// which finishes this activity.
			qrImageView.setImageBitmap(QRCodeUtil.createQRCode(barcode, this, true));
			qrImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zeigeQRGross();
				}
			});
			
			imageLeft = (ImageView) findViewById(R.id.prevTicket);
			imageLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPreviousTicket();
				}
			});
			
			// The left arrow needs both a connected-ticket caller and a previous entry in the
			// list; caller must be non-null here.
			if (caller.equals(CONNECTED_TICKET) == false) {
				imageLeft.setVisibility(View.INVISIBLE);
			}
			if (hasPreviousTicket() == false) imageLeft.setVisibility(View.INVISIBLE);
			imageLeft.setScaleX(TextUtil.getViewScaleByPref(this));
			imageLeft.setScaleY(TextUtil.getViewScaleByPref(this));
	
			imageRight = (ImageView) findViewById(R.id.nextTicket);
			imageRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNextTicket();
				}
			});

			if (hasNextTicket() == false) imageRight.setVisibility(View.INVISIBLE);
			imageRight.setScaleX(TextUtil.getViewScaleByPref(this));
			imageRight.setScaleY(TextUtil.getViewScaleByPref(this));
			
			// Start of the show parsed from date and time in the Europe/Vienna zone; all later
			// time checks compare the device's now with this instant.
			vorstBeginn = CalendarUtil.calendarFromString(datum+" "+uhrzeit, "Europe/Vienna", this);
			
			weitergebenStornoButton = (Button) findViewById(R.id.kartenAktionen);
			// Ticket actions are offered only until 20 minutes after the show start. Before that,
			// an identity check by fingerprint or code may come first, and then the action dialog
			// opens.
			weitergebenStornoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar jetztCal = Calendar.getInstance();
					Calendar vorstCal = (Calendar) vorstBeginn.clone();
					vorstCal.add(Calendar.MINUTE,20);
					
					// Example: a show starting at 19:30 keeps the dialog reachable up to 19:49:59;
					// from 19:50 the "show has begun" notice is shown instead.
					if (jetztCal.before(vorstCal)) {
						boolean showDialog = true;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
						
						// Fingerprint check runs only on API 23+ with the permission granted. With
						// no enrolled fingerprint the preference is switched off and showDialog
						// stays true; on older APIs or without permission showDialog also stays
						// true, so the dialog opens directly.
						if (prefs.getBoolean("checkFingerprint", false)) {
						    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    	FingerprintManager fManager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
						    	
						    	if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
					                if (!fManager.hasEnrolledFingerprints()) {
	                                    prefs.edit().putBoolean("checkFingerprint", false).apply();
					                } else {
						                // One CancellationSignal is shared by the dialog's cancel
						                // button, its cancel listener and the auth result
						                // listener, so any of them can stop the running
						                // authentication.
						                final CancellationSignal cancelSignal = new CancellationSignal();
					                	
										OnClickListener dialogClickListener = new OnClickListener() {
											@Override
											public void onClick(View v) {
												handleAuthCancel(cancelSignal);
											}
									    };
									    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												handleAuthCancel(cancelSignal);
											}
									    };

									    // The prompt dialog is shown before authentication starts;
									    // the listener from getFarListener dismisses it and opens
									    // the action dialog on success.
									    fingerabdruckDialog = BurgAlertDialog.create(mActivity, null, mActivity.getString(R.string.BitteIdentifizierenFingerabdruck), null, null, getString(R.string.abbrechen), dialogClickListener, cancelListener, true, true);
									    fingerabdruckDialog.show();
										FingerprintAuth fa = new FingerprintAuth();
										fa.startAuth(mActivity, fManager, cancelSignal, getFarListener(cancelSignal), mActivity.getString(R.string.schluesselFehler));
										
									    // The action dialog is now opened later by the fingerprint
									    // listener, so the direct call below must be skipped.
									    showDialog = false;
									}								    	
						    	}
						    }
						} else if (prefs.getBoolean("checkCode", false)) {
							// Stored value is compared with the SHA-1 of what the user types, so
							// the preference holds only the hash and never the code itself.
							final String codeStr = prefs.getString("checkCodeStr", "");
						    OnClickListener dialogClickListener = new OnClickListener() {
								@Override
								public void onClick(View v) {
								    // The entry dialog is dismissed and the keyboard hidden before
								    // the text is read; getEditText is static on BurgAlertDialog
								    // and refers to the edit field of the dialog just created.
								    if (burgDialog != null) burgDialog.dismiss();
								    BurgAlertDialog.hideKeyboard();

								    String codeEingabeStr = BurgAlertDialog.getEditText().getText().toString();
								    boolean eingabeOk =  (EncryptUtil.getSha1(codeEingabeStr).equals(codeStr));
								    
								    if (!eingabeOk) {
										OnClickListener dialogClickListener2 = new OnClickListener() {
											@Override
											public void onClick(View v) {
											     burgDialog.dismiss();
											}
									    };
									    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
											     burgDialog.dismiss();
											}
									    };
									    // A wrong code only shows an error whose button and cancel
									    // both dismiss it; the user must tap the action button
									    // again to retry.
									    burgDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.CodeUngueltig), null, null, getString(R.string.abbrechen), dialogClickListener2, cancelListener, true, true);
									    burgDialog.show();
									} else {
									    showWeitergebenStornoDialog();
									}
								}
						    };
						    // Created with an edit field; ok runs the check above, and showDialog
						    // is cleared so the action dialog opens only from that check.
						    burgDialog = BurgAlertDialog.create(mActivity, null, getString(R.string.IdentifizierenCodeEingeben), getString(R.string.ok), dialogClickListener, null, null, null, false, true, true);
						    burgDialog.show();
						    
						    showDialog = false;
						}
						
						if (showDialog) showWeitergebenStornoDialog();
					} else {
						showVorstellungBegonnenHinweis();
					}
				}
			});

			weitergebenStornoButton.setAllCaps(false);
			weitergebenStornoButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitergebenStornoButton.getTextSize()));

			Calendar jetztCal = Calendar.getInstance();
			Calendar vorstCal = (Calendar) vorstBeginn.clone();
			vorstCal.add(Calendar.MINUTE,20);
			
			// Same 20-minute window as the click handler: when the activity is created after it
			// has passed, the button is hidden outright.
			if (jetztCal.before(vorstCal) == false) weitergebenStornoButton.setVisibility(View.INVISIBLE);				

			TextView uhrzeitTextView = (TextView) findViewById(R.id.uhrzeitText);
			// UNTERDRUECKE_ZEIT of "1" hides the time; otherwise "19:30" is shown as "19.30". The
			// extra must be present, or onCreate ends here.
			if (extras.getString("UNTERDRUECKE_ZEIT").equals("1") == true) {
				uhrzeitTextView.setVisibility(View.INVISIBLE);
			} else {
				uhrzeitTextView.setText(uhrzeit.replace(":", "."));
				uhrzeitTextView.setTypeface(TypefaceUtil.georgia);
				// Captured only on the first pass so the increased size is not applied on top of
				// an already increased value.
				if (sp18Pixel == 0) sp18Pixel = uhrzeitTextView.getTextSize();
				uhrzeitTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,sp18Pixel));				
			}

			String wochentagStr = CalendarUtil.getWochentagZuCalendar(vorstBeginn, this);
			int vorstMonat = vorstBeginn.get(Calendar.MONTH)+1;
			int vorstJahr = vorstBeginn.get(Calendar.YEAR);
			String vorstJahrStr = Integer.toString(vorstJahr);
			
			TextView datumTextView = (TextView) findViewById(R.id.datumText);
			// Day, month and two-digit year without zero-padding: 5 March 2024 becomes "5.3.24".
			// datumAnzeige is reused in the storno confirmation message.
			datumAnzeige = ""+vorstBeginn.get(Calendar.DAY_OF_MONTH)+"."+vorstMonat+"."+vorstJahrStr.substring(2);
			datumTextView.setText(wochentagStr + " " + datumAnzeige);				
			datumTextView.setTypeface(TypefaceUtil.georgia);
			datumTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,sp18Pixel));				
			
			TextView hausTextView = (TextView) findViewById(R.id.hausText);
			hausTextView.setText(haus);				
			hausTextView.setTypeface(TypefaceUtil.georgia);
			hausTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,sp18Pixel));				

			TextView vorstellungTextView = (TextView) findViewById(R.id.vorstellungText);
			vorstellungTextView.setText(vorstellung);				
			vorstellungTextView.setTypeface(TypefaceUtil.larsRegularItalic);
			vorstellungTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,vorstellungTextView.getTextSize()));				
			vorstellungTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTicketBack();
				}
			});	

			TextView vorstellungInfoTextView = (TextView) findViewById(R.id.vorstellungInfoText);
			vorstellungInfoTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,vorstellungInfoTextView.getTextSize()));				
			vorstellungInfoTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTicketBack();
				}
			});	

			TextView anredeTextView = (TextView) findViewById(R.id.anredeText);

			// Trailing space only when a salutation exists, so an empty salutation does not leave
			// a leading blank before the name; the row is hidden below in that case.
			if (anrede.trim().equals("") == false) anrede += " ";
			anredeTextView.setText(anrede + name);				
			anredeTextView.setTypeface(TypefaceUtil.georgia);
			anredeTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,anredeTextView.getTextSize()));				

			if (anrede.trim().equals("")) anredeTextView.setVisibility(View.GONE);

			CultDbHelper cultDb = new CultDbHelper(this);
			TextView kartentypTextView = (TextView) findViewById(R.id.kartentypText);
			kartentypTextView.setText(kartentyp);				
			kartentypTextView.setTypeface(TypefaceUtil.georgia);
			kartentypTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,kartentypTextView.getTextSize()));				

			// Price is shown only when above zero. The currency sign is removed from wherever the
			// default locale puts it and appended after the number; the text size is taken from
			// the card type view.
			if (preis > 0.00) {
				NumberFormat tpNumberFormat = NumberFormat.getCurrencyInstance();
				String preisStr = getString(R.string.Preis) + " " + tpNumberFormat.format(preis).replace("€", "") + " €";
				TextView preisTextView = (TextView) findViewById(R.id.preisText);
				preisTextView.setText(preisStr);				
				preisTextView.setTypeface(TypefaceUtil.georgia);
				preisTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,kartentypTextView.getTextSize()));				
			}

			// Seat data only for real tickets: an empty box hides box label and value, an empty
			// row hides the row pair, and seat is always shown.
			if (istPseudo == false) {
				TextView bereichTextView = (TextView) findViewById(R.id.bereichText);
				bereichTextView.setText(bereich);				
				bereichTextView.setTypeface(TypefaceUtil.georgia);
				bereichTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,bereichTextView.getTextSize()));				

				TextView logeLabelTextView = (TextView) findViewById(R.id.logeLabelText);
				TextView logeTextView = (TextView) findViewById(R.id.logeText);
				if (loge.equals("")) {
					logeTextView.setVisibility(View.GONE);
					logeLabelTextView.setVisibility(View.GONE);
				} else {
					logeTextView.setText(loge);				
					logeTextView.setTypeface(TypefaceUtil.georgia);
					logeTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,logeTextView.getTextSize()));
					
					logeLabelTextView.setText(getString(R.string.Loge));				
					logeLabelTextView.setTypeface(TypefaceUtil.georgia);
					logeLabelTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,logeLabelTextView.getTextSize()));				
				}

				TextView reiheLabelTextView = (TextView) findViewById(R.id.reiheLabelText);
				reiheLabelTextView.setText(getString(R.string.Reihe));				
				reiheLabelTextView.setTypeface(TypefaceUtil.georgia);
				reiheLabelTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,reiheLabelTextView.getTextSize()));				

				TextView reiheTextView = (TextView) findViewById(R.id.reiheText);
				reiheTextView.setText(reihe);				
				reiheTextView.setTypeface(TypefaceUtil.georgia);
				reiheTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,reiheTextView.getTextSize()));				

				if (reihe.equals("")) {
					reiheLabelTextView.setVisibility(View.GONE);
					reiheTextView.setVisibility(View.GONE);
				}
				
				TextView platzTextView = (TextView) findViewById(R.id.platzText);
				platzTextView.setText(platz);				
				platzTextView.setTypeface(TypefaceUtil.georgia);
				platzTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,platzTextView.getTextSize()));				
				
				TextView platzLabelTextView = (TextView) findViewById(R.id.platzLabelText);
				platzLabelTextView.setText(getString(R.string.Platz));				
				platzLabelTextView.setTypeface(TypefaceUtil.georgia);
				platzLabelTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,platzLabelTextView.getTextSize()));				
			} else {
				TextView pseudoHinweisTextView = (TextView) findViewById(R.id.pseudoHinweisText);
				pseudoHinweisTextView.setTypeface(TypefaceUtil.georgia);
				pseudoHinweisTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,pseudoHinweisTextView.getTextSize()));
				// Hint text comes as HTML from COMM_BLOCKED_TEXT and falls back to the built-in
				// PseudoHinweis string when absent or empty.
				String pseudoHinweisStr = extras.getString("COMM_BLOCKED_TEXT");
				if (pseudoHinweisStr == null || pseudoHinweisStr.equals("")) pseudoHinweisStr = getString(R.string.PseudoHinweis);
				pseudoHinweisTextView.setText(Html.fromHtml(pseudoHinweisStr));
			}
			
			TextView serverWartenTextView = (TextView) findViewById(R.id.serverWartenHinweis);
			serverWartenTextView.setTypeface(TypefaceUtil.georgia);
			serverWartenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,serverWartenTextView.getTextSize()));				

			// A pending storno or forward recorded in the database hides the QR code and the
			// action button and shows a waiting text; the storno check runs first, so it wins when
			// both flags are set.
			if (cultDb.isTicketStornoInit(fileName) == true) {
				serverWartenTextView.setText(getString(R.string.StornoWartenServer));
				qrImageView.setVisibility(View.INVISIBLE);
				weitergebenStornoButton.setVisibility(View.GONE);
			} else if (cultDb.isTicketWeiterInit(fileName) == true) {
				serverWartenTextView.setText(getString(R.string.WeiterWartenServer));
				qrImageView.setVisibility(View.INVISIBLE);
				weitergebenStornoButton.setVisibility(View.GONE);
			} else {
				serverWartenTextView.setVisibility(View.GONE);
			}

			// Options are requested right away so that stornoUntilUnix and transferPossible are
			// usually set by the time the action dialog opens.
			TicketOptionsTask tot = new TicketOptionsTask();
			tot.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
		
			LinearLayout hausLine = (LinearLayout) findViewById(R.id.hausLine);
			
			LinearLayout vorstellungRow = (LinearLayout) findViewById(R.id.vorstellungRow);
			
			LinearLayout bereichRow = (LinearLayout) findViewById(R.id.bereichRow);
			
			LinearLayout reiheRow = (LinearLayout) findViewById(R.id.reiheRow);
			
			LinearLayout nameRow = (LinearLayout) findViewById(R.id.nameRow);
			
	        // One progress dialog is reused for the contact wait, the storno and the forward; the
	        // tasks receive it as a parameter.
	        this.progress = new ProgressDialog(this);

	        // Restyles the dialog title and message each time it shows. The title view is found
	        // through the platform's "alertTitle" identifier, and a lookup failure is only logged.
	        progressShowListener = new DialogInterface.OnShowListener(){
	        	   @Override
	        	   public void onShow(DialogInterface dialogInterface) {
	        		    try {
		        	        int subViewId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
		        		    TextView subView = (TextView) ((AlertDialog)dialogInterface).findViewById(subViewId);
		        		    subView.setTypeface(TypefaceUtil.larsMono);
		        		    TextView subView2 = (TextView) ((AlertDialog)dialogInterface).findViewById(android.R.id.message);
		        		    subView2.setTypeface(TypefaceUtil.georgia);
		        		    subView2.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(mActivity,subView2.getTextSize())); 
	        		    } catch (Exception e) {
	        		    	CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
	        		    }
	        	   }
	        };		        
	        
	        progress.setOnShowListener(progressShowListener);

			// Binding here and again in onResumeOrStart is guarded by mIsBound, so the service is
			// bound only once.
			if (!mIsBound) {
				doBindService();
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the
				// ticket and its QR code cannot be captured from the screen.
				getWindow().setFlags(LayoutParams.FLAG_SECURE,LayoutParams.FLAG_SECURE);
			}	
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

    public void setAnimateBurg() {
        // Sets the static DrawerUtil flag to true.
        DrawerUtil.setAnimateBurg(true);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			switch(event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	            x1 = event.getX();
	            break;  
	        case MotionEvent.ACTION_UP:
	            x2 = event.getX();
	            float deltaX = x2 - x1;
	            if (Math.abs(deltaX) > MIN_DISTANCE)
	            {
	            	// Finger moving right to left (x1 > x2) opens the next ticket, and left to
	            	// right opens the previous one.
	            	if (x1 > x2)
	            	{
	            			showNextTicket();
	            	}
	            	else
	            	{
	                        showPreviousTicket();
	            	}
	            }
	            break;
	        }
	    } catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
	    }
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Opens the next ticket of the list as a new instance of this activity and finishes the
	 * current one, so only one ticket view stays on the back stack. At the end of the list only a
	 * notice is shown.
	 */
	public void showNextTicket() {
		try {
			String nextFileName = getNextFileName();
			if (nextFileName.equals("") == true) {
				OnClickListener dialogClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
					     burgDialog.dismiss();
					}
			    };
			    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), dialogClickListener, null, null);
			    burgDialog.show();
			    return;
			}
			
			Intent intent = new Intent(this, TicketanzeigeActivity.class);
			JSONObject passJson = null;
			File file = new File(getFilesDir().getAbsolutePath()+"/"+nextFileName);
			if (file.exists()) {
				// handleZipInput also overwrites the logo and background fields from the zip, so
				// those images are what makeExtras passes on; a missing file leaves passJson null.
				passJson = handleZipInput(nextFileName);
			}

			intent = TicketAnzeigeIntentExtras.makeExtras(intent, passJson, logo, background, nextFileName, CONNECTED_TICKET, connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Custom slide animation on API 16+; older devices use the default transition.
				startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left_right, R.anim.animation_left_right2).toBundle());
			} else {
				startActivity(intent);
			}
			finish();
			
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Mirror of showNextTicket for the entry before the current one, with the opposite slide
	 * animation.
	 */
	public void showPreviousTicket() {
		try {
			String prevFileName = getPreviousFileName();
			if (prevFileName.equals("") == true) {
				OnClickListener dialogClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
					     burgDialog.dismiss();
					}
			    };
			    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.KeinWeiteresTicket), getString(R.string.ok), dialogClickListener, null, null);
			    burgDialog.show();
			    return;
			}
			
			Intent intent = new Intent(this, TicketanzeigeActivity.class);
			JSONObject passJson = null;
			File file = new File(getFilesDir().getAbsolutePath()+"/"+prevFileName);
			if (file.exists()) {
				passJson = handleZipInput(prevFileName);
			}
			
			intent = TicketAnzeigeIntentExtras.makeExtras(intent, passJson, logo, background, prevFileName, CONNECTED_TICKET, connectedFileListTotal, haus, vorstellung, datum, uhrzeit, autor, ort, beschreibung, this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_right_left, R.anim.animation_right_left2).toBundle());
			} else {
				startActivity(intent);
			}
			finish();
			
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Takes the text after the current name and its pipe, up to the next pipe. In
	 * "a.pkpass|b.pkpass|c.pkpass" (length 26) with fileName "b.pkpass": pos 9, 9+8+1=18 < 26,
	 * substring(18) is "c.pkpass". For "c.pkpass": 18+9=27 is not < 26, so "" is returned.
	 */
	public String getNextFileName() {
		String nextFileName = "";
		
		try {
			int pos = connectedFileListTotal.indexOf(fileName);
			if ((pos + fileName.length() + 1) < connectedFileListTotal.length()) {
				nextFileName = connectedFileListTotal.substring(pos + fileName.length() + 1);
				int posPipe = nextFileName.indexOf("|");
				if (posPipe > 0) nextFileName = nextFileName.substring(0,posPipe);
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	    return nextFileName;	    
	}

	/**
	 * Takes the text before the pipe ahead of the current name, after the last earlier pipe. With
	 * "c.pkpass" in the list above: pos 18, substring(0,17) is "a.pkpass|b.pkpass", last pipe at
	 * 8, result "b.pkpass". The first entry (pos 0) yields "".
	 */
	public String getPreviousFileName() {
		String prevFileName = "";
		
		try {
			int pos = connectedFileListTotal.indexOf(fileName);
			if (pos > 0) {
				prevFileName = connectedFileListTotal.substring(0, pos - 1);
				int posPipe = prevFileName.lastIndexOf("|");
				if (posPipe > 0) prevFileName = prevFileName.substring(posPipe+1);
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	    return prevFileName;	    
	}

	/**
	 * Reads a stored ticket zip: "pass.json" becomes the returned JSON, while "logo.png" and
	 * "background.png" replace the logo and background fields as a side effect. Other entries are
	 * skipped, and on any error the JSON read so far (or null) is returned.
	 */
	public JSONObject handleZipInput(String zipFileName) {
		JSONObject passJson = null;
        try (FileInputStream fStream = openFileInput(zipFileName);
			ZipInputStream zStream = new ZipInputStream(fStream)) {
        	ZipEntry zEntry = null;

        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			boolean eofReached = false;
			
			while (!eofReached) {
				zEntry = zStream.getNextEntry();
				if (zEntry != null) {
					String zFileName = zEntry.getName();
					if (zFileName.equals("pass.json")) {
						byte[] dataR = new byte[1024];
						int len = 0;
						// read returns -1 at the end of the current entry, not at the end of the
						// archive. The bytes are decoded once, as UTF-8.
						while ((len = zStream.read(dataR, 0, 1024)) >= 0) {
			   				bytes.write(dataR, 0, len);
						}
						passJson = new JSONObject(bytes.toString("UTF-8"));
					} else if (zFileName.equals("logo.png")) {
						// decodeStream reads from the current entry of the zip stream; the next
						// getNextEntry call moves past whatever is left of it.
						logo = BitmapFactory.decodeStream(zStream);
					} else if (zFileName.equals("background.png")) {
						background = BitmapFactory.decodeStream(zStream);
					}
				} else {
					eofReached = true;
					break;
				}
			}
        } catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
        }	        

        return passJson;
	}

	/**
	 * Decides whether forwarding may start. Only card types P and Z are bound to the time window;
	 * for all others vorVorstBeginn stays true, and a failed time check also counts as allowed.
	 */
	protected void prepareForwardTicket() {
		try {
			MainActivity.doContactsBuilding(this);
			String ticketKartentyp = new CultDbHelper(this).getKartentypFromTicket(fileName);
			boolean vorVorstBeginn = true;
			// Bei diesen Kartentypen ist die Weitergabe nur bis 20 Minuten nach Vorstellungsbeginn möglich
			if (ticketKartentyp.equalsIgnoreCase("P") || ticketKartentyp.equalsIgnoreCase("Z")) {
				try {
					Calendar jetztCal = Calendar.getInstance();
					Calendar vorstCal = (Calendar) vorstBeginn.clone();
					vorstCal.add(Calendar.MINUTE,20);
					vorVorstBeginn = jetztCal.before(vorstCal);
				} catch (Exception e) {
					CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
					vorVorstBeginn = true;
				}
			}
			if (vorVorstBeginn) {
				// Reset before the confirmation step so a flag left over from an earlier forward
				// attempt does not carry over.
				userConfirmDone = false;
				showEinverstandenDialog();
			} else {
				OnClickListener dialogClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
					     burgDialog.dismiss();
					}
			    };
			    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.TicketWeiterZuSpaet), getString(R.string.ok), dialogClickListener, null, null);
			    burgDialog.show();
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Fills vorstBeginn from datum and uhrzeit. For example "3 Mai 2025" and "19:30" give 3 May
	 * 2025, 19:30:00. Months are matched by first letter, then by full text for M, A and J: "Mär"
	 * gives March, "Jän" January, and an unknown initial gives December.
	 */
	protected void getVorstBeginnFromDatum() {
		try {
			// datum hat die Form "Tag Monatskürzel Jahr"
			int posBlank = datum.indexOf(" ");
			// A missing blank makes posBlank -1 and substring throw; the catch logs and leaves
			// vorstBeginn with whatever fields were already set.
			vorstBeginn.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datum.substring(0, posBlank)));
			String remainder = datum.substring(posBlank + 1);
			posBlank = remainder.indexOf(" ");
			String monatStr = remainder.substring(0, posBlank);
			int monat;
			if (monatStr.startsWith("F")) {
				monat = Calendar.FEBRUARY;
			} else if (monatStr.startsWith("S")) {
				monat = Calendar.SEPTEMBER;
			} else if (monatStr.startsWith("O")) {
				monat = Calendar.OCTOBER;
			} else if (monatStr.startsWith("N")) {
				monat = Calendar.NOVEMBER;
			} else if (monatStr.startsWith("D")) {
				monat = Calendar.DECEMBER;
			} else if (monatStr.startsWith("M")) {
				monat = monatStr.equalsIgnoreCase("MAI") ? Calendar.MAY : Calendar.MARCH;
			} else if (monatStr.startsWith("A")) {
				monat = monatStr.equalsIgnoreCase("APR") ? Calendar.APRIL : Calendar.AUGUST;
			} else if (monatStr.startsWith("J")) {
				if (monatStr.equalsIgnoreCase("JUN")) monat = Calendar.JUNE;
				else if (monatStr.equalsIgnoreCase("JUL")) monat = Calendar.JULY;
				else monat = Calendar.JANUARY;
			} else {
				monat = Calendar.DECEMBER;
			}
			vorstBeginn.set(Calendar.MONTH, monat);
			vorstBeginn.set(Calendar.YEAR, Integer.parseInt(remainder.substring(posBlank + 1)));
			int posColon = uhrzeit.indexOf(":");
			vorstBeginn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(uhrzeit.substring(0, posColon)));
			vorstBeginn.set(Calendar.MINUTE, Integer.parseInt(uhrzeit.substring(posColon + 1)));
			vorstBeginn.set(Calendar.SECOND, 0);
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Hands the ticket data over to the back-side view and finishes this activity; returning from
	 * there relies on what that activity starts.
	 */
	public void showTicketBack() {
		Intent intent = new Intent(this, TicketanzeigeBackActivity.class);
		try {
			intent.putExtra("BACK", back);
			intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
			intent.putExtra("FILENAME", fileName);
			intent.putExtra("HAUS", haus);
			intent.putExtra("VORSTELLUNG", vorstellung);
			intent.putExtra("DATUM", datum);
			intent.putExtra("UHRZEIT", uhrzeit);
			intent.putExtra("AUTOR", autor);
			intent.putExtra("ORT", ort);
			intent.putExtra("BESCHREIBUNG", beschreibung);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Splits fileName at its underscores. For example "t_123_456_789.pkpass" gives gfSeq "123",
	 * vorstNum "456" and platzSeq "789". A missing separator throws inside the try, so the fields
	 * keep their old or partly updated values.
	 */
	protected void fillSeqs() {
		try {
		    int posBlank = fileName.indexOf("_");
		    String remainder = fileName.substring(posBlank + 1);
			posBlank = remainder.indexOf("_");
			gfSeq = remainder.substring(0, posBlank);
			remainder = remainder.substring(posBlank + 1);
			posBlank = remainder.indexOf("_");
			vorstNum = remainder.substring(0, posBlank);
			remainder = remainder.substring(posBlank + 1);
			posBlank = remainder.indexOf(".");
		    platzSeq = remainder.substring(0, posBlank);
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Records the forward as started before TransferTicketTask runs: the init flag makes a
	 * reopened view show the waiting text, and removing the ticket from the completed list takes
	 * it out of that set.
	 */
	protected void weitergeleitetInApp() {
		try {
			CultDbHelper cultDb = new CultDbHelper(this);
			cultDb.setTicketWeiterInit(fileName, true);
			cultDb.deleteCompletedTicket(fileName);
			CultLogger.addRecordToLog("weitergeleitetInApp gfSeq = "+gfSeq,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			if (stornierenTextView != null) {
				stornierenTextView.setVisibility(View.GONE);
			}
			if (weitergebenStornoButton != null) {
				weitergebenStornoButton.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Removes the forward marker file; the boolean from delete is ignored, so a missing file is
	 * not reported.
	 */
	protected void reqFwdFileLoeschen() {
		try {
			File dataFile = getFilesDir();
			File delFile = new File(dataFile.getAbsolutePath()+"/"+reqfwdName);
			delFile.delete();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Deletes the ticket file itself; the database entry is handled by the callers, which call
	 * fileLoeschen after updating it.
	 */
	protected void fileLoeschen() {
		try {
			File dataFile = getFilesDir();
			File delFile = new File(dataFile.getAbsolutePath()+"/"+fileName);
			delFile.delete();
			CultLogger.addRecordToLog("File gelöscht = ","INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
		} catch (Exception e) {
			CultLogger.addRecordToLog("Exception bei File löschen = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
		}
	}
	
	/**
	 * Appends a "forwarded to" note for this show and recipient to the ticket's stored info,
	 * separated by one space when older info exists.
	 */
	protected void addZusatzInfo() {
		try {
			CultDbHelper cultDb = new CultDbHelper(this);
			String alteZusatzInfo = cultDb.getTicketZusatzinfo(fileName);
			if (alteZusatzInfo.trim().equals("") == false) alteZusatzInfo += " ";
			alteZusatzInfo += String.format(getString(R.string.WeitergegebenAn), haus + " " + vorstellung, zielGiven + " " + zielFamiliy);
			cultDb.updateTicketInfo(fileName, alteZusatzInfo);
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Blocks the screen with a non-cancelable progress dialog while WaitContactListTask polls;
	 * that task dismisses it and opens the contact dialog.
	 */
	public void warteAufKontaktListe() {
		try {
	        progress.setTitle("");
	        progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ErstelleKontaktListe), mActivity));
	        progress.setIndeterminate(true);
	        progress.setCancelable(false);
	        progress.show();
	        
	        WaitContactListTask wct = new WaitContactListTask();
	        wct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });	        
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Goes straight on to confirmReady; the local click listener is not attached to any dialog
	 * here.
	 */
	public void showEinverstandenDialog() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	userConfirmDone = true;

			        	if (ContactsUtil.contactListReady == true) {
			        		showTargetDialog();
			        	} else {
			        		warteAufKontaktListe();
			        	}
			            
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            dialog.dismiss();
			            break;
			        }
			    }
			};

			confirmReady();	        
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * With the contact list ready, continues when it has names or READ_CONTACTS is granted,
	 * otherwise explains that forwarding is not possible. An unready list starts the wait instead.
	 * confirmDialog is dismissed last, even after an exception.
	 */
	public void confirmReady() {
		try {
			boolean readyConfirmed = true;
			
			if (ContactsUtil.contactListReady == true) {
				if (ContactsUtil.nameList.size() > 0 || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED)) {
					readyConfirmed = true;
				} else {
					readyConfirmed = false;
					showContactsNotAllowedDialog();
				}
			} else {
				readyConfirmed = false;
				warteAufKontaktListe();
			}
			if (readyConfirmed) showTargetDialog();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
		if (confirmDialog != null) confirmDialog.dismiss();
	}
	
	/**
	 * Shows a searchable list of contact names; picking one starts the forward for that contact.
	 * curList is a shallow copy, so filtering never changes ContactsUtil.nameList itself.
	 */
	public void showTargetDialog() {
		try {
			final ArrayList<String> curList = (ArrayList<String>) ContactsUtil.nameList.clone();
			AlertDialog.Builder builder;
		    builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.TicketWeiterUeberschrift));
		    
		    LayoutInflater inflater = this.getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.weiterleiten_ziel_dialog, null);
			TextView dsHinweisView = (TextView) dialogView.findViewById(R.id.dsHinweis);
			dsHinweisView.setTypeface(TypefaceUtil.georgia);
			dsHinweisView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,dsHinweisView.getTextSize()));				
		    
			final EditText searchText = (EditText) dialogView.findViewById(R.id.searchText);
			searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lupe, 0, 0, 0);
			searchText.getBackground().mutate().setColorFilter(MainActivity.burgfarbe, PorterDuff.Mode.SRC_ATOP);
			searchText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,searchText.getTextSize()));
			
			final ListView contactList =(ListView) dialogView.findViewById(R.id.contactList);
			
			OnClickListener cancelClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					targetDialog.dismiss();
				}
			};
			
		    final TextView cancelView = (TextView) dialogView.findViewById(R.id.cancelButton);
		    cancelView.setText(getString(R.string.abbrechen));
		    cancelView.setTextColor(ContextCompat.getColor(this, R.color.white));
		    cancelView.setBackgroundColor(MainActivity.burgfarbe);
		    cancelView.setTypeface(TypefaceUtil.larsMono); 
		    cancelView.setOnClickListener(cancelClickListener);
		    cancelView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,cancelView.getTextSize()));

			// Item clicks read curList by position, so the adapter must always be built on
			// curList; the filter below rebuilds both together.
			contactList.setAdapter(new TargetDialogAdapter(this, curList));
			contactList.setOnItemClickListener(new OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            	if (targetDialog != null) targetDialog.dismiss();
	            	String contactName = curList.get(position);
	            	handleTargetSelection(contactName);
	            }

	        });
		    
		    builder.setView(dialogView);
		    
		    searchText.addTextChangedListener(new TextWatcher() {
		        public void afterTextChanged(Editable s) {}

		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        }

		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
	        		// The magnifier icon is removed on the first text change and is not restored.
	        		searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		                // Each change rebuilds curList from the full list: a name is kept when it
		                // is at least as long as the typed text and contains the trimmed query,
		                // ignoring case. For example "an" keeps "Anna" and "Johann".
		                final int textlength = searchText.getText().length();
		                curList.clear();
		                for (int i = 0; i < ContactsUtil.nameList.size(); i++) {
		            		String name = ContactsUtil.nameList.get(i);
		                    if (textlength <= name.length()) {
		                        if(name.toLowerCase().contains(searchText.getText().toString().toLowerCase().trim())) {
		                            curList.add(name);
		                        }
		                    }
		                }
						contactList.setAdapter(new TargetDialogAdapter(TicketanzeigeActivity.this, curList));
		        }
		    });
			targetDialog = builder.create();
		    targetDialog.show();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	public void showContactsNotAllowedDialog() {
		try {
			OnClickListener dialogClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
				     burgDialog.dismiss();
				}
		    };
		    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.WeitergebenNichtMoeglich), getString(R.string.ok), dialogClickListener, null, null);
		    burgDialog.show();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}		
	}
	
	/**
	 * Copies the chosen contact's e-mail and phone lists and name parts from the ContactsUtil
	 * maps; missing name parts become "" so later concatenations and the reqfwd file do not
	 * contain "null".
	 */
	protected void handleTargetSelection(String contactName) {
		try {
            zielEmailList = ContactsUtil.nameToEmailList.get(contactName);
            zielMobilnrList = ContactsUtil.nameToPhoneList.get(contactName);
            zielFamiliy = ContactsUtil.nameToFamily.get(contactName);
            if (zielFamiliy == null) zielFamiliy = "";
            zielGiven = ContactsUtil.nameToGiven.get(contactName);
            if (zielGiven == null) zielGiven = "";
            requestForward();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Marker name is "reqfwd" plus fileName from its first underscore, e.g. "t_1_2_3.pkpass" gives
	 * "reqfwd_1_2_3.pkpass". Content is semicolon-separated fields, lists joined by pipes:
	 * "0664...|0676...;a@b;Family;Given;N".
	 */
	protected void writeReqfwdFile(String kassehinterlegen) {
		try {
			reqfwdName = "reqfwd" + fileName.substring(fileName.indexOf("_"));
			reqfwdName.replace(".pkpass", ".txt");
			
			String moblist = "";
			// Both lists must be non-null here; a null list throws into the catch and no marker is
			// written.
			for (String mNr : zielMobilnrList) {
				if (moblist.equals("") == false) moblist = moblist + "|";
				moblist = moblist + mNr;
			}
			String emaillist = "";
			for (String email : zielEmailList) {
				if (emaillist.equals("") == false) emaillist = emaillist + "|";
				emaillist = emaillist + email;
			}
			
			FileUtil.writeFile(getApplicationContext(), reqfwdName, moblist + ";" + emaillist + ";" + zielFamiliy + ";"+ zielGiven + ";" + kassehinterlegen);		
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Same naming as the forward marker with the prefix "reqstorno"; the file body is just the
	 * ticket file name.
	 */
	protected void writeReqStornoFile() {
		try {
			reqstornoName = "reqstorno" + fileName.substring(fileName.indexOf("_"));
			reqstornoName.replace(".pkpass", ".txt");
			FileUtil.writeFile(getApplicationContext(), reqstornoName, fileName);		
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Re-checks the deadline right before cancelling. Past it, the failure path of
	 * onStornoTaskCompleted runs with "to late"; otherwise the marker and the init flag are
	 * written first, so an interrupted request stays visible as pending.
	 */
	protected void stornoTicket() {
		try {		
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar until = new GregorianCalendar();
			// Deadline in seconds is turned into milliseconds, e.g. 1700000000 becomes
			// 1700000000000. stornoUntilUnix must be non-null, or unboxing throws into the catch.
			until.setTimeInMillis(stornoUntilUnix*1000);
		    // Changing the zone keeps the instant; it only makes field reads such as hour and day
		    // return GMT values.
		    until.setTimeZone(TimeZone.getTimeZone("GMT"));

		    if (DateUtil.isBefore(now, until) == false) {
		    	onStornoTaskCompleted("to late", fileName);
		    	return;
		    }
			writeReqStornoFile();

			CultDbHelper cultDb = new CultDbHelper(this);
			cultDb.setStornoInit(fileName, true);
			cultDb.deleteCompletedTicket(fileName);

			this.progress.setTitle("");
	        this.progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ticket_storno_durchfuehren),mActivity));
	        this.progress.setIndeterminate(true);
	        this.progress.setCancelable(false);
	        this.progress.show();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			// The task gets this activity as listener, the progress dialog and whether the ticket
			// was received from someone else; its result arrives in onStornoTaskCompleted.
			StornoTask ct = new StornoTask(this,this,fileName,this.gfSeq,this.vorstNum,this.platzSeq,this.progress,MainActivity.cookie,userAgentStr,getString(R.string.leitungUnterbrochen),getString(R.string.Gutschrift),prefs.getString("appId", "BurgtheaterAPP"), cultDb.isTicketErhalten(fileName));
	        ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });

	        if (weitergebenTextView != null) weitergebenTextView.setVisibility(View.GONE);
	        if (weitergebenStornoButton != null) weitergebenStornoButton.setVisibility(View.GONE);
	        
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * First step of a forward: shows the progress dialog, refreshes the sequence numbers from
	 * fileName and starts TransferCheckTask, whose answer arrives in onTransferCheckCompleted.
	 */
	protected void requestForward() {
		try {
			this.progress.setTitle("");
	        this.progress.setMessage(TextUtil.getSpannableStringBySizePref(getString(R.string.ticket_verschicken_durchfuehren),mActivity));
	        this.progress.setIndeterminate(true);
	        this.progress.setCancelable(false);
	        this.progress.show();
	        CultLogger.addRecordToLog("requestForward() vor fillSeqs gfSeq = "+this.gfSeq,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			fillSeqs();
	        CultLogger.addRecordToLog("requestForward() nach fillSeqs gfSeq = "+this.gfSeq,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			tct = new TransferCheckTask(this, gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList, zielGiven, zielFamiliy, this, progress, MainActivity.cookie, userAgentStr, getString(R.string.leitungUnterbrochen),prefs.getString("appId", "BurgtheaterAPP"));
	        tct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Handles the server check for a forward. "ok" sends the ticket at once. "anKassaHinterlegen"
	 * asks for the recipient's names before sending with the box-office flag set. Error 2016254
	 * removes the ticket locally. Any other answer is shown as HTML.
	 */
	@Override
	public void onTransferCheckCompleted(String ticketSysCheckDone, long errorNr) {
		try {
			apiAntwort = ticketSysCheckDone;
			tct = null;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	        if (apiAntwort.equals("ok")) {
					// The order is marker file, local init state, then the network task, so an
					// interrupted transfer leaves both the marker and the waiting state behind.
					writeReqfwdFile("N");
					weitergeleitetInApp();
					ttt = new TransferTicketTask(this, gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList, zielGiven, zielFamiliy, false, this, progress, fileName, MainActivity.cookie, userAgentStr, getString(R.string.leitungUnterbrochen),prefs.getString("appId", "BurgtheaterAPP"), PushService.appBase);
			        ttt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
					
			} else {
				// This branch returns early, so the generic answer dialog below is not shown; the
				// names typed in replace the contact's given and family names.
				if (apiAntwort.equals("anKassaHinterlegen")) {
					LayoutInflater inflater = this.getLayoutInflater();
					final View dialogView = inflater.inflate(R.layout.target_dialog, null);
					final EditText vornameText = (EditText) dialogView.findViewById(R.id.vornameText);
					final EditText nachnameText = (EditText) dialogView.findViewById(R.id.nachnameText);
					vornameText.setText(zielGiven);
					vornameText.setTypeface(TypefaceUtil.georgia);
					nachnameText.setText(zielFamiliy);
					nachnameText.setTypeface(TypefaceUtil.georgia);
					TextView vorNameLabelText = (TextView) dialogView.findViewById(R.id.vornameLabelText);
					vorNameLabelText.setTypeface(TypefaceUtil.georgia);
					TextView nachnameLabelText = (TextView) dialogView.findViewById(R.id.nachnameLabelText);
					nachnameLabelText.setTypeface(TypefaceUtil.georgia);
					
					OnClickListener okClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							zielGiven = vornameText.getText().toString();
							zielFamiliy = nachnameText.getText().toString();
							// Both names must contain non-blank text. Otherwise a separate
							// mandatory dialog opens on top, and this dialog stays open for a
							// correction.
							if (zielGiven.trim().equals("") || zielFamiliy.trim().equals("")) {
								showVorUndNachnameMandatory();
							} else {
								burgDialog.dismiss();

								writeReqfwdFile("J");
								weitergeleitetInApp();
						        ttt = new TransferTicketTask(mttclistener, gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList, zielGiven, zielFamiliy, true, mActivity, progress, fileName, MainActivity.cookie, userAgentStr, getString(R.string.leitungUnterbrochen),prefs.getString("appId", "BurgtheaterAPP"), PushService.appBase);
						        ttt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
							}
						}
				    };

					TextView okView = (TextView) dialogView.findViewById(R.id.okButton);
					okView.setText(getString(R.string.ok));
					okView.setTextColor(ContextCompat.getColor(this, R.color.white));
					okView.setBackgroundColor(MainActivity.burgfarbe);
					okView.setTypeface(TypefaceUtil.larsMono);
					okView.setOnClickListener(okClickListener);

					OnClickListener cancelClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							burgDialog.dismiss();
						}
				    };

					TextView cancelView = (TextView) dialogView.findViewById(R.id.cancelButton);
				    cancelView.setText(getString(R.string.abbrechen));
				    cancelView.setTextColor(ContextCompat.getColor(this, R.color.white));
				    cancelView.setBackgroundColor(MainActivity.burgfarbe);
				    cancelView.setTypeface(TypefaceUtil.larsMono);
				    cancelView.setOnClickListener(cancelClickListener);

				    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setView(dialogView);
				    String dialogStr = "";
				    // The message names the first e-mail address if any, else the first phone
				    // number, else uses the text without contact data.
				    if (zielEmailList.size() > 0) {
				    	dialogStr = String.format(getString(R.string.TicketKassaHinterlegen),getString(R.string.e_mailLabel)+" "+zielEmailList.get(0));
				    } else if (zielMobilnrList.size() > 0) {
				    	dialogStr = String.format(getString(R.string.TicketKassaHinterlegen),getString(R.string.mobilNrLabel)+" "+zielMobilnrList.get(0));
				    } else {
				    	dialogStr = getString(R.string.TicketKassaHinterlegenOhneDaten);
				    }
				    burgDialog = builder.setMessage(dialogStr).create();
				    // Neither an outside touch nor back closes this dialog, so it ends only
				    // through its ok or cancel button.
				    burgDialog.setCanceledOnTouchOutside(false);
				    burgDialog.setCancelable(false);
					burgDialog.show();
					// The message view can be looked up only after show(); a failed lookup keeps
					// the default font.
					try {
						((TextView)burgDialog.findViewById(android.R.id.message)).setTypeface(TypefaceUtil.georgia);
					} catch (Exception e) {}						
					return;
				} else if (errorNr == 2016254) {
					CultDbHelper cultDb = new CultDbHelper(this);
					cultDb.deleteCompletedTicket(fileName);
					cultDb.ticketIstWeitergeleitet(fileName);
					fileLoeschen();
					CultLogger.addRecordToLog("Ticket wegen Server Fehler "+errorNr+" gelöscht","INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
				}
				OnClickListener okClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						burgDialog.dismiss();
						if (errorNr == 2016254) finish();
					}
			    };
			    burgDialog = BurgAlertDialog.create(this, null, Html.fromHtml(apiAntwort), getString(R.string.ok), okClickListener, null, null);
			    burgDialog.show();
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Handles the final transfer answer. On "ok" the ticket is marked forwarded, its init flag
	 * cleared, the marker and ticket files deleted and the note added; closing the dialog
	 * finishes. Other answers except a lost connection roll the local state back.
	 */
	@Override
	public void onTransferTicketCompleted(String ticketsysTransferDone, String ticketSysBase, long errorNr) {
		 try {
			apiAntwort = ticketsysTransferDone;
			ttt = null;
			CultDbHelper cultDb = new CultDbHelper(this);
			CultLogger.addRecordToLog("onTransferTicketCompleted serverAntwort = "+apiAntwort,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
			
			if (apiAntwort.equals("ok")) {
				cultDb.ticketIstWeitergeleitet(fileName);
				cultDb.setTicketWeiterInit(fileName, false);
				reqFwdFileLoeschen();
				fileLoeschen();
				addZusatzInfo();

				OnClickListener okClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						burgDialog.dismiss();
						finish();
					}
			    };

			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						burgDialog.dismiss();
						finish();
					}
			    };
			    
			    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.ticketWeitergegeben), getString(R.string.ok), okClickListener, null, null, cancelListener);
			    burgDialog.show();
			} else {
				// A lost connection keeps the marker file and the init flag, so the ticket stays
				// pending, and closing the dialog finishes the activity; any other error restores
				// the ticket and shows the action button again.
				if (apiAntwort.equals(getString(R.string.leitungUnterbrochen)) == false) {
					reqFwdFileLoeschen();
					cultDb.setTicketWeiterInit(fileName, false);
					cultDb.addCompletedTicket(fileName);
					weitergebenStornoButton.setVisibility(View.VISIBLE);
				}
				
				OnClickListener okClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
					     burgDialog.dismiss();
							if (apiAntwort.equals(getString(R.string.leitungUnterbrochen))) {
								finish();
							}
					}
			    };

			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						 burgDialog.dismiss();
						if (apiAntwort.equals(getString(R.string.leitungUnterbrochen))) {
							finish();
						}
					}
			    };

			    burgDialog = BurgAlertDialog.create(this, null, Html.fromHtml(apiAntwort), getString(R.string.ok), okClickListener, null, null, cancelListener);
			    burgDialog.show();
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("onTransferTicketCompleted Exception e = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),this);
		}
	}

	/**
	 * Uses its own field so the name-entry dialog held in burgDialog stays open underneath.
	 */
	public void showVorUndNachnameMandatory() {
		try {
			OnClickListener dialogClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
				     mandatoryDialog.dismiss();
				}
		    };
		    mandatoryDialog = BurgAlertDialog.create(this, null, getString(R.string.VorUndNachnameAngeben), getString(R.string.ok), dialogClickListener, null, null);
		    mandatoryDialog.show();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}		
	}
	
	/**
	 * Called from TicketOptionsTask.onPostExecute on the main thread, so the view updates in
	 * prepareStornoBisText happen on the UI thread.
	 */
	public void handleTicketOptionsAntwort() {
			prepareStornoBisText();
	}

	/**
	 * Fills the action dialog from the options answer. A deadline still ahead gives a clickable
	 * storno text such as "14.3. 18.05" (minutes padded, day and hour not); 0 or -1 lie in the
	 * past, so storno is shown as impossible. The forward text then follows transferPossible.
	 */
	public void prepareStornoBisText() {
		try {
			String stornoBisText = "";
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar until = new GregorianCalendar();
			until.setTimeInMillis(stornoUntilUnix*1000);
		    until.setTimeZone(TimeZone.getTimeZone("GMT"));

		    boolean isBefore = DateUtil.isBefore(now, until);
		    
			if (isBefore) {
		    	int monat = until.get(Calendar.MONTH) + 1;
		    	int minute = until.get(Calendar.MINUTE);
				String stornoMinuten = ("" + minute);
				if (minute < 10) stornoMinuten = "0" + stornoMinuten;
		    	String stornoDatum = until.get(Calendar.DAY_OF_MONTH) + "." + monat + ". " + until.get(Calendar.HOUR_OF_DAY) + "." + stornoMinuten;
				stornoBisText = String.format(getString(R.string.StornoBis), stornoDatum);
			    if (stornierenTextView != null) {
			    	stornierenTextView.setText(stornoBisText);
			    	stornierenTextView.setBackgroundColor(MainActivity.burgfarbe);
			    	stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
			        // Tapping closes the action dialog and opens the storno confirmation;
			        // weitergebenStornoDialog is set whenever stornierenTextView exists.
			        stornierenTextView.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	weitergebenStornoDialog.dismiss();
			            	prepareStornoTicket();
			            }
			        });
			        stornierenTextView.setVisibility(View.VISIBLE);
				}
				// The main button's label reflects whether storno is still possible.
				weitergebenStornoButton.setText(getString(R.string.WeitergebenStornieren));
			} else {
			    if (stornierenTextView != null) {
			    	stornierenTextView.setVisibility(View.VISIBLE);
			    	stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
			        stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));
				}
				weitergebenStornoButton.setText(getString(R.string.WeitergebenEtc));
			}
			
		    if (weitergebenTextView != null) {
		    	if (transferPossible != null && transferPossible) {
			        weitergebenTextView.setText(getString(R.string.TicketWeitergeben));
		        	weitergebenTextView.setBackgroundColor(MainActivity.burgfarbe);
			    	weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
			        weitergebenTextView.setVisibility(View.VISIBLE);
		    	} else {
			        weitergebenTextView.setVisibility(View.GONE);
		    	}
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Builds the storno confirmation when a network connection exists. The refund text depends on
	 * the ticket: a received ticket gets the buyer text; payment code 80 the account text with
	 * price; 5 the subscription text; any other the card text. Yes runs stornoTicket.
	 */
	protected void prepareStornoTicket() {
		try {
			if (NetworkUtil.isConnectionAvailable(this) == true) {
		        String platzStr = bauePlatzName();
		        String stornoPlatzText = String.format(getString(R.string.TicketStornierenMessage), platzStr, vorstellung + " " + datumAnzeige + " " + haus);
		        CultDbHelper cultDb = new CultDbHelper(this);
		        // Payment code of the invoice that belongs to this ticket; a null code makes the
		        // comparisons below throw into the catch.
		        Integer zahlartKz = cultDb.getZahlartKzFromRechnung(cultDb.getRechnungfileForTicket(fileName));
		        
				NumberFormat tpNumberFormat = NumberFormat.getCurrencyInstance();
				String preisStr = tpNumberFormat.format(cultDb.getKartenpreisFromTicket(fileName));
		        String kaufpreisText;
		        if (cultDb.isTicketErhalten(fileName) == true) {
		        	kaufpreisText = getString(R.string.stornierteWirdKaeufer);
		        } else {
			        if (zahlartKz == 80) {
			        	kaufpreisText = String.format(getString(R.string.KaufpreisKontoGutgeschrieben), preisStr);
			        } else if (zahlartKz == 5) {
			        	kaufpreisText = getString(R.string.WahlaboGutgeschrieben);
			        } else {
			        	kaufpreisText = String.format(getString(R.string.KaufpreisKreditkarteGutgeschrieben), preisStr);
			        }
		        }
		        
				OnClickListener yesClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmStornoDialog.dismiss();

						stornoTicket();
					}
			    };
			    OnClickListener noClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmStornoDialog.dismiss();
					}
			    };

			    confirmStornoDialog = BurgAlertDialog.create(this, getString(R.string.TicketStornierenUeberschrift), stornoPlatzText + "\n" + kaufpreisText, getString(R.string.ja), yesClickListener, getString(R.string.nein), noClickListener, null, false, true);
			    confirmStornoDialog.show();
			    		
		        return;
			}
				
			OnClickListener dialogClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
				     burgDialog.dismiss();
				}
		    };

		    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.StornierenNichtMoeglich), getString(R.string.ok), dialogClickListener, null, null);
		    burgDialog.show();

		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Builds the action dialog from the ticket_aktionen_dialog layout. The forward and storno
	 * views are stored in fields so prepareStornoBisText can update them later when the options
	 * answer arrives while the dialog is open.
	 */
	protected void showWeitergebenStornoDialog() {
		try {
			AlertDialog.Builder builder;
		    builder = new AlertDialog.Builder(this);
		    builder.setCancelable(true);

		    LayoutInflater inflater = this.getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.ticket_aktionen_dialog, null);

	    	final TextView closeTextView = (TextView) dialogView.findViewById(R.id.closeX);
	    	closeTextView.setTypeface(TypefaceUtil.helveticaBold);
	    	closeTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,closeTextView.getTextSize()));				
	    	closeTextView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	weitergebenStornoDialog.dismiss();
	            }
	        });

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

	        weitergebenTextView = (TextView) dialogView.findViewById(R.id.ticketWeitergebenTextView);
	        weitergebenTextView.setTypeface(TypefaceUtil.larsMono);
	    	// With the WartungAktiv preference set, the forward text shows a maintenance note and
	    	// gets no click listener.
	    	if (prefs.getBoolean("WartungAktiv", false) == true) {
	        	weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
	        	weitergebenTextView.setText(getString(R.string.WeitergebenWartung));
	        } else {
		        weitergebenTextView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	weitergebenStornoDialog.dismiss();
		    	        prepareForwardTicket();	
		            }
		        });
		        weitergebenTextView.setBackgroundColor(MainActivity.burgfarbe);
	        }
	        weitergebenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitergebenTextView.getTextSize()));				

	        TextView weitereTicketsTextView = (TextView) dialogView.findViewById(R.id.weitereTicketsTextView);
	        weitereTicketsTextView.setTypeface(TypefaceUtil.larsMono);
	        weitereTicketsTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,weitereTicketsTextView.getTextSize()));				

	        weitereTicketsTextView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent i = new Intent(TicketanzeigeActivity.this, MainActivity.class);
	            	i.putExtra("AKTION", "vorstDetails");
        	        // vorstNum is needed for the details request; fillSeqs fills it from fileName
        	        // if it is still empty.
        	        if (vorstNum.equals("")) {
        	        	fillSeqs();
        	        }
	            	i.putExtra("VORST_NUM", vorstNum);
	            	String jahrStr 	= Integer.toString(vorstBeginn.get(Calendar.YEAR));
	            	String monatStr = Integer.toString(1 + vorstBeginn.get(Calendar.MONTH));
	            	// Month key is month and year joined by an underscore, e.g. "3_2025" for March
	            	// 2025, looked up in MainFilter.monatJahrNameMap.
	            	i.putExtra("DATUM", MainFilter.monatJahrNameMap.get(monatStr+"_"+jahrStr));
	            	DrawerUtil.mainAktion = "vorstDetails";
	            	startActivity(i);
	            	weitergebenStornoDialog.dismiss();
	            }
	        });
	        weitereTicketsTextView.setBackgroundColor(MainActivity.burgfarbe);
	        weitereTicketsTextView.setVisibility(View.GONE);

	        Calendar jetztCal = Calendar.getInstance();
			Calendar vorstCal = (Calendar) vorstBeginn.clone();
			vorstCal.add(Calendar.MINUTE,20);
			
			// Same 20-minute window as the button: past it the forward option is hidden and
			// transferPossible is forced to false for the rest of this instance.
			if (jetztCal.before(vorstCal) == false) {
				weitergebenTextView.setVisibility(View.GONE);
				transferPossible = false;
				weitereTicketsTextView.setVisibility(View.GONE);
			}				

	        stornierenTextView = (TextView) dialogView.findViewById(R.id.stornoBisTextView);
	        stornierenTextView.setTypeface(TypefaceUtil.larsMono);
	        stornierenTextView.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this,stornierenTextView.getTextSize()));				

	        // A deadline of 0 or more means the options answer is in. Null or -1 (request running
	        // or empty answer) shows "being checked" and starts another TicketOptionsTask, which
	        // updates these views on completion.
	        if (stornoUntilUnix != null && stornoUntilUnix>=0) {
		        prepareStornoBisText();
	        } else {
		        stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
	        	if (prefs.getBoolean("WartungAktiv", false) == true) {
		        	stornierenTextView.setText(getString(R.string.StornoWartung));
	        	} else {
		        	stornierenTextView.setText(getString(R.string.StornomoeglichkeitWirdGeprueft));
		    		
			    	TicketOptionsTask tot = new TicketOptionsTask();
			    	tot.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
	        	}
	        }

	        // Null means no answer yet: the forward view is shown neutral, white with black text,
	        // until prepareStornoBisText recolours it.
	        if (transferPossible != null) {
	        	if (transferPossible == false) {
	        		weitergebenTextView.setVisibility(View.GONE);
	        	} 
	        } else {
		        weitergebenTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
	        	weitergebenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
	        	if (prefs.getBoolean("WartungAktiv", false) == true) {
		        	weitergebenTextView.setText(getString(R.string.WeitergebenWartung));
	        	} else {
		        	weitergebenTextView.setText(getString(R.string.WeitergebenmoeglichWirdGeprueft));
	        	}
	        }

		    builder.setView(dialogView);
		    weitergebenStornoDialog = builder.create();
		    weitergebenStornoDialog.show();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	protected void showVorstellungBegonnenHinweis() {
		try {
			OnClickListener dialogClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
				     burgDialog.dismiss();
				}
		    };

		    burgDialog = BurgAlertDialog.create(this, null, getString(R.string.VorstellungBereitsBegonnen), getString(R.string.ok), dialogClickListener, null, null);
		    burgDialog.show();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
       public boolean onOptionsItemSelected(MenuItem item) {
    	try {
            switch(item.getItemId()){
            case R.id.ticketWeitergabe:
            	prepareForwardTicket();
                break;
            }
    	} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
    	}
    	return super.onOptionsItemSelected(item);
    }
	
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
		    if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        switch (keyCode) {   
		        case KeyEvent.KEYCODE_BACK:
					// Back from a ticket opened via a notification starts the ticket list instead
					// of finishing; in both cases the key is consumed and super is not called.
					if (caller.equalsIgnoreCase("notification")) {
						Intent intent = new Intent(this, TicketlisteActivity.class);
						intent.putExtra("CALLER", "ticketanzeige");
						startActivity(intent);
					} else {
						TicketanzeigeActivity.this.finish();
					}
		            return true;
		        }
		    }
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	    return super.onKeyDown(keyCode, event);   
	}
	

	/**
	 * Reads a text file from the files dir line by line, adding "\n" after each line with the
	 * platform's default charset. Any file or read error returns "".
	 */
	public String readTicketIntern(String buyoutFileName) {
		try (FileInputStream fIn = openFileInput(buyoutFileName)) {
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (FileNotFoundException e1) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		} catch (IOException e) {
			return "";
		}
	}
	
	/**
	 * Short seat text from area plus the box, row and seat parts that are set, e.g. area
	 * "Parkett", row "5", seat "12" gives "Parkett R 5 P 12". It is used in the storno message and
	 * as title of the enlarged QR view.
	 */
	public String bauePlatzName() {
		String platzStr = "";
		try {
	        platzStr = bereich;
			if (loge.equals("") == false) platzStr += " L " + loge;
			if (reihe.equals("") == false) platzStr += " R " + reihe;
			if (platz.equals("") == false) platzStr += " P " + platz;
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
		return platzStr;
	}
	
	/**
	 * Fetches the ticket options off the main thread and stores them in activity fields;
	 * onPostExecute then refreshes the action dialog views on the main thread.
	 */
	private class TicketOptionsTask extends AsyncTask<String, Void, String> {
	    public TicketOptionsTask() {
	        super();
	    }
	    
		@Override
		protected String doInBackground(String... arg0) {
	    	try {
		    	fillSeqs();
		    	stornoUntilUnix = -1L;
		    	// Without all three sequence numbers no request is sent, and 0 marks storno as not
		    	// possible.
		    	if (gfSeq.equals("") || vorstNum.equals("") || platzSeq.equals("")) {
			    	stornoUntilUnix = 0L;
		    	} else {
				    String appBase = PushService.appBase;
				    String httpsAppBase = appBase+"app_api/";
				    String ticketOptionsUrl = httpsAppBase + "get_ticket_options_v2.mc?gf_seq=" + gfSeq + "&vorst_num=" + vorstNum + "&platz_seq_num=" + platzSeq;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
					// Query carries the three sequence numbers plus customer number, user code and
					// app id; the session cookie and user agent go to ApiUtils.makeApiCall.
					String taskAntwort = ApiUtils.makeApiCall(ticketOptionsUrl + "&kunden_num" + "=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode + "&app_id=" + prefs.getString("appId", "BurgtheaterAPP"), MainActivity.cookie, userAgentStr, mActivity);
					
					// An empty or null answer leaves stornoUntilUnix at -1 and the Boolean flags
					// unchanged.
					if (taskAntwort != null && taskAntwort.length() >0) {
						try {
							JSONObject json = new JSONObject(taskAntwort);
							JSONObject ticketOptionsObj = json.getJSONObject("ticket_options");
							// Only the presence of storno_possible is tested; the deadline comes
							// from storno_possible_until, defaulting to 0. Missing
							// transfer_possible counts as allowed, missing commission keys as not
							// allowed.
							if (ticketOptionsObj.has("storno_possible")) {
								stornoUntilUnix = JSONUtil.getLong(ticketOptionsObj,"storno_possible_until",0);
							} else {
								stornoUntilUnix = 0L;
							}
							if (ticketOptionsObj.has("transfer_possible")) {
								int antwortInt = JSONUtil.getInt(ticketOptionsObj, "transfer_possible",0);
								transferPossible = (antwortInt == 1);
							} else {
								transferPossible = true;
							}
							if (ticketOptionsObj.has("commission_possible")) {
								int antwortInt = JSONUtil.getInt(ticketOptionsObj, "commission_possible",0);
								commissionPossible = (antwortInt == 1);
							} else {
								commissionPossible = false;
							}
							if (ticketOptionsObj.has("invalidate_commission")) {
								int antwortInt = JSONUtil.getInt(ticketOptionsObj, "invalidate_commission",0);
								commissionCancelable = (antwortInt == 1);
							} else {
								commissionCancelable = false;
							}
						} catch (JSONException e) {
							stornoUntilUnix = 0L;
							apiAntwort = getString(R.string.leitungUnterbrochen);
							transferPossible = false;
							commissionPossible = false;
							commissionCancelable = false;
						}
					}
		    	}
			} catch (Exception e) {
	            CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
				apiAntwort = getString(R.string.leitungUnterbrochen);
			}
			return "";
		}

        @Override
        protected void onPostExecute(String taskAntwort) {
            super.onPostExecute(taskAntwort);
            handleTicketOptionsAntwort();
        }
	}

	/**
	 * Opens the enlarged QR view with all data needed to return to this ticket, including the
	 * price as a Double extra, and finishes this activity.
	 */
	public void zeigeQRGross() {
		Intent intent = new Intent(this, TicketQRAnzeigeActivity.class);
		try {
			String platzName = bauePlatzName();

			intent.putExtra("BARCODE", barcode);
			intent.putExtra("TITLE", platzName);
			intent.putExtra("CONNECTED_FILES_TOTAL", connectedFileListTotal);
			intent.putExtra("FILENAME", fileName);
			intent.putExtra("HAUS", haus);
			intent.putExtra("VORSTELLUNG", vorstellung);
			intent.putExtra("DATUM", datum);
			intent.putExtra("UHRZEIT", uhrzeit);
			intent.putExtra("AUTOR", autor);
			intent.putExtra("ORT", ort);
			intent.putExtra("BESCHREIBUNG", beschreibung);
			intent.putExtra("PREIS", preis);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Does nothing in the background; its only effect is running confirmReady on the main thread
	 * after the task completes.
	 */
	private class WaitConfirmTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... params) {
			return "";
		}
		
		@Override
		protected void onPostExecute(String taskAntwort) {
			super.onPostExecute(taskAntwort);
			confirmReady();
		}        
	}
	
	/**
	 * Polls ContactsUtil.contactListReady every 100 ms on a pool thread, ignoring interrupts. On
	 * the main thread it then closes the progress dialog and opens the contact picker.
	 */
	private class WaitContactListTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... params) {
			while (!ContactsUtil.contactListReady) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String taskAntwort) {
			super.onPostExecute(taskAntwort);
			if (progress != null) progress.dismiss();
			showTargetDialog();
		}        
	}
	
	   /**
	    * Removes one exact name from the pipe list. With "a|b|c": removing "b" gives "a" + "|c" =
	    * "a|c"; removing "a" gives "|b|c" with the leading pipe cut to "b|c"; removing "c" gives
	    * "a|b". A name not present leaves the list unchanged.
	    */
	   public void removeFileFromConnectedList(String fileToRemove) {
		   try {
			   String connectedListRest = connectedFileListTotal;
			   String connectedListResult = connectedListRest;
			   int posPipe = connectedFileListTotal.indexOf("|",0);
			   int posPipeStart = 0;
			   boolean found = false;
			   
			   // connectedListRest loses one segment per miss, so the loop ends after at most as
			   // many passes as there are entries.
			   while (found == false && connectedListRest.equals("") == false) {
				   if (posPipe > 0) {
					   found = fileToRemove.equals(connectedFileListTotal.substring(posPipeStart, posPipe));
				   } else {
					   found = fileToRemove.equals(connectedFileListTotal.substring(posPipeStart));
				   }
				   if (found == true) {
					   connectedListResult="";
					   if (posPipeStart > 0) connectedListResult = connectedFileListTotal.substring(0, posPipeStart - 1);
					   if (posPipe > 0) {
						   connectedListResult += connectedFileListTotal.substring(posPipe);
						   if (connectedListResult.startsWith("|")) connectedListResult = connectedListResult.substring(1);
					   } 
					   connectedFileListTotal = connectedListResult;
				   } else {
					   posPipeStart = posPipe + 1;
					   posPipe = connectedFileListTotal.indexOf("|", posPipeStart);
					   int posPipeRest = connectedListRest.indexOf("|");
					   if (posPipeRest > 0) {
						   connectedListRest = connectedListRest.substring(posPipeRest + 1);
					   } else {
						   connectedListRest="";
					   }
				   }
			   }
		   } catch (Exception e) {
			   CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		   }
	   }
	   
	   /**
	    * True when a pipe follows the current name: in "a|b|c", "b" yields "b|c" and true, while
	    * "c" yields "c" and false. A name not in the list makes substring(-1) throw, so false.
	    */
	   public boolean hasNextTicket() {
		   boolean nextAvailable = false;
		   
		   try {
			   int pos = connectedFileListTotal.indexOf(fileName);
			   String connectedFileListEnd = connectedFileListTotal.substring(pos);
			   int posPipe = connectedFileListEnd.indexOf("|");
			   if (posPipe > 0) nextAvailable = true;
		   } catch (Exception e) {
			   CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		   }
		   return nextAvailable;
	   }
	   
	   /**
	    * True when the current name is not at the start of the list; a missing name gives -1 and
	    * false.
	    */
	   public boolean hasPreviousTicket() {
		   boolean previousAvailable = false;
		   
		   try {
			   int pos = connectedFileListTotal.indexOf(fileName);
			   if (pos > 0) previousAvailable = true;
		   } catch (Exception e) {
			   CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		   }
		   return previousAvailable;
	   }

	/**
	 * Handles the storno answer. "ok" marks the ticket cancelled, clears the init flag and deletes
	 * marker and ticket file. A lost connection keeps the pending state. Any other answer,
	 * including "to late" from stornoTicket, clears the flag, deletes the marker and restores the
	 * ticket.
	 */
	@Override
	public void onStornoTaskCompleted(String ticketStornoDone, String serverId) {
		try {
			String resultText;
			CultDbHelper cultDb = new CultDbHelper(this);
			if (ticketStornoDone.equals("ok")) {
				cultDb.stornoTicket(fileName);
				cultDb.setStornoInit(fileName, false);
				deleteFile(reqstornoName);
				fileLoeschen();
				resultText = getString(R.string.TicketWurdeStorniert);
			} else {
				if (ticketStornoDone.equals(getString(R.string.leitungUnterbrochen))) {
					resultText = getString(R.string.leitungUnterbrochen);
				} else {
					cultDb.setStornoInit(fileName, false);
					deleteFile(reqstornoName);
					cultDb.addCompletedTicket(fileName);
					resultText = getString(R.string.StornoNichtMehrMoeglich);
				}
			}
			OnClickListener okClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					finishStornoAntwortDialog(ticketStornoDone);
				}
		    };
		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishStornoAntwortDialog(ticketStornoDone);
				}
		    };
		    // Ok, the neutral slot and cancel all lead to finishStornoAntwortDialog, so every way
		    // of closing the dialog runs the follow-up.
		    stornoAntwortDialog = BurgAlertDialog.create(this, resultText, null, getString(R.string.ok), okClickListener, null, okClickListener, cancelListener);
		    stornoAntwortDialog.show();

		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * After a successful storno the calendar follow-up decides when to finish; otherwise the
	 * storno text and button are reset, and only a lost connection finishes the activity.
	 */
	protected void finishStornoAntwortDialog(String ticketStornoDone) {
		try {
			if (ticketStornoDone.equals("ok")) {
				stornoAntwortDialog.dismiss();
				checkCalendarEntryAfterStorno();
			} else {
				if (stornierenTextView != null) {
					stornierenTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
        			stornierenTextView.setText(getString(R.string.stornoNichtMoeglich));
					weitergebenStornoButton.setVisibility(View.VISIBLE);
				}
				stornoAntwortDialog.dismiss();				
				if (ticketStornoDone.equals(getString(R.string.leitungUnterbrochen))) {
					finish();
				}
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * Finishes at once only when writing to the calendar is denied while reading is granted.
	 * Otherwise, if no other ticket of the same show remains, deleteVorstCalendarEntry runs, which
	 * also finishes.
	 */
	protected void checkCalendarEntryAfterStorno() {
		try {
			int hasWriteCalendar = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
			int hasReadCalendar = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
			
			if (hasWriteCalendar != PackageManager.PERMISSION_GRANTED && hasReadCalendar == PackageManager.PERMISSION_GRANTED) {
				finish();
			} else {
				if (vorstHasMoreTickets() == false) {
					deleteVorstCalendarEntry();
				} else {
					finish();
				}
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}

	/**
	 * True when the files dir still has a ".pkpass" file whose name contains vorstNum after its
	 * first character. It is called after fileLoeschen, so the cancelled ticket itself no longer
	 * counts.
	 */
	protected boolean vorstHasMoreTickets() {
		boolean hasMoreTickets = false;
		
		FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	// Example: vorstNum "456" matches "t_123_456_789.pkpass". An empty vorstNum gives
	        	// indexOf 0, which is not > 0, so no file matches.
	        	if (name.length() > 6 && name.toLowerCase().endsWith(".pkpass") && name.indexOf(vorstNum)>0) return true;
	        	return false;
	        }
	    };
	        
		File dir = getFilesDir();
	    String fileNames[] = dir.list(filter);
	    
	    if (fileNames.length > 0) {
	    	hasMoreTickets = true;
	    }

		return hasMoreTickets;
	}

	/**
	 * Looks up calendar events of this show between its start and six hours later in every
	 * calendar chosen in kalender_wahl_list. "immer" (the default) deletes them all, "nie" skips
	 * the lookup, and any other value asks first. Each path ends by finishing the activity.
	 */
	protected void deleteVorstCalendarEntry() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String carryCal = prefs.getString("pref_kalender","immer");
			
			if (carryCal.equals("nie") == false) {
				GregorianCalendar vorstEnde = (GregorianCalendar) vorstBeginn.clone();
				vorstEnde.add(Calendar.HOUR_OF_DAY, 6);
				
				Set<String> kalenderWahlIdList = prefs.getStringSet("kalender_wahl_list", new HashSet<String>());
				Iterator<String> kalenderIdsIterator = kalenderWahlIdList.iterator();
				ArrayList<Integer> eventIdList = new ArrayList<Integer>();
				while (kalenderIdsIterator.hasNext()) {
					String kalenderId = kalenderIdsIterator.next();
					ArrayList<Integer> calendarEventIdList = CalendarUtil.vorstIsInCalendar(this, vorstBeginn, vorstEnde, vorstellung, kalenderId);
					if (calendarEventIdList.size() > 0) eventIdList.addAll(calendarEventIdList);
				}
				if (eventIdList.size() > 0) {
					if (carryCal.equals("immer")) {
						for (int i=0; i<eventIdList.size(); i++) {
							CalendarUtil.deleteCalendarEntry(this, eventIdList.get(i));
						}
						finish();
					} else {
						askUserForDelete(eventIdList);
					}
				} else {
					finish();
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * Deletes the given calendar events only when the user confirms; both answers close the dialog
	 * and finish the activity.
	 */
	public void askUserForDelete(final ArrayList<Integer> eventIdList) {
		try {
			OnClickListener yesClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i=0; i<eventIdList.size(); i++) {
						CalendarUtil.deleteCalendarEntry(TicketanzeigeActivity.this, eventIdList.get(i));
					}
					calDelDialog.dismiss();
					finish();
				}
		    };
		    OnClickListener noClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					calDelDialog.dismiss();
					finish();
				}
		    };

		    calDelDialog = BurgAlertDialog.create(this, null, getString(R.string.KalenderEintragLoeschenFrage), getString(R.string.ja), yesClickListener, getString(R.string.nein), noClickListener);
		    calDelDialog.show();

		} catch (Exception e) {
			CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
		}
	}
	
	/**
	 * BIND_AUTO_CREATE starts PushService if it is not running; mIsBound is set right after the
	 * request, before onServiceConnected arrives.
	 */
	void doBindService() {
	    bindService(new Intent(this, PushService.class), this.mConnection, Context.BIND_AUTO_CREATE);
	    this.mIsBound = true;
	}
	
	void doUnbindService() {
	    // Guarded so unbindService is never called without a matching bind.
	    if (this.mIsBound) {
	        unbindService(this.mConnection);
	        this.mIsBound = false;
	    }
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A normal start runs both onStart and onResume, so onResumeOrStart runs twice; its steps
    	// are repeatable because binding is guarded by mIsBound.
    	onResumeOrStart();
    }

    @Override
    public void onStart() {
        super.onStart();
        onResumeOrStart();
    }

    /**
     * Re-binds if needed, re-hides the arrows whose neighbour is missing and refreshes the user
     * name. loggedIn is only ever set to true here, never back to false.
     */
    public void onResumeOrStart() {
    	try {
    		if(!this.mIsBound) {
    			this.doBindService();
    		}
    		getNextFileName();
    		getPreviousFileName();
			if (hasNextTicket() == false) imageRight.setVisibility(View.INVISIBLE);
			if (hasPreviousTicket() == false) imageLeft.setVisibility(View.INVISIBLE);
			
    		UserUtils.readVorNachName(this);
    		if (UserUtils.nachname != null && !UserUtils.nachname.equals("")) DrawerUtil.loggedIn = true;
    	} catch (Exception e) {
    		CultLogger.addRecordToLog("Ticket ANZEIGE Exception = "+e,"INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(),Thread.currentThread().getStackTrace()[2].getLineNumber(),mActivity);
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

    /**
     * Stops a running fingerprint authentication and closes whichever dialog fingabdruckDialog
     * currently holds.
     */
    protected void handleAuthCancel(CancellationSignal cancelSignal) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cancelSignal.cancel();
            }
            fingerabdruckDialog.dismiss();
        } catch (Exception e) {
            CultLogger.addRecordToLog("Ticket Anzeige Exception = "+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
        }
    }

    /**
     * Builds the fingerprint result listener around the shared signal. Success cancels the signal,
     * closes the prompt and opens the action dialog. A failure other than
     * FINGERPRINT_ERROR_CANCELED cancels and shows an error dialog; that code arrives after our
     * own cancel and is ignored.
     */
    public FingerprintAuth.FingerprintAuthReadyListener getFarListener(final CancellationSignal cancelSignalIn) {
        return new FingerprintAuth.FingerprintAuthReadyListener() {
            @Override
            public void onFinished(boolean success, int errorCode, String fehlerText) {
                try {
                    CancellationSignal cancelSignal = cancelSignalIn;

                    if (success == false) {
                        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                cancelSignal.cancel();
                            }
                            fingerabdruckDialog.dismiss();

                            OnClickListener dialogClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fingerabdruckDialog.dismiss();
                                }
                            };

                            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    fingerabdruckDialog.dismiss();
                                }
                            };

                            // An empty error text from the auth helper is replaced by the generic
                            // failure message.
                            if (fehlerText.equals("")) fehlerText = mActivity.getString(R.string.IdentifizierungFehlgeschlagen);
                            // The error dialog reuses the fingerabdruckDialog field, so
                            // handleAuthCancel and the dismiss calls always act on whichever
                            // dialog is currently shown.
                            fingerabdruckDialog = BurgAlertDialog.create(mActivity, null, fehlerText, null, null, getString(R.string.abbrechen), dialogClickListener, cancelListener, true, true);
                            fingerabdruckDialog.show();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            cancelSignal.cancel();
                        }
                        fingerabdruckDialog.dismiss();
                        showWeitergebenStornoDialog();
                    }
                } catch (Exception e) {
                    CultLogger.addRecordToLog("Ticket Anzeige Exception = "+e, "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), mActivity);
                }
            }
        };
    }

    /**
     * Picks a built-in background from the first four letters of the lower-cased house name, e.g.
     * a name starting "Kasi" gives "kasi". Unknown prefixes use the blocked default in both
     * variants, and a name shorter than four characters throws.
     */
    protected Bitmap getBackground(boolean istPseudo) {
    	String backgroundHaus = haus.toLowerCase().substring(0,4);
    	Bitmap background = null;
    	
    	if (istPseudo) {
    		switch (backgroundHaus) {
    		case "burg":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_burg_blocked);
    			break;
    		case "kasi":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_kasi_blocked);
    			break;
    		case "akad":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_akad_blocked);
    			break;
    		case "vest":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_vest_blocked);
    			break;
    		default:
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_burg_blocked);
    			break;
    		}
    	} else {
    		switch (backgroundHaus) {
    		case "burg":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_burg);
    			break;
    		case "kasi":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_kasi);
    			break;
    		case "akad":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_akad);
    			break;
    		case "vest":
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_vest);
    			break;
    		default:
    			background = BitmapFactory.decodeResource(getResources(), R.drawable.background_burg_blocked);
    			break;
    		}
    	}
    	return background;
    }
}
