/*
 * Renders five purchase rows for a list, reading each row's title, price and icon from parallel
 * tables indexed first by purchase type and then by position. Type 0 reads the first row of every
 * table and type 1 the second; the type is fixed at construction. getView inflates a row view or
 * reuses the one it is given, fills the title, price and icon, and then builds a secondary line
 * from a per-type discount table.
 */
package com.brinono.affair.me;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;

public class PurchaseAdapter extends BaseAdapter {
    
    Context mContext;
    /**
     * Outer index into every table below; only 0 and 1 have rows.
     */
    int dPurchaseType = 0;
    
    String[][] purchaseKeys = { "SuperVIP,12MonthVIP,6MonthVIP,3MonthVIP,1MonthVIP".split(","), "15Coin,30Coin,49Coin,99Coin,999Coin".split(",") };
    String[][] purchaseNames = { "旗舰VIP会员,12个月VIP会员,6个月VIP会员,3个月VIP会员,1个月VIP会员".split(","), "15枚喵币,30枚喵币,49枚喵币,99枚喵币,999枚喵币".split(",") };
    /**
     * The second row holds one name because getView always uses its first entry for type 1.
     */
    String[][] iconNames = { "super_vip,1_year,6_month,3_month,1_month".split(","), "coin".split(",") };
    /**
     * Prices are whole yuan and are shown with the yuan suffix; for example, type 1 at position 2
     * shows 98.
     */
    int[][] purchasePrices = { { 998, 488, 298, 198, 98 }, { 30, 60, 98, 198, 1998 } };
    
    public PurchaseAdapter(Context context) {
        // Defaults to type 0.
        this(context, 0);
    }
    
    public PurchaseAdapter(Context context, int purchaseType) {
        super();
        
        dPurchaseType = purchaseType;
        this.mContext = context;
    }
    
    @Override
    public int getCount() {
        
        // Fixed at five to match the five entries in each key, name and price row.
        return 5;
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
    public View getView(int position, View itemView, ViewGroup container) {
        View rootView = itemView;
        if (rootView == null) {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.item_purchase, container, false);
        }
        
        ImageView imgvIcon = (ImageView) rootView.findViewById(R.id.item_icon);
        TextView lblTitle = (TextView) rootView.findViewById(R.id.item_title);
        TextView lblValue = (TextView) rootView.findViewById(R.id.item_value);
        TextView btnPrice = (TextView) rootView.findViewById(R.id.item_button);
        
        // Colour and visibility are reset on every call because a recycled row may still carry the
        // orange colour or the hidden state set for an earlier position.
        lblValue.setTextColor(Color.parseColor("#999999"));
        lblValue.setVisibility(View.VISIBLE);
        
        String key = purchaseKeys[dPurchaseType][position];
        
        lblTitle.setText(purchaseNames[dPurchaseType][position]);
        btnPrice.setText(purchasePrices[dPurchaseType][position] + "元");
        
        // VIP items have one icon each, coin items share a single icon
        int id = mContext.getResources().getIdentifier("purchase_icon_" + (dPurchaseType == 0 ? iconNames[dPurchaseType][position] : iconNames[dPurchaseType][0]), "drawable", mContext.getPackageName());
        // The drawable is found by name at runtime, so its resource name must match the icon
        // table; for example, type 0 at position 2 looks up purchase_icon_6_month.
        imgvIcon.setImageDrawable(ContextCompat.getDrawable(mContext, id));
        
        switch (dPurchaseType) {
            case 0:
                switch (position) {
                    case 0:
                        lblValue.setText("每周限量99名，内含彩蛋，附赠神秘功能");
                        break;
                    default:
                        // Indexed by position. Position 0 never reaches this branch, position 1
                        // gives 688, and a zero entry hides the line.
                        int[] discounts = { 0, 688, 290, 96, 0 };
                        int discount = discounts[position];
                        if (discount > 0) {
                            SpannableString spannableString = new SpannableString("已优惠" + discount + "元");
                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.ThemeColor));
                            // The span starts after the three-character prefix and covers only the
                            // digits, so for 688 it runs from 3 to 6 and only the amount takes the
                            // theme colour.
                            spannableString.setSpan(foregroundColorSpan, 3, ("" + discount).length() + 3, 0);
                            
                            lblValue.setText(spannableString);
                            
                        } else {
                            lblValue.setVisibility(View.GONE);
                        }
                        break;
                }
                
                break;
            case 1:
                // Bonus coins for each position. The shown value is twice the bonus, so position 3
                // reads 32 bonus coins worth 64 yuan.
                int[] discounts = { 0, 2, 8, 32, 320 };
                int discount = discounts[position];
                if (discount > 0) {
                    lblValue.setText("再送" + discount + "枚喵币，价值" + discount * 2 + "元");
                    // Only bonuses above 8, which are positions 3 and 4, turn orange; lower ones
                    // keep the grey set at the top of getView.
                    if (discount > 8) {
                        lblValue.setTextColor(ContextCompat.getColor(mContext, R.color.OrangeColor));
                    }
                } else {
                    lblValue.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        
        return rootView;
    }
    
}
