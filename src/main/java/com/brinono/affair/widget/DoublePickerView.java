/*
 * Two-column picker made of a pair of NumberPickers whose titles come from a PickerViewDelegate.
 * reloadData fills one or both columns, and a change in the left column resets the right one to
 * row 0 and asks the delegate for its titles again, so the right column can depend on the left
 * row. leftRow and rightRow mirror the current selections, and each user change is reported
 * through selectionChangedInPickerView. The delegate must be set before reloadData and before the
 * user can move a wheel.
 */
package com.brinono.affair.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.brinono.affair.R;

public class DoublePickerView extends LinearLayout implements NumberPicker.OnValueChangeListener {
    /**
     * Set by the owner; both reloadData methods do nothing while it is null.
     */
    public PickerViewDelegate delegate;
    /**
     * leftRow and rightRow hold the selected indices and are reset to 0 on each reload.
     */
    public int leftRow = 0;
    public int rightRow = 0;

    NumberPicker leftPicker;
    NumberPicker rightPicker;

    public DoublePickerView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.double_picker_view, this, true);

        leftPicker = (NumberPicker)findViewById(R.id.left_picker);
        rightPicker = (NumberPicker)findViewById(R.id.right_picker);
        // Without wrapping, scrolling stops at the first and last title instead of cycling.
        leftPicker.setWrapSelectorWheel(false);
        rightPicker.setWrapSelectorWheel(false);

        leftPicker.setOnValueChangedListener(this);
        rightPicker.setOnValueChangedListener(this);
    }

    public DoublePickerView(Context context) {
        this(context, null);
    }

    public void reloadData() {
        if (delegate != null) {
            leftRow = 0;
            rightRow = 0;
            // The maximum drops to 0 before the titles are swapped so the picker never indexes
            // past the end of a shorter new array while it rebuilds its wheel.
            leftPicker.setMaxValue(0);
            rightPicker.setMaxValue(0);
            //--left picker view re-set
            String[] leftValues = delegate.titlesForColumnInPickerView(0);
            String[] rightValues = delegate.titlesForColumnInPickerView(1);

            leftPicker.setDisplayedValues(leftValues);
            // Maximum is length minus one, so 5 titles give rows 0 to 4; each column needs at
            // least one title, since setMaxValue rejects a negative maximum.
            leftPicker.setMaxValue(leftValues.length - 1);
            leftPicker.setValue(leftRow);

            //--right picker view re-set
            rightPicker.setDisplayedValues(rightValues);
            rightPicker.setMaxValue(rightValues.length - 1);
            rightPicker.setValue(rightRow);
        }
    }

    /**
     * Column 0 reloads only the left picker and any other value reloads the right one; the other
     * column's row and titles are left as they are.
     */
    public void reloadData(int column) {
        if (delegate != null) {
            if (column == 0) {
                leftRow = 0;
                leftPicker.setMaxValue(0);
                String[] leftValues = delegate.titlesForColumnInPickerView(0);
                leftPicker.setDisplayedValues(leftValues);
                leftPicker.setMaxValue(leftValues.length - 1);
                leftPicker.setValue(leftRow);
            } else {
                rightRow = 0;
                rightPicker.setMaxValue(0);

                String[] rightValues = delegate.titlesForColumnInPickerView(1);
                rightPicker.setDisplayedValues(rightValues);
                rightPicker.setMaxValue(rightValues.length - 1);
                rightPicker.setValue(rightRow);
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == leftPicker) {
            leftRow = newVal;
            rightRow = 0;
            //--further re-set right picker view
            rightPicker.setMaxValue(0);

            String[] rightValues = delegate.titlesForColumnInPickerView(1);
            rightPicker.setDisplayedValues(rightValues);
            rightPicker.setMaxValue(rightValues.length - 1);
            rightPicker.setValue(rightRow);
        } else {
            rightRow = newVal;
        }

        int column = picker == leftPicker ? 0 : 1;
        delegate.selectionChangedInPickerView(column, newVal);
    }
}
