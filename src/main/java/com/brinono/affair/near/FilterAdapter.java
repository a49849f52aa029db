/*
 * Renders the filter screen as two grouped sections over the option object it shares with
 * FilterActivity. Section 0 has two display rows, gender and residence, whose values come from
 * dicInfo and are edited by the activity. Section 1 has switches bound to the keys private,
 * weixin, phone and status, and the last one is dropped for the Status filter. A switch change
 * writes "1" or "0" into dicInfo when SWDataProvider.isVIP() is true; otherwise the switch is
 * turned back off and an alert offers PurchaseActivity.
 */
package com.brinono.affair.near;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.me.PurchaseActivity;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.GroupedAdapter;

public class FilterAdapter extends GroupedAdapter implements CompoundButton.OnCheckedChangeListener {
    private SWJSONObject dicInfo;
    private FilterActivity.SearchOptionType filterType = FilterActivity.SearchOptionType.Near;

    /**
     * Leaves filterType at Near, so section 1 shows all four switches.
     */
    public FilterAdapter(Context context, SWJSONObject info)
    {
        this.mContext = context;
        dicInfo = info;
    }

    public FilterAdapter(Context context, SWJSONObject info, FilterActivity.SearchOptionType filterType)
    {
        this.mContext = context;
        this.filterType = filterType;
        dicInfo = info;
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // Near gives 2 + 4 rows; Status gives 2 + 3, which hides the fourth key, status.
        return section == 0 ? 2 : (filterType == FilterActivity.SearchOptionType.Near ? 4 : 3);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View cellForRowAtIndexPath(int section, int row, View v, ViewGroup parent) {
        // Views are recycled, so every visibility and the listener are reset below before the
        // section-specific setup.
        if(v == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.item_filter, parent, false);
        }
        TextView lblTitle = (TextView) v.findViewById(R.id.item_title);
        TextView lblValue = (TextView) v.findViewById(R.id.item_value);
        View icon = v.findViewById(R.id.disclosure_icon);
        Switch sw = (Switch) v.findViewById(R.id.item_switch);

        // Only the row is stored; onCheckedChanged uses it as an index into the key list, which
        // holds because switches are visible only in section 1.
        sw.setTag(R.id.tag_position, row);

        lblValue.setVisibility(View.INVISIBLE);
        icon.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.VISIBLE);

        sw.setOnCheckedChangeListener(this);

        switch (section) {
            case 0:
                sw.setVisibility(View.INVISIBLE);
                lblValue.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                if (row == 0) {
                    lblTitle.setText("性别");

                    int gender = dicInfo.getInt("gender");
                    // 0 shows the all label, 1 the male-only label, and any other value the
                    // female-only label.
                    lblValue.setText(gender == 0 ? "全部" : (1 == gender ? "只看男":"只看女"));
                } else {
                    lblTitle.setText("居住地");

                    int province = dicInfo.getInt("province"), city = dicInfo.getInt("city");
                    String theCity = SWDataProvider.areaString(province, city);
                    // When areaString returns null, the row shows the no-limit label.
                    if (theCity == null) theCity = "不限";

                    lblValue.setText(theCity);
                }
                break;
            case 1:
                // Keys and titles are parallel lists: row n shows title n and reads key n, so row
                // 2 is phone. A key counts as on when its int value is above 0, which matches the
                // "1" written by onCheckedChanged.
                final String keys = "private,weixin,phone,status";
                final String[] arykeys = keys.split(",");

                final String titles = "有私密照,有联系方式,通过手机认证,发布过动态";
                final String[] arytitles = titles.split(",");

                lblTitle.setText(arytitles[row]);
                sw.setChecked(dicInfo.getInt(arykeys[row]) > 0);
                break;
        }

        return v;
    }

    @Override
    public int heightOfHeaderForSection(int section) {
        return 32;
    }

    @Override
    public View headerForSection(int section) {
        TextView tv = new TextView(mContext);

        // Padding is given in dp and converted to pixels so headers scale with screen density.
        tv.setPadding(DataUtils.DP2Pixel(mContext, 12), DataUtils.DP2Pixel(mContext, 14), 0, 0);
        tv.setTextSize(11);
        tv.setTextColor(Color.parseColor("#A4A4A4"));
        tv.setText(section == 0 ? "想看到的用户" : "VIP会员筛选选项");

        tv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.DefaultBGColor));

        return tv;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int row = (int) buttonView.getTag(R.id.tag_position);

        // VIP users get the value stored as the string "1" or "0", which the cell reads back with
        // getInt.
        if (SWDataProvider.isVIP()) {
            final String keys = "private,weixin,phone,status";
            final String[] arykeys = keys.split(",");

            dicInfo.put(arykeys[row], isChecked ? "1" : "0");
        } else {
            // Non-VIP users have the switch forced off, so no advanced filter is recorded.
            buttonView.setChecked(false);
            SWAlertView.showAlert(mContext, "只有VIP会员才能使用高级筛选选项", new SWAlertView.SWAlertViewDelegate() {
                @Override
                public void alertViewDismissedWithButton(String buttonTitle) {
                    // The comparison must match the button label passed below exactly; choosing
                    // cancel does nothing.
                    if (buttonTitle.equals("成为会员")) {
                        Intent it = new Intent(mContext, PurchaseActivity.class);
                        mContext.startActivity(it);
                    }
                }
            }, "取消", "成为会员");
        }
    }
}
