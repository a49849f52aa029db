/*
 * Builds a bottom-anchored Dialog holding a vertical LinearLayout of buttons, and reports taps and
 * dismissal to an ActionSheetListener. The sheet is always created and shown in one step, through
 * the static show or through Builder.show. The isCancel field is written by the button handlers
 * and read by the dismiss listener, so the single onDismiss callback can tell a chosen option from
 * a cancel.
 */
package com.brinono.swutils.UIComponents;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of buttons at the bottom of the screen, the other buttons above a cancel button. The
 * listener hears the index of the other button tapped, then onDismiss, with isCancel false after an
 * other button and true after cancel, back or a touch outside.
 */
public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Free for the caller, e.g. to tell its sheets apart in a shared listener.
     */
    public int tag;

    Dialog dialog;
    /**
     * Starts true, so any dismissal not caused by an other button reports a cancel; only the other
     * buttons' handler sets it to false.
     */
    boolean isCancel = true;

    ActionSheet(Context context, String cancelTitle, String[] otherTitles, boolean cancelableOnTouchOutside, final ActionSheetListener listener) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < otherTitles.length; i++) {
            // A final copy of i, so each button's listener reports its own position, e.g. the
            // second title gives 1.
            final int index = i;
            Button button = new Button(context);
            button.setText(otherTitles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss so that onDismiss sees false; the listener hears
                    // onOtherButtonClick before onDismiss.
                    isCancel = false;
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                    dialog.dismiss();
                }
            });
            layout.addView(button);
        }

        Button cancelButton = new Button(context);
        cancelButton.setText(cancelTitle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves isCancel as it is, true, so the dismissal counts as a cancel.
                dialog.dismiss();
            }
        });
        layout.addView(cancelButton);

        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        // Anchors the window to the bottom edge at full width, with the height of its buttons.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onDismiss(ActionSheet.this, isCancel);
                }
            }
        });
    }

    /**
     * Always cancelable by a touch outside; with no otherTitles the sheet shows only the cancel
     * button.
     */
    public static ActionSheet show(Activity activity, ActionSheetListener listener, String cancelTitle, String... otherTitles) {
        ActionSheet sheet = new ActionSheet(activity, cancelTitle, otherTitles, true, listener);
        sheet.dialog.show();
        return sheet;
    }

    /**
     * The sheet is a dialog over the context's window; the fragment manager is not needed for it.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        Context context;
        /**
         * With these defaults an unconfigured builder shows a lone cancel button that can be
         * closed by touching outside.
         */
        String cancelTitle = "取消";
        String[] otherTitles = new String[0];
        boolean cancelableOnTouchOutside = true;
        ActionSheetListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds and shows a separate sheet from the builder's current settings.
         */
        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(context, cancelTitle, otherTitles, cancelableOnTouchOutside, listener);
            sheet.dialog.show();
            return sheet;
        }
    }
}
