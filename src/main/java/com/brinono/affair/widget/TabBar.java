/*
 * Bottom bar with four tabs and a separate capture button. A tab tap repaints all four tabs so
 * only the tapped one shows its selected icon and theme-coloured title, then reports its index;
 * setSelectedIndex does the same repaint without notifying anyone. The capture button only calls
 * tabBarCaptureClicked. Without a delegate, taps still change the tabs' look.
 */
package com.brinono.affair.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinono.affair.Application;
import com.brinono.affair.R;

import java.util.ArrayList;

public class TabBar extends LinearLayout implements View.OnClickListener{
    View tab0;
    View tab1;
    View tab2;
    View tab3;
    /**
     * Order 0 to 3 matches the icon arrays used in onClick and setSelectedIndex.
     */
    ArrayList<View> tabs;
    public TabBarDelegate delegate;

    public TabBar(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tab_bar, this, true);

        tab0 = findViewById(R.id.tab0);
        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);

        tabs =  new ArrayList<View>();
        tabs.add(tab0);
        tabs.add(tab1);
        tabs.add(tab2);
        tabs.add(tab3);
        // The count of 4 is fixed and must match the tabs list and both icon arrays.
        for (int i = 0; i < 4; i++) {
            tabs.get(i).setOnClickListener(this);
        }

        findViewById(R.id.capture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.tabBarCaptureClicked();
                }
            }
        });
    }

    public TabBar(Context context) {
        this(context, null);
    }

    @Override
    public void onClick(View v) {
        // Stays -1 when the clicked view is not one of the tabs, which suppresses the callback.
        // Example: tapping tab2 sets index 2, gives it the selected messages icon and theme
        // colour, resets the other three, then reports 2.
        int index = -1;
        int[] resIds = new int[]{R.drawable.tab_near, R.drawable.tab_statuses, R.drawable.tab_messages, R.drawable.tab_me};
        int[] resIdsSelected = new int[]{R.drawable.tab_near_selected, R.drawable.tab_statuses_selected, R.drawable.tab_messages_selected, R.drawable.tab_me_selected};
        for (int i  = 0; i < 4; i++) {
            View tab = tabs.get(i);
            ImageView imgv = (ImageView)tab.findViewById(R.id.tab_icon);
            TextView tv = (TextView)tab.findViewById(R.id.tab_title);

            if (v == tab) {
                index = i;
                imgv.setImageResource(resIdsSelected[i]);
                // Colours are read through the application context rather than this view's
                // context.
                tv.setTextColor(ContextCompat.getColor(Application.getContext(), R.color.ThemeColor));
            } else {
                imgv.setImageResource(resIds[i]);
                tv.setTextColor(ContextCompat.getColor(Application.getContext(), R.color.TabTitleColor));
            }
        }

        if (delegate != null && index >= 0) {
            delegate.tabBarDidSelectedItemAtIndex(index);
        }
    }

    /**
     * Repaints without calling the delegate, so owners can sync the bar to a page shown in code;
     * an index outside 0 to 3 leaves every tab unselected.
     */
    public void setSelectedIndex(int index) {
        int[] resIds = new int[]{R.drawable.tab_near, R.drawable.tab_statuses, R.drawable.tab_messages, R.drawable.tab_me};
        int[] resIdsSelected = new int[]{R.drawable.tab_near_selected, R.drawable.tab_statuses_selected, R.drawable.tab_messages_selected, R.drawable.tab_me_selected};
        for (int i  = 0; i < 4; i++) {
            View tab = tabs.get(i);
            ImageView imgv = (ImageView)tab.findViewById(R.id.tab_icon);
            TextView tv = (TextView)tab.findViewById(R.id.tab_title);

            if (index == i) {
                imgv.setImageResource(resIdsSelected[i]);
                tv.setTextColor(ContextCompat.getColor(Application.getContext(), R.color.ThemeColor));
            } else {
                imgv.setImageResource(resIds[i]);
                tv.setTextColor(ContextCompat.getColor(Application.getContext(), R.color.TabTitleColor));
            }
        }
    }

    /**
     * tabBarDidSelectedItemAtIndex gets 0 to 3 in tab0 to tab3 order; tabBarCaptureClicked fires
     * for the capture button.
     */
    public interface TabBarDelegate {
        void tabBarDidSelectedItemAtIndex(int index);
        void tabBarCaptureClicked();
    }
}
