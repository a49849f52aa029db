/*
 * Drives the grouped list on the user's own profile screen: six sections whose views are filled on
 * every bind from the user record returned by SWDataProvider.getUserInfo. Section 0 holds a
 * profile header, a public/private photo switch and a photo grid. Sections 1 to 5 are one-line
 * rows looked up by key in normal_keys. The shared field dCurrentPhotoType decides which photo
 * array the switch highlights, the grid shows and onItemClick acts on. Grid taps open an action
 * sheet that either adds a photo through EasyImage or deletes one through
 * SWDataProvider.deletePhoto, which on success sends a RefreshMe local broadcast.
 */
package com.brinono.affair.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.near.ProfileInfoView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ActionSheet;
import com.brinono.swutils.UIComponents.GroupedAdapter;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Acts as its own OnItemClickListener for the photo grid, so grid taps reach onItemClick with
 * positions that index the current photo array.
 */
public class MeAdapter extends GroupedAdapter implements AdapterView.OnItemClickListener
{
    /**
     * One instance is kept for the adapter's lifetime and reattached to the grid on each bind;
     * only its photo list is replaced.
     */
    PhotoAdapter            photoAdapter;
    /**
     * Selects the photo array: 0 reads photo_list and 1 reads private_list. It is also passed to
     * EasyImage as the request type when adding a photo.
     */
    int                     dCurrentPhotoType = 0;//0:public,1:private

    public MeAdapter(Context context)
    {
        mContext = context;
        photoAdapter = new PhotoAdapter(mContext);
    }

    @Override public int numberOfSections()
    {
        // Fixed count. Sections 1 to 5 map to normal_keys[section - 1], so adding a section needs
        // a matching row of keys and a row count below.
        return 6;
    }

    @Override public int heightOfHeaderForSection(int section)
    {
        // Section 0 sits flush at the top, and every later section gets a 12-unit gap above it.
        int header_height = 0;
        switch (section) {
            case 0:
                header_height = 0;
                break;
            default:
                header_height = 12;
        }

        return header_height;
    }

    @Override public int heightOfFooterForSection(int section)
    {
        // Only the last section, index 5, gets a 12-unit footer that closes the list.
        return (numberOfSections() - 1 == section) ? 12 : 0;
    }

    @Override public int numberOfRowsInSection(int section)
    {
        // Counts must match the lengths in normal_keys. For example, the four rows of section 4
        // index wx, vip, coin and auth, and a larger count would read past that array.
        int number_of_row_in_section = 0;

        switch (section) {
            case 0:
                number_of_row_in_section = 3;
                break;
            case 1:
                number_of_row_in_section = 1;
                break;
            case 2:
                number_of_row_in_section = 2;
                break;
            case 3:
                number_of_row_in_section = 2;
                break;
            case 4:
                number_of_row_in_section = 4;
                break;
            case 5:
                number_of_row_in_section = 1;
                break;
            default:
                break;
        }

        return number_of_row_in_section;
    }

    /**
     * Row keys per section, offset by one because section 0 is custom. Each key selects the icon
     * drawable profile_icon_<key> and the branch of the switch that fills the row.
     */
    private final String[][] normal_keys = new String[][] {
            { "trysts" },
            "seeme,invisible".split(","),
            "followees,followers".split(","),
            "wx,vip,coin,auth".split(","),
            { "settings" }
    };

    @Override public View cellForRowAtIndexPath(int section, int row, View convertView, ViewGroup parent)
    {
        // Tag naming the layout a view holds. Every section other than 0 shares the normal layout.
        String reuse_identifier = "normal";
        switch (section) {
            case 0:
                switch (row) {
                    case 0:
                        reuse_identifier = "profile";
                        break;
                    case 1:
                        reuse_identifier = "segment";
                        break;
                    case 2:
                        reuse_identifier = "photos";
                        break;
                }
                break;
            default:
                break;
        }

        // Read on every bind, so rows show whatever user record is cached at that moment.
        SWJSONObject myInfo = SWDataProvider.getUserInfo();

        // A recycled view is reused only if its tag matches, which keeps a grid or header view out
        // of a normal row. Every inflated view gets a tag just below, so getTag returns non-null
        // here.
        if (convertView == null ||
                !convertView.getTag().equals(reuse_identifier)) {
            // Create a new view if the convertView is null or of another type.
            switch (section) {
                case 0:
                    switch (row) {
                        case 0:
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_me_profile, parent, false);
                            break;
                        case 1:
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_me_photo_segment, parent, false);
                            break;
                        case 2:
                            // The root of this layout is cast to GridView when binding, so it has
                            // to be a GridView.
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_me_photos, parent, false);
                            break;
                        default:
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_me_normal, parent, false);
                            break;
                    }
                    break;
                default:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_me_normal, parent, false);
                    break;
            }
            convertView.setTag(reuse_identifier);
        }

        switch (section) {
            case 0:
                switch (row) {
                    case 0: {
                        RoundedImageView iv_avatar = (RoundedImageView) convertView.findViewById(R.id.user_avatar);
                        TextView lbl_nickname = (TextView) convertView.findViewById(R.id.user_nickname);
                        ImageView imgv_weixin = (ImageView) convertView.findViewById(R.id.weixin_icon);
                        ImageView imgv_vip = (ImageView) convertView.findViewById(R.id.vip_icon);
                        convertView.findViewById(R.id.user_time).setVisibility(View.GONE);
                        ProfileInfoView profile_info_view = (ProfileInfoView) convertView.findViewById(R.id.user_profile);

                        // VIP state comes from SWDataProvider.isVIP rather than from the user
                        // record. Any positive has_weixin counts as having the contact.
                        boolean is_vip = SWDataProvider.isVIP();
                        boolean has_weixin = (myInfo.getInt("has_weixin") > 0);

                        //load data
                        Picasso.with(mContext).load(Uri.parse(myInfo.getString("avatar", ""))).into(iv_avatar);

                        lbl_nickname.setText(myInfo.getString("nickname"));
                        imgv_vip.setVisibility(is_vip ? View.VISIBLE : View.GONE);
                        imgv_weixin.setVisibility(has_weixin ? View.VISIBLE : View.GONE);

                        profile_info_view.setInfo(myInfo);
                        break;
                    }
                    case 1: {
                        View public_indicator = convertView.findViewById(R.id.public_indicator);
                        View private_indicator = convertView.findViewById(R.id.private_indicator);
                        TextView public_num = (TextView) convertView.findViewById(R.id.public_num);
                        TextView public_num_title = (TextView) convertView.findViewById(R.id.public_num_title);
                        TextView private_num = (TextView) convertView.findViewById(R.id.private_num);
                        TextView private_num_title = (TextView) convertView.findViewById(R.id.private_num_title);
                        View public_photo = convertView.findViewById(R.id.public_photo);
                        View private_photo = convertView.findViewById(R.id.private_photo);

                        int normal_color = Color.parseColor("#494949");
                        int selected_color = ContextCompat.getColor(mContext, R.color.ThemeColor);

                        // Both sides are restyled on every bind, because a recycled view keeps the
                        // colors of its last state.
                        public_indicator.setVisibility(0 == dCurrentPhotoType ? View.VISIBLE : View.INVISIBLE);
                        private_indicator.setVisibility(1 == dCurrentPhotoType ? View.VISIBLE : View.INVISIBLE);

                        public_num.setTextColor(0 == dCurrentPhotoType ? selected_color : normal_color);
                        public_num_title.setTextColor(0 == dCurrentPhotoType ? selected_color : normal_color);
                        private_num.setTextColor(1 == dCurrentPhotoType ? selected_color : normal_color);
                        private_num_title.setTextColor(1 == dCurrentPhotoType ? selected_color : normal_color);

                        // Listeners are set again on each bind. Changing the type rebinds all
                        // rows, so the grid switches arrays together with this header.
                        public_photo.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v)
                            {
                                dCurrentPhotoType = 0;
                                notifyDataSetChanged();
                            }
                        });
                        private_photo.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v)
                            {
                                dCurrentPhotoType = 1;
                                notifyDataSetChanged();
                            }
                        });

                        SWJSONArray photo_list = myInfo.getJSONArray("photo_list");
                        SWJSONArray private_list = myInfo.getJSONArray("private_list");

                        // A missing array counts as zero photos.
                        int public_num_int = (null != photo_list ? photo_list.length() : 0);
                        int private_num_int = (null != private_list ? private_list.length() : 0);

                        public_num.setText("" + public_num_int);
                        private_num.setText("" + private_num_int);
                        break;
                    }
                    case 2: {
                        GridView gv = (GridView) convertView;

                        gv.setAdapter(photoAdapter);
                        gv.setOnItemClickListener(this);

                        // Hands the grid the array chosen by dCurrentPhotoType. onItemClick
                        // repeats the same choice, so tap positions line up with what is shown.
                        SWJSONArray photo_list = (0 == dCurrentPhotoType ? myInfo.getJSONArray("photo_list") : myInfo.getJSONArray("private_list"));
                        photoAdapter.setPhotoList(photo_list);
                        break;
                    }
                }
                break;
            default:
                ImageView imgv_item_icon = (ImageView) convertView.findViewById(R.id.item_icon);
                TextView lbl_item_title = (TextView) convertView.findViewById(R.id.item_title);
                TextView lbl_item_value = (TextView) convertView.findViewById(R.id.item_value);
                ImageView imgv_item_indicator = (ImageView) convertView.findViewById(R.id.item_indicator);

                // Both values are reset because normal views are recycled across keys. Some
                // branches color the value red or in the theme color, and settings leaves it
                // empty.
                lbl_item_value.setTextColor(ContextCompat.getColor(mContext, R.color.DefaultBlackColor));
                lbl_item_value.setText(null);

                // Worked example: section 3, row 1 gives normal_keys[2][1], which is followers.
                String key = normal_keys[section - 1][row];

                // getIdentifier returns 0 when no drawable named profile_icon_<key> exists, and
                // loading resource 0 throws, so each key needs that drawable.
                int icon_id = mContext.getResources().getIdentifier("profile_icon_" + key, "drawable", mContext.getPackageName());
                imgv_item_icon.setImageDrawable(ContextCompat.getDrawable(mContext, icon_id));

                switch (key) {
                    case "trysts":
                        lbl_item_title.setText("我的动态");
                        // A count of zero shows a prompt instead of the number.
                        int trysts = myInfo.getInt("tryst_num");
                        lbl_item_value.setText(trysts > 0 ? trysts + "" : "点击发布第一个动态");
                        break;
                    case "seeme":
                    {
                        lbl_item_title.setText("谁看过我");
                        SWJSONObject globalPrompts = SWDataProvider.getPrompts();
                        // Without a prompts object, the new count is 0 and no red suffix is drawn.
                        int new_seeme = (globalPrompts != null ? globalPrompts.getInt("visit") : 0);
                        int visit_num = myInfo.getInt("visit_num");
                        if (new_seeme > 0) {
                            SpannableString ss = new SpannableString(String.format("%d  +%d", visit_num, new_seeme));
                            // The span runs from the end of the count digits to the end, covering
                            // the spaces and the +n part. Example: visit_num 15 with 3 new gives
                            // "15  +3", colored red from index 2 to 6.
                            ss.setSpan(new ForegroundColorSpan(Color.RED), (visit_num + "").length(), ss.length(), 0);
                            lbl_item_value.setText(ss);
                        } else {
                            lbl_item_value.setText(visit_num + "");
                        }
                        break;
                    }
                    case "invisible":
                        lbl_item_title.setText("隐身设置");
                        // Any positive invisible value picks the enabled text, and anything else
                        // picks the disabled one.
                        lbl_item_value.setText(myInfo.getInt("invisible") > 0 ? "已开启(对附近的人不可见)" : "已关闭(对附近的人可见)");
                        break;
                    case "followees":
                        lbl_item_title.setText("我的关注");
                        int follow_num = myInfo.getInt("follow_num");
                        lbl_item_value.setText("" + follow_num);
                        break;
                    case "followers":
                    {
                        lbl_item_title.setText("我的粉丝");
                        SWJSONObject globalPrompts = SWDataProvider.getPrompts();
                        int new_follow = (globalPrompts != null ? globalPrompts.getInt("follow") : 0);
                        int followed_num = myInfo.getInt("followed_num");
                        // Same layout as the visit row. Example: followed_num 8 with 2 new gives
                        // "8  +2", with the red span from index 1 to 5.
                        if (new_follow > 0) {
                            SpannableString ss = new SpannableString(String.format("%d  +%d", followed_num, new_follow));
                            ss.setSpan(new ForegroundColorSpan(Color.RED), (followed_num + "").length(), ss.length(), 0);
                            lbl_item_value.setText(ss);
                        } else {
                            lbl_item_value.setText(followed_num + "");
                        }
                        break;
                    }
                    case "wx": {
                        lbl_item_title.setText("我的联系方式");
                        String weixin = myInfo.getString("weixin");
                        // A null contact shows a fill-in prompt, and the text is colored red just
                        // below.
                        lbl_item_value.setText(null == weixin ? "点击填写" : weixin);
                        if (null == weixin) {
                            lbl_item_value.setTextColor(Color.RED);
                        }
                        break;
                    }
                    case "vip":
                        lbl_item_title.setText("VIP会员");
                        if (SWDataProvider.isVIP()) {
                            // The stored value is in seconds and is multiplied by 1000 for Date,
                            // which expects milliseconds.
                            long vip_expiration_time = myInfo.getInt("vip_expiration_time");
                            SimpleDateFormat fmt = new SimpleDateFormat("有效期至yyyy年MM月dd日");
                            lbl_item_value.setText(fmt.format(new Date(vip_expiration_time * 1000L)));
                        } else {
                            lbl_item_value.setText("升级成VIP会员");
                            lbl_item_value.setTextColor(ContextCompat.getColor(mContext, R.color.ThemeColor));
                        }
                        break;
                    case "coin": {
                        lbl_item_title.setText("喵币余额");
                        String balance = "" + myInfo.getInt("balance");
                        SpannableString ss = new SpannableString(String.format("剩余%s喵币，点击充值", balance));
                        // The span starts at 2 because the format puts a two-character prefix
                        // before the balance. Example: balance 120 colors indices 2 to 5, the
                        // digits only.
                        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.ThemeColor)), 2, balance.length() + 2, 0);
                        lbl_item_value.setText(ss);
                        break;
                    }
                    case "auth":
                        lbl_item_title.setText("手机认证");
                        // Any non-null phone counts as verified.
                        lbl_item_value.setText(null != myInfo.getString("phone") ? "已认证" : "立即认证");
                        break;
                    case "settings":
                        lbl_item_title.setText("设置");
                        break;
                }
                break;
        }
        return convertView;
    }

    @Override public Object getItem(int position)
    {
        // Rows are built from section and row alone, so there is no item object to return.
        return null;
    }

    @Override public long getItemId(int position)
    {
        return 0;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        SWJSONObject myInfo = SWDataProvider.getUserInfo();

        // Picks the same array the grid was bound to, so position indexes into it.
        final SWJSONArray photo_list = myInfo.getJSONArray((0 == dCurrentPhotoType ? "photo_list" : "private_list"));
        final int photoCount = (null != photo_list ? photo_list.length() : 0);

        // A position equal to the count, one past the last photo, is treated as the add slot. The
        // sheet there offers the camera at index 0 or the gallery otherwise.
        if (position == photoCount) {
            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                @Override public void onOtherButtonClick(ActionSheet actionSheet, int index)
                {
                    // The current photo type goes along as the request's type value. Both calls
                    // cast mContext, so the adapter must be built with an Activity.
                    if (0 == index) {
                        // 拍照
                        EasyImage.openCamera((Activity) mContext, dCurrentPhotoType);
                    } else {
                        // 从相册选择
                        EasyImage.openGallery((Activity) mContext, dCurrentPhotoType);
                    }
                }

                @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
            };
            // The buttons after the cancel label become indices 0 and 1 in onOtherButtonClick.
            ActionSheet.show((Activity) mContext, listener, "取消", "拍照", "从相册选择");
            // Returning here keeps the delete sheet from also being shown for the add slot.
            return;
        }

        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override public void onOtherButtonClick(ActionSheet actionSheet, int index)
            {
                // Only positions inside the array trigger a delete. For any later position the
                // button does nothing.
                if (position < photoCount) {
                    //delete photo
                    int photo_id = photo_list.getJSONObject(position).getInt("photo_id");
                    SWProgressHUD.showWithStatus("正在删除照片");

                    // The photo id is sent as a string inside a JSON object built from a format
                    // template.
                    SWDataProvider.deletePhoto(SWJSONObject.fromString("{'photo_id':'%s'}", photo_id + ""), new APICallback() {
                        @Override public void complete(int resultCode, String msg, SWJSONObject response)
                        {
                            // Only 200 counts as success. The local record is not edited here; the
                            // RefreshMe broadcast lets receivers reload the data.
                            if (200 == resultCode) {
                                SWProgressHUD.showSuccessWithStatus("删除成功");

                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("RefreshMe"));
                            } else {
                                // The server message is shown when present, otherwise a fixed
                                // fallback text.
                                SWProgressHUD.showErrorWithStatus(null != msg ? msg : "删除失败，请稍候再试");
                            }
                        }
                    });
                }
            }

            @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
        };
        // Shown for every position except the add slot, with a single delete button at index 0.
        ActionSheet.show((Activity) mContext, listener, "取消", "删除");
    }
}
