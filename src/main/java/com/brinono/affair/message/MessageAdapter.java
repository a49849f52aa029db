/*
 * Renders one chat thread with a single User, picking a layout for each Message by its type (text,
 * photo, voice, or question/answer). Each row is mirrored left or right by is_outbound, and a time
 * header appears only after a gap of five minutes. The adapter is also the click listener for
 * content bubbles: it plays downloaded voice clips through one shared MediaPlayer, or asks Message
 * to download them. Question rows show up to five answer options. Picking one marks the message
 * answered, and sendAnswer builds an outbound answer Message, sends it with XMPPWorker and stores
 * it through ChatDBHelper.
 */
package com.brinono.affair.message;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.Message;
import com.brinono.affair.utils.xmpp.User;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.PhotoViewer;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> implements View.OnClickListener {

    /**
     * The other party of the thread; supplies the avatar for inbound rows, the gender for fallback
     * avatars and the uid for sent answers.
     */
    User mUser;
    /**
     * One player serves all rows, so starting a clip replaces whatever clip was playing.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    public MessageAdapter(Context context, User user, ArrayList<Message> messageList) {
        super(context, 0, messageList);
        mUser = user;
        // Voice clips play on the ring audio stream.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message msg = getItem(position);
        Message.MessageType mt = msg.messageType();

        // Key for the layout family; Answer shares "question" with Question because both use
        // item_message_question.
        String key = "text";

        switch (mt) {
            case Photo:
                key = "photo";
                break;
            case Voice:
                key = "voice";
                break;
            case Question:
                key = "question";
                break;
            case Answer:
                key = "question";
                break;
        }

        // A recycled view is reused only when its tag equals this type's key; otherwise the layout
        // for this type is inflated, so a photo row never reuses a text layout.
        if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(key)) {
            switch (mt) {
                case Photo:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message_photo, parent, false);
                    break;
                case Voice:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message_audio, parent, false);
                    break;
                case Question:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message_question, parent, false);
                    break;
                case Answer:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message_question, parent, false);
                    break;
                default:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, parent, false);
                    break;
            }
        }


        TextView lblTime = (TextView) convertView.findViewById(R.id.message_time);
        RoundedImageView imgvAvatar = (RoundedImageView) convertView.findViewById(R.id.user_avatar);
        View vContent = convertView.findViewById(R.id.content_view);
        TextView lblContent = (TextView) convertView.findViewById(R.id.message_content);

        View vOptions = convertView.findViewById(R.id.options_view);

        // Outbound messages get the self bubble. The content view is tagged with its position, so
        // onClick can look the message up when tapped.
        vContent.setBackground(ContextCompat.getDrawable(getContext(), (msg.is_outbound > 0 ? R.drawable.message_bg_self : R.drawable.rounded_border_white_gray)));
        vContent.setTag(R.id.tag_position, position);
        vContent.setOnClickListener(this);

        // The null check lets layouts without a message_content view share this binding code.
        if (lblContent != null){
            lblContent.setTextColor(msg.is_outbound > 0 ? Color.WHITE : Color.parseColor("#4a4a4a"));
        }

        // Setting a rule with anchor 0 removes it. A recycled view keeps the rules from its
        // previous row, so each branch clears the opposite side to stop left and right alignment
        // from both being set.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgvAvatar.getLayoutParams();

        if (msg.is_outbound > 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        imgvAvatar.setLayoutParams(params);


        params = (RelativeLayout.LayoutParams) vContent.getLayoutParams();

        // Outbound bubbles get 100dp on the left and 12dp next to the avatar; inbound bubbles get
        // the mirror, so the bubble never spans the full width.
        int marginBig = DataUtils.DP2Pixel(getContext(), 100);
        int marginSmall = DataUtils.DP2Pixel(getContext(), 12);

        if (msg.is_outbound > 0) {
            params.addRule(RelativeLayout.LEFT_OF, R.id.user_avatar);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.setMargins(marginBig, 0, marginSmall, 0);
        } else {
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.user_avatar);
            params.setMargins(marginSmall, 0, marginBig, 0);
        }
        vContent.setLayoutParams(params);


        // Outbound rows show the signed-in user's avatar and inbound rows show mUser's; the error
        // drawable is chosen from mUser.gender in both cases.
        String avatar = (msg.is_outbound > 0) ?
                SWDataProvider.getUserInfo().getString("avatar") :
                mUser.avatar;

        // A null avatar is loaded as an empty Uri, so Picasso falls through to the error drawable.
        Picasso.with(getContext()).load(Uri.parse(avatar != null ? avatar : "")).
                error(ContextCompat.getDrawable(getContext(), (mUser.gender == 2) ? R.drawable.avatar_female_big : R.drawable.avtar_male_big)).
                into(imgvAvatar);

        if (lblContent != null){
            lblContent.setText(msg.realContent());
        }

        lblTime.setText(DataUtils.dateStringFromTimestamp(msg.m_timestamp));

        // Timestamps are in seconds and the threshold is 300; e.g. 1000 then 1250 hides the second
        // header, while 1000 then 1300 shows it. The first row always shows its time.
        if (position == 0 || msg.m_timestamp - getItem(position - 1).m_timestamp >= 5 * 60) {
            lblTime.setVisibility(View.VISIBLE);
        } else {
            lblTime.setVisibility(View.GONE);
        }

        SWJSONObject mediaInfo = msg.getMediaInfo();

        switch (msg.messageType()) {
            case Photo:
                ImageView imgvPhoto = (ImageView) convertView.findViewById(R.id.message_photo);

                // The click listener reads the position from the tag when tapped, so a recycled
                // view always opens the message it currently shows.
                imgvPhoto.setTag(R.id.tag_position, position);

                imgvPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag(R.id.tag_position);
                        Message msg = getItem(position);
                        if (msg.messageType() == Message.MessageType.Photo) {
                            // The viewer gets only the full-size URL, wrapped as origin_url.
                            SWJSONObject photoInfo = SWJSONObject.fromString("{'origin_url':'%s'}", msg.originURL());
                            PhotoViewer.showPhotos(getContext(), photoInfo);
                        }
                    }
                });

                Picasso.with(getContext()).load(Uri.parse(msg.thumbnailURL())).into(imgvPhoto);
                break;

            case Voice:
                ImageView imgvIcon = (ImageView) convertView.findViewById(R.id.audio_icon);

                imgvIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        (msg.is_outbound > 0 ? R.drawable.message_icon_speakerself : R.drawable.message_icon_speakerother)));

                RelativeLayout.LayoutParams audioParams = (RelativeLayout.LayoutParams) imgvIcon.getLayoutParams();

                // Duration is in seconds and defaults to 1 when the message has no media info.
                int duration = (mediaInfo != null ? mediaInfo.getInt("duration") : 1);

                // The icon offset grows with clip length as 20 + 80·duration/60 dp; e.g. 30
                // seconds gives 60dp and 60 seconds gives 100dp.
                float maxAudioLengthDP = 80;
                double maxLen = maxAudioLengthDP * ((float) duration / 60.0);
                int margin = 20 + (int) (maxLen);
                margin = DataUtils.DP2Pixel(getContext(), margin);

                // Outbound clips put the icon at the parent's left with the offset on its right;
                // inbound clips place it right of the text with the offset on its left.
                if (msg.is_outbound > 0) {
                    audioParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    audioParams.addRule(RelativeLayout.LEFT_OF, 0);
                    audioParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    audioParams.setMargins(0, 0, margin, 0);
                } else {
                    audioParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    audioParams.addRule(RelativeLayout.LEFT_OF, 0);
                    audioParams.addRule(RelativeLayout.RIGHT_OF, R.id.message_content);
                    audioParams.setMargins(margin, 0, 0, 0);
                }
                imgvIcon.setLayoutParams(audioParams);


                // The duration label is moved to the opposite side of the icon, and the opposite
                // rule is cleared again for recycled views.
                audioParams = (RelativeLayout.LayoutParams) lblContent.getLayoutParams();

                if (msg.is_outbound > 0) {
                    audioParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    audioParams.addRule(RelativeLayout.RIGHT_OF, R.id.audio_icon);
                } else {
                    audioParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    audioParams.addRule(RelativeLayout.RIGHT_OF, 0);
                }
                lblContent.setLayoutParams(audioParams);

                // Shows whole seconds followed by two apostrophes; e.g. 12 renders as 12''.
                lblContent.setText(duration + "''");
                break;

            case Question:
                // The options panel is shown for questions and hidden for answers, because both
                // share the same layout.
                vOptions.setVisibility(View.VISIBLE);

                Log.e("JSON", mediaInfo.toString());
                final SWJSONObject questionInfo = mediaInfo.getJSONObject("question");
                final SWJSONArray options = questionInfo.getJSONArray("options");

                // Exactly five slots, answer_0 to answer_4, are looked up by resource name. Slots
                // beyond the option count are hidden and cleared; e.g. three options show answer_0
                // to answer_2 and hide the other two.
                for (int i = 0; i < 5; i++) {
                    int resId = getContext().getResources().getIdentifier("answer_" + i, "id", getContext().getPackageName());

                    final TextView tv = (TextView) convertView.findViewById(resId);
                    tv.setVisibility(i < options.length() ? View.VISIBLE : View.GONE);
                    if (i < options.length()) {
                        tv.setText(options.getString(i));
                    }else{
                        tv.setText(null);
                    }

                    // The slot index and row position are stored as tags so the shared listener
                    // can read them at click time, not at bind time.
                    tv.setTag(R.id.tag_view_indicator, i);
                    tv.setTag(R.id.tag_position, position);

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int p = (int) v.getTag(R.id.tag_position);
                            final int i = (int) v.getTag(R.id.tag_view_indicator);

                            final Message m = getItem(p);
                            Log.e("ANSWERED BEFORE", m.getMediaInfo().toString());

                            // Only question messages accept a choice; taps on other rows do
                            // nothing.
                            if (m.messageType() == Message.MessageType.Question) {

                                // A repeat answer needs confirmation, and sendAnswer runs only if
                                // the tapped button's title equals the last label passed to
                                // showAlert.
                                if (m.isAnswered()) {
                                    SWAlertView.showAlert(getContext(), "已经回答过，确定要重答吗？", new SWAlertView.SWAlertViewDelegate() {
                                        @Override
                                        public void alertViewDismissedWithButton(String buttonTitle) {
                                            if (buttonTitle.equals("确定")) {
                                                sendAnswer(m.getMediaInfo().getJSONObject("question"), options.getString(i));
                                            }
                                        }
                                    }, "取消", "确定");
                                } else {
                                    // The answered flag is set and the list refreshed before
                                    // sending, so the row updates at once.
                                    m.setAnswered(true);
                                    notifyDataSetChanged();
                                    Log.e("ANSWERED", "" + m.message_id);
                                    sendAnswer(m.getMediaInfo().getJSONObject("question"), options.getString(i));
                                }

                            }

                        }
                    });
                }

                break;

            case Answer:
                vOptions.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    /**
     * Builds an outbound Message whose content is a fixed text string. The chosen answer and the
     * full question object travel in its media info, which has type "answer".
     */
    public void sendAnswer(SWJSONObject questionInfo, String answer) {

        SWJSONArray options = questionInfo.getJSONArray("options");

        Message msg = new Message();
        msg.content = "当前版本不支持查看此条消息，请升级到最新版本";

        SWJSONObject mediaInfo = SWJSONObject.fromString("{'type':'answer'}");
        mediaInfo.put("answer", answer);
        mediaInfo.put("question", questionInfo);

        msg.setMediaInfo(mediaInfo);

        msg.uid = mUser.uid;
        msg.is_outbound = 1;
        // The timestamp is in seconds, matching the five-minute comparison in getView.
        msg.m_timestamp = (int) (System.currentTimeMillis() / 1000L);

        // The message is sent over XMPP first and then stored in the local chat database under
        // mUser.
        XMPPWorker.sendXMPPMessage(msg);
        ChatDBHelper.sharedHelper().insertChat(mUser, msg);
    }


    @Override
    public void onClick(View v) {
        // The position comes from the tag set on the content view in getView.
        int position = (int) v.getTag(R.id.tag_position);
        Message m = getItem(position);
        if (m.messageType() == Message.MessageType.Voice) {
            try {
                // Stop and reset return the player to its idle state, which setDataSource requires
                // even when another clip is playing; stop is only allowed once a clip is loaded.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();

                // An undownloaded clip only triggers a download, so the user has to tap again once
                // it is downloaded to hear it.
                if (m.isDownloaded()) {
                    mediaPlayer.setDataSource(m.localPath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } else {
                    Message.downloadMedia(m.mediaKey());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
