/*
 * Drives a grouped profile-editing list from one shared SWJSONObject. The adapter reads that
 * object to fill cells, and for the introduction only it writes back as the user types. The
 * parallel keys and names tables define three sections and their rows; the section count and row
 * counts come straight from them, and headerForSection picks its title by the same section index.
 * Section 0 inflates an editable introduction cell, and every other section inflates a title/value
 * row whose text is formatted per key, with option labels looked up by index in string array
 * resources. View tags keep the two layouts from being mixed when cells are recycled.
 */
package com.brinono.affair.me;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.GroupedAdapter;

public class EditProfileAdapter extends GroupedAdapter {

    /**
     * Row keys per section. The row index into keys[section] is also used as the index into
     * names[section], so both tables must keep the same shape and order.
     */
    String[][] keys = new String[][]{
            {"introduction"},
            {"nickname", "age", "zodiac_sign", "province", "origin_province", "height", "weight", "marriage_status", "marriage_duration"},
            {"education", "job", "salary", "charm_part", "has_kids", "love_attitude", "sex_attitude"},
    };

    /**
     * Display titles that match keys entry for entry; cellForRowAtIndexPath reads
     * names[section][row] together with keys[section][row].
     */
    String[][] names = new String[][]{
            {"个性签名"},
            {"昵称", "年龄", "星座", "居住地", "家乡", "身高", "体重", "婚姻状况", "婚龄"},
            {"学历", "职业", "收入", "魅力部位", "是否有小孩", "对爱情的看法", "对性的看法"},
    };

    /**
     * Profile data held by reference from the constructor; the introduction watcher changes this
     * same object in place.
     */
    SWJSONObject dicInfo;

    public EditProfileAdapter(Context context, SWJSONObject info) {
        this.mContext = context;
        this.dicInfo = info;
    }

    @Override
    public int numberOfSections() {
        return keys.length;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // Unknown sections have no rows
        return (section >= 0 && section < keys.length) ? keys[section].length : 0;
    }

    @Override
    public View headerForSection(int section) {
        RelativeLayout v = new RelativeLayout(mContext);
        // One title per section of keys, taken in the same order as the keys table.
        String[] titles = "个性签名,基本信息,详细信息".split(",");
        TextView tv = new TextView(mContext);
        tv.setText(titles[section]);
        tv.setTextSize(12);
        tv.setTextColor(Color.parseColor("#4A4A4A"));
        // Converts 12 dp to pixels so the title keeps the same inset across screen densities; only
        // the left and top margins are set.
        int nMargin = DataUtils.DP2Pixel(mContext, 12);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(nMargin, nMargin, 0, 0);
        tv.setLayoutParams(params);
        v.addView(tv);
        v.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return v;
    }

    @Override
    public int heightOfHeaderForSection(int section) {
        return 35;
    }

    @Override
    public View cellForRowAtIndexPath(final int section, int row, View convertView, ViewGroup parent) {

        if (section == 0) {

            // A recycled view is reused only if it is tagged as an introduction cell. A normal row
            // or an untagged view is replaced by a fresh inflate, because the two layouts have
            // different child views.
            if (convertView == null || convertView.getTag() == null || (!convertView.getTag().equals("introduction"))) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_edit_introduction, parent, false);
                convertView.setTag("introduction");
            }
            EditText editText = (EditText) convertView.findViewById(R.id.edit_field);
            // The watcher writes straight into dicInfo. Empty text removes the key instead of
            // storing an empty string.
            // A recycled cell keeps the watcher it was given, so only a new field gets one.
            if (editText.getTag() == null) {
                editText.setTag("watched");
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String introduction = s.toString();
                        if (introduction == null || introduction.length() == 0) {
                            dicInfo.remove("introduction");
                        } else {
                            dicInfo.put("introduction", introduction);
                        }
                    }
                });
            }
            // Setting the text after the watcher is attached fires afterTextChanged, which writes
            // the shown value back into dicInfo. A null from getString leaves the field empty, so
            // the watcher then drops the key.
            String introduction = dicInfo.getString("introduction");
            editText.setText(introduction);

        } else {

            // Same recycling rule as the introduction cell, keyed on the "normal" tag.
            if (convertView == null || convertView.getTag() == null || (!convertView.getTag().equals("normal"))) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_edit_profile_normal, parent, false);
                convertView.setTag("normal");
            }
            TextView lblTitle = (TextView) convertView.findViewById(R.id.item_title);
            TextView lblValue = (TextView) convertView.findViewById(R.id.item_value);

            String key = keys[section][row];
            String name = names[section][row];
            lblTitle.setText(name);

            // Both readings of the key are taken because fields can be numeric or text. The value
            // turns red only when the int is 0 and the string is null, meaning the field looks
            // unset.
            int intValue = dicInfo.getInt(key);
            String stringValue = dicInfo.getString(key);
            if (intValue != 0 || stringValue != null) {
                lblValue.setTextColor(ContextCompat.getColor(mContext, R.color.DefaultBlackColor));
            } else {
                lblValue.setTextColor(Color.RED);
            }
            // Numeric fields at 0 or below show the unfilled placeholder instead of a number.
            switch (key) {
                case "nickname":
                    lblValue.setText(stringValue);
                    break;
                case "age":
                    // For example, a stored age of 28 shows as 28 followed by the years suffix.
                    if (intValue > 0) {
                        lblValue.setText(intValue + "岁");
                    } else {
                        lblValue.setText("未填");
                    }
                    break;
                // Location rows show the area only when the province is positive. They pair it with
                // a city key ("city" or "origin_city") that is not itself a row.
                case "province": {
                    if (intValue > 0) {
                        // province equals intValue here. The city key is read from the same
                        // object, and both values go to SWDataProvider.areaString.
                        int province = dicInfo.getInt("province");
                        int city = dicInfo.getInt("city");
                        lblValue.setText(SWDataProvider.areaString(province, city));
                    } else {
                        lblValue.setText("未填");
                    }
                    break;
                }
                case "origin_province": {
                    if (intValue > 0) {
                        int origin_province = dicInfo.getInt("origin_province");
                        int origin_city = dicInfo.getInt("origin_city");
                        lblValue.setText(SWDataProvider.areaString(origin_province, origin_city));
                    } else {
                        lblValue.setText("未填");
                    }
                    break;
                }
                case "height":
                    if (intValue > 0) {
                        lblValue.setText(intValue + "cm");
                    } else {
                        lblValue.setText("未填");
                    }
                    break;
                case "weight":
                    if (intValue > 0) {
                        lblValue.setText(intValue + "kg");
                    } else {
                        lblValue.setText("未填");
                    }
                    break;
                case "love_attitude":
                case "sex_attitude": {
                    // Both attitude keys index their array directly with the stored int, so a
                    // value of 0 shows the array's first entry rather than a placeholder.
                    if (key.equals("love_attitude")) {
                        lblValue.setText(mContext.getResources().getStringArray(R.array.love_attitude)[intValue]);
                    } else {
                        lblValue.setText(mContext.getResources().getStringArray(R.array.sex_attitude)[intValue]);
                    }
                    break;
                }
                default: {
                    // Option labels come from a string array resource named after the key
                    int id = Application.getContext().getResources().getIdentifier(key, "array", Application.getContext().getPackageName());
                    // The stored int is the array index; for example, education 2 shows the third
                    // entry of the education array. This branch serves zodiac_sign,
                    // marriage_status, marriage_duration, education, job, salary, charm_part and
                    // has_kids.
                    lblValue.setText(mContext.getResources().getStringArray(id)[intValue]);
                }
            }
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by item objects; cells read dicInfo directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
