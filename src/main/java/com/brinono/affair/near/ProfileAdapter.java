/*
 * Renders a user's profile as one scrolling list: four fixed header rows come first, and then one
 * row for each profile field that has a value. setDicProfile stores the profile object, rebuilds
 * validKeys through generateValidKeys and then asks the list to redraw. getView then picks a row
 * layout by position and fills it from dicProfile, using nameInfo for the row titles. The photo
 * grid in the first header row sends its taps back to onItemClick, which opens the photo viewer at
 * the tapped index.
 */
package com.brinono.affair.near;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.PhotoViewer;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Positions 0 to 3 are the photo grid, the tag row, the online-status row and a spacer; field
     * rows start at position 4.
     */
    public static final int HEADER_ITEM_COUNT = 4;
    
    Context mContext;
    SWJSONObject dicProfile;
    PhotoAdapter mPhotoAdapter;
    /**
     * Holds the profile keys that get a row, in display order. Field row n reads validKeys.get(n -
     * HEADER_ITEM_COUNT), so this list fixes both the number and the order of field rows.
     */
    public ArrayList<String> validKeys = new ArrayList<>();
    /**
     * Maps each profile key to its row title; it is filled once in the constructor and only read
     * afterwards.
     */
    HashMap<String, String> nameInfo = new HashMap<>();
    
    public ProfileAdapter(Context context) {
        super();
        
        mContext = context;
        mPhotoAdapter = new PhotoAdapter(mContext);
        
        // The two lists are parallel: the key at index i gets the title at index i, so both must
        // keep the same length and order. last_visit_time is included here even though its row is
        // header row 2, not a field row.
        String keys[] = "last_visit_time,tryst_info,introduction,private_num,weixin,province,origin_province,job,salary,height,weight,love_attitude,sex_attitude,education,zodiac_sign,charm_part,marriage_status,marriage_duration,has_kids".split(",");
        String namesList[] = "在线状态,动态,个性签名,私密照片,联系方式,居住地,家乡,职业,收入,身高,体重,对爱情的看法,对性的看法,学历,星座,魅力部位,婚姻状况,婚龄,是否有小孩".split(",");
        
        for (int i = 0; i < keys.length; i++) {
            nameInfo.put(keys[i], namesList[i]);
        }
    }

    @Override
    public int getCount() {
        // With no profile, validKeys is empty and only the four header rows are shown.
        return HEADER_ITEM_COUNT + validKeys.size();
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
    public View getView(int position, View contentView, ViewGroup container) {
        View view = null;
        
        if (position < HEADER_ITEM_COUNT) {
            switch (position) {
                case 0: {
                    // A recycled view is reused only if it carries this row kind's tag; otherwise
                    // a new layout is inflated. The tags are string literals, which Java interns,
                    // so the identity check matches any view tagged by this method.
                    if (contentView == null || contentView.getTag() != "photos") {
                        contentView = LayoutInflater.from(mContext).inflate(R.layout.item_photos, container, false);
                        contentView.setTag("photos");
                    }

                    GridView gridView = (GridView) contentView.findViewById(R.id.grid_view);
                    // The grid's adapter and click listener are set again on every bind, so a
                    // reused or new grid both end up wired to this adapter.
                    gridView.setAdapter(mPhotoAdapter);
                    gridView.setOnItemClickListener(this);
                    
                    // With no profile loaded, the photo adapter gets a null list.
                    mPhotoAdapter.mPhotoList = dicProfile != null ? dicProfile.getJSONArray("photo_list") : null;
                    mPhotoAdapter.notifyDataSetChanged();
                    
                    view = contentView;
                    break;
                }
                case 1: {
                    if (contentView == null || contentView.getTag() != "tags") {
                        contentView = LayoutInflater.from(mContext).inflate(R.layout.item_tags, container, false);
                        contentView.setTag("tags");
                    }
                    
                    ProfileInfoView tagsView = (ProfileInfoView) contentView.findViewById(R.id.user_profile);
                    ImageView wxView = (ImageView) contentView.findViewById(R.id.weixin_icon);
                    ImageView vipView = (ImageView) contentView.findViewById(R.id.vip_icon);
                    
                    // INVISIBLE, unlike GONE, keeps the tag view's space in the row while no
                    // profile is loaded.
                    if (dicProfile != null) {
                        tagsView.setTags(dicProfile);
                        tagsView.setVisibility(View.VISIBLE);
                    } else {
                        tagsView.setVisibility(View.INVISIBLE);
                    }
                    
                    // Without a profile both flags count as 0, so both icons are hidden.
                    int has_weixin = dicProfile != null ? dicProfile.getInt("has_weixin") : 0;
                    int is_vip = dicProfile != null ? dicProfile.getInt("is_vip") : 0;
                    wxView.setVisibility(has_weixin > 0 ? View.VISIBLE : View.GONE);
                    vipView.setVisibility(is_vip > 0 ? View.VISIBLE : View.GONE);
                    
                    view = contentView;
                    break;
                }
                case 2: {
                    if (contentView == null || contentView.getTag() != "lastvisit") {
                        contentView = LayoutInflater.from(mContext).inflate(R.layout.item_profile, container, false);
                        contentView.setTag("lastvisit");
                    }

                    TextView titleView = (TextView)contentView.findViewById(R.id.title_item);
                    TextView valueView = (TextView)contentView.findViewById(R.id.value_item);
                    ImageView iconView = (ImageView)contentView.findViewById(R.id.icon_item);
                    TextView checkButton = (TextView)contentView.findViewById(R.id.check_button);
                    ImageView dicView = (ImageView)contentView.findViewById(R.id.disclosure_icon);
                    
                    iconView.setVisibility(View.GONE);
                    checkButton.setVisibility(View.GONE);
                    dicView.setVisibility(View.GONE);
                    
                    titleView.setTextColor(ContextCompat.getColor(mContext, R.color.ProfileItemTitleColor));
                    valueView.setTextColor(ContextCompat.getColor(mContext, R.color.ProfileItemValueColor));
                    
                    titleView.setText("在线状态");
                    
                    // last_visit_time is read as epoch seconds and compared against the current
                    // time divided by 1000. For example, a visit 1000 seconds ago is under 1800,
                    // so the row shows the online text in the theme colour.
                    int last_visit_time = dicProfile != null ? dicProfile.getInt("last_visit_time") : 0;
                    
                    if (SWDataProvider.isVIP()) {
                        // Seen within the last 30 minutes counts as online
                        if (System.currentTimeMillis() / 1000 - last_visit_time < 1800) {
                            valueView.setText("当前在线");
                            valueView.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                        } else {
                            valueView.setText(DataUtils.intervalStringFromTimestamp(last_visit_time) + "在线");
                        }
                    } else {
                        // Non-VIP users see a prompt in place of the status. The span colours only
                        // the leading run of characters, as long as the prefix literal measured on
                        // the next line.
                        SpannableString str = new SpannableString("开通会员 查看在线状态");
                        str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.ThemeColor)), 0, "开通会员".length(), 0);
                        valueView.setText(str);
                    }
                    
                    view = contentView;
                    break;
                }
                default: {
                    // Position 3 is the only position that reaches this case. The spacer is a bare
                    // LinearLayout 10 dp high, and it takes AbsListView.LayoutParams because it is
                    // a direct child of the list.
                    if (contentView == null || contentView.getTag() != "divider") {
                        LinearLayout divider = new LinearLayout(mContext);
                        divider.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DataUtils.DP2Pixel(mContext, 10)));
                        contentView = divider;
                        contentView.setTag("divider");
                    }
                    
                    view = contentView;
                    break;
                }
            }
        } else {
            // All field rows share one tag, so a recycled row may hold another key's colours,
            // icons or background. The resets below undo them.
            if (contentView == null || contentView.getTag() != "profile") {
                contentView = LayoutInflater.from(mContext).inflate(R.layout.item_profile, container, false);
                contentView.setTag("profile");
            }
            
            TextView titleView = (TextView)contentView.findViewById(R.id.title_item);
            TextView valueView = (TextView)contentView.findViewById(R.id.value_item);
            ImageView iconView = (ImageView)contentView.findViewById(R.id.icon_item);
            TextView checkButton = (TextView)contentView.findViewById(R.id.check_button);
            ImageView dicView = (ImageView)contentView.findViewById(R.id.disclosure_icon);
            
            // Example: with validKeys = [introduction, province], position 5 maps to index 1,
            // which is province. A field row exists only if a key is in validKeys, and
            // generateValidKeys adds keys only when dicProfile is non-null.
            String key = validKeys.get(position - HEADER_ITEM_COUNT);
            titleView.setText(nameInfo.get(key));
            
            // Both forms of the value are read up front; each case below uses whichever one it
            // needs.
            int val = dicProfile.getInt(key);
            String sval = dicProfile.getString(key);
        
            // Restores the plain white row style before the key-specific case applies its own
            // changes.
            titleView.setTextColor(ContextCompat.getColor(mContext, R.color.ProfileItemTitleColor));
            valueView.setTextColor(ContextCompat.getColor(mContext, R.color.ProfileItemValueColor));
            iconView.setVisibility(View.GONE);
            checkButton.setVisibility(View.GONE);
            dicView.setVisibility(View.GONE);
            contentView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            
            switch (key) {
                case "private_num": {
                    // The private-photo row gets a tinted background, theme-coloured text and the
                    // purple disclosure arrow. Its value is the photo count followed by a unit.
                    contentView.setBackgroundColor(Color.parseColor("#F6E3E9"));
                    
                    titleView.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                    valueView.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                    checkButton.setVisibility(View.GONE);
                    dicView.setVisibility(View.VISIBLE);
                    dicView.setImageResource(R.drawable.disclosure_indicator_purple);
                    valueView.setText(val + "张");
                    
                    break;
                }
                case "weixin": {
                    iconView.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    valueView.setText(sval);
                    break;
                }
                // This row shows the latest post: the title holds the gender-based label with the
                // post count on a second line, and the value holds the post text with its publish
                // date beneath it.
                case "tryst_info": {
                    titleView.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                    dicView.setVisibility(View.VISIBLE);
                    dicView.setImageResource(R.drawable.disclosure_indicator);
                    
                    SWJSONObject tryst_info = dicProfile.getJSONObject("tryst_info");
                    String subject = tryst_info.getString("description");
                    String subject_string = tryst_info.getString("subject_string");
                    int tryst_num = tryst_info.getInt("tryst_num");
                    // When the post has no description, subject_string is shown in its place.
                    if (subject == null) {
                        subject = subject_string;
                    }
                    
                    int create_time = tryst_info.getInt("create_time");
                    String timeString = "\n" + DataUtils.dateStringFromTimestamp(create_time) + "发布";
                    SpannableString ss = new SpannableString(subject + timeString);
                    // The span covers the newline and the date, starting right after the subject
                    // text. For example, a 3-character subject followed by a 10-character
                    // timeString is coloured from index 3 to 13.
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.ProfileItemTitleColor)), subject.length(), subject.length() + timeString.length(), 0);
                    
                    titleView.setText(String.format("%s的动态\n%d", SWDataProvider.genderString(dicProfile), tryst_num));
                    valueView.setText(ss);
                    
                    break;
                }
                case "introduction": {
                    valueView.setText(sval);
                    break;
                }
                case "province": {
                    // province and city are combined into one area string; origin_province and
                    // origin_city are handled the same way below.
                    int province = dicProfile.getInt("province");
                    int city = dicProfile.getInt("city");
                    valueView.setText(SWDataProvider.areaString(province, city));
                    break;
                }
                case "origin_province": {
                    int originProvince = dicProfile.getInt("origin_province");
                    int originCity = dicProfile.getInt("origin_city");
                    valueView.setText(SWDataProvider.areaString(originProvince, originCity));
                    break;
                }
                case "height": {
                    valueView.setText(val + "cm");
                    break;
                }
                case "weight": {
                    valueView.setText(val + "kg");
                    break;
                }
                case "love_attitude":
                case "sex_attitude": {
                    valueView.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                    
                    // These two keys share a case. VIP users see the text at index val of the
                    // array for that key; others see a prompt to tap. The text is theme-coloured
                    // either way.
                    if (SWDataProvider.isVIP()) {
                        String values[] = mContext.getResources().getStringArray("love_attitude".equals(key) ? R.array.love_attitude : R.array.sex_attitude);
                        valueView.setText(values[val]);
                    } else {
                        valueView.setText("已填写，点击查看");
                    }
                    break;
                }
                default: {
                    // Other keys map to a string-array resource of the same name
                    int resId = Application.getContext().getResources().getIdentifier(key, "array", Application.getContext().getPackageName());
                    // This case serves job, salary, education, zodiac_sign, charm_part,
                    // marriage_status, marriage_duration and has_kids. val is the index into the
                    // array, and generateValidKeys already ensures val is greater than 0.
                    String values[] = mContext.getResources().getStringArray(resId);
                    valueView.setText(values[val]);
                    break;
                }
            }
            
            view = contentView;
        }
        
        return view;
    }
    
    /**
     * The keys must be rebuilt before notifyDataSetChanged, because getCount and getView read
     * validKeys during the redraw. Passing null clears all field rows.
     */
    public void setDicProfile(SWJSONObject dic) {
        dicProfile = dic;
        generateValidKeys();
        notifyDataSetChanged();
    }
    
    /**
     * Clears the list first, so a null profile leaves no field rows at all.
     */
    public void generateValidKeys() {
        validKeys.clear();
        if (dicProfile == null) return;
        
        // The order of this list is the display order of the field rows. last_visit_time is left
        // out because header row 2 shows it.
        String keys[] = "tryst_info,introduction,private_num,weixin,province,origin_province,job,salary,height,weight,love_attitude,sex_attitude,education,zodiac_sign,charm_part,marriage_status,marriage_duration,has_kids".split(",");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // The three text fields get a row whenever their string is non-null. Every other field
            // is numeric and gets a row only if its value is greater than 0, so a value of 0
            // counts as not filled.
            switch (key) {
                case "tryst_info":
                case "introduction":
                case "weixin": {
                    String str = dicProfile.getString(key);
                    if (str != null) validKeys.add(key);
                    break;
                }
                default: {
                    int val = dicProfile.getInt(key);
                    if (val > 0) validKeys.add(key);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the index of the tapped cell in the photo grid and becomes the viewer's
        // start photo. An empty or missing photo list opens nothing.
        if (dicProfile != null) {
            SWJSONArray photoList = dicProfile.getJSONArray("photo_list");
            if (photoList != null && photoList.length() > 0) {
                PhotoViewer.showPhotos(mContext, photoList, position);
            }
        }
    }

}
