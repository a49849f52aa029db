/*
 * Shows one posted status that arrives as a JSON string in the "info" intent extra. onCreate
 * parses it once into dicInfo, fills the header, the photo grid and the detail labels from its
 * "user" object and top-level fields, and wires taps to the profile, chat and photo viewer. When
 * the poster's uid equals the signed-in user's uid, a right-hand delete action opens an alert. Its
 * callback, alertViewDismissedWithButton, sends the delete request with the tryst_id from the same
 * dicInfo. onItemClick re-reads photo_list from dicInfo so the viewer opens at the tapped grid
 * position.
 */
package com.brinono.affair.statuses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.message.ChatActivity;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.affair.near.ProfileInfoView;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.PhotoViewer;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusDetailActivity extends BasicActivity implements SWAlertView.SWAlertViewDelegate
, AdapterView.OnItemClickListener
{

    /**
     * Kept as a field because the delete callback and grid clicks run after onCreate returns and
     * still need tryst_id and photo_list.
     */
    SWJSONObject dicInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_detail);

        // Binds the progress HUD to this activity before any request can show it; the delete
        // callback later rebinds it to the parent activity after this screen closes.
        SWProgressHUD.initialize(this);

        Intent intent = getIntent();
        String infoString = intent.getStringExtra("info");
        dicInfo = SWJSONObject.fromString(infoString);

        final SWJSONObject statusInfo = dicInfo;
        final SWJSONObject userInfo = dicInfo.getJSONObject("user");
        final SWJSONArray photoList = dicInfo.getJSONArray("photo_list");

        addNavBack();

        // Picks the title: 0 and 1 have their own titles, and any other value gets the third one.
        final int content_type = dicInfo.getInt("content_type");
        if (content_type == 0) {
            setTitle("约会详情");
        }
        else if (1 == content_type)
        {
            setTitle("吐槽详情");
        }
        else
        {
            setTitle("情感倾听");
        }

        String uid = userInfo.getString("uid");
        String cuid = SWDataProvider.getUserInfo().getString("uid");

        if (uid.equals(cuid))
        {
            setRightAction("删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert names the content type with the same 0/1/other split as the title.
                    // Its second button title must stay identical to the string that
                    // alertViewDismissedWithButton compares against, or the delete never runs.
                    SWAlertView.showAlert(StatusDetailActivity.this,
                            "是否确定要删除" + ((0 == content_type) ? "约会" : (1 == content_type) ? "吐槽" : "倾听") +"?",
                            StatusDetailActivity.this,
                            "取消", "删除");
                }
            });
        }

        RoundedImageView imgvAvatar = (RoundedImageView)findViewById(R.id.user_avatar);
        TextView lblNickname = (TextView)findViewById(R.id.user_nickname);
        ImageView imgvWX = (ImageView)findViewById(R.id.weixin_icon);
        ImageView imgvVIP = (ImageView)findViewById(R.id.vip_icon);
        ProfileInfoView profileInfoView = (ProfileInfoView)findViewById(R.id.user_profile);
        TextView lblTimeAndDistance = (TextView)findViewById(R.id.user_time);
        TextView lblSubject = (TextView)findViewById(R.id.status_subject);
        TextView lblDescription = (TextView)findViewById(R.id.status_description);

        TextView lblDate = (TextView)findViewById(R.id.status_date);
        TextView lblLocation = (TextView)findViewById(R.id.status_location);
        TextView lblGender = (TextView)findViewById(R.id.status_gender);

        TextView lblPrice = (TextView)findViewById(R.id.status_price);

        final GridView gridView = (GridView)findViewById(R.id.grid_view);
        // One cell per photo_list entry, and zero cells when the array is absent. Items carry no
        // objects or ids because clicks are resolved by position in onItemClick.
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photoList != null ? photoList.length() : 0;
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
                Context context = StatusDetailActivity.this;
                GridView grid = (GridView)parent;
                RoundedImageView imageView;
                // Cells are square, with each side equal to the grid's current column width.
                int width = grid.getColumnWidth();

                if (convertView == null) {
                    imageView = new RoundedImageView(StatusDetailActivity.this);
                    imageView.setCornerRadius(DataUtils.DP2Pixel(context,3));
                    imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                }else{
                    imageView = (RoundedImageView) convertView;
                }

                SWJSONObject photoInfo = photoList.getJSONObject(position);

                // Clearing the bitmap first keeps a recycled cell from showing its previous photo
                // while Picasso loads the new one.
                imageView.setImageBitmap(null);
                // Layout params are applied again on recycled views so each cell follows the
                // current column width.
                imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
                Uri imageUri = Uri.parse(photoInfo.getString("middle_url"));
                Picasso.with(context).load(imageUri).into(imageView);

                return imageView;
            }
        });
        gridView.setOnItemClickListener(this);

        View btnPM = findViewById(R.id.bottom_button);

        // The poster's gender, used later for the avatar fallback image, the default payer and the
        // payer text.
        final int gender = userInfo.getInt("gender");

        boolean is_vip = userInfo.getInt("is_vip") > 0;
        boolean has_weixin = userInfo.getInt("has_weixin") > 0;
        
        int create_time = statusInfo.getInt("create_time");

        int date_type = statusInfo.getInt("date_type");
        int tryst_date = statusInfo.getInt("tryst_date");
        String location = statusInfo.getString("location");
        // After this line location is never null; a missing value becomes the placeholder text.
        if (location == null)
        {
            location = "不限地点";
        }

        String subject = statusInfo.getString("subject_string");
        int price = statusInfo.getInt("price");
        String price_string ;
        // Example: price 50 becomes "50元/小时"; 0 or a negative price becomes the free text.
        if (price > 0)
        {
            price_string = String.format("%d元/小时",price);
        }
        else
        {
            price_string = "免费";
        }

        // A pay_type of 0 is treated as unset. It becomes 2 when the poster's gender is 1 and 1
        // otherwise. Any value other than 1 then shows a payer text that depends only on the
        // poster's gender. Example: gender 2 with pay_type 0 becomes 1, which shows "AA". Gender 1
        // with pay_type 0 becomes 2, which shows "我买单".
        int pay_type = statusInfo.getInt("pay_type");
        if (pay_type == 0)
        {
            if (gender == 1)
            {
                pay_type = 2;
            }
            else
            {
                pay_type = 1;
            }
        }
        String pay_string;
        if (1 == pay_type)
        {
            pay_string = "AA";
        }
        else if (1 == gender)
        {
            pay_string = "我买单";
        }
        else
        {
            pay_string = "你买单";
        }

        // Uses the same coding as the form adapter: 1 and 2 are single-gender limits, and anything
        // else means no limit.
        int gender_limit = statusInfo.getInt("gender_limit");
        String gender_string;
        if (1 == gender_limit)
        {
            gender_string = "仅限男性";
        }
        else if (2 == gender_limit)
        {
            gender_string = "仅限女性";
        }
        else
        {
            gender_string = "不限性别";
        }

        String description = statusInfo.getString("description");

        if (description == null)
        {
            description = "没有留下说明";
        }

        // "subject" is a comma-separated list, and only its first entry picks the icon. For "3,5",
        // first_subject is 3. When the field is absent, first_subject stays 0.
        String subjects = statusInfo.getString("subject");

        int first_subject = 0;
        if(subjects != null)
        {
            String[] subjectArray = subjects.split(",");
            first_subject = Integer.parseInt(subjectArray[0]);
        }

        // fill UI

        String date_string;
        // date_type 1 and 2 show fixed texts. Otherwise tryst_date is taken as seconds and
        // formatted in the device's default time zone, and 0 or less shows the no-time text. The
        // cast to long before multiplying by 1000 keeps large second counts from overflowing int.
        switch (date_type)
        {
            case 1:
                date_string = "下班后";
                break;
            case 2:
                date_string = "周末";
                break;
            default:
                if (tryst_date > 0)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    date_string = sdf.format(new Date(((long)tryst_date) * 1000));
                }
                else
                {
                    date_string = "时间不限";
                }
                break;
        }

        // The default "" keeps Uri.parse from getting null. If loading fails, the female
        // placeholder is shown only for gender 2 and the male one for every other value.
        Uri imageUri = Uri.parse(userInfo.getString("avatar",""));
        Picasso.with(this)
                .load(imageUri)
                .error(ContextCompat.getDrawable(this,(gender == 2)?R.drawable.avatar_female_big:R.drawable.avtar_male_big))
                .into(imgvAvatar);
        lblNickname.setText(userInfo.getString("nickname"));

        imgvWX.setVisibility(has_weixin ? View.VISIBLE : View.GONE);
        imgvVIP.setVisibility(is_vip ?View.VISIBLE : View.GONE);

        profileInfoView.setInfo(userInfo);

        lblTimeAndDistance.setText(DataUtils.dateStringFromTimestamp(create_time));

        // Tapping your own avatar does nothing; another user's avatar opens their profile with the
        // user JSON.
        imgvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = userInfo.getString("uid");
                String cuid = SWDataProvider.getUserInfo().getString("uid");

                if (!uid.equals(cuid))
                {
                    Intent intent = new Intent(StatusDetailActivity.this, ProfileActivity.class);
                    intent.putExtra("info",userInfo.toString());
                    startActivity(intent);
                }
            }
        });

        // Same uid check as the avatar: messaging opens ChatActivity only for another user's
        // status.
        btnPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = userInfo.getString("uid");
                String cuid = SWDataProvider.getUserInfo().getString("uid");

                if (!uid.equals(cuid))
                {
                    Intent intent = new Intent(StatusDetailActivity.this, ChatActivity.class);
                    intent.putExtra("info", userInfo.toString());
                    startActivity(intent);
                }
            }
        });

        // Clears any icon first so that only the type-0 branch below attaches one.
        lblSubject.setCompoundDrawables(null,null,null,null);

        // Adds the field captions in front of the values built above, before they are placed into
        // the labels.
        date_string = date_string != null ? "时间：" + date_string : date_string;
        location = location != null ? "地点：" + location : location;
        gender_string = gender_string != null ? "对象：" + gender_string : gender_string;
        price_string = price_string != null ? "倾听费用：" + price_string : price_string;
        pay_string = pay_string != null ? "买单：" + pay_string : pay_string;
        
        // Type 0 shows the description, the subject icon and the payer text. Type 2 (倾听) hides the
        // description and shows the price text instead. Type 1 never opens here (its list rows are
        // disabled).
        switch (content_type) {
            case 0: {
                lblDescription.setVisibility(View.VISIBLE);
                // Looks up the icon by building its name at runtime, for example "subject_icon_s3"
                // for first subject 3, so each subject id needs a matching drawable.
                int rid_small = getResources().getIdentifier("subject_icon_s" + first_subject, "drawable", getPackageName());

                Drawable fistSubjectImage = ContextCompat.getDrawable(this, rid_small);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds
                // are set to its intrinsic size.
                fistSubjectImage.setBounds(0, 0, fistSubjectImage.getIntrinsicWidth(), fistSubjectImage.getIntrinsicHeight());

                lblSubject.setText(subject);
                lblSubject.setCompoundDrawables(fistSubjectImage, null, null, null);
                lblDescription.setText(description);

                lblLocation.setText(location);
                lblDate.setText(date_string);
                lblGender.setText(gender_string);
                lblPrice.setText(pay_string);
            } break;

            case 2: {
                lblDescription.setVisibility(View.GONE);
                lblSubject.setCompoundDrawables(null,null,null,null);
                lblSubject.setText(subject);

                lblLocation.setText(location);
                lblDate.setText(date_string);
                lblGender.setText(gender_string);
                lblPrice.setText(price_string);
            }
            default:
                break;
        }

        // Posting defers the scroll until after layout. A direct call would run before the grid
        // and labels are measured, and the view could end up scrolled down.
        final ScrollView scv = (ScrollView)findViewById(R.id.scroll_view);
        scv.post(new Runnable() {
            @Override
            public void run() {
                scv.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    public void alertViewDismissedWithButton(String buttonTitle) {
        // Matches the button title passed to showAlert, so the cancel button does nothing.
        if (buttonTitle.equals("删除"))
        {
            String tryst_id = dicInfo.getString("tryst_id");
            // Captured before this activity closes; getParent is non-null only when this activity
            // is embedded as a child.
            final Activity prev = getParent();
            SWProgressHUD.showWithStatus("正在删除");
            SWDataProvider.deleteTryst(SWJSONObject.fromString("{'tryst_id':'%s'}", tryst_id), new APICallback() {
                @Override
                public void complete(int resultCode, String msg, SWJSONObject response) {
                    // On 200 the HUD is dismissed, the screen is closed, and the success message
                    // is shown on the parent activity when there is one. Any other code keeps this
                    // screen open and shows the server message, or a fallback when the message is
                    // null.
                    if (200 == resultCode)
                    {
                        SWProgressHUD.dismiss();
                        onBackPressed();
                        if (prev != null)
                        {
                            SWProgressHUD.initialize(prev);
                            SWProgressHUD.showErrorWithStatus("删除成功");
                        }
                    }
                    else
                    {
                        SWProgressHUD.showErrorWithStatus(msg == null? "删除失败，请稍候再试" : msg);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions map one-to-one onto photo_list because the grid adapter counts the same
        // array.
        if (dicInfo != null)
        {
            SWJSONArray photo_list = dicInfo.getJSONArray("photo_list");
            if (photo_list != null && photo_list.length() > 0)
            {
                PhotoViewer.showPhotos(StatusDetailActivity.this, photo_list, position);
            }
        }
    }

}
