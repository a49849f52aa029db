/*
 * Navigation bar view with a title and left and right text buttons inflated from a layout; both
 * buttons start hidden, and owners such as BasicActivity show them and attach listeners through
 * the public fields.
 */
package com.brinono.affair.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinono.affair.R;

public class NavBar extends RelativeLayout {
	public TextView tvLeftButton;
	public TextView tvRightButton;
	private TextView tvTitle;

	public NavBar(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.nav_bar, this, true);

		tvLeftButton = (TextView)findViewById(R.id.nav_left);
		tvRightButton = (TextView)findViewById(R.id.nav_right);
		tvTitle = (TextView)findViewById(R.id.nav_title);
		// INVISIBLE rather than GONE keeps the buttons' layout space when they are hidden.
		tvLeftButton.setVisibility(View.INVISIBLE);
		tvRightButton.setVisibility(View.INVISIBLE);
	}

	public NavBar(Context context) {
		this(context, null);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
	
	public void setTitle(CharSequence title) {
		tvTitle.setText(title);
	}
}
