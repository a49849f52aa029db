/*
 * Edits the profile through EditProfileActivity's list, dialogs and tag grids, then saves through
 * the nav bar's right button and checks the server's copy through getProile. Row positions are
 * fixed: 1 is the introduction field, 3 nickname, 4 age, 6 residence, 8 height, 9 weight and 13
 * education. Input dialogs are filled through their edit_field and closed by button text, while
 * picker dialogs are turned by index. Tags are limited to three per kind and kept as a
 * comma-joined string in the activity's dicInfo, in the order they were chosen.
 */
package com.brinono.affair.me;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Builds the row's view anew from the adapter, so the texts reflect the adapter's data at the
     * time of the call.
     */
    static List<String> row(ListView list, int position) {
        return LiveServer.texts(list.getAdapter().getView(position, null, list));
    }

    static void tap(android.widget.AdapterView<?> view, int position) {
        // The fresh row view is passed to performItemClick so the listener gets a view for that
        // position.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
    }

    static SWJSONObject serverProfile() {
        return LiveServer.call(SWDataProvider::getProile, "{}").getJSONObject("data");
    }

    static EditProfileActivity open() {
        return Robolectric.buildActivity(EditProfileActivity.class).setup().get();
    }

    static void save(EditProfileActivity activity) {
        activity.findViewById(R.id.nav_right).performClick();
        // Saving counts as done only once the success text appears in the content view.
        LiveServer.waitFor("saved", () -> LiveServer.texts(activity.findViewById(android.R.id.content)).contains("更新资料成功"));
    }

    /** Types text into the input alert shown last and presses button. */
    static void input(String text, String button) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_field)).setText(text);
        LiveServer.clickInDialog(button);
    }

    @Test
    public void editsFieldsAndSaves() {
        LiveServer.newUser(1);
        EditProfileActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        ((EditText) list.getAdapter().getView(1, null, list).findViewById(R.id.edit_field)).setText("喜欢看电影");
        tap(list, 3);
        input("小明", "确定");
        tap(list, 8);
        input("175", "确定");
        tap(list, 6);
        // Index 2 on the first picker and 3 on the second give 天津 and 河西区, asserted below both as
        // row text and as the server's province and city.
        LiveServer.turn(LiveServer.dialogPickers().get(0), 2);
        LiveServer.turn(LiveServer.dialogPickers().get(1), 3);
        LiveServer.clickInDialog("确定");
        tap(list, 13);
        // Index 4 shows 本科 and is stored as education 4 on the server.
        LiveServer.turn(LiveServer.dialogPickers().get(0), 4);
        LiveServer.clickInDialog("确定");
        assertEquals(Arrays.asList("昵称", "小明"), row(list, 3));
        assertEquals(Arrays.asList("居住地", "天津河西区"), row(list, 6));
        assertEquals(Arrays.asList("身高", "175cm"), row(list, 8));
        assertEquals(Arrays.asList("学历", "本科"), row(list, 13));
        save(activity);

        SWJSONObject profile = serverProfile();
        assertEquals("喜欢看电影", profile.getString("introduction"));
        assertEquals("小明", profile.getString("nickname"));
        assertEquals(175, profile.getInt("height"));
        assertEquals("天津河西区", SWDataProvider.areaString(profile.getInt("province"), profile.getInt("city")));
        assertEquals(4, profile.getInt("education"));
    }

    @Test
    public void tagsAreAtMostThreePerKind() {
        LiveServer.newUser(2);
        EditProfileActivity activity = open();
        activity.findViewById(R.id.seg_tags).performClick();
        GridView kind0 = (GridView) activity.findViewById(R.id.grid_view_0);
        GridView kind1 = (GridView) activity.findViewById(R.id.grid_view_1);
        for (int i = 0; i < 4; i++) {
            tap(kind0, i);
        }
        // The fourth tap in one kind is refused with this message, so kind0 keeps rows 0 to 2.
        assertTrue(LiveServer.texts(activity.findViewById(android.R.id.content)).contains("每个分类最多选择3项"));
        // The other kind has its own three.
        for (int i = 0; i < 3; i++) {
            tap(kind1, i);
        }
        // Tapping a chosen tag lets it go, from the middle, the start and the end alike.
        tap(kind0, 1);
        // Untapping kind0 row 1 leaves kind0 rows 0 and 2 plus kind1 rows 0 to 2, five names in
        // all, in the order chosen.
        assertEquals("宅,体贴,上网,汽车,宠物", activity.dicInfo.getString("tags"));
        tap(kind0, 0);
        tap(kind1, 2);
        tap(kind0, 3);
        // Dropping the first and last names frees a kind0 slot, so row 3, refused earlier, is now
        // taken and goes at the end.
        assertEquals("体贴,上网,汽车,可爱", activity.dicInfo.getString("tags"));
        save(activity);
        assertEquals("体贴,上网,汽车,可爱", serverProfile().getString("tags"));
    }

    @Test
    public void inputsKeepOnlyUsableValues() {
        LiveServer.newUser(1);
        EditProfileActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        tap(list, 8);
        input("abc", "确定");
        tap(list, 9);
        input("0", "确定");
        tap(list, 3);
        // Non-numeric height, zero weight and an empty nickname are each dropped: height and
        // weight stay unfilled and the nickname keeps the test user's 测试.
        input("", "确定");
        assertEquals(Arrays.asList("身高", "未填"), row(list, 8));
        assertEquals(Arrays.asList("体重", "未填"), row(list, 9));
        assertEquals(Arrays.asList("昵称", "测试"), row(list, 3));

        // 随机生成 fills in a nickname and leaves the dialog open for 确定.
        tap(list, 3);
        LiveServer.clickInDialog("随机生成");
        String random = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_field)).getText().toString();
        assertTrue(random.length() > 0);
        LiveServer.clickInDialog("确定");
        assertEquals(Arrays.asList("昵称", random), row(list, 3));

        // The birth date picker starts about 22 years back.
        tap(list, 4);
        // Confirming without turning the picker keeps its start date, which shows as 22 years and
        // is saved as age 22.
        LiveServer.clickInDialog("确定");
        assertEquals(Arrays.asList("年龄", "22岁"), row(list, 4));
        save(activity);
        assertEquals(22, serverProfile().getInt("age"));
    }
}
