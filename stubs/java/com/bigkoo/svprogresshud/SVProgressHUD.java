// Replacement for the SVProgressHUD library (com.bigkoo.svprogresshud): the status text is shown in
// an overlay on the activity's content view. The overlay is found by its tag, so any instance made
// on the same activity replaces or dismisses it. Success and error texts go away by themselves.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SVProgressHUD {
    static final String TAG = "SVProgressHUD";
    final Activity activity;

    public SVProgressHUD(Context context) {
        activity = (Activity) context;
    }

    public void showWithStatus(String status) {
        show(status, true);
    }

    public void showSuccessWithStatus(String status) {
        show(status, false);
    }

    public void showErrorWithStatus(String status) {
        show(status, false);
    }

    public void dismiss() {
        dismissImmediately();
    }

    public void dismissImmediately() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View overlay = content.findViewWithTag(TAG);
        if (overlay != null) {
            content.removeView(overlay);
        }
    }

    // A progress overlay takes all touches until dismissed; a result text stays two seconds.
    void show(String status, boolean blocking) {
        dismissImmediately();
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(TAG);
        overlay.setClickable(blocking);
        TextView text = new TextView(activity);
        text.setText(status);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC000000);
        text.setPadding(40, 30, 40, 30);
        overlay.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!blocking) {
            overlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    content.removeView(overlay);
                }
            }, 2000);
        }
    }
}
