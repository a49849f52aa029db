package com.brinono.affair.near;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.swutils.SWJSONObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * One row per user object in the list.
 */
public class UserAdapter extends ArrayAdapter<SWJSONObject> {

    public UserAdapter(Context context, ArrayList<SWJSONObject> users) {
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SWJSONObject user = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user, parent, false);
        }

        // Lookup view for data population
        TextView tvNickname = (TextView) convertView.findViewById(R.id.user_nickname);
        ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
        // Every field and visibility is set on each call, because convertView may still hold
        // another user's data.
        ProfileInfoView viewProfile = (ProfileInfoView) convertView.findViewById(R.id.user_profile);
        View vWeixin = convertView.findViewById(R.id.weixin_icon);
        View vVIP = convertView.findViewById(R.id.vip_icon);
        
        // Populate the data into the template view using the data object
        viewProfile.setInfo(user);
        tvNickname.setText(user.getString("nickname"));
        String strAvatar = user.getString("avatar");
        if (strAvatar != null) {
            // Avatar is resized to 140x140 pixels, then rounded with radius 75 and margin 0.
            Picasso.with(getContext()).load(Uri.parse(strAvatar)).resize(140, 140).transform(new RoundedCornersTransformation(75, 0)).into(ivAvatar);
        } else {
            // Cancelled and cleared so a recycled row doesn't keep or get the previous user's avatar.
            Picasso.with(getContext()).cancelRequest(ivAvatar);
            ivAvatar.setImageBitmap(null);
        }
        
        int hasWeixin = user.getInt("has_weixin");
        // A value of 0 or less hides the icon.
        vWeixin.setVisibility(hasWeixin > 0 ? View.VISIBLE : View.GONE);
        
        int isVip = user.getInt("is_vip");
        vVIP.setVisibility(isVip > 0 ? View.VISIBLE : View.GONE);
        
        // Return the completed view to render on screen
        return convertView;
    }
}
