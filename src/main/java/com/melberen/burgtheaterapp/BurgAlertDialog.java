/*
 * Builds the app's general dialog through a chain of create overloads, each adding one default
 * before the last one fills the layout. The helper zeigeText either fills a text or hides its
 * view, and its result decides whether a button gets colours and a listener. The static input
 * field is shared with getEditText and hideKeyboard, so both act on the dialog created last and
 * are meaningful only after a create call.
 */
package com.melberen.burgtheaterapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

/**
 * Dialog der App aus burg_alert_dialog: Titel, Meldung, auf Wunsch ein Eingabefeld, OK- und Abbrechen-Knopf.
 * Ein fehlender Text blendet seinen Teil aus; die Knöpfe schließen den Dialog nicht, das macht der Aufrufer.
 * Das Eingabefeld des zuletzt erstellten Dialogs liefert getEditText().
 */
public class BurgAlertDialog {
	/**
	 * Overwritten by every create call and null until the first one, which hideKeyboard checks.
	 */
	static EditText input;

	/**
	 * Shortest form: no cancel listener, cancelable, not scrollable and no input field.
	 */
	public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence okButtonText,
									 View.OnClickListener okButtonListener, CharSequence cancelButtonText,
									 View.OnClickListener cancelButtonListener) {
		return create(context, title, message, okButtonText, okButtonListener, cancelButtonText, cancelButtonListener, null);
	}

	/**
	 * Adds a cancel listener; the dialog stays cancelable, not scrollable and without input.
	 */
	public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence okButtonText,
									 View.OnClickListener okButtonListener, CharSequence cancelButtonText,
									 View.OnClickListener cancelButtonListener, DialogInterface.OnCancelListener mOnCancelListener) {
		return create(context, title, message, okButtonText, okButtonListener, cancelButtonText, cancelButtonListener, mOnCancelListener, true);
	}

	/**
	 * Adds the cancelable flag; the dialog stays not scrollable and without input.
	 */
	public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence okButtonText,
									 View.OnClickListener okButtonListener, CharSequence cancelButtonText,
									 View.OnClickListener cancelButtonListener, DialogInterface.OnCancelListener mOnCancelListener,
									 boolean cancelable) {
		return create(context, title, message, okButtonText, okButtonListener, cancelButtonText, cancelButtonListener, mOnCancelListener, cancelable, false);
	}

	/**
	 * Adds scrollable title and message; the input field stays hidden.
	 */
	public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence okButtonText,
									 View.OnClickListener okButtonListener, CharSequence cancelButtonText,
									 View.OnClickListener cancelButtonListener, DialogInterface.OnCancelListener mOnCancelListener,
									 boolean cancelable, boolean scrollable) {
		return create(context, title, message, okButtonText, okButtonListener, cancelButtonText, cancelButtonListener, mOnCancelListener, cancelable, scrollable, false);
	}

	/**
	 * A null title or message hides that part, and a null button text hides that button.
	 * scrollable limits title and message to ten lines, and mitEingabe shows the input field.
	 */
	public static AlertDialog create(Context context, CharSequence title, CharSequence message, CharSequence okButtonText,
									 View.OnClickListener okButtonListener, CharSequence cancelButtonText,
									 View.OnClickListener cancelButtonListener, DialogInterface.OnCancelListener mOnCancelListener,
									 boolean cancelable, boolean scrollable, boolean mitEingabe) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Any failure while filling the layout is logged, and the builder is still turned into a
		// dialog, then possibly without the custom view or the cancel settings.
		try {
			View view = LayoutInflater.from(context).inflate(R.layout.burg_alert_dialog, null);
			input = view.findViewById(R.id.input);
			// GONE only hides the field, so getEditText still returns a view when mitEingabe is
			// false.
			input.setVisibility(mitEingabe ? View.VISIBLE : View.GONE);
			zeigeText(view.findViewById(R.id.title), title, TypefaceUtil.larsMono, scrollable, context);
			zeigeText(view.findViewById(R.id.message), message, TypefaceUtil.georgia, scrollable, context);
			TextView okButton = view.findViewById(R.id.okButton);
			// Colours and the listener go only to a shown button; a hidden OK button gets neither.
			if (zeigeText(okButton, okButtonText, TypefaceUtil.larsMono, false, context)) {
				okButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
				okButton.setBackgroundColor(MainActivity.burgfarbe);
				okButton.setOnClickListener(okButtonListener);
			}
			TextView cancelButton = view.findViewById(R.id.cancelButton);
			if (zeigeText(cancelButton, cancelButtonText, TypefaceUtil.larsMono, false, context)) {
				cancelButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
				cancelButton.setBackgroundColor(MainActivity.burgfarbe);
			}
			// This listener is attached whether or not the cancel button is shown, unlike the OK
			// listener.
			if (cancelButtonListener != null) {
				cancelButton.setOnClickListener(cancelButtonListener);
			}
			// Only a real cancel reaches this listener, such as the back key on a cancelable
			// dialog or a call to cancel(); the two buttons trigger it only if their own listeners
			// cancel.
			if (mOnCancelListener != null) {
				builder.setOnCancelListener(mOnCancelListener);
			}
			builder.setCancelable(cancelable);
			builder.setView(view);
		} catch (Exception e) {
			CultLogger.addRecordToLog("BurgAlertDialog Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
		}
		return builder.create();
	}

	// Zeigt den Text in der Schrift und Größe der App, oder blendet die Ansicht ohne Text aus.
	static boolean zeigeText(TextView view, CharSequence text, android.graphics.Typeface schrift, boolean scrollable, Context context) {
		// Only null hides the view; an empty text is still shown and returns true.
		if (text == null) {
			view.setVisibility(View.GONE);
			return false;
		}
		view.setText(text);
		view.setTypeface(schrift);
		// Scales from the size the layout gives the view, read in pixels.
		view.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, view.getTextSize()));
		if (scrollable) {
			// Ten lines at most; the Scroller and ScrollingMovementMethod let the rest be reached
			// by dragging.
			view.setMaxLines(10);
			view.setScroller(new Scroller(context));
			view.setVerticalScrollBarEnabled(true);
			view.setMovementMethod(new ScrollingMovementMethod());
		}
		return true;
	}

	/**
	 * Returns the field of the most recently created dialog, visible or not, or null before any
	 * create call.
	 */
	public static EditText getEditText() {
		return input;
	}

	/**
	 * Hides the soft keyboard using the window token of the last dialog's field, and does nothing
	 * before any create call.
	 */
	public static void hideKeyboard() {
		if (input != null) {
			InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}
}
