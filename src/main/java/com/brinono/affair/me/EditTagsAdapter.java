/*
 * Feeds a GridView with a fixed set of tag labels, with the tag group chosen by dTagType. Each
 * label is styled as selected when it appears in the comma-separated tags string of the shared
 * SWJSONObject. getView casts its parent to GridView and sizes new cells to the column width.
 * checkIsSelected is static and needs only the info object and a tag.
 */
package com.brinono.affair.me;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;

public class EditTagsAdapter extends BaseAdapter {

    Context mContext;
    SWJSONObject dicInfo;
    /**
     * Index into allTags: 0 selects the first group and 1 the second. The two-argument constructor
     * leaves it at 0.
     */
    int dTagType = 0;

    String[][] allTags = new String[][]{
            "宅,感性,体贴,可爱,憨厚,稳重,好强,冷静,温柔,闷骚,自我,幽默,正直,讲义气,孝顺,勇敢,有责任心,好动,随和".split(","),
            "上网,汽车,宠物,摄影,电影,音乐,写作,购物,手工艺,园艺,舞蹈,展览,烹饪,读书,绘画,计算机,运动,旅游,电玩,其他".split(","),
    };

    public EditTagsAdapter(Context context, SWJSONObject info) {
        this.mContext = context;
        this.dicInfo = info;
    }

    public EditTagsAdapter(Context context, SWJSONObject info, int nTagType) {
        this.mContext = context;
        this.dicInfo = info;
        this.dTagType = nTagType;
    }

    @Override
    public int getCount() {
        return allTags[dTagType].length;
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

        // Column width is applied only when a cell is first created, so recycled cells keep the
        // width they were built with.
        GridView gridView = (GridView) parent;
        int width = gridView.getColumnWidth();

        if (convertView == null) {
            TextView lblTitle = new TextView(mContext);
            lblTitle.setGravity(Gravity.CENTER);
            lblTitle.setTextSize(12);
            lblTitle.setTextColor(ContextCompat.getColor(mContext, R.color.DefaultBlackColor));
            lblTitle.setLayoutParams(new ViewGroup.LayoutParams(width, DataUtils.DP2Pixel(mContext, 40)));
            convertView = lblTitle;
        }
        String name = allTags[dTagType][position];
        TextView lblTitle = (TextView) convertView;
        lblTitle.setText(name);

        // Selection is recomputed from dicInfo on every bind, so after the tags change, refreshing
        // the grid restyles cells without any local state.
        boolean isSelected = checkIsSelected(dicInfo, name);

        int textColor;
        Drawable background;
        if (isSelected) {
            background = ContextCompat.getDrawable(mContext, R.drawable.selector_theme_rounded);
            textColor = Color.WHITE;
        } else {
            background = ContextCompat.getDrawable(mContext, R.drawable.selector_white_rounded);
            textColor = ContextCompat.getColor(mContext, R.color.DefaultBlackColor);
        }
        // Background and text color are set on every bind, so a cell reused for another tag never
        // keeps the old selection look.
        convertView.setBackground(background);
        lblTitle.setTextColor(textColor);

        return convertView;
    }

    /**
     * Uses an exact, case-sensitive match against each comma-split entry, and a missing tags value
     * means nothing is selected. For example, tags "宅,幽默" selects 宅 and 幽默 but not 讲义气.
     */
    public static boolean checkIsSelected(SWJSONObject info, String tag) {

        boolean isSelected = false;
        String tags = info.getString("tags");
        if (tags != null) {
            String[] arrayTags = tags.split(",");
            for (int n = 0; n < arrayTags.length; n++) {
                if (arrayTags[n].equals(tag)) {
                    isSelected = true;
                    break;
                }
            }
        }
        return isSelected;
    }

}
