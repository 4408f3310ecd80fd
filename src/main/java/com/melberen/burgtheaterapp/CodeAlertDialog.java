/*
 * Builds an AlertDialog from the code_alert_dialog layout with up to two messages, two input
 * fields and two buttons; each message and button appears only when its text is non-null. The two
 * EditTexts are kept in static fields. That way, button listeners, which receive only the clicked
 * View, can read the entries through getEditText and getEdit2Text after create returns. Each
 * create call replaces these fields, so only the inputs of the most recently built dialog can be
 * reached.
 */
package com.melberen.burgtheaterapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;
import com.melberen.culturalllibrary.TypefaceUtil;

public class CodeAlertDialog {
	/**
	 * Null until create has run once.
	 */
	static EditText input;
	static EditText input2;

	public static AlertDialog create(Context context, CharSequence message,
                                   CharSequence message2, CharSequence okButtonText,
                                   View.OnClickListener okButtonListener,
                                   CharSequence cancelButtonText,
                                   View.OnClickListener cancelButtonListener,
                                   DialogInterface.OnCancelListener mOnCancelListener,
                                   boolean cancelable, boolean scrollable) {
		// The builder is created outside the try block, so a dialog is still returned when
		// inflating or styling throws, though without the custom view.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		try {
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.code_alert_dialog, null);
			
			input = view.findViewById(R.id.input);
			input2 = view.findViewById(R.id.input2);

			TextView mMessageText = view.findViewById(R.id.message);
			if (message != null) {
        mMessageText.setText(message);
        mMessageText.setTypeface(TypefaceUtil.georgia);
        // The view's current text size is handed to getTextSizeSpIncreaseByPref, and its result is
        // set as the new size, adjusted by the user's text-size preference.
        mMessageText.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, mMessageText.getTextSize()));
        // When scrollable is set, the text is capped at 10 lines and scrolls inside the dialog
        // instead of enlarging it.
        if (scrollable) {
        	mMessageText.setMaxLines(10);	
        	mMessageText.setScroller(new Scroller(context));
        	mMessageText.setVerticalScrollBarEnabled(true);
        	mMessageText.setMovementMethod(new ScrollingMovementMethod() );
        }
      } else {
         mMessageText.setVisibility(View.GONE);
      }

			TextView mMessageText2 = view.findViewById(R.id.message2);
			if (message2 != null) {
        mMessageText2.setText(message2);
        mMessageText2.setTypeface(TypefaceUtil.georgia);
        mMessageText2.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, mMessageText2.getTextSize()));
        if (scrollable) {
        	mMessageText2.setMaxLines(10);	
        	mMessageText2.setScroller(new Scroller(context));
        	mMessageText2.setVerticalScrollBarEnabled(true);
        	mMessageText2.setMovementMethod(new ScrollingMovementMethod() );
        }
      } else {
         mMessageText2.setVisibility(View.GONE);
      }			

			TextView mYesButton = view.findViewById(R.id.okButton);
			if(okButtonText != null) {
				mYesButton.setText(okButtonText);				
        mYesButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
        mYesButton.setBackgroundColor(MainActivity.burgfarbe);
        mYesButton.setTypeface(TypefaceUtil.larsMono);
        mYesButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, mYesButton.getTextSize()));
        // The listeners go on the layout's own views, not on builder buttons, so a click does not
        // dismiss the dialog; the listener has to do that itself.
        mYesButton.setOnClickListener(okButtonListener);
      } else {
         mYesButton.setVisibility(View.GONE);
      }
			
			TextView mNoButton = view.findViewById(R.id.cancelButton);
			if (cancelButtonText != null) {
        mNoButton.setText(cancelButtonText);
        mNoButton.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
        mNoButton.setBackgroundColor(MainActivity.burgfarbe);
        mNoButton.setTypeface(TypefaceUtil.larsMono);
        mNoButton.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(context, mNoButton.getTextSize()));
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left and right margins of 10 and 20 separate the cancel button. The new LayoutParams
        // replace the ones from the layout file.
        lp.setMargins(10, 0, 20, 0);
        mNoButton.setLayoutParams(lp);
      } else {
        mNoButton.setVisibility(View.GONE);
      } 	
			// The cancel listener is attached even when cancelButtonText is null and the button is
			// hidden.
			if(cancelButtonListener != null) {
        mNoButton.setOnClickListener(cancelButtonListener);		
			}
			// The cancel listener fires on back press or an outside touch only when cancelable is
			// true.
			if(mOnCancelListener!=null) {
				builder.setOnCancelListener(mOnCancelListener);
			}

			// Set if the AlertDialog can be canceled or not.
			builder.setCancelable(cancelable);
			
	    // Set View into AlertDialog
			builder.setView(view);

		} catch (Exception e) {
      CultLogger.addRecordToLog("BurgAlertDialog Exception e = " + e,
          "INFO",Thread.currentThread().getStackTrace()[2].getClassName()
              .substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") +
                  1),Thread.currentThread().getStackTrace()[2].getMethodName(),
          Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
		}
		
		return builder.create();
	}

	public static EditText getEditText() {
		return input;
	}

	public static EditText getEdit2Text() {
		return input2;
	}
}
