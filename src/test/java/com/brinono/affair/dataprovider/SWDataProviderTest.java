/*
 * Checks SWDataProvider's area helpers against the register screen's province and city picker, row
 * by row. It also checks DataUtils.md5 output against fixed values.
 */
package com.brinono.affair.dataprovider;

import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.login.AreaFragment;
import com.brinono.affair.login.RegisterActivity;
import com.brinono.affair.widget.DoublePickerView;
import com.brinono.swutils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SWDataProviderTest {

    @Test
    public void areaIdsAgreeWithTheRegisterPickerAndTheCityNames() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("gender", 1).putExtra("age", 22)).setup().get();
        // commitNow attaches the fragment at once, so its picker views can be found on the next
        // line.
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new AreaFragment()).commitNow();
        DoublePickerView picker = activity.findViewById(R.id.pickerView);
        NumberPicker left = activity.findViewById(R.id.left_picker), right = activity.findViewById(R.id.right_picker);
        TextView shown = activity.findViewById(R.id.selected_area);

        // Every province and city row of the picker: the ids it keeps name what it shows
        for (int p = 0; p <= left.getMaxValue(); p++) {
            // Calls the picker's own change handler, as a scroll would. right.getMaxValue is then
            // read after each province change, so the city range follows the chosen province.
            picker.onValueChange(left, 0, p);
            for (int c = 0; c <= right.getMaxValue(); c++) {
                picker.onValueChange(right, 0, c);
                assertArrayEquals(new int[]{activity.province, activity.city}, SWDataProvider.areaFromID(p, c));
                String area = SWDataProvider.areaString(activity.province, activity.city);
                // Province row 0 is the unfilled entry, so the label shows the placeholder instead
                // of an area name.
                assertEquals(p == 0 ? "未填" : area, shown.getText().toString());
            }
        }
        // Province 0 names no area, so the lookup gives null.
        assertNull(SWDataProvider.areaString(0, 5));
    }

    @Test
    public void md5IsUppercaseHexOfTheUtf8Bytes() {
        // 0x01 keeps its leading zero
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DataUtils.md5("abc"));
        // Non-ASCII input is hashed from its UTF-8 bytes, per the test name.
        assertEquals("E9D6C367957B1343D07B337AEE133BE1", DataUtils.md5("密码" + "mosaic"));
    }
}
