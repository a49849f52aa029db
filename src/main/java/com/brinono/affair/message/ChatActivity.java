/*
 * Runs a one-to-one chat screen with a single user. It loads that user from the local chat store,
 * or from the launching intent, and sends text, question, voice and photo messages. Each send
 * builds a Message, hands it to XMPPWorker and writes it to ChatDBHelper. The helper then calls
 * back chatUserUpdated, which reloads the stored conversation into the list. The input bar
 * switches panels through keyboardType and refreshKeyboardType. Media is uploaded with the Qiniu
 * UploadManager on a background thread first, and sending in the bar is gated by the user's
 * pm_privacy value.
 */
package com.brinono.affair.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.me.FreeCoinsActivity;
import com.brinono.affair.me.PurchaseActivity;
import com.brinono.affair.utils.record.AudioRecorder;
import com.brinono.affair.utils.record.RecordButton;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.Message;
import com.brinono.affair.utils.xmpp.User;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;
import com.brinono.swutils.UIComponents.ActionSheet;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ChatActivity extends BasicActivity
        implements ChatDBHelper.ChatDBHelperDelegate, View.OnClickListener, RecordButton.RecordListener {

    /**
     * Selects which panel the input bar shows. refreshKeyboardType maps each value to the button
     * icons and view visibility, and Text is the only value that brings the soft keyboard up.
     */
    enum KeyboardType {
        Text,
        Voice,
        Emoticon,
        More
    }

    ListView listView;
    /**
     * Backing list shared with messageAdapter. chatUserUpdated clears and refills it in place, so
     * the adapter keeps holding the same list object.
     */
    ArrayList<Message> messageList = new ArrayList<>();
    MessageAdapter messageAdapter;
    ImageView btnAudio, btnEmoticon, btnMore, btnAlbum, btnCapture, btnNormalTW, btnPrivateTW;
    TextView btnSend;
    RecordButton btnRecordBar;
    /**
     * Starts as Text. The bar buttons and the input field gaining focus change it, and each change
     * is followed by refreshKeyboardType.
     */
    KeyboardType keyboardType = KeyboardType.Text;
    View vMoreActions;
    GridView gvEmoticons;
    EditText tfInput;
    /**
     * The chat partner. It is read by every send path for its uid and pm_privacy, and loadData
     * replaces it once a fresh profile arrives.
     */
    User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        addNavBack();

        // The right navigation action opens an action sheet with cancel, block, and
        // report-and-block choices; the callback below runs for the non-cancel buttons.
        setRightAction("拉黑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.show(ChatActivity.this,
                        new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                                // Index 1 takes the report path: it adds reason "2" and uses
                                // report wording for the progress, success and failure texts. Any
                                // other index sends only the uid and uses block wording.
                                final String uid = "" + mUser.uid;
                                SWJSONObject params = SWJSONObject.fromString("{'uid':'%s'}", uid);
                                if (1 == index) {
                                    params.put("reason", "2");
                                }
                                SWProgressHUD.showWithStatus(1 == index ? "正在举报" : "正在加入黑名单");

                                SWDataProvider.blockUser(params, new APICallback() {
                                    @Override
                                    public void complete(int resultCode, String msg, SWJSONObject response) {
                                        // On 200 the server-side block is mirrored in XMPPWorker.
                                        // Dismissing the confirmation alert then leaves the screen
                                        // through onBackPressed.
                                        if (200 == resultCode) {
                                            SWProgressHUD.dismiss();
                                            XMPPWorker.sharedWorker().blockUser(uid);
                                            SWAlertView.showAlert(ChatActivity.this, 1 == index ? "举报此用户成功" : "已将此用户加入黑名单", new SWAlertView.SWAlertViewDelegate() {
                                                @Override
                                                public void alertViewDismissedWithButton(String buttonTitle) {
                                                    onBackPressed();
                                                }
                                            });
                                        } else {
                                            // A null server message falls back to a local failure
                                            // text that matches the chosen action.
                                            if (null == msg) {
                                                msg = 1 == index ? "举报失败" : "加入黑名单失败";
                                            }
                                            SWProgressHUD.showErrorWithStatus(msg);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }
                        },
                        "取消", "拉黑", "举报并拉黑");
            }
        });

        // The user is looked up in the local store first. Only when no record exists is it built
        // from the "info" extra JSON and inserted, so callers opening a conversation with an
        // unknown user must pass that extra.
        String uid = getIntent().getStringExtra("uid");
        mUser = ChatDBHelper.sharedHelper().getUser(uid);

        if (mUser == null) {
            String profile_string = getIntent().getStringExtra("info");
            mUser = new User(SWJSONObject.fromString(profile_string));
            ChatDBHelper.sharedHelper().insertUser(mUser);
        }

        // Opening the chat clears the stored unread count before anything is shown.
        mUser.clearUnreadCount();

        setTitle(mUser.nickname);

        listView = (ListView) findViewById(R.id.list_view);

        messageAdapter = new MessageAdapter(this, mUser, messageList);
        listView.setAdapter(messageAdapter);

        btnAudio = (ImageView) findViewById(R.id.audio_button);
        btnEmoticon = (ImageView) findViewById(R.id.emoticon_button);
        btnMore = (ImageView) findViewById(R.id.more_button);
        btnSend = (TextView) findViewById(R.id.send_button);

        tfInput = (EditText) findViewById(R.id.edit_field);
        btnRecordBar = (RecordButton) findViewById(R.id.record_button);

        btnAudio.setOnClickListener(this);
        btnEmoticon.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        btnNormalTW = (ImageView) findViewById(R.id.action_0);
        btnPrivateTW = (ImageView) findViewById(R.id.action_1);
        btnAlbum = (ImageView) findViewById(R.id.action_2);
        btnCapture = (ImageView) findViewById(R.id.action_3);

        // Normal question: it is refused with an alert while canSendQuestionAgain is false,
        // otherwise a random non-private question is sent.
        btnNormalTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (false == mUser.canSendQuestionAgain()) {
                    SWAlertView.showAlert(ChatActivity.this, "请耐心等待对方回答上一题，如果5分钟内对方还未回答，才可以再次提问");
                } else {
                    SWJSONObject question = SWDataProvider.getRandomTrueWord(false);
                    Message msg = new Message();
                    // content is fallback text for clients that cannot render the media. The real
                    // payload is the media info {'type':'question','question':...}.
                    msg.content = "当前版本不支持查看此条消息，请升级到最新版本";
                    SWJSONObject media_info = SWJSONObject.fromString("{'type':'question'}");
                    media_info.put("question", question);
                    msg.setMediaInfo(media_info);
                    msg.uid = mUser.uid;
                    msg.is_outbound = 1;
                    // Seconds since the epoch cast to int, for example 1,500,000,000,123 ms
                    // becomes 1,500,000,000.
                    msg.m_timestamp = (int) (System.currentTimeMillis() / 1000);
                    // The message is sent over XMPP first, then stored. It is the store's delegate
                    // callback that makes it appear in this screen's list.
                    XMPPWorker.sendXMPPMessage(msg);
                    ChatDBHelper.sharedHelper().insertChat(mUser, msg);
                }
            }
        });
        btnPrivateTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The private question checks VIP status before the pending-question rule. A
                // non-member gets an alert whose member button opens PurchaseActivity; the cancel
                // button does nothing.
                if (false == SWDataProvider.isVIP()) {
                    SWAlertView.showAlert(ChatActivity.this, "只有会员才可以玩秘密真心话", new SWAlertView.SWAlertViewDelegate() {
                        @Override
                        public void alertViewDismissedWithButton(String buttonTitle) {
                            if (buttonTitle.equals("成为会员")) {
                                Intent intent = new Intent(ChatActivity.this, PurchaseActivity.class);
                                startActivity(intent);
                            }
                        }
                    }, "取消", "成为会员");
                } else if (false == mUser.canSendQuestionAgain()) {
                    SWAlertView.showAlert(ChatActivity.this, "请耐心等待对方回答上一题，如果5分钟内对方还未回答，才可以再次提问");
                } else {
                    // Builds the same message shape as the normal question; only the question
                    // comes from getRandomTrueWord(true).
                    SWJSONObject question = SWDataProvider.getRandomTrueWord(true);
                    Message msg = new Message();
                    msg.content = "当前版本不支持查看此条消息，请升级到最新版本";
                    SWJSONObject media_info = SWJSONObject.fromString("{'type':'question'}");
                    media_info.put("question", question);
                    msg.setMediaInfo(media_info);
                    msg.uid = mUser.uid;
                    msg.is_outbound = 1;
                    msg.m_timestamp = (int) (System.currentTimeMillis() / 1000);
                    XMPPWorker.sendXMPPMessage(msg);
                    ChatDBHelper.sharedHelper().insertChat(mUser, msg);
                }
            }
        });
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery and camera both pass type 0. The pick comes back through
                // onActivityResult, where EasyImage hands the file to onPhotoReturned.
                EasyImage.openGallery(ChatActivity.this, 0);
            }
        });
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openCamera(ChatActivity.this, 0);
            }
        });

        vMoreActions = findViewById(R.id.more_actions);
        gvEmoticons = (GridView) findViewById(R.id.grid_view);
        // The record bar gets its own AudioRecorder, and finished recordings reach recordEnd
        // through the listener set next.
        btnRecordBar.setAudioRecord(new AudioRecorder());
        // 录音按钮回调函数
        btnRecordBar.setRecordListener(this);

        // Registering as a delegate makes later inserts refresh the list. The direct
        // chatUserUpdated call fills the list with the history already stored.
        ChatDBHelper.sharedHelper().addDelegate(this);
        chatUserUpdated(mUser);

        tfInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus forces Text mode. Losing focus re-applies the current mode without
                // changing it.
                if (hasFocus) {
                    keyboardType = KeyboardType.Text;
                }
                refreshKeyboardType();
            }
        });
        tfInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send and more buttons share one slot: any text shows send, and an empty
                // field shows more. Clearing the field after a send swaps them back.
                if (s.length() > 0) {
                    btnMore.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnMore.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }
        });

        // The profile refresh starts last, after the screen has been built from the stored copy of
        // the user.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // XMPPWorker stores this user's messages as read while the chat shows
        XMPPWorker.sharedWorker().chattingUID = mUser.uid;
    }

    @Override
    protected void onPause() {
        // Zero clears the marker set in onResume while the screen is not in the foreground.
        XMPPWorker.sharedWorker().chattingUID = 0;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with addDelegate in onCreate. It stops the helper from calling
        // chatUserUpdated on a destroyed activity.
        ChatDBHelper.sharedHelper().removeDelegate(this);
        super.onDestroy();
    }

    /**
     * Fetches the user's profile by uid. On 200 it builds a User from "data", stores it and
     * replaces mUser; any other result leaves the stored copy in place.
     */
    void loadData() {
        SWDataProvider.getProile(SWJSONObject.fromString("{'uid':'%s'}", "" + mUser.uid), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode) {
                    User u = new User(response.getJSONObject("data"));
                    ChatDBHelper.sharedHelper().insertUser(u);
                    mUser = u;
                }
            }
        });
    }

    /**
     * Resets all three icons to their defaults, then swaps the icon of the active mode to the
     * keyboard icon, so pressing it again returns to text. Text matches no case, so every icon
     * stays at its default.
     */
    void refreshKeyboardType() {
        btnAudio.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_audio));
        btnEmoticon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_emoticons));
        btnMore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_more));

        switch (keyboardType) {
            case Emoticon:
                btnEmoticon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_keyboard_));
                break;
            case Voice:
                btnAudio.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_keyboard_));
                break;
            case More:
                btnMore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_icon_keyboard_));
                break;
        }
        // Voice replaces the text field with the record bar. Only More shows the extra action
        // panel, which holds the two question buttons, album and camera.
        if (keyboardType != KeyboardType.Voice) {
            btnRecordBar.setVisibility(View.GONE);
            tfInput.setVisibility(View.VISIBLE);
        } else {
            btnRecordBar.setVisibility(View.VISIBLE);
            tfInput.setVisibility(View.GONE);
        }
        if (keyboardType != KeyboardType.More) {
            vMoreActions.setVisibility(View.GONE);
        } else {
            vMoreActions.setVisibility(View.VISIBLE);
        }

        // Non-text modes hide the soft keyboard from whichever view holds focus, and nothing is
        // hidden when none does. Text requests focus on the input, which also runs the focus
        // listener above.
        if (keyboardType != KeyboardType.Text) {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            // show keyboard
            tfInput.requestFocus();
        }
    }

    /**
     * Delegate callback from ChatDBHelper, which can fire for any user and is filtered by uid. It
     * reloads the full conversation from the store rather than appending. The view work is posted
     * to the main thread through RunOnMainThread.
     */
    @Override
    public void chatUserUpdated(final User u) {
        if (u.uid == mUser.uid) {
            ArrayList<Message> messages = ChatDBHelper.sharedHelper().getMessagesWithUser(mUser.uid);
            messageList.clear();
            messageList.addAll(messages);
            SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                    // Scrolls to the last row, for example position 19 when the list holds 20
                    // messages.
                    listView.smoothScrollToPosition(listView.getCount() - 1);
                }
            });
        }
    }

    /**
     * Shown when pm_privacy is 0 or below. The alert offers cancel, spending a coin to unlock this
     * chat, or becoming a member.
     */
    void showPMDisabledTips() {
        SWAlertView.showAlert(this,
                "1.为了防止骚扰，只有VIP会员才能给对方发消息\n2.使用1枚喵币后可以永久和对方畅聊",
                new SWAlertView.SWAlertViewDelegate() {
                    @Override
                    public void alertViewDismissedWithButton(String buttonTitle) {
                        if (buttonTitle.equals("使用喵币")) {
                            SWProgressHUD.showWithStatus("正在尝试使用喵币");
                            SWJSONObject params = SWJSONObject.fromString("{'uid':'%d'}", mUser.uid);
                            SWDataProvider.unlockChat(params, new APICallback() {
                                @Override
                                public void complete(int resultCode, String msg, SWJSONObject response) {
                                    // On 200 the chat is marked unlocked locally (pm_privacy 1,
                                    // saved), so later taps go straight through. The balance from
                                    // "data" defaults to 0 when absent. The cached profile is
                                    // updated and broadcast as "RefreshMe" with the profile JSON
                                    // for other screens.
                                    if (200 == resultCode) {
                                        SWProgressHUD.showSuccessWithStatus("您可以和对方聊天了");
                                        mUser.pm_privacy = 1;
                                        mUser.save();
                                        int balance = 0;
                                        if ((null != response) && (null != response.getJSONObject("data"))) {
                                            balance = response.getJSONObject("data").getInt("balance");
                                        }
                                        SWJSONObject profile = SWDataProvider.getUserInfo();
                                        profile.put("balance", balance);
                                        SWDataProvider.saveUserInfo(profile);
                                        Intent intent = new Intent("RefreshMe");
                                        intent.putExtra("profile", profile.toString());
                                        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
                                    } else if (10031 == resultCode) {
                                        // not enough coins
                                        SWProgressHUD.dismiss();
                                        // The second alert opens FreeCoinsActivity for the
                                        // free-coins button. Any other button opens the purchase
                                        // screen with type "coin".
                                        SWAlertView.showAlert(ChatActivity.this, "喵币余额不足", "您没有足够的喵币，是否要购买一些呢？", new SWAlertView.SWAlertViewDelegate() {
                                            @Override
                                            public void alertViewDismissedWithButton(String buttonTitle) {
                                                if (buttonTitle.equals("免费领取喵币")) {
                                                    startActivity(new Intent(ChatActivity.this, FreeCoinsActivity.class));
                                                } else {
                                                    showPurhcase("coin");
                                                }
                                            }
                                        }, "免费领取喵币", "购买喵币");
                                    } else {
                                        // Any other result code shows the server's message as the
                                        // error.
                                        SWProgressHUD.showErrorWithStatus(msg);
                                    }
                                }
                            });
                        } else if (buttonTitle.equals("成为会员")) {
                            showPurhcase(null);
                        }
                    }
                }, "取消", "使用喵币", "成为会员");
    }

    /**
     * Opens PurchaseActivity. The purchase_type extra is added only when it is non-null, so null
     * opens the screen with no type.
     */
    void showPurhcase(String purchase_type) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        if (purchase_type != null) {
            intent.putExtra("purchase_type", purchase_type);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each input-bar button checks pm_privacy first; a value of 0 or below shows the unlock
        // tips instead of acting.
        if (v == btnSend) {
            if (mUser.pm_privacy <= 0) {
                showPMDisabledTips();
            } else {
                String content = tfInput.getText().toString();
                // Empty input sends nothing. A text message is stored first and then sent through
                // the worker instance, the reverse order of the media paths.
                if (content != null && content.length() > 0) {
                    Message msg = new Message();
                    msg.uid = mUser.uid;
                    msg.is_outbound = 1;
                    msg.m_timestamp = (int) (System.currentTimeMillis() / 1000);
                    msg.content = content;
                    ChatDBHelper.sharedHelper().insertChat(mUser, msg);

                    XMPPWorker.sharedWorker().sendMessage(msg);

                    // Clearing the field fires afterTextChanged, which restores the more button.
                    tfInput.setText(null);
                }
            }
        } else if (v == btnAudio) {
            if (mUser.pm_privacy <= 0) {
                showPMDisabledTips();
            } else {
                // Toggle example: Voice goes to Text, while Text, Emoticon or More go to Voice.
                // The emoticon and more buttons below follow the same pattern for their own mode.
                if (keyboardType == KeyboardType.Voice) {
                    keyboardType = KeyboardType.Text;
                } else {
                    keyboardType = KeyboardType.Voice;
                }
                refreshKeyboardType();
            }
        } else if (v == btnEmoticon) {
            if (mUser.pm_privacy <= 0) {
                showPMDisabledTips();
            } else {
                keyboardType = keyboardType == KeyboardType.Emoticon ? KeyboardType.Text : KeyboardType.Emoticon;
                refreshKeyboardType();
            }
        } else if (v == btnMore) {
            if (mUser.pm_privacy <= 0) {
                showPMDisabledTips();
            } else {
                keyboardType = keyboardType == KeyboardType.More ? KeyboardType.Text : KeyboardType.More;
                refreshKeyboardType();
            }
        }
    }

    /**
     * RecordButton reports the finished file path and duration here. The upload token is fetched
     * on a background thread, and a null token ends the attempt with no message sent.
     */
    @Override
    public void recordEnd(final String filePath, final int duration) {
        // upload the recording, then send it as a voice message
        final UploadManager uploadManager = SWDataProvider.uploadManager();
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                String token = SWDataProvider.getQiniuToken("affair-media");
                if (token != null) {
                    try {
                        // Uploads the file with a null key, so the key used in the message is the
                        // one read back from the response's "key" field.
                        uploadManager.put(filePath, null, token, new UpCompletionHandler() {

                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    final String fileKey = response.optString("key");
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            if (null != fileKey) {
                                                Message msg = new Message();
                                                msg.content = "当前版本不支持查看此条消息，请升级到最新版本";
                                                // The duration is formatted inside quotes, so it is
                                                // stored as a string: 12 becomes "12".
                                                msg.setMediaInfo(SWJSONObject.fromString("{'key':'%s','type':'voice','duration':'%d'}",
                                                        fileKey, duration));
                                                msg.uid = mUser.uid;
                                                msg.is_outbound = 1;
                                                msg.m_timestamp = (int) (System.currentTimeMillis() / 1000);
                                                XMPPWorker.sendXMPPMessage(msg);
                                                ChatDBHelper.sharedHelper().insertChat(mUser, msg);

                                                // After the send, the recording file is moved to the
                                                // path msg.localPath() gives for this message.
                                                File src = new File(filePath);
                                                File dst = new File(msg.localPath());
                                                src.renameTo(dst);
                                            } else {
                                                SWProgressHUD.showErrorWithStatus("发送失败，请稍候再试");
                                            }
                                        }
                                    });
                                } else {
                                    // A failed upload reports the error on the main thread.
                                    // Exceptions thrown by put are only printed.
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            SWProgressHUD.showErrorWithStatus("发送失败，请稍候再试");
                                        }
                                    });
                                }
                            }
                        }, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Passes the result to EasyImage. A picked file goes to onPhotoReturned with the type given
     * when the picker was opened, and exceptions from it are printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("No Result", "result");
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                try {
                    onPhotoReturned(imageFile, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * type carries the picker's type value from onImagePicked.
     */
    public void onPhotoReturned(final File imageFile, int type) throws IOException {
        // The token fetch and Picasso's blocking get() both need the background thread. resize(0,
        // 1024) with onlyScaleDown caps the height at 1024 and scales the width to keep the ratio:
        // 3000x4000 becomes 768x1024, while 600x800 is left unchanged. The bitmap is then
        // JPEG-compressed at quality 80 and the bytes are uploaded from memory.
        final UploadManager uploadManager = SWDataProvider.uploadManager();
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                String token = SWDataProvider.getQiniuToken("affair-media");
                if (token != null) {
                    try {
                        Bitmap bmp = Picasso.with(ChatActivity.this).load(imageFile).resize(0, 1024).onlyScaleDown().get();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] byteArray = stream.toByteArray();

                        Log.e("Image Size", "compressed:" + byteArray.length);
                        bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                        uploadManager.put(byteArray, null, token, new UpCompletionHandler() {

                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    // The returned key becomes photo media info {'key',
                                    // 'type':'photo'}. Unlike the voice path, no local file is
                                    // moved afterwards.
                                    final String fileKey = response.optString("key");
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            if (null != fileKey) {
                                                Message msg = new Message();
                                                msg.content = "当前版本不支持查看此条消息，请升级到最新版本";
                                                msg.setMediaInfo(SWJSONObject.fromString("{'key':'%s','type':'photo'}",
                                                        fileKey));
                                                msg.uid = mUser.uid;
                                                msg.is_outbound = 1;
                                                msg.m_timestamp = (int) (System.currentTimeMillis() / 1000);
                                                XMPPWorker.sendXMPPMessage(msg);
                                                ChatDBHelper.sharedHelper().insertChat(mUser, msg);
                                            } else {
                                                SWProgressHUD.showErrorWithStatus("发送失败，请稍候再试");
                                            }
                                        }
                                    });
                                } else {
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            // Upload failures show the same error text as the
                                            // voice path, on the main thread.
                                            SWProgressHUD.showErrorWithStatus("发送失败，请稍候再试");
                                        }
                                    });
                                }
                            }
                        }, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
