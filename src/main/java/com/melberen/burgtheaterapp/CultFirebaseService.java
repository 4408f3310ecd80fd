/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to the app. On creation it binds
 * to PushService; if no token is stored yet, it fetches one and saves it under "firebaseToken". A
 * refreshed token is stored. When the service is bound and a customer number is known, the token
 * is also sent through PushService as a pipe-separated login line. Incoming messages are only
 * logged and answered with a "com.melberen.pushWake" broadcast.
 */
package com.melberen.burgtheaterapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class CultFirebaseService extends FirebaseMessagingService {

	/**
	 * Null until onServiceConnected runs; onNewToken sends nothing while it is null.
	 */
	private PushService mPushService = null;
	/**
	 * Only its size is read here, in the connection log line.
	 */
	ArrayList<Map<String, String>> pushDataArray = new ArrayList<Map<String, String>>();
	/**
	 * Set as soon as binding is requested, before any connection exists.
	 */
	public boolean mIsBound;

	/**
	 * A lost connection also unbinds, which resets mIsBound so that doBindService can run again.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Connection with the service established; keep the service object
			mPushService = ((PushService.PushBinder) service).getService();
			Log.i("CULT-FIREBASE", "service is connected; dataArray size = " + pushDataArray.size());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Connection with the service lost
			mPushService = null;
			doUnbindService();
		}
	};	
	
	
	@Override
	public void onCreate() {
		Log.i("CULT-FIREBASE", "on Create");
		super.onCreate();

		// Bind to LocalService
		if (!mIsBound)
			doBindService();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		String firebaseToken = prefs.getString("firebaseToken","");
		
		// The token arrives later in the listener. A failed fetch is only logged and leaves the
		// stored value empty, so the next onCreate tries again.
		if (firebaseToken.equals("")) {
			
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(@NonNull Task<InstanceIdResult> task) {
							if (!task.isSuccessful()) {
								Log.i("CULT-FIREBASE", "getInstanceId failed", task.getException());
								return;
							}

							// Get new Instance ID token
							String firebaseToken = task.getResult().getToken();

							// commit writes synchronously, so the token is stored before the log
							// line.
							prefs.edit().putString("firebaseToken", firebaseToken).commit();
							Log.i("CULT-FIREBASE", "token stored");
						}
					});
		}
	}
	
	@Override
	public void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onNewToken(String firebaseToken) {
		
		try {
			Log.i("CULT-FIREBASE", "Refreshed token received");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putString("firebaseToken",firebaseToken).commit();
			
			if (null != mPushService) {

				Long kundennummer = prefs.getLong("kundennummer", 0);

				// es gibt eine gültige Kundennummer
				if (kundennummer > 0) {

					// For customer 12345 the line starts "login|12345|" and continues with the
					// device id, then the token and "Android" when a token is stored.
					String dataString = "login|" + kundennummer.toString();

					// Device-Id
					String deviceId = Settings.Secure
							.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID);

					dataString += "|" + deviceId;

					String firebaseTokenfromPref = prefs.getString("firebaseToken", "");

					if (!firebaseTokenfromPref.equals("")) {
						String deviceType = "Android";
						dataString += "|" + firebaseTokenfromPref + "|" + deviceType;
					}

					mPushService.doSend(dataString, false);
				}

			}
		} catch (Exception e) {
			Log.i("CULT-FIREBASE", "Exception: " + e, e);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Log.i("CULT-FIREBASE", "From: " + message.getFrom());

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			Log.i("CULT-FIREBASE", "Message data payload: " + message.getData());			
		}
		
		Intent wakeIntent = new Intent();
		wakeIntent.setAction("com.melberen.pushWake");
		// The broadcast goes out for every message and carries no extras from the payload.
		sendBroadcast(wakeIntent);

		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			Log.i("CULT-FIREBASE", "Message Notification Body: " + message.getNotification().getBody());
		}
	}
	
void doBindService() {
	// Establish a connection with the PushService
	bindService(new Intent(this, PushService.class), mConnection,
			Context.BIND_AUTO_CREATE);
	mIsBound = true;
}

void doUnbindService() {
	// The guard on mIsBound stops a second unbind when onDestroy follows a disconnect.
	if (mIsBound) {
		// Detach our existing connection.
		unbindService(mConnection);
		mIsBound = false;
	}
}	
	
}
