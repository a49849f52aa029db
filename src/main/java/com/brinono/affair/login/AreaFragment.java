/*
 * Second registration step: a two-column province and city picker whose selection is written into
 * the hosting RegisterActivity as a province row index and a flattened city id. DoublePickerView
 * reaches this fragment through PickerViewDelegate to get each column's titles and to report
 * selection changes. Both methods read only the picker's leftRow and rightRow. Whenever a province
 * other than row 0 is chosen, the city column gets one extra leading entry, so every city row is
 * offset by one. The bottom button moves on to AvatarFragment only once a province other than row
 * 0 is picked.
 */
package com.brinono.affair.login;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.affair.widget.BottomButtonView;
import com.brinono.affair.widget.DoublePickerView;
import com.brinono.affair.widget.PickerViewDelegate;

import java.util.ArrayList;
import java.util.Arrays;

public class AreaFragment extends Fragment implements PickerViewDelegate {
    /**
     * The picker's leftRow and rightRow are the only selection state; this fragment keeps no copy
     * of its own.
     */
    DoublePickerView pvArea;
    TextView tvArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_area, container, false);
        this.tvArea = (TextView)v.findViewById(R.id.selected_area);
        this.pvArea = (DoublePickerView) v.findViewById(R.id.pickerView);
        // The delegate must be set before reloadData, so that the picker can ask this fragment for
        // its column titles.
        this.pvArea.delegate = this;
        this.pvArea.reloadData();

        final BottomButtonView bbv = (BottomButtonView) v.findViewById(R.id.bottom_view);
        bbv.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Province row 0 counts as nothing chosen. The city may still be unset (rightRow
                // 0), and the activity then holds city id 0.
                if (AreaFragment.this.pvArea.leftRow > 0) {
                    AvatarFragment f = new AvatarFragment();
                    getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(AreaFragment.this.getActivity());
                    b.setTitle("温馨提示");
                    b.setMessage("请选择居住的城市");
                    b.create().show();
                }
            }
        });

        return v;
    }

    @Override
    public String[] titlesForColumnInPickerView(int column) {
        String[] cities;
        if (0 == column) {
            cities = Application.getContext().getResources().getStringArray(R.array.provinces);
        } else {
            // City lists are array resources named after the province row, so leftRow 3 looks up
            // city_3_cities.
            int resId = Application.getContext().getResources().getIdentifier("city_" + this.pvArea.leftRow + "_cities", "array", Application.getContext().getPackageName());
            cities = Application.getContext().getResources().getStringArray(resId);
            if (this.pvArea.leftRow != 0) {
                // Leading "not filled" entry; city rows are shifted by one
                ArrayList<String> l = new ArrayList<String>(Arrays.asList(cities));
                l.add(0, "未填");
                cities = l.toArray(new String[0]);
            }
        }
        return cities;
    }

    @Override
    public void selectionChangedInPickerView(int column, int row) {
        // The label shows the unset text for province row 0, the province alone for city row 0,
        // and otherwise the province and city joined with no separator.
        String province = Application.getContext().getResources().getStringArray(R.array.provinces)[this.pvArea.leftRow];
        if (this.pvArea.leftRow == 0) {
            this.tvArea.setText("未填");
        } else if (this.pvArea.rightRow == 0) {
            this.tvArea.setText(province);
        } else {
            int resId = Application.getContext().getResources().getIdentifier("city_" + this.pvArea.leftRow + "_cities", "array", Application.getContext().getPackageName());
            // rightRow - 1 undoes the leading entry added in titlesForColumnInPickerView, so city
            // row 1 maps to element 0 of the resource array.
            String city = Application.getContext().getResources().getStringArray(resId)[this.pvArea.rightRow - 1];
            this.tvArea.setText(province + city);
        }
        RegisterActivity activity = (RegisterActivity) this.getActivity();
        activity.province = this.pvArea.leftRow;

        // Global city id: count of cities in all preceding provinces plus the index within this one
        int cityId = 0;
        // For example, leftRow 2 and rightRow 3 with city_0 and city_1 holding 1 and 16 entries
        // gives 1 + 16 + 2 = 19. The id depends on the order and length of every earlier city
        // array.
        if (this.pvArea.rightRow != 0) {
            for (int i = 0; i < this.pvArea.leftRow; i++) {
                int resId = Application.getContext().getResources().getIdentifier("city_" + i + "_cities", "array", Application.getContext().getPackageName());
                cityId += Application.getContext().getResources().getStringArray(resId).length;
            }
            cityId += this.pvArea.rightRow - 1;
        }
        activity.city = cityId;
    }
}
