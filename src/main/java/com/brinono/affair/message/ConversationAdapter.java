/*
 * Fills one item_conversation row per chat User with an avatar, nickname, last message text, the
 * time since latest_timestamp, VIP and WeChat badges, and an unread badge. Picasso loads the
 * avatar, with a gender-based drawable used if loading fails. Rows are recycled through
 * convertView, so badge visibility is set both ways on each call rather than only switched on.
 */
package com.brinono.affair.message;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.utils.xmpp.Message;
import com.brinono.affair.utils.xmpp.User;
import com.brinono.swutils.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<User> {

    /**
     * The layout resource is 0 because getView inflates item_conversation itself instead of
     * relying on ArrayAdapter's default view.
     */
    public ConversationAdapter(Context context, ArrayList<User> conversationList){
        super(context, 0, conversationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_conversation, parent, false);
        }

        RoundedImageView imgvAvatar = (RoundedImageView)convertView.findViewById(R.id.user_avatar);

        TextView lblNickname = (TextView)convertView.findViewById(R.id.user_nickname);
        TextView lblContent = (TextView)convertView.findViewById(R.id.message_content);
        TextView lblTime = (TextView)convertView.findViewById(R.id.user_time);
        TextView lblUnread = (TextView)convertView.findViewById(R.id.unread_count);

        ImageView imgvVIP = (ImageView)convertView.findViewById(R.id.vip_icon);
        ImageView imgvWX = (ImageView)convertView.findViewById(R.id.weixin_icon);

        View unread_bg = convertView.findViewById(R.id.unread_bg);

        // Binding only happens for positions inside the list; otherwise the inflated or recycled
        // view is returned unchanged.
        if (position < getCount()) {
            User u = getItem(position);
            Message msg = u.getLastMessage();

            // A gender of 2 picks the female fallback avatar; any other value picks the male one.
            Picasso.with(getContext()).load(Uri.parse(u.avatar)).
                    error(ContextCompat.getDrawable(getContext(), (u.gender == 2) ? R.drawable.avatar_female_big : R.drawable.avtar_male_big)).
                    into(imgvAvatar);

            lblNickname.setText(u.nickname);
            // A user with no last message gets an empty content line.
            lblContent.setText(msg != null ? msg.fullContent() : null);
            lblTime.setText(DataUtils.intervalStringFromTimestamp(u.latest_timestamp));

            imgvVIP.setVisibility( u.is_vip > 0 ? View.VISIBLE : View.GONE );
            imgvWX.setVisibility( u.has_weixin > 0 ? View.VISIBLE : View.GONE );

            int unreadCount = u.unreadCount();
            if (unreadCount > 0){
                // The count is shown as is up to 99 and capped above that; e.g. 5 shows "5" and
                // 150 shows "99+".
                lblUnread.setText(unreadCount > 99 ? "99+" : "" + unreadCount);
            }

            // The badge background follows the count both ways, while the label text is written
            // only for positive counts.
            unread_bg.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            Log.e("CAdapter", "unread count " + unreadCount);

        }

        return convertView;
    }
}
