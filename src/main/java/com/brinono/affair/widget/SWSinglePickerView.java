/*
 * Holds the options and the chosen row, and create builds a dialog with a title, one NumberPicker
 * and a confirm button whose wheel keeps selected up to date through a value-change listener.
 * Confirm dismisses the dialog and passes the latest row to the delegate when one is set. create
 * returns the dialog without showing it, so the caller must call show.
 */
package com.brinono.affair.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinono.affair.R;

import java.util.Vector;

/**
 * 带有标题的单列选择器
 * 使用时先new一个对象，然后调用create函数完成创建，
 * 用户点击确认后通过delegate获得当前的选择项。
 */
public class SWSinglePickerView {
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private Activity activity;
    private String title;
    /**
     * Starting row from the constructor, then overwritten by each wheel change; read by
     * getSelected and by the confirm button.
     */
    private int selected = 0;
    /**
     * Must hold at least one entry when create runs, since the picker's maximum is its size minus
     * one.
     */
    private Vector<String> ranges = null;
    private TextView titleView;
    private NumberPicker provinceView;

    public SWPickerViewDelegate delegate;

    /**
     * 返回最新选中的后的选择项
     * @return 选择项
     */
    public int getSelected() {
        return selected;
    }

    /**
     * Only user wheel changes reach this listener; the setValue call in create does not.
     */
    private NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
        public void onValueChange(NumberPicker wheel, int oldValue, int newValue) {
            selected = newValue;
        }
    };

    /**
     * 构造函数，需要设置默认的选择项，选择项范围和标题
     * @param activity 当前的activity
     * @param selected 默认选择项的行标志
     * @param ranges 全部的选择范围
     * @param title 标题
     */
    public SWSinglePickerView(Activity activity, int selected, Vector<String> ranges, String title) {
        this.activity = activity;
        this.ranges = ranges;
        this.selected = selected;
        // A null title is replaced by a fixed prompt title.
        this.title = (title == null) ? "请选择" : title;
    }

    /**
     * 生成对应的AlertDialog
     * @param listener 未使用
     * @return 生成好的对话框
     */
    public AlertDialog create(View.OnClickListener listener) {
        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.single_pickerview, null);

        builder.setView(layout);
        // The dialog is created before the confirm listener is attached, and that listener
        // dismisses it through this field.
        alertDialog = builder.create();

        TextView titleView = (TextView)layout.findViewById(R.id.dialog_title);
        NumberPicker pickerView = (NumberPicker)layout.findViewById(R.id.number_picker);
        Button confirmButton = (Button) layout.findViewById(R.id.confirm_button);

        titleView.setText(this.title);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (delegate != null) {
                    delegate.didFinishedSelection(selected);
                }
            }
        });
        // Copies the Vector into an array, the form setDisplayedValues takes; 4 entries give rows
        // 0 to 3.
        String[] range = new String[this.ranges.size()];
        for (int i = 0; i < this.ranges.size(); i++) {
            range[i] = this.ranges.get(i);
        }
        pickerView.setDisplayedValues(range);
        pickerView.setMaxValue(this.ranges.size() - 1);
        pickerView.setOnValueChangedListener(valueChangedListener);
        // The starting row is applied last, after the titles and range are set.
        pickerView.setValue(this.selected);

        return alertDialog;
    }
}
