/*
 * Collects and publishes a new status of one of three content types, read as content_type from the
 * JSON in the launching intent's "info" extra. Type 0 shows the subject buttons, the info list and
 * photos; type 1 shows only text and photos; type 2 hides the subjects. One dicInfo object backs
 * the info list through StatusInfoAdapter. The list dialogs, the subject picks and the description
 * fill it in, and the publish tap sends it to createTryst. Photos are compressed and uploaded on a
 * background thread, and their previews and returned storage keys are kept in two paired lists.
 */
package com.brinono.affair.statuses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bigkoo.pickerview.TimePickerView;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;
import com.brinono.swutils.UIComponents.ActionSheet;
import com.brinono.swutils.UIComponents.ImageTextButton;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class CreateStatusActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ActionSheet.ActionSheetListener {

    /**
     * Preview bitmaps shown in the grid, paired by index with keyList: uploads append to both
     * lists and deletions remove the same position from both.
     */
    ArrayList<Bitmap> photoList = new ArrayList<>();
    /**
     * Storage keys returned by each finished upload, joined with commas into photo_uris on
     * publish.
     */
    ArrayList<String> keyList = new ArrayList<>();

    /**
     * The draft being built. It starts as the intent's info JSON, is changed in place by
     * updateStatusInfo and onClick, and is handed to StatusInfoAdapter again after each change.
     */
    SWJSONObject dicInfo;

    UploadPhotoAdapter uploadPhotoAdapter;
    StatusInfoAdapter statusInfoAdapter;

    /**
     * All eight subject buttons in setup order, each tagged with its subject number.
     */
    ArrayList<ImageTextButton> subjectButtons = new ArrayList<>();
    /**
     * Selected subject buttons in tap order, at most three; this order sets the order of the
     * published subject list.
     */
    ArrayList<ImageTextButton> arySubjects = new ArrayList<>();

    EditText tfDescription;

    /**
     * 0, 1 or 2. It picks which controls are shown, which keys the info list rows map to and which
     * checks publish runs.
     */
    public int dContentType = 0;
    String content_name;

    /**
     * Reads content_type first, because the title, the description box and the visible areas all
     * depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_tryst);

        SWProgressHUD.initialize(this);

        addNavBack();
        setRightAction("发布", this);

        dicInfo = SWJSONObject.fromString(getIntent().getStringExtra("info"));
        dContentType = dicInfo.getInt("content_type");

        // Types 0 and 1 have their own titles; any other value, including 2, takes the third.
        content_name = dContentType == 0 ? "约会" : (1 == dContentType ? "吐槽" : "倾听");

        setTitle(content_name);

        View subjectsArea = this.findViewById(R.id.subjects_area);
        tfDescription = (EditText)this.findViewById(R.id.status_description);

        ListView listView = (ListView)this.findViewById(R.id.list_view);
        GridView gridView = (GridView)this.findViewById(R.id.grid_view);

        View bottomButton = this.findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);

        listView.setOnItemClickListener(this);
        // Consuming ACTION_MOVE keeps the info list from scrolling, while taps still reach
        // onItemClick.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    return true;
                }
                return false;
            }
        });

        gridView.setOnItemClickListener(this);

        statusInfoAdapter = new StatusInfoAdapter(this, dicInfo);
        listView.setAdapter(statusInfoAdapter);

        uploadPhotoAdapter = new UploadPhotoAdapter(this, photoList);
        gridView.setAdapter(uploadPhotoAdapter);

        // Type 1 has no subjects or info list and gets a 150dp text box. Type 2 keeps the info
        // list, hides the subjects and gets a 60dp box. Type 0 keeps the layout as inflated.
        switch (dContentType) {
            case 1:{
                tfDescription.setHint("输入内容");
                tfDescription.setMaxLines(6);

                tfDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DataUtils.DP2Pixel(this, 150)));

                subjectsArea.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
                break;
            case 2:
                tfDescription.setHint("请简单描述一下，2～35个字");
                tfDescription.setMaxLines(3);

                tfDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DataUtils.DP2Pixel(this, 60)));

                subjectsArea.setVisibility(View.GONE);
                break;
            case 0: {

            }
                break;
        }

        // Subject numbers double as resource-name suffixes: button id subject_N, icons
        // subject_icon_N and subject_icon_Nn, and color SubjectBGColorN. Each number therefore
        // needs all four resources.
        int[] subjects = new int[]{1, 2, 3, 4, 5, 6, 7, 1000};

        for (int i = 0; i < subjects.length; i++){
            // getIdentifier resolves the id by name at run time, so subject 1000 looks up
            // subject_1000. The buttons are set up even for types whose subject area is hidden.
            int viewID = this.getResources().getIdentifier("subject_" + subjects[i], "id", this.getPackageName());

            ImageTextButton button = (ImageTextButton)this.findViewById(viewID);
            subjectButtons.add(button);
            button.setTag(R.id.tag_view_indicator, subjects[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a selected button deselects it. An unselected button is added only
                    // while fewer than three are picked; otherwise the limit message shows and
                    // nothing changes.
                    if (arySubjects.contains(v)) {
                        arySubjects.remove(v);

                        refreshSubjectSelectionStatus();

                    } else if (arySubjects.size() < 3) {
                        arySubjects.add((ImageTextButton)v);

                        refreshSubjectSelectionStatus();
                    } else {
                        SWProgressHUD.showErrorWithStatus("最多可选择3项");
                    }
                }
            });
        }

        // The first pass draws every button in its unselected style, since nothing is picked yet.
        refreshSubjectSelectionStatus();

        hideSoftKeyboard();
    }

    /**
     * Restyles every subject button from scratch on each call, so it can run after any change to
     * arySubjects. Selection is found by object identity in arySubjects.
     */
    void refreshSubjectSelectionStatus(){
        for (int i = 0; i < subjectButtons.size(); i++){
            ImageTextButton button = subjectButtons.get(i);

            int subjectID = (Integer)button.getTag(R.id.tag_view_indicator);
            boolean selected = false;
            for (int j = 0; j < arySubjects.size(); j++){
                if (button == arySubjects.get(j)){
                    selected = true;
                    break;
                }
            }
            // Selected buttons lose the border and take the filled icon, the subject's own
            // background color and white text. Unselected ones get a thin grey border, the
            // n-suffixed icon and a white background.
            if (selected){
                button.setBorder(0, 0);

                int resID = getResources().getIdentifier("subject_icon_" + subjectID, "drawable", this.getPackageName());
                button.setDrawable(ContextCompat.getDrawable(this, resID));

                resID = getResources().getIdentifier("SubjectBGColor" + subjectID, "color", this.getPackageName());
                button.setBackgroundColor(ContextCompat.getColor(this, resID));

                button.setTextColor(Color.WHITE);
            }
            else{
                button.setBorder(Color.parseColor("#C8C8C8"), DataUtils.DP2Pixel(this, 0.5));

                int resID = getResources().getIdentifier("subject_icon_" + subjectID + "n", "drawable", this.getPackageName());
                button.setDrawable(ContextCompat.getDrawable(this, resID));

                button.setBackgroundColor(Color.WHITE);
                button.setTextColor(Color.parseColor("#4F4F4F"));
            }

        }
    }

    /**
     * Serves both the photo grid and the info list, telling them apart by the AdapterView class.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.e("OnItemClick", adapterView.getClass().getSimpleName() + "," + i + "," + view.getClass().getSimpleName());
        if (adapterView instanceof GridView){
            // The last grid cell opens the camera-or-gallery sheet; any other cell opens a
            // one-button delete sheet for that photo.
            if (i == uploadPhotoAdapter.getCount() - 1){
                ActionSheet.createBuilder(this, this.getFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("拍照", "从相册选取")
                        .setCancelableOnTouchOutside(true)
                        .setListener(this).show();
            }
            else{
                // The photo position travels in the sheet's tag: position 2 gives tag 102, which
                // onOtherButtonClick splits back into operation 1 and position 2. This decoding
                // only works for positions below 100.
                ActionSheet actionSheet =
                        ActionSheet.createBuilder(this, this.getFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles("删除")
                                .setCancelableOnTouchOutside(true)
                                .setListener(this).show();

                // tag encodes the delete operation (1) and the photo position
                actionSheet.tag = i + 100;
            }
        }else if (adapterView instanceof ListView){
            String keys[];

            // Row positions map to keys in this order, so the rows from StatusInfoAdapter must
            // follow it. Only the last row differs: pay_type for type 0, price for the others.
            if (dContentType == 0){
                keys = "location,tryst_date,gender_limit,pay_type".split(",");
            }else{
                keys= "location,tryst_date,gender_limit,price".split(",");
            }

            String key = keys[i];

            // The current user's gender changes only the label of the second pay_type choice.
            int my_gender = SWDataProvider.getUserInfo().getInt("gender");

            AlertDialog.Builder builder;

            // Each branch writes its result through updateStatusInfo, which also refreshes the
            // info list. Cancelling any dialog or sheet leaves dicInfo unchanged.
            switch (key){
                case "location":{
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("约会地点");

                    final EditText input = new EditText(this);

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry goes through the String overload, which removes
                            // location rather than storing an empty value.
                            updateStatusInfo(key, input.getText().toString());
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
                    break;
                case "tryst_date":{
                    ActionSheet.show(this, new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // Indexes count from the first button after the cancel title: 0 and 1
                            // are presets stored as date_type 1 and 2, and 2 opens the date picker.
                            // A picked date is stored as tryst_date in Unix seconds, e.g.
                            // 1,000,000,000,000 ms becomes 1,000,000,000. Each choice removes the
                            // other key, as readers check date_type first.
                            if (2 == index){
                                TimePickerView pvTime = new TimePickerView(CreateStatusActivity.this, TimePickerView.Type.YEAR_MONTH_DAY);

                                pvTime.setTime(new Date());

                                pvTime.setCyclic(false);
                                pvTime.setCancelable(true);

                                pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                                    @Override
                                    public void onTimeSelect(Date date) {
                                        if (dicInfo != null)
                                            dicInfo.remove("date_type");

                                        updateStatusInfo("tryst_date", (int)(date.getTime() / 1000));
                                    }
                                });

                                pvTime.show();
                            }
                            else {
                                if (dicInfo != null)
                                    dicInfo.remove("tryst_date");

                                updateStatusInfo("date_type", index + 1);
                            }
                        }
                    }, "取消", "下班后", "周末", "指定日期");
                }
                    break;
                case "gender_limit":{
                    ActionSheet.show(this, new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // Sheet indexes map to stored values: 0 gives 1, 1 gives 2, and 2 (the
                            // no-limit choice) gives 0.
                            updateStatusInfo("gender_limit", index == 0 ? 1 : (1 == index ? 2 : 0));
                        }
                    }, "取消", "男", "女", "不限");
                }
                    break;
                case "pay_type":{
                    ActionSheet.show(this, new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // Stores 1 for the first choice and 2 for the second.
                            updateStatusInfo("pay_type", index + 1);
                        }
                    }, "取消", "AA", 2 == my_gender ? "对方买单" : "我买单");
                }
                    break;
                case "price": {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("每小时费用");

                    final EditText input = new EditText(this);

                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setView(input);

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String priceString = input.getText().toString();

                            // Falls back to 0 when the text is empty or does not fit an int, such
                            // as an over-long digit string.
                            int price = 0;

                            try{
                                price = Integer.parseInt(priceString);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            updateStatusInfo(key, price);
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
                    break;

            }
        }
    }

    /**
     * Int overload. With a null draft it builds a new one holding just this key from a format
     * string; otherwise it puts the value in place. Either way the adapter gets the draft again so
     * the list redraws.
     */
    void updateStatusInfo(String key, int value){
        if (dicInfo == null){
            dicInfo = SWJSONObject.fromString("{'%s':'%d'}", key, value);
        }
        else{
            dicInfo.put(key, value);
        }

        statusInfoAdapter.setInfo(dicInfo);
    }

    /**
     * String overload. Null or empty removes the key, so clearing a field deletes it; an empty
     * string recurses once with null.
     */
    void updateStatusInfo(String key, String value){
        if (value == null){
            if (dicInfo != null){
                dicInfo.remove(key);
                statusInfoAdapter.setInfo(dicInfo);
            }
        }
        else if (value.length() == 0){
            updateStatusInfo(key, null);
        }
        else{
            if (dicInfo == null){
                dicInfo = SWJSONObject.fromString("{'%s':'%s'}", key, value);
            }
            else{
                dicInfo.put(key, value);
            }

            statusInfoAdapter.setInfo(dicInfo);
        }
    }

    /**
     * Decodes the sheet's tag as operation times 100 plus position. Operation 0 is the add-photo
     * sheet (index 0 camera, otherwise gallery). Operation 1 is delete, whose only button is index
     * 0.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        int operation = actionSheet.tag / 100;
        int i = actionSheet.tag % 100;
        if (operation == 0) {
            //Photo
            if (index == 0) {
                //拍照
                EasyImage.openCamera(this, index);
            } else {
                //相册
                EasyImage.openGallery(this, index);
            }
        }
        else if (operation == 1){
            if (index == 0){
                // Both lists drop the same position, so previews and keys stay paired.
                photoList.remove(i);
                keyList.remove(i);
                uploadPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }


    /**
     * EasyImage reads back the camera or gallery result. Picker errors are ignored, and a picked
     * file starts the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(final File imageFile, EasyImage.ImageSource source, int type) {
                try {
                    //Handle the image
                    onPhotoReturned(imageFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the progress HUD, then fetches the token, resizes and uploads off the main thread.
     * Each outcome either dismisses the HUD with the photo added or replaces it with the error
     * message.
     */
    public void onPhotoReturned(final File imageFile) throws IOException {
        SWProgressHUD.showWithStatus("正在上传照片");

        final UploadManager uploadManager = SWDataProvider.uploadManager();

        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                // The token is returned directly, so this call waits for it on the background
                // thread.
                final String token = SWDataProvider.getQiniuToken(null);

                if (token != null) {

                    try {
                        // Picasso's get() loads synchronously, which is why it runs here. The
                        // photo is center-cropped to 1024 by 1024 before JPEG compression at
                        // quality 90.
                        Bitmap bmp = Picasso.with(CreateStatusActivity.this).load(imageFile).centerCrop().resize(1024, 1024).get();

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();

                        Log.e("Image Size", "compressed:" + byteArray.length);

                        // The preview is decoded from the compressed bytes, so the grid shows
                        // exactly what was uploaded.
                        final Bitmap preview = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                        // A null key lets the storage service name the file; the key it assigns
                        // comes back in the response and is what gets saved.
                        uploadManager.put(byteArray, null, token, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {

                                if (info.isOK()) {
                                    final String fileKey = response.optString("key");

                                    // List and adapter changes are posted to the main thread,
                                    // since the UI and the adapter's data must change only there.
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            if (fileKey != null) {
                                                SWProgressHUD.dismiss();

                                                photoList.add(preview);
                                                keyList.add(fileKey);
                                                uploadPhotoAdapter.notifyDataSetChanged();
                                            } else {
                                                SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                                            }

                                        }
                                    });
                                } else {
                                    SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                                        @Override
                                        public void run() {
                                            SWProgressHUD.showErrorWithStatus("上传失败，请稍候再试");
                                        }
                                    });
                                }

                                Log.e("Qiniu", key + response);

                            }
                        }, null);
                        // Returning once the upload has started skips the fallback error below;
                        // the completion handler reports the outcome instead.
                        return;
                    }catch (Exception e){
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

    @Override
    public void onClick(View v) {
        // Validates and fills dicInfo per type before the shared photo step. A failed check shows
        // an alert and returns without sending.
        switch (dContentType) {
            case 0:{
                if (arySubjects.size() == 0) {
                    SWAlertView.showAlert(this, "请选择约会内容");
                    return;
                }

                String subject = "";

                // Joins subject numbers in selection order; picks 3 then 1000 give "3,1000".
                for (int i = 0; i < arySubjects.size(); i++) {
                    if (subject.length() != 0)
                        subject += ",";

                    subject += (Integer) arySubjects.get(i).getTag(R.id.tag_view_indicator);
                }

                dicInfo.put("subject", subject);
                // The description is optional for type 0 but required for types 1 and 2.
                if (tfDescription.getText().length() != 0)
                    dicInfo.put("description", tfDescription.getText().toString());
            }
            break;
            case 1://吐槽
            case 2:{//倾听
                if (tfDescription.getText() != null && tfDescription.getText().length() != 0){
                    dicInfo.put("description", tfDescription.getText().toString());
                }
                else{
                    SWAlertView.showAlert(this, "请输入内容");
                    return;
                }
            }
                break;
        }

        // photo_uris is set only when at least one upload finished, joined in grid order; keys a
        // and b give "a,b".
        if (keyList.size() > 0){
            String photo_uris = "";

            for (int i = 0; i < keyList.size(); i++){
                if (photo_uris.length() != 0){
                    photo_uris += ",";
                }

                photo_uris += keyList.get(i);
            }

            dicInfo.put("photo_uris", photo_uris);
        }

        SWProgressHUD.showWithStatus("正在发布");

        // Publishing sends the whole draft, including every key the dialogs set.
        SWDataProvider.createTryst(dicInfo, new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode) {
                    SWProgressHUD.dismiss();

                    // The parent is read before leaving. Calling super.onBackPressed skips this
                    // class's confirm dialog, and the HUD is re-initialized on the parent so the
                    // success message shows there.
                    Activity parent = CreateStatusActivity.this.getParent();

                    CreateStatusActivity.super.onBackPressed();

                    if (parent != null){
                        SWProgressHUD.initialize(parent);
                        SWProgressHUD.showSuccessWithStatus("发布成功");
                    }
                } else {
                    // On failure the screen stays open and shows the server message, or the
                    // generic one when none came back.
                    SWProgressHUD.showErrorWithStatus(msg != null ? msg : "发布失败，请稍候再试");
                }
            }
        });
    }

    /**
     * Leaving asks for confirmation first. Only the second button, matched by its exact label
     * text, closes the screen.
     */
    @Override
    public void onBackPressed() {
        SWAlertView.showAlert(this, "是否确定要放弃发布？", new SWAlertView.SWAlertViewDelegate() {
            @Override
            public void alertViewDismissedWithButton(String buttonName) {
                if (buttonName.equals("放弃")){
                    CreateStatusActivity.super.onBackPressed();
                }
            }
        }, "按错了", "放弃");
    }
}
