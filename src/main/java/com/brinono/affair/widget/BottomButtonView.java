/*
 * Compound view that inflates a one-button layout into itself and exposes only that button's text
 * and click listener.
 */
package com.brinono.affair.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinono.affair.R;

public class BottomButtonView extends RelativeLayout {
	private TextView tvButton;

	public BottomButtonView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated layout as a child of this view, which lets
		// findViewById below find the button.
		layoutInflater.inflate(R.layout.bottom_button_view, this, true);

		tvButton = (TextView)findViewById(R.id.bottom_button);
	}

	public BottomButtonView(Context context) {
		this(context, null);
	}

	public void setTitle(String title) {
		tvButton.setText(title);
	}

	public void setTitle(CharSequence title) {
		tvButton.setText(title);
	}

	/**
	 * Replaces any earlier listener rather than adding one, because a view holds a single click
	 * listener.
	 */
	public void addClickListener(View.OnClickListener listener) {
		tvButton.setOnClickListener(listener);
	}
}
