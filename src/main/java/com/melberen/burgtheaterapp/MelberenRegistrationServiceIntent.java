package com.melberen.burgtheaterapp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, which is where the
 * blocking token call belongs.
 */
public class MelberenRegistrationServiceIntent extends IntentService {
	private static final String TAG = "CultRegIntentService";
	private static final String[] TOPICS = {"global"};

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";

	public MelberenRegistrationServiceIntent() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);
    // Make a call to the InstanceID API to get the token
    try {

      InstanceID instanceID = InstanceID.getInstance(this);
      String token = instanceID.getToken(
          "YOUR_GCM_SENDER_ID",
          GoogleCloudMessaging.INSTANCE_ID_SCOPE,
          null);

      // Any exception in these steps stores false, so SENT_TOKEN_TO_SERVER is true only when all
      // of them complete without one.
      sendRegistrationToServer(token);

      // Subscribe to topic channels
      subscribeTopics(token);

      // Store whether the generated token has been sent to the server.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

    } catch (Exception e) {
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
    }

	}

	// no implementation
	private void sendRegistrationToServer(String token) {
	}

	// no implementation
	private void subscribeTopics(String token) throws IOException {
	}
}
