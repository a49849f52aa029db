/*
 * Static holder for one progress HUD bound to a single activity at a time; initialize must run
 * before any show or dismiss call, and BasicActivity calls it on create and on resume.
 */
package com.brinono.affair.widget;

import android.app.Activity;

import com.bigkoo.svprogresshud.SVProgressHUD;

public class SWProgressHUD {
	static SVProgressHUD sharedInstance;
	static Activity currentActivity;
	
	static public void initialize(Activity activity) {
		// A new HUD is built only when none exists or the activity has changed; repeat calls with
		// the same activity keep the current instance.
		if (sharedInstance == null || currentActivity != activity) {
			sharedInstance = new SVProgressHUD(activity);
			currentActivity = activity;
		}
	}
	
	static public void showWithStatus(String message) {
		sharedInstance.showWithStatus(message);
	}
	
	static public void showSuccessWithStatus(String message) {
		sharedInstance.showSuccessWithStatus(message);
	}
	
	static public void showErrorWithStatus(String message) {
		sharedInstance.showErrorWithStatus(message);
	}
	
	static public void dismiss() {
		// Dismisses at once instead of with the HUD's animated dismissal.
		sharedInstance.dismissImmediately();
	}
}
