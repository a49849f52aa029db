/*
 * Renders a fixed four-row form showing a status's location, date, gender limit, and either its
 * payer or its price, read from an optional JSON object. The row position indexes both the key
 * array and the title array, so the two must keep the same order. content_type 0 selects the
 * pay_type row and any other type selects the price row. Without info, every row shows its
 * placeholder or an unselected state; setInfo swaps the object and redraws all rows.
 */
package com.brinono.affair.statuses;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusInfoAdapter extends BaseAdapter {

    Context mContext;
    SWJSONObject dicInfo;

    public StatusInfoAdapter(Context context, SWJSONObject info) {
        mContext = context;
        dicInfo = info;
    }

    public StatusInfoAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // Fixed at four, matching the four keys and four titles built in getView.
        return 4;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Defaults to 0 when no info is set, so an empty form shows the payer row.
        int content_type = 0;
        if (dicInfo != null)
        {
            content_type = dicInfo.getInt("content_type");
        }

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_status_info,parent,false);
        }

        TextView lblTitle = (TextView)convertView.findViewById(R.id.title_item);

        TextView lblLeftSeg = (TextView)convertView.findViewById(R.id.left_segment);
        TextView lblMiddleSeg = (TextView)convertView.findViewById(R.id.middle_segment);
        TextView lblRightSeg = (TextView)convertView.findViewById(R.id.right_segment);

        ImageView imgvIcon = (ImageView)convertView.findViewById(R.id.disclosure_icon);
        TextView segments[] = { lblLeftSeg, lblMiddleSeg, lblRightSeg};

        // Rows are recycled, so this resets them: the left and middle segments and the icon are
        // hidden, and every segment is grey with no background. Each case below re-shows only what
        // it needs, and the right segment stays visible.
        lblLeftSeg.setVisibility(View.GONE);
        lblMiddleSeg.setVisibility(View.GONE);
        imgvIcon.setVisibility(View.GONE);

        int normalColor = Color.parseColor("#A4A4A4");
        int blackColor = Color.parseColor("#4A4A4A");

        for (int i = 0; i < segments.length; i++)
        {
            segments[i].setTextColor(normalColor);
            segments[i].setBackground(null);
        }

        String[] keys;
        if (content_type == 0)
        {
            keys = "location,tryst_date,gender_limit,pay_type".split(",");
        }
        else
        {
            keys = "location,tryst_date,gender_limit,price".split(",");
        }

        // Titles are listed in the same order as the keys; only the fourth title changes with
        // content_type.
        String [] names = ("大概地点,时间,对象," + (content_type == 0 ? "买单" : "倾听费用（元/小时）")).split(",");
        lblTitle.setText(names[position]);

        String key = keys[position];

        // The signed-in user's gender, not the poster's, decides the right-hand payer label.
        int my_gender = SWDataProvider.getUserInfo().getInt("gender");

        // Both forms are read for every key, and each case uses whichever one fits. Without info
        // they are 0 and null, which leads to the placeholder branches.
        final int intValue = (dicInfo == null)? 0 : dicInfo.getInt(key);
        final String stringValue = (dicInfo == null)? null : dicInfo.getString(key);

        switch (key)
        {
            case "location":
            {
                // A missing location shows the prompt in grey, while a set one is shown dark.
                lblRightSeg.setText(stringValue != null ? stringValue : "填写一个熟悉的地点");
                if (stringValue != null)
                {
                    lblRightSeg.setTextColor(blackColor);
                }
            }
            break;

            case "tryst_date":
            {
                imgvIcon.setVisibility(View.VISIBLE);
                // Uses the same date rules as the detail screen. date_type 1 or 2 shows fixed
                // text, and a positive tryst_date in seconds shows as yyyy-MM-dd. Otherwise the
                // prompt stays grey.
                final int date_type_value = (dicInfo == null)? 0 : dicInfo.getInt("date_type");
                String date_string = null;
                switch (date_type_value)
                {
                    case 1:
                        date_string = "下班后";
                        break;
                    case 2:
                        date_string = "周末";
                        break;
                    default:
                        if (intValue > 0)
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            date_string = sdf.format(new Date(((long)intValue) * 1000));
                        }
                        break;
                }
                lblRightSeg.setText((date_string != null) ? date_string : "选择时间");
                if (date_string != null)
                {
                    lblRightSeg.setTextColor(blackColor);
                }
            }
            break;

            // 1: male only, 2: female only, 0: no limit
            case "gender_limit":
            {

                // The left, middle and right segments stand for 1, 2 and 0. The one equal to the
                // value turns white on the highlight background, so 2 highlights the middle
                // segment and 0 highlights the right one.
                int[] selections = {1, 2, 0};
                String[] values = "男,女,不限".split(",");

                for (int i = 0; i < segments.length; i++)
                {
                    TextView tv = segments[i];
                    tv.setText(values[i]);
                    tv.setVisibility(View.VISIBLE);

                    tv.setTextColor(selections[i] == intValue ? Color.WHITE : normalColor);
                    tv.setBackground((selections[i] == intValue) ? ContextCompat.getDrawable(mContext,R.drawable.status_info_bg) : null);
                }
            }
            break;

            // 1: AA, 2: the right-hand option
            case "pay_type":
            {
                // Only the middle and right segments are used, and the left stays hidden. A value
                // of 1 highlights AA, 2 highlights the right label, and any other value, such as
                // 0, highlights neither.
                lblMiddleSeg.setVisibility(View.VISIBLE);

                lblMiddleSeg.setText("AA");
                lblRightSeg.setText((1 == my_gender)? "我买单" : "对方买单");

                lblMiddleSeg.setTextColor((intValue == 1)? Color.WHITE : normalColor);
                lblMiddleSeg.setBackground((intValue == 1)?
                        ContextCompat.getDrawable(mContext,R.drawable.status_info_bg) : null);

                lblRightSeg.setTextColor((intValue == 2)? Color.WHITE : normalColor);
                lblRightSeg.setBackground((intValue == 2)?
                        ContextCompat.getDrawable(mContext,R.drawable.status_info_bg) : null);
            }
            break;

            case "price":
            {
                // 0 shows the free text. Any other value shows as a bare number, so 80 becomes
                // "80", and only positive values are shown dark.
                lblRightSeg.setText(intValue == 0? "免费" : "" + intValue);
                if (intValue > 0)
                {
                    lblRightSeg.setTextColor(blackColor);
                }
            }
            break;
        default:
            break;
        }

        return convertView;
    }

    public void setInfo(SWJSONObject info)
    {
        // Every row reads dicInfo on each getView, so one notify redraws the whole form.
        dicInfo = info;
        this.notifyDataSetChanged();
    }
}
