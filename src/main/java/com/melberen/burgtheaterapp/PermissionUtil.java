/*
 * Requests one runtime permission, optionally after showing the reason in the app's dialog; the
 * answer comes to the activity's onRequestPermissionsResult with requestCode.
 */
package com.melberen.burgtheaterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;
import android.view.View;

// Fragen nach Berechtigungen, auf Wunsch mit einer Begründung vorher
public class PermissionUtil {
	/**
	 * Static so the OK listener can dismiss it; a second call before OK replaces the reference.
	 */
	static AlertDialog burgDialog;

	public static void requestPermission(Activity activity, String permission, int requestCode) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	// Zeigt die Begründung; nach OK wird, wenn danachAnfragen, um die Berechtigung gefragt.
	public static void showPermissonReason(String reason, final Activity activity, final String permission, final int requestCode,
										   final boolean danachAnfragen) {
		burgDialog = BurgAlertDialog.create(activity, null, reason, activity.getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				burgDialog.dismiss();
				if (danachAnfragen) {
					requestPermission(activity, permission, requestCode);
				}
			}
		}, null, null, null, false);
		burgDialog.show();
	}
}
