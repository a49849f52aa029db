/*
 * A LinearLayout that inflates profile_info_view into itself and keeps references to its child
 * views: an age badge with gender styling, plus six text slots. setInfo fills these from numeric
 * profile fields through string-array resources. setTags instead splits a comma-separated tags
 * string across the same six slots, in order.
 */
package com.brinono.affair.near;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.swutils.SWJSONObject;

public class ProfileInfoView extends LinearLayout {
    TextView tvAge, tvHeight, tvArea, tvMarriageStatus, tvTag3, tvTag4, tvTag5;
    View vGenderAge;
    ImageView imgvGender;

    public ProfileInfoView(Context context) {
        this(context, null);
    }
    
    public ProfileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Passing true attaches the inflated layout to this view, so the findViewById calls below
        // search its children.
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.profile_info_view, this, true);
        
        tvAge = (TextView) findViewById(R.id.user_age);
        tvHeight = (TextView) findViewById(R.id.user_height);
        tvArea = (TextView) findViewById(R.id.user_area);
        tvMarriageStatus = (TextView) findViewById(R.id.user_marriage_status);
        tvTag3 = (TextView) findViewById(R.id.user_tag3);
        tvTag4 = (TextView) findViewById(R.id.user_tag4);
        tvTag5 = (TextView) findViewById(R.id.user_tag5);
        
        vGenderAge = findViewById(R.id.gender_age);
        imgvGender = (ImageView) findViewById(R.id.gender_icon);
    }
    
    /**
     * Fills age, height, area and marriage status directly from numeric fields and hides the three
     * extra tag slots.
     */
    public void setInfo(SWJSONObject info) {
        int age = info.getInt("age");
        int gender = info.getInt("gender");
        int height = info.getInt("height");
        int province = info.getInt("province");
        int city = info.getInt("city");
        int maritalstatus = info.getInt("marriage_status");
        
        tvAge.setText("" + age);
        tvHeight.setText(height + "cm");
        
        // Both ids index their string arrays. The area shows province plus city when both are
        // above 0, province alone when the city is 0, and is cleared when the province is 0.
        if (province > 0) {
            if (city > 0) {
                tvArea.setText(getResources().getStringArray(R.array.provinces)[province] + getResources().getStringArray(R.array.cities)[city]);
            } else {
                tvArea.setText(getResources().getStringArray(R.array.provinces)[province]);
            }
        } else {
            tvArea.setText(null);
        }
        
        // marriage_status is used as an index into the array, so 0 still looks up an entry; the
        // visibility rule below hides that case.
        tvMarriageStatus.setText(getResources().getStringArray(R.array.marriage_status)[maritalstatus]);
        
        // A gender value of 2 picks the female background and icon; any other value picks the male
        // ones.
        vGenderAge.setBackgroundResource(2 == gender ? R.drawable.profile_info_female_bg : R.drawable.profile_info_male_bg);
        imgvGender.setImageDrawable(ContextCompat.getDrawable(getContext(), 2 == gender ? R.drawable.tags_female_icon : R.drawable.tags_male_icon));
        // Each value of 0 hides its slot; for example, height 0 hides the height text.
        tvHeight.setVisibility(height > 0 ? VISIBLE : GONE);
        tvArea.setVisibility(province > 0 ? VISIBLE : GONE);
        tvMarriageStatus.setVisibility(maritalstatus > 0 ? VISIBLE : GONE);
        tvTag3.setVisibility(GONE);
        tvTag4.setVisibility(GONE);
        tvTag5.setVisibility(GONE);
    }
    
    /**
     * Shares only the age and gender styling with setInfo. The height, area and marriage views are
     * reused here as plain tag slots.
     */
    public void setTags(SWJSONObject info) {
        int age = info.getInt("age");
        int gender = info.getInt("gender");
        
        tvAge.setText("" + age);
        vGenderAge.setBackgroundResource(2 == gender ? R.drawable.profile_info_female_bg : R.drawable.profile_info_male_bg);
        imgvGender.setImageDrawable(ContextCompat.getDrawable(getContext(), 2 == gender ? R.drawable.tags_female_icon : R.drawable.tags_male_icon));
        
        // There are six slots, filled in this order, so any tags after the sixth are not shown.
        TextView[] vTags = {tvHeight, tvArea, tvMarriageStatus, tvTag3, tvTag4, tvTag5};
        
        String strTags = info.getString("tags");
        // A missing tags string leaves tags null, and the loop then clears and hides every slot.
        String []tags = strTags != null ? strTags.split(",") : null;
        // Example: "a,b" shows a in the height slot and b in the area slot, and clears and hides
        // the other four.
        for (int i = 0; i < vTags.length; i++) {
            TextView tv = vTags[i];
            if (tags != null) {
                if (i < tags.length) {
                    tv.setText(tags[i]);
                    tv.setVisibility(VISIBLE);
                } else {
                    tv.setText(null);
                    tv.setVisibility(GONE);
                }
            } else {
                tv.setText(null);
                tv.setVisibility(GONE);
            }
        }
    }
}
