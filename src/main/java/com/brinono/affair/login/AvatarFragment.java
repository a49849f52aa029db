/*
 * Third registration step: picks a photo, uploads it and then submits the whole registration. The
 * camera and album buttons hand off to EasyImage, whose result comes back through onActivityResult
 * into onPhotoReturned. That method shows a 512x512 preview at once. Then, on a background thread,
 * it fetches an upload token, re-encodes the photo and sends the bytes with the Qiniu
 * UploadManager. The returned file key and the fields earlier steps stored on RegisterActivity are
 * posted with SWDataProvider.register; a 200 reply saves the session and moves on to
 * ContactFragment.
 */
package com.brinono.affair.login;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class AvatarFragment extends Fragment {
    ImageView imgvAvatar;
    Uri outputFileUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RegisterActivity activity = (RegisterActivity) this.getActivity();

        final View v = inflater.inflate(R.layout.fragment_avatar, container, false);
        this.imgvAvatar = (ImageView) v.findViewById(R.id.reg_avatar);
        // Gender 2 selects the female sample avatar and any other value the male one;
        // onPhotoReturned uses the same rule for its placeholder.
        if (2 == activity.gender) {
            this.imgvAvatar.setImageResource(R.drawable.reg_avatar_sample_female);
        } else {
            this.imgvAvatar.setImageResource(R.drawable.reg_avatar_sample_male);
        }

        TextView btn = (TextView) v.findViewById(R.id.capture_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openCamera(AvatarFragment.this, 0);
            }
        });

        btn = (TextView) v.findViewById(R.id.album_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openGallery(AvatarFragment.this, 0);
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage.handleActivityResult works out whether this result belongs to its own camera
        // or gallery request and reports the picked file to the callback below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                try {
                    onPhotoReturned(imageFile);
                } catch (Exception e) {
                    // Exceptions here are only printed, so the screen stays as it was with no
                    // message to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }
        });
    }

    public void onPhotoReturned(final File imageFile) throws IOException {
        final RegisterActivity activity = (RegisterActivity) this.getActivity();
        int gender = activity.gender;
        // The preview is loaded asynchronously into the ImageView. The image that gets uploaded is
        // decoded separately below at 1024x1024.
        Picasso.with(getActivity()).load(imageFile).centerCrop().resize(512, 512).placeholder((2 == gender) ? R.drawable.reg_avatar_sample_female : R.drawable.reg_avatar_sample_male).into(imgvAvatar);

        final UploadManager uploadManager = SWDataProvider.uploadManager();
        // The token request and Picasso's blocking get() run off the main thread; every HUD change
        // is posted back with RunOnMainThread.
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                // A null token skips straight to the shared error message at the end of this
                // block.
                String token = SWDataProvider.getQiniuToken(null);
                if (token != null) {
                    try {
                        Bitmap bmp = Picasso.with(getActivity()).load(imageFile).centerCrop().resize(1024, 1024).get();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Only this 1024x1024 centre crop at JPEG quality 90 is uploaded, never
                        // the picked file itself.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();

                        SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                            @Override
                            public void run() {
                                SWProgressHUD.showWithStatus("正在注册账号");
                            }
                        });

                        // With a null key the storage service names the file, so the key is read
                        // back from the upload response.
                        uploadManager.put(byteArray, null, token, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                // Only a successful upload goes on to registration; any other
                                // response shows the error message.
                                if (info.isOK()) {
                                    final String fileKey = response.optString("key");
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            if (fileKey != null) {
                                                RegisterActivity activity = (RegisterActivity) AvatarFragment.this.getActivity();
                                                activity.avatar = fileKey;
                                                // The body uses single-quoted keys and %d for the
                                                // numeric fields. Nickname and avatar go through
                                                // JSONObject.quote, so quotes inside them stay
                                                // escaped.
                                                SWDataProvider.register(SWJSONObject.fromString(String.format("{'age':%d,'gender':%d,'nickname':%s,'avatar':%s,'province':%d,'city':%d}", activity.age, activity.gender, JSONObject.quote(activity.nickname), JSONObject.quote(activity.avatar), activity.province, activity.city)), new APICallback() {
                                                    @Override
                                                    public void complete(int resultCode, String msg, SWJSONObject response) {
                                                        if (200 == resultCode) {
                                                            // The HUD is dismissed only here; on failure the
                                                            // else branch replaces it with the error status
                                                            // instead.
                                                            SWProgressHUD.dismiss();

                                                            SWJSONObject data = response.getJSONObject("data");
                                                            String access_token = data.getString("access_token");
                                                            // The access token and user data are stored before
                                                            // switching screens. The uid and password are stored
                                                            // only when both came back.
                                                            SWDataProvider.saveAccessToken(access_token);
                                                            SWDataProvider.saveUserInfo(data);

                                                            String password = data.getString("password");
                                                            String uid = data.getString("uid");
                                                            if ((password != null) && (uid != null)) {
                                                                SWDataProvider.saveAccountInfo(SWJSONObject.fromString("{'uid':'%s','password':'%s'}", uid, password));
                                                            }

                                                            ContactFragment f = new ContactFragment();
                                                            getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
                                                        } else {
                                                            SWProgressHUD.showErrorWithStatus((msg == null) ? "注册失败，请稍候再试" : msg);
                                                        }
                                                    }
                                                });
                                            } else {
                                                SWProgressHUD.showErrorWithStatus("注册失败，请稍候再试");
                                            }
                                        }
                                    });
                                } else {
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            SWProgressHUD.showErrorWithStatus("注册失败，请稍候再试");
                                        }
                                    });
                                }
                            }
                        }, null);
                        // Returning here keeps the fallback error below from showing once the
                        // upload has been handed off; later outcomes are reported from the upload
                        // callback.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // no token, or the photo could not be read or sent
                SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                    @Override
                    public void run() {
                        SWProgressHUD.showErrorWithStatus("注册失败，请稍候再试");
                    }
                });
            }
        });
    }
}
