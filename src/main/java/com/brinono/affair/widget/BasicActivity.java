/*
 * Base activity that puts a custom NavBar into the action bar and gives subclasses helpers for its
 * title, its left and right buttons and the soft keyboard. onCreate builds navBar, so every helper
 * that touches it needs onCreate to have run first. The shared progress HUD is bound to this
 * activity on create and again on resume, so HUD calls made while it is in front target it.
 */
package com.brinono.affair.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.brinono.affair.R;
import com.umeng.analytics.MobclickAgent;

public class BasicActivity extends Activity {
	/**
	 * Null until onCreate runs, so setTitle and the button helpers must not be called before then.
	 */
	protected NavBar navBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_basic);

		navBar = new NavBar(this);
		// Passing only DISPLAY_SHOW_CUSTOM turns the other display options off, so the NavBar set
		// next is the only content of the bar.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(navBar);
		
		SWProgressHUD.initialize(this);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// super keeps the activity's own title in step, while the NavBar shows the visible one.
		super.setTitle(title);
		navBar.setTitle(title);
	}

	public void addNavBack() {
		// Shows the left button with a fixed label and sends its click to onBackPressed, the same
		// path the system back key takes.
		navBar.tvLeftButton.setText("返回");
		navBar.tvLeftButton.setVisibility(View.VISIBLE);
		navBar.tvLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					onBackPressed();
			}
		});
	}

    public void setLeftAction(String title, View.OnClickListener l) {
        // A null title hides the button with INVISIBLE, which keeps its layout space and leaves
        // its earlier listener attached; a non-null title shows it and replaces the listener.
        if (title != null) {
            navBar.tvLeftButton.setVisibility(View.VISIBLE);
            navBar.tvLeftButton.setText(title);
			navBar.tvLeftButton.setOnClickListener(l);
        } else {
            navBar.tvLeftButton.setVisibility(View.INVISIBLE);
        }
    }

	public void setRightAction(String title, View.OnClickListener l) {
		// Same rule as setLeftAction, applied to the right button.
		if (title != null) {
			navBar.tvRightButton.setVisibility(View.VISIBLE);
			navBar.tvRightButton.setText(title);
			navBar.tvRightButton.setOnClickListener(l);
		} else {
			navBar.tvRightButton.setVisibility(View.INVISIBLE);
		}
	}

	public void hideSoftKeyboard() {
		// Only changes the window's soft-input state mode; it does not ask the input method
		// service to close a keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first because the input method attaches to the focused view.
		view.requestFocus();
		imm.showSoftInput(view, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-binding here points the static HUD back at this activity after another activity has
		// taken it over.
		SWProgressHUD.initialize(this);
		// Resumes the analytics session for this activity.
		MobclickAgent.onResume(this);
	}
	
}
