/*
 * Dialog and keyboard helpers for activities. The alert overloads build an AlertDialog and show it
 * at once. A null title falls back to a fixed Chinese caption, and a null message leaves the body
 * empty.
 */
package com.brinono.swutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class UIUtils {
	
	public static void showAlert(Context context,String title,String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if(title != null){
			b.setTitle(title);
		}else {
			b.setTitle("温馨提示");
		}
		if (message!=null) {
			b.setMessage(message);
		}
		b.create().show();
	}

	public static void showAlert(Context context,String title,String message, DialogInterface.OnClickListener onClickListener, String ...options) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if(title != null){
			b.setTitle(title);
		}else {
			b.setTitle("温馨提示");
		}
		if (message!=null) {
			b.setMessage(message);
		}

		// One option becomes the positive button. Two become negative then positive. Zero options
		// leave no buttons. With three or more, each option except the last is set on the single
		// neutral slot in turn, so A, B, C ends with neutral B and positive C.
		if (1 == options.length){
			b.setPositiveButton(options[0], onClickListener);
		}else if(2 == options.length){
			b.setNegativeButton(options[0], onClickListener);
			b.setPositiveButton(options[1], onClickListener);
		}else {
			for(int i = 0; i < options.length; i++){
				if(i < (options.length - 1)){
					b.setNeutralButton(options[i], onClickListener);
				}else {
					b.setPositiveButton(options[i], onClickListener);
				}
			}
		}
		b.create().show();
	}

	public static void showAlert(Context context,String message){
		showAlert(context, null, message);
	}
	
	public static void hideKeyboard(Activity activity){
		// The soft input mode keeps the keyboard hidden on later focus changes; the next call
		// closes a keyboard that is already open, using the decor view's window token.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
}
