/*
 * Binds a list of status JSON objects to list rows, and turns taps on a row's avatar or action
 * button into profile, chat or delete actions. getView reads each status and its nested "user"
 * object, resets the recycled views, then fills them in one of three ways chosen by content_type
 * 0, 1 or 2. The two clickable views carry their row position and a view indicator as tags, and
 * onClick reads these back. Deleting follows a fixed order: onClick stores the position and shows
 * a confirmation alert, the alert callback sends the delete request, and on a 200 result the
 * delegate is asked to remove the row.
 */
package com.brinono.affair.statuses;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.message.ChatActivity;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.affair.near.ProfileInfoView;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own click listener for every row and as the delegate of the confirmation alert, so
 * each callback finds its row through view tags or the stored position.
 */
public class StatusAdapter extends ArrayAdapter<SWJSONObject> implements
        View.OnClickListener, SWAlertView.SWAlertViewDelegate {

    /**
     * May stay null; a successful delete then leaves the item in the list, because this adapter
     * never removes items itself.
     */
    public StatusAdapterDelegate delegate;
    /**
     * Written by onClick just before the delete alert is shown, and read when that alert is
     * dismissed.
     */
    int dCurrentPosition;

    public StatusAdapter(Context context, ArrayList<SWJSONObject> statuses) {
        // Passing 0 as the layout resource works because getView inflates item_status itself and
        // never relies on ArrayAdapter's default view.
        super(context, 0, statuses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SWJSONObject statusInfo = getItem(position);
        SWJSONObject userInfo = statusInfo.getJSONObject("user");
        SWJSONArray photoList = statusInfo.getJSONArray("photo_list");

        // A recycled row keeps the state set by its last status, so the steps below reset
        // visibility and drawables before filling it again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_status, parent, false);
        }

        RoundedImageView imgvAvatar = (RoundedImageView) convertView
                .findViewById(R.id.user_avatar);
        TextView lblNickname = (TextView) convertView
                .findViewById(R.id.user_nickname);
        ImageView imgvWX = (ImageView) convertView
                .findViewById(R.id.weixin_icon);
        ImageView imgvVIP = (ImageView) convertView.findViewById(R.id.vip_icon);
        ProfileInfoView profileInfoView = (ProfileInfoView) convertView
                .findViewById(R.id.user_profile);
        TextView lblTimeAndDistance = (TextView) convertView
                .findViewById(R.id.user_time);
        TextView lblSubject = (TextView) convertView
                .findViewById(R.id.status_subject);
        TextView lblDescription = (TextView) convertView
                .findViewById(R.id.status_description);
        TextView lblDate = (TextView) convertView.findViewById(R.id.status_date);
        TextView lblLocation = (TextView) convertView
                .findViewById(R.id.status_location);
        ImageView btnPM = (ImageView) convertView.findViewById(R.id.pm_button);
        GridView gvPhotos = (GridView) convertView
                .findViewById(R.id.status_photos);

        // The position tag lets onClick look up the status. The indicator tells the views apart: 0
        // is the avatar, 1 is the action button and 2 is the photo grid.
        imgvAvatar.setTag(R.id.tag_position, position);
        imgvAvatar.setTag(R.id.tag_view_indicator, 0);
        btnPM.setTag(R.id.tag_position, position);
        btnPM.setTag(R.id.tag_view_indicator, 1);
        gvPhotos.setTag(R.id.tag_position, position);
        gvPhotos.setTag(R.id.tag_view_indicator, 2);

        imgvAvatar.setOnClickListener(this);
        btnPM.setOnClickListener(this);

        // Each bind makes a new PhotoAdapter. The grid is disabled and made non-focusable so that
        // it does not take touches or focus from the row.
        PhotoAdapter photoAdapter = new PhotoAdapter(getContext());
        gvPhotos.setAdapter(photoAdapter);
        gvPhotos.setEnabled(false);
        gvPhotos.setFocusable(false);
        gvPhotos.setFocusableInTouchMode(false);
        gvPhotos.setClickable(false);

        // A status with no user object is only logged; the recycled row is then returned with
        // whatever content it last showed.
        if (userInfo == null) {
            Log.e("EMPTY_USER", statusInfo.toString());
        } else {
            int gender = userInfo.getInt("gender");
            // Any positive value counts as true, so both 1 and 2 mark the user as VIP.
            boolean is_vip = userInfo.getInt("is_vip") > 0 ? true : false;
            boolean has_weixin = userInfo.getInt("has_weixin") > 0 ? true
                    : false;

            int content_type = statusInfo.getInt("content_type");
            int create_time = statusInfo.getInt("create_time");
            int date_type = statusInfo.getInt("date_type");
            int tryst_date = statusInfo.getInt("tryst_date");
            String location = statusInfo.getString("location");
            if (location == null)
                location = "不限地点";
            String subject = statusInfo.getString("subject_string");
            int price = statusInfo.getInt("price");
            String price_string;
            // A price of 50 gives "50元/小时". A zero or negative price uses the fixed free text.
            if (price > 0)
                price_string = String.format("%d元/小时", price);
            else
                price_string = "免费";
            String description = statusInfo.getString("description");
            if (description == null)
                description = "没有留下说明";

            String subjects = statusInfo.getString("subject");
            int first_subject = 0;
            // Only the first ID of a comma-separated list is used. For example, "3,7" gives 3,
            // which later picks the drawable named subject_icon_s3.
            if (subjects != null) {
                String[] parts = subjects.split(",");
                first_subject = Integer.parseInt(parts[0]);
            }

            String date_string;
            switch (date_type) {
                case 1:
                    date_string = "下班后";
                    break;
                case 2:
                    date_string = "周末";
                    break;
                default:
                    // tryst_date holds seconds, so it is multiplied by 1000L in long arithmetic to
                    // get milliseconds. For example, 86400 becomes 86,400,000 ms, which is
                    // 1970-01-02 in a UTC zone.
                    if (tryst_date > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        date_string = sdf.format(new Date(tryst_date * 1000L));
                    } else {
                        date_string = "时间不限";
                    }
                    break;
            }

            // Clears the subject icon a recycled row may still have from a type-0 status. The
            // description gets the default dot again, because type 1 removes it.
            lblSubject.setCompoundDrawables(null, null, null, null);
            Drawable icon = ContextCompat.getDrawable(getContext(),
                    R.drawable.status_dot);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            lblDescription.setCompoundDrawables(icon, null, null, null);

            // Sets the defaults that type 1 overrides: subject, date and location are shown, and
            // the action button is hidden.
            lblSubject.setVisibility(View.VISIBLE);
            lblDate.setVisibility(View.VISIBLE);
            lblLocation.setVisibility(View.VISIBLE);
            btnPM.setVisibility(View.GONE);

            // If the image fails to load, a placeholder is shown by gender: female for gender 2,
            // male for any other value.
            Picasso.with(getContext()).load(Uri.parse(userInfo.getString("avatar", "")))
                    .error(ContextCompat.getDrawable(
                            getContext(),
                            gender == 2 ? R.drawable.avatar_female_big
                                    : R.drawable.avtar_male_big)).into(imgvAvatar);

            lblNickname.setText(userInfo.getString("nickname"));
            imgvWX.setVisibility(has_weixin ? View.VISIBLE : View.GONE);
            imgvVIP.setVisibility(is_vip ? View.VISIBLE : View.GONE);
            profileInfoView.setInfo(userInfo);
            lblTimeAndDistance
                    .setText(DataUtils.dateStringFromTimestamp(create_time));

            // One photo gets a single column so that it shows wide. Two or more photos, or none,
            // use three columns; when there is no list at all the grid is hidden.
            if (photoList != null && photoList.length() == 1) {
                gvPhotos.setNumColumns(1);
            } else {
                gvPhotos.setNumColumns(3);
            }
            photoAdapter.setPhotoList(photoList);
            gvPhotos.setVisibility(photoList == null ? View.GONE : View.VISIBLE);

            // A content_type other than 0, 1 or 2 keeps only the defaults and user fields set
            // above, and leaves the labels with text from an earlier bind.
            switch (content_type) {
                case 0: {
                    // 约会状态
                    int resId = getContext().getResources().getIdentifier(
                            "subject_icon_s" + first_subject, "drawable",
                            getContext().getPackageName());
                    icon = ContextCompat.getDrawable(getContext(), resId);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(),icon.getIntrinsicHeight());

                    lblSubject.setText(subject);
                    lblSubject.setCompoundDrawables(icon, null, null, null);
                    lblDescription.setText(description);
                    lblLocation.setText(location);
                    lblDate.setText(date_string);
                }
                    break;
                case 1: {
                    // 文字状态
                    lblDescription.setCompoundDrawables(null, null, null, null);
                    lblSubject.setVisibility(View.GONE);
                    lblDate.setVisibility(View.GONE);
                    lblLocation.setVisibility(View.GONE);
                    btnPM.setVisibility(View.VISIBLE);

                    // For text statuses the subject text fills the description line, and the
                    // subject label is hidden.
                    lblDescription.setText(statusInfo
                            .getString("subject_string"));
                    String uid = statusInfo.getString("uid");
                    // The same action button shows a delete icon on the current user's own status
                    // and a private-message icon on anyone else's. onClick uses the same uid check
                    // to choose between the two actions.
                    if (uid.equals(SWDataProvider.getUserInfo().getString("uid"))) {
                        btnPM.setImageDrawable(ContextCompat.getDrawable(
                                getContext(), R.drawable.status_icon_delete));
                    } else {
                        btnPM.setImageDrawable(ContextCompat.getDrawable(
                                getContext(), R.drawable.status_icon_pm));
                    }
                }
                    break;
                case 2: {
                    // 倾听状态
                    lblSubject.setText(subject);
                    // Type 2 reuses the labels for other data: the description shows the date
                    // text, the date label shows the location, and the location label shows the
                    // price.
                    lblDescription.setText(date_string);

                    lblDate.setText(location);
                    lblLocation.setText(price_string);
                }
                    break;
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Both tags are set on every bind in getView, so the casts find Integer values. Only
        // indicators 0 and 1 have a case, because the grid gets no listener here.
        int position = (Integer) v.getTag(R.id.tag_position);
        int indicator = (Integer) v.getTag(R.id.tag_view_indicator);
        SWJSONObject statusInfo = getItem(position);
        String uid = statusInfo.getString("uid");
        // Compares the status author's uid with the logged-in user's uid. Tapping one's own avatar
        // does nothing.
        boolean isSelf = uid.equals(SWDataProvider.getUserInfo().getString("uid"));
        switch (indicator) {
            case 0:
                if (!isSelf) {
                    SWJSONObject userInfo = statusInfo.getJSONObject("user");
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    intent.putExtra("info", userInfo.toString());
                    getContext().startActivity(intent);
                }
                break;
            case 1:
                if (!isSelf) {
                    SWJSONObject userInfo = statusInfo.getJSONObject("user");
                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    intent.putExtra("info", userInfo.toString());
                    getContext().startActivity(intent);
                } else {
                    int content_type = statusInfo.getInt("content_type");
                    // The position must be stored before the alert appears, because the alert
                    // callback gets only the button title.
                    dCurrentPosition = position;
                    SWAlertView.showAlert(getContext(),
                            "是否确定要删除" + (2 == content_type ? "倾听" : 1 == content_type ? "吐槽" : "约会") + "?", this, "取消",
                            "删除");
                }
                break;
        }
    }

    @Override
    public void alertViewDismissedWithButton(String buttonTitle) {
        // Matches the second button title passed to showAlert in onClick; any other button,
        // including cancel, does nothing.
        if (buttonTitle.equals("删除")) {
            // kept for this request: another delete may store its own position before the reply
            final int position = dCurrentPosition;
            String tryst_id = getItem(position).getString("tryst_id");
            SWProgressHUD.showWithStatus("正在删除");
            // The tryst_id goes into a one-field JSON request. The HUD shown above is replaced
            // when the callback shows its result.
            SWDataProvider.deleteTryst(
                    SWJSONObject.fromString("{'tryst_id':'%s'}", tryst_id),
                    new APICallback() {
                        @Override
                        public void complete(int resultCode, String msg,
                                             SWJSONObject response) {
                            // Only result code 200 counts as success. The stored position goes to
                            // the delegate, not the current value of dCurrentPosition.
                            if (200 == resultCode) {
                                if (delegate != null) {
                                    // The adapter does not remove the item itself. Removal is left
                                    // to the delegate, which receives the confirmed position.
                                    delegate.requestDeleteStautsAtPosition(position);
                                }
                                SWProgressHUD.showErrorWithStatus("删除成功");
                            } else {
                                // Shows the server's message when one is returned, and a fixed
                                // retry text when msg is null.
                                SWProgressHUD
                                        .showErrorWithStatus(msg == null ? "删除失败，请稍候再试"
                                                : msg);
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isEnabled(int position) {
        SWJSONObject info = getItem(position);
        // Type 1 rows report as disabled, so the list ignores item clicks on them. A null item
        // counts as type 0 and stays enabled.
        int content_type = info != null ? info.getInt("content_type") : 0;
        return content_type == 1 ? false : true;
    }

    /**
     * Implemented by the owner of the data list. It is called only after the server confirms the
     * delete, and the list must be changed there for the row to disappear.
     */
    public interface StatusAdapterDelegate {
        void requestDeleteStautsAtPosition(int iIndex);
    }
}
