/*
 * Shows the signed-in user's own profile as a sectioned list and sends each tapped row to an edit
 * screen, a user list, a purchase offer or an inline dialog. The profile lives in SWDataProvider.
 * refresh either saves a given profile or re-fetches it, then redraws the list and broadcasts
 * "RefreshBalance". A "RefreshMe" local broadcast starts the same path. updateProfile sends
 * partial changes and merges them into the stored copy on success. Picked photos arrive through
 * onActivityResult, are resized and uploaded to Qiniu on a background thread, registered with the
 * server, and then trigger a profile reload.
 */
package com.brinono.affair.me;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.CreateStatusActivity;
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
import java.util.Iterator;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Also acts as the list's click listener, so every row tap arrives in onItemClick.
 */
public class MeFragment extends Fragment implements AdapterView.OnItemClickListener {

    ListView listView;

    /**
     * Created in onCreateView, and both refresh and onItemClick go through it, so neither can run
     * before the view exists.
     */
    MeAdapter meAdapter;

    /**
     * Registered for "RefreshMe" in onCreateView. The broadcast's "profile" extra is a JSON string
     * that is parsed and passed to refresh as it is.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String infoString = intent.getStringExtra("profile");
            refresh(SWJSONObject.fromString(infoString));
        }
    };

    /**
     * Row keys for the sections after section 0, read as normal_keys[section-1][row]; section 0 is
     * handled on its own in onItemClick. The order must line up with the section and row numbers
     * that meAdapter.indexPathOfPosition returns, or a tap opens the wrong screen. For example,
     * section 3, row 1 reads normal_keys[2][1], which is "followers".
     */
    final private String[][] normal_keys = {
            new String[]{"trysts"},
            new String[]{"seeme","invisible"},
            new String[]{"followees","followers"},
            new String[]{"wx","vip","coin","auth"},
            new String[]{"settings"},
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_me, container, false);
        this.listView = (ListView)v.findViewById(R.id.list_view);
        this.listView.setOnItemClickListener(this);
        this.meAdapter = new MeAdapter(this.getActivity());
        this.listView.setAdapter(meAdapter);
        // Passing null makes refresh ask the server for a fresh profile as soon as the list
        // exists.
        this.refresh(null);
        // Registered only after meAdapter is set, because mReceiver calls refresh and refresh uses
        // the adapter. onDestroy removes it again.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mReceiver,new IntentFilter("RefreshMe"));
        return v;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView so the receiver does not outlive the
        // fragment.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Has two paths. A given profile is stored locally and shown at once, while null fetches the
     * profile from the server first. Either way the list is redrawn and "RefreshBalance" is
     * broadcast so other listeners can reload.
     */
    void refresh(SWJSONObject profile){
        if (profile != null){
            // Saved before the redraw and the broadcast, so anything that reads SWDataProvider
            // afterwards sees the new profile.
            SWDataProvider.saveUserInfo(profile);
            this.meAdapter.notifyDataSetChanged();
            LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(new Intent("RefreshBalance"));
        }
        else{
            // The callback ignores resultCode, so the list is redrawn and the balance broadcast is
            // sent even when the fetch fails.
            SWDataProvider.getProile(null, new APICallback() {
                @Override
                public void complete(int resultCode, String msg, SWJSONObject response) {
                    MeFragment.this.meAdapter.notifyDataSetChanged();
                    LocalBroadcastManager.getInstance(MeFragment.this.getActivity()).sendBroadcast(new Intent("RefreshBalance"));
                }
            });
        }
    }

    /**
     * Sends only the changed fields. On a 200 reply each field is copied into the stored profile
     * with getString, so every value is kept as text, and refresh then saves and redraws it. For
     * example {'invisible':'1'} sets the stored "invisible" to "1". Any other result code changes
     * nothing locally and shows no message.
     */
    void updateProfile(final SWJSONObject profile){
        SWDataProvider.updateProfile(profile, new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode){
                    SWJSONObject my_info = SWDataProvider.getUserInfo();
                    Iterator<String> it = profile.keys();
                    while(it.hasNext()){
                        String key = it.next();
                        my_info.put(key,profile.getString(key));
                    }
                    refresh(my_info);
                }

            }
        });
    }

    /**
     * Offers a purchase when a VIP-only row is tapped, and a null message falls back to the
     * general VIP text. Only the second button opens PurchaseActivity. It passes no extras, so
     * that screen starts on its VIP page.
     */
    void showPurchase(String message){
        if (message == null){
            message = "只有VIP会员才能查看";
        }
        SWAlertView.showAlert(this.getActivity(), message, new SWAlertView.SWAlertViewDelegate() {
            @Override
            public void alertViewDismissedWithButton(String buttonTitle) {
                // The buttons are told apart by title, so this string must stay identical to the
                // last argument passed to showAlert.
                if (buttonTitle.equals("成为会员")){
                    Intent intent = new Intent(getActivity(),PurchaseActivity.class);
                    MeFragment.this.startActivity(intent);
                }
            }
        },"取消","成为会员");

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns the flat list position into [section, row]. Section 0, row 0 opens profile
        // editing, and every other section is looked up in normal_keys.
        int[] indexPath = this.meAdapter.indexPathOfPosition(position);
        final int section = indexPath[0];
        int row = indexPath[1];
        final SWJSONObject myInfo = SWDataProvider.getUserInfo();
        boolean isVIP = SWDataProvider.isVIP();
        // Negative indexes are dropped here because they would otherwise index normal_keys out of
        // bounds.
        if (section < 0 || row < 0) return;
        switch (section){
            case 0: //基本信息
                if (0 == row){
                    Intent intent = new Intent(getActivity(),EditProfileActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                // For example, section 4, row 2 gives normal_keys[3][2], which is "coin".
                final String key = this.normal_keys[section-1][row];
                switch (key){
                    case "vip": {
                        // No purchase_type extra is set, so PurchaseActivity opens its VIP
                        // fragment.
                        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case "coin":{
                        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                        // The "coin" type makes PurchaseActivity start with the coin fragment and
                        // title.
                        intent.putExtra("purchase_type","coin");
                        startActivity(intent);
                        break;
                    }
                    case "seeme": //谁看过我
                        // Open to VIP members only. After the visitor list opens, the "visit"
                        // counter is removed from the stored prompts. The prompts are saved back
                        // and "PromptsUpdated" is broadcast so listeners can redraw their badges.
                        if (isVIP){
                            Intent intent = new Intent(getActivity(), UserListActivity.class);
                            intent.putExtra("list_type", key);
                            MeFragment.this.startActivity(intent);
                            SWJSONObject prompts = SWDataProvider.getPrompts();
                            if (prompts != null && prompts.getInt("visit") > 0){
                                prompts.remove("visit");
                            }
                            SWDataProvider.savePrompts(prompts);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("PromptsUpdated"));
                        }
                        else{
                            showPurchase(null);
                        }
                        break;
                    // Followees have no prompt counter, so unlike followers nothing is cleared
                    // here.
                    case "followees": {
                        Intent intent = new Intent(getActivity(), UserListActivity.class);
                        intent.putExtra("list_type", key);
                        MeFragment.this.startActivity(intent);
                        break;
                    }
                    case "followers" : {
                        Intent intent = new Intent(getActivity(), UserListActivity.class);
                        intent.putExtra("list_type", key);
                        MeFragment.this.startActivity(intent);
                        // Clears the "follow" counter in the same way the "seeme" row clears
                        // "visit".
                        SWJSONObject prompts = SWDataProvider.getPrompts();
                        if (prompts != null && prompts.getInt("follow") > 0){
                            prompts.remove("follow");
                        }
                        SWDataProvider.savePrompts(prompts);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("PromptsUpdated"));
                        break;
                    }
                    case "trysts":
                        // A positive tryst_num opens UserStatusesActivity. Zero or less shows a
                        // sheet for creating a new status instead.
                        int tryst_num = myInfo.getInt("tryst_num");
                        if (tryst_num > 0){
                            Intent intent = new Intent(getActivity(), UserStatusesActivity.class);
                            MeFragment.this.startActivity(intent);
                        }
                        else{
                            ActionSheet.show(MeFragment.this.getActivity(), new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    Intent intent = new Intent(MeFragment.this.getActivity(), CreateStatusActivity.class);
                                    // The chosen sheet index becomes content_type, so index 2
                                    // gives {'content_type':'2'}. The order of the three option
                                    // buttons therefore decides which type CreateStatusActivity
                                    // receives.
                                    intent.putExtra("info", String.format("{'content_type':'%d'}",index));
                                    MeFragment.this.startActivity(intent);
                                }
                            },"取消","我要约会","我要吐槽","我要倾听");
                        }

                        break;

                    case "auth":
                        // A non-empty stored phone counts as authenticated and is only shown. A
                        // missing or empty one opens AuthActivity.
                        String phone = myInfo.getString("phone");
                        if (phone != null && phone.length() != 0){
                            SWAlertView.showAlert(MeFragment.this.getActivity(), "已通过认证", "认证号码：" + phone);
                        }
                        else{
                            Intent intent = new Intent(getActivity(), AuthActivity.class);
                            MeFragment.this.startActivity(intent);
                        }
                        break;

                    case "wx":
                        if (myInfo.getInt("has_weixin") > 0){

                        }
                        // The input dialog is prefilled with the stored "weixin" value.
                        String weixin = myInfo.getString("weixin");
                        SWAlertView.showInputAlert(getActivity(), "请输入微信号", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entered text is read from the dialog's R.id.edit_field view,
                                // which the dialog built by SWAlertView.showInputAlert has to
                                // contain.
                                EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_field);
                                String wx = et.getText().toString();
                                if (wx != null && wx.length() > 0){
                                    // An empty entry is ignored rather than clearing the value.
                                    // Only the "weixin" field is sent, and updateProfile merges it
                                    // into the stored profile on success.
                                    updateProfile(SWJSONObject.fromString("{'weixin':'%s'}", wx));
                                }
                            }
                        },InputType.TYPE_CLASS_TEXT,null,weixin);
                        break;

                    case "invisible":
                        // Open to VIP members only. Non-members get the purchase prompt with its
                        // own message.
                        if (isVIP){
                            ActionSheet.show(this.getActivity(), new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    // The sheet index is sent as the "invisible" value, so the
                                    // order of the two option buttons defines the stored setting.
                                    updateProfile(SWJSONObject.fromString("{'invisible':'%d'}", index));
                                }
                            },"取消","关闭隐身模式","开启隐身模式");
                        }
                        else{
                            showPurchase("只有VIP会员才能修改隐身模式");
                        }
                        break;
                    case "settings":
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        MeFragment.this.startActivity(intent);
                        break;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image picker results come back here. The picker's type value is passed on as the photo's
        // is_private flag. Picker errors are ignored, and exceptions from the upload are only
        // printed.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this.getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                try {
                    onPhotoReturned(imageFile,type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a progress HUD first. On a background thread it then fetches an upload token, resizes
     * the image and uploads it to Qiniu. The returned key is registered with the server on the
     * main thread, and a successful registration reloads the profile. Failures replace the HUD
     * with an error status.
     */
    public void onPhotoReturned(final File imageFile,final int is_private) throws IOException {
        SWProgressHUD.showWithStatus("正在上传照片");
        final UploadManager uploadManager = SWDataProvider.uploadManager();
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                // The token call returns its value directly, which is one reason this whole block
                // runs off the main thread.
                String token = SWDataProvider.getQiniuToken(null);
                if (token != null){
                    try {
                        // Picasso's get() blocks until the bitmap is ready. centerCrop with
                        // resize(1024,1024) fills a 1024 by 1024 square and crops the longer side.
                        Bitmap bmp = Picasso.with(MeFragment.this.getActivity()).load(imageFile).centerCrop().resize(1024,1024).get();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        // With a null key the storage service names the file itself. That name
                        // comes back as "key" in the response.
                        uploadManager.put(byteArray, null, token,
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        if (info.isOK()){
                                            final String fileKey = response.optString("key");
                                            SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                                @Override
                                                public void run() {
                                                    if (fileKey != null){
                                                        // The server stores the uploaded key as photo_uri
                                                        // together with is_private. A 200 reply reloads the
                                                        // profile through refresh(null).
                                                        SWDataProvider.uploadPhoto(SWJSONObject.fromString("{'photo_uri':'%s','is_private':'%d'}", fileKey,is_private),new APICallback() {
                                                            @Override
                                                            public void complete(int resultCode, String msg, SWJSONObject response) {
                                                                SWProgressHUD.dismiss();
                                                                if (resultCode == 200){
                                                                    MeFragment.this.refresh(null);
                                                                }
                                                                else{
                                                                    SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else{
                                                        SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                                                    }
                                                }
                                            });
                                        }
                                        else{
                                            SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                                @Override
                                                public void run() {
                                                    SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                                                }
                                            });
                                        }
                                    }
                                }, null);
                        // Returning here skips the error below. put only queues the upload, and
                        // the handler reports how it turned out.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // no token, or the photo could not be read or sent
                SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                    @Override
                    public void run() {
                        SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                    }
                });
            }
        });

    }
}
