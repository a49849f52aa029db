/*
 * Drives registration through a RegisterActivity started with gender and age extras, moving across
 * fragment pages for nickname, area, avatar and contact. Each page is reached through page(),
 * which fetches the current content fragment's view, so views are looked up again after each step
 * instead of being kept. Empty input on the nickname and area pages must raise an alert before the
 * flow can go on. Once the avatar result comes back, the stored user info is checked against every
 * value given so far, and saving the contact must start PortalActivity.
 */
package com.brinono.affair.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.DoublePickerView;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Waits for a fragment in android.R.id.content before returning its view; the lookup is
     * repeated on each call because each step replaces the fragment.
     */
    static View page(Activity a) {
        LiveServer.waitFor("page", () -> a.getFragmentManager().findFragmentById(android.R.id.content) != null);
        return a.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    @Test
    public void nicknameAreaAvatarContactThenPortal() throws Exception {
        // Gender 2 and age 22 are not entered on any page; they come only from these extras and
        // are checked in the saved user info later.
        Intent extras = new Intent().putExtra("gender", 2).putExtra("age", 22);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, extras).setup().get();

        // Nickname: a random one is offered; the user types their own
        EditText nickname = page(activity).findViewById(R.id.nickname_field);
        assertTrue(nickname.length() > 0);
        nickname.setText("");
        // With the field emptied, the bottom button must show the nickname alert instead of moving
        // on to the area page.
        page(activity).findViewById(R.id.bottom_button).performClick();
        assertEquals("请输入昵称", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refresh button must fill the emptied field with a generated nickname again.
        page(activity).findViewById(R.id.refresh_button).performClick();
        assertTrue(nickname.length() > 0);
        nickname.setText("小红");
        page(activity).findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("area page", () -> page(activity).findViewById(R.id.pickerView) != null);

        // Area: a province must be picked; 北京 / 朝阳区 (picker rows 1 and 3)
        View area = page(activity);
        area.findViewById(R.id.bottom_button).performClick();
        assertEquals("请选择居住的城市", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        DoublePickerView picker = area.findViewById(R.id.pickerView);
        NumberPicker left = area.findViewById(R.id.left_picker), right = area.findViewById(R.id.right_picker);
        left.setValue(1);
        // Setting a NumberPicker value does not call its listener, so onValueChange is called by
        // hand to make the picker view take the selection.
        picker.onValueChange(left, 0, 1);
        right.setValue(3);
        picker.onValueChange(right, 0, 3);
        assertEquals("北京朝阳区", ((TextView) area.findViewById(R.id.selected_area)).getText().toString());
        area.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("avatar page", () -> page(activity).findViewById(R.id.album_button) != null);

        // Avatar: pick a photo from the album; it is uploaded and the account registered
        page(activity).findViewById(R.id.album_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A real 64x64 JPEG is written to the cache so the pick result points at a readable image
        // file.
        File photo = new File(activity.getCacheDir(), "album.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Answers the GET_CONTENT request with RESULT_OK and the file URI, which sets off the
        // upload and registration that lead to the contact page.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        LiveServer.waitFor("contact page", () -> page(activity).findViewById(R.id.contact_field) != null);

        SWJSONObject me = SWDataProvider.getUserInfo();
        assertEquals("小红", me.getString("nickname"));
        assertEquals(2, me.getInt("gender"));
        assertEquals(22, me.getInt("age"));
        // Province 1 matches left picker row 1; the city is checked through areaString rather than
        // by number.
        assertEquals(1, me.getInt("province"));
        assertEquals("北京朝阳区", SWDataProvider.areaString(me.getInt("province"), me.getInt("city")));
        InputStream avatar = new URL(me.getString("avatar")).openStream();
        // read() returns -1 only at the end of the stream, so a value of 0 or more shows the
        // avatar URL serves at least one byte.
        assertTrue(avatar.read() >= 0);
        avatar.close();

        // Contact: save a weixin, then the portal opens
        ((EditText) page(activity).findViewById(R.id.contact_field)).setText("wx_xiaohong");
        page(activity).findViewById(R.id.save_button).performClick();
        assertEquals(PortalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The weixin is awaited rather than asserted at once, because the portal check above does
        // not wait for the save.
        LiveServer.waitFor("weixin saved", () -> "wx_xiaohong".equals(SWDataProvider.getUserInfo().getString("weixin")));
    }
}
