/*
 * Builds a dialog with a message, a customer number and a single OK button, styled in the app's
 * fonts and colour. The text sizes are enlarged according to the user's size setting.
 */
package com.melberen.burgtheaterapp;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

// Der Bonuspunktestand mit der Kundennummer, aus bonuspunkte_alert_dialog
public class BonuspunkteAlertDialog {

	public static AlertDialog create(Context context, String message, String kundennummer, String okButtonText,
									 View.OnClickListener okButtonListener, boolean cancelable) {
		// The view is inflated without a parent; it is attached only later, through setView on the
		// builder.
		View view = LayoutInflater.from(context).inflate(R.layout.bonuspunkte_alert_dialog, null);
		TextView meldung = view.findViewById(R.id.message);
		meldung.setText(message);
		meldung.setTypeface(TypefaceUtil.georgia);
		// The current size is passed in pixels, as getTextSize gives it, and the library helper's
		// result replaces it.
		meldung.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, meldung.getTextSize()));
		TextView knr = view.findViewById(R.id.kundennummer);
		knr.setText(context.getString(R.string.KundennummerLabel, kundennummer));
		knr.setTypeface(TypefaceUtil.larsMono);
		knr.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, knr.getTextSize()));
		TextView okButton = view.findViewById(R.id.okButton);
		okButton.setText(okButtonText);
		okButton.setTypeface(TypefaceUtil.larsMono);
		okButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
		okButton.setBackgroundColor(MainActivity.burgfarbe);
		// The listener is only attached and the dialog is not closed on click, so the caller must
		// dismiss it.
		okButton.setOnClickListener(okButtonListener);
		// With cancelable false, the back key does not close the dialog.
		return new AlertDialog.Builder(context).setView(view).setCancelable(cancelable).create();
	}
}
