/*
 * Static helpers for two kinds of dialog. showAlert fills a custom layout with a title, a message
 * and up to three text buttons, picks which buttons appear from the number of labels, and after a
 * tap dismisses and hands the tapped label to an SWAlertViewDelegate. showInputAlert wraps a
 * single EditText in a standard AlertDialog with confirm and cancel buttons and an optional
 * neutral button, with confirm and neutral routed to one DialogInterface listener. The shorter
 * overloads fill in a default title, input type, extra button or starting text and pass to the
 * longest form.
 */
package com.brinono.affair.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinono.affair.R;

public class SWAlertView {

    /**
     * Button layout by label count: none shows only the special button with a default confirm
     * label, restyled with a white rounded background and theme text colour; one shows that button
     * with the given label; two show normal and special; three or more show cancel, normal and
     * special, and labels past the third are ignored.
     */
    public static void showAlert(Context context, String title, String message, final SWAlertViewDelegate delegate, String... otherButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.alert_view, null);

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();

        TextView titleView, messageView;
        TextView cancelButton, normalButton, specialButton;

        titleView = (TextView)layout.findViewById(R.id.alert_title);
        messageView = (TextView)layout.findViewById(R.id.alert_message);
        cancelButton = (TextView)layout.findViewById(R.id.cancel_button);
        normalButton = (TextView)layout.findViewById(R.id.normal_button);
        specialButton = (TextView)layout.findViewById(R.id.special_button);

        // Only the last entry is checked for null: ("A", null) counts as one label, while (null,
        // "A") still counts as two.
        int otherButtonsLength = (otherButtons != null) ? otherButtons.length : 0;
        if (otherButtonsLength > 0 && otherButtons[otherButtonsLength - 1] == null) {
            otherButtonsLength -= 1;
        }

        titleView.setText(title);
        // A null title or message hides its view with GONE, so it takes no space.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }

        messageView.setText(message);
        if (message == null) {
            messageView.setVisibility(View.GONE);
        }

        // The otherButtons null check also covers the overloads that pass a null array for the
        // labels.
        if (otherButtons == null || otherButtonsLength < 2) {
            cancelButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.GONE);

            String btnTitle;
            if (otherButtons == null || otherButtonsLength < 1) {
                btnTitle = "确定";
            } else {
                btnTitle = otherButtons[0];
            }

            // The lone button gets its own background and text colour instead of the layout's
            // defaults.
            specialButton.setBackground(
                    ContextCompat.getDrawable(
                            context, R.drawable.selector_white_rounded
                    )
            );
            specialButton.setTextColor(ContextCompat.getColor(context, R.color.ThemeColor));
            specialButton.setText(btnTitle);
        } else if (otherButtonsLength == 2){
            cancelButton.setVisibility(View.GONE);
            normalButton.setText(otherButtons[0]);
            specialButton.setText(otherButtons[1]);
        } else {
            // Buttons are filled in layout order, so the first label always lands on the cancel
            // button here.
            cancelButton.setText(otherButtons[0]);
            normalButton.setText(otherButtons[1]);
            specialButton.setText(otherButtons[2]);
        }

        // Each visible button dismisses first and then passes its current text to the delegate, so
        // the delegate tells buttons apart only by label; two equal labels cannot be told apart.
        if (delegate != null) {
            TextView[] buttons = new TextView[]{cancelButton, normalButton, specialButton};
            for (int i = 0; i < buttons.length; i++) {
                final TextView btn = buttons[i];
                // Hidden buttons get no listener.
                if (btn.getVisibility() != View.GONE) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            delegate.alertViewDismissedWithButton(btn.getText().toString());
                        }
                    });
                }
            }
        } else {
            // Without a delegate, each visible button only closes the dialog.
            TextView[] buttons = new TextView[]{cancelButton, normalButton, specialButton};
            for (int i = 0; i < buttons.length; i++) {
                final TextView btn = buttons[i];
                if (btn.getVisibility() != View.GONE) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        }

        alertDialog.show();
    }

    public static void showAlert(Context context, String title, String message) {
        // The trailing null becomes a null label array, so this shows one button with the default
        // label.
        showAlert(context, title, message, null, null);
    }

    public static void showAlert(Context context, String message) {
        // Uses a fixed default title and passes no labels, which gives the single default button.
        showAlert(context, "温馨提示", message, null);
    }

    public static void showAlert(Context context, String message, final SWAlertViewDelegate delegate, String... otherButtons) {
        showAlert(context, "温馨提示", message, delegate, otherButtons);
    }

    public static void showInputAlert(Context context, String title, DialogInterface.OnClickListener listener) {
        // Plain text input is the default when no input type is given.
        showInputAlert(context, title, listener, InputType.TYPE_CLASS_TEXT);
    }

    public static void showInputAlert(Context context, String title, final DialogInterface.OnClickListener listener, int inputType) {
        showInputAlert(context, title, listener, inputType, null);
    }

    public static void showInputAlert(Context context, String title, final DialogInterface.OnClickListener listener, int inputType, String extraButtonTitle) {
        showInputAlert(context, title, listener, inputType, extraButtonTitle, null);
    }

    public static void showInputAlert(Context context, String title, final DialogInterface.OnClickListener listener, int inputType, String extraButtonTitle, String defaultValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

// Set up the input
        final EditText input = new EditText(context);
// Specify the type of input expected
        input.setInputType(inputType);
        input.setText(defaultValue);
        builder.setView(input);
        // The fixed id lets the listener look the field up from the dialog it receives and read
        // the typed text.
        input.setId(R.id.edit_field);

// Set up the buttons
        builder.setPositiveButton("确定", listener);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (extraButtonTitle != null){
            builder.setNeutralButton(extraButtonTitle, listener);
        }

        // builder.show creates and shows the dialog in one step; its buttons exist only after
        // this, which is why getButton comes after.
        final AlertDialog ad = builder.show();

        // getButton returns null here when no extra button title was given.
        Button neutralButton = ad.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (neutralButton != null) {
            // Replacing the neutral button's click handler skips AlertDialog's automatic dismiss,
            // so the dialog stays open and the listener gets the dialog with BUTTON_NEUTRAL; it
            // must dismiss the dialog itself if needed.
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ad, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
    }


    /**
     * Receives the text of the button that was tapped, called after the dialog is dismissed.
     */
    public interface  SWAlertViewDelegate {
        public void alertViewDismissedWithButton(String title);
    }
}
