/*
 * Registers a GCM instance token on the IntentService worker thread, once per intent. It gets the
 * token, posts it with the logged-in customer number to the app's send-line API, then subscribes
 * it to each topic. The "sentTokenToServer" preference records the outcome: true only when all
 * three steps succeed, and false on any exception, including when no customer is logged in.
 */
package com.melberen.burgtheaterapp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.UserUtils;

import java.io.IOException;

public class MelberenRegistrationServiceIntent extends IntentService {
	private static final String TAG = "CultRegIntentService";
	/**
	 * Each name here becomes a "/topics/<name>" subscription.
	 */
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
      // getToken blocks on the network, which onHandleIntent allows because it runs off the main
      // thread.
      String token = instanceID.getToken(
          "YOUR_GCM_SENDER_ID",
          GoogleCloudMessaging.INSTANCE_ID_SCOPE,
          null);

      // Registration comes before subscribing, so a missing login or a rejected post prevents any
      // topic subscription.
      sendRegistrationToServer(token);

      // Subscribe to topic channels
      subscribeTopics(token);

      // Store whether the generated token has been sent to the server.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

    } catch (Exception e) {
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
    }

	}

	// Meldet das Token für den angemeldeten Kunden beim Server an, mit der Zeile von CultFirebaseService.onNewToken.
	private void sendRegistrationToServer(String token) throws IOException {
		// Fills the static UserUtils.kundennummer that is checked next.
		UserUtils.readLoginData(this);
		if (UserUtils.kundennummer <= 0) {
			throw new IOException("kein Kunde angemeldet");
		}
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String antwort = ApiUtils.makeApiPost(PushService.appBase + "app_api/send_line_v1.mc?" + UserUtils.getApiParameter(this),
				"login|" + UserUtils.kundennummer + "|" + deviceId + "|" + token + "|Android", MainActivity.cookie, NavigationDrawerActivity.userAgentStr, this);
		// Only the reply "ok", ignoring surrounding whitespace, counts as success; a null or any
		// other reply throws.
		if (antwort == null || !antwort.trim().equals("ok")) {
			throw new IOException("Antwort des Servers: " + antwort);
		}
	}

	// Abonniert mit dem Token jedes Thema aus TOPICS.
	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS) {
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}
}
