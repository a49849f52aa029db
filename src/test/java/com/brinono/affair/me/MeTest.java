/*
 * Checks the Me tab of PortalActivity: the profile header, photo segments, entries to other
 * screens and the weixin contact. The helpers open the tab, find the MeFragment's list and read
 * rows through freshly built adapter views, so each read reflects the current data. Row 0 holds
 * nickname, age and area, row 1 the public and private photo counts with their labels, and row 2
 * the photo grid of the selected segment, whose last cell adds a photo. Photos are picked by
 * answering the album request with a file URI, and uploads are confirmed by waiting for a count to
 * change.
 */
package com.brinono.affair.me;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.CreateStatusActivity;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    static ListView meList(PortalActivity portal) {
        // The tab is selected before searching so the MeFragment is among the fragments; null
        // comes back if none is found.
        portal.findViewById(R.id.tab3).performClick();
        for (Fragment f : portal.getFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return (ListView) f.getView().findViewById(R.id.list_view);
            }
        }
        return null;
    }

    /** The texts of row position of the list. */
    static List<String> row(ListView list, int position) {
        return LiveServer.texts(list.getAdapter().getView(position, null, list));
    }

    /** The position of the row titled title, or -1. */
    static int rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches any text in the row, not only the title, so a weixin value or a count can be
            // found too.
            if (row(list, i).contains(title)) {
                return i;
            }
        }
        return -1;
    }

    static void tapRow(ListView list, String title) {
        int i = rowTitled(list, title);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    static GridView photoGrid(ListView list) {
        // Adapter position 2 is the photo grid of whichever segment is selected.
        return (GridView) list.getAdapter().getView(2, null, list);
    }

    /** Picks file from the album through the photo grid's add cell. */
    static void pick(PortalActivity portal, ListView list, File file) {
        GridView grid = photoGrid(list);
        // The add cell is the grid's last item, after all photos.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, 0);
        // The source dialog must offer 从相册选择 before the album request is started.
        LiveServer.clickInDialog("从相册选择");
        shadowOf(portal).receiveResult(shadowOf(portal).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a photo from the album and waits for the list to show it. */
    static void addPhoto(PortalActivity portal, ListView list, int segmentPosition) throws Exception {
        // segmentPosition indexes row 1's texts, where 0 is the public count and 2 the private
        // count; the wait ends when that count changes.
        String before = row(list, 1).get(segmentPosition);
        File jpeg = new File(portal.getCacheDir(), "album.jpg");
        // Writes a real 64x48 JPEG through ImageIO so the upload has a decodable image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        pick(portal, list, jpeg);
        LiveServer.waitFor("the photo uploaded", () -> !row(list, 1).get(segmentPosition).equals(before));
    }

    @Test
    public void showsProfileAndManagesPhotos() throws Exception {
        LiveServer.newUser(2);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ListView list = meList(portal);
        LiveServer.waitFor("the profile", () -> row(list, 0).contains("测试"));
        assertEquals(Arrays.asList("测试", "25", "北京东城区"), row(list, 0));
        assertEquals(Arrays.asList("0", "公开照片", "0", "私密照片"), row(list, 1));
        assertEquals(Arrays.asList("喵币余额", "剩余0喵币，点击充值"), row(list, rowTitled(list, "喵币余额")));

        addPhoto(portal, list, 0);
        assertEquals(Arrays.asList("1", "公开照片", "0", "私密照片"), row(list, 1));
        // Switching row 1 to the private segment makes the next photo private and the grid list
        // private photos.
        list.getAdapter().getView(1, null, list).findViewById(R.id.private_photo).performClick();
        addPhoto(portal, list, 2);
        assertEquals(Arrays.asList("1", "公开照片", "1", "私密照片"), row(list, 1));
        SWJSONObject info = SWDataProvider.getUserInfo();
        assertEquals(1, info.getJSONArray("private_list").getJSONObject(0).getInt("is_private"));
        assertEquals(0, info.getJSONArray("photo_list").getJSONObject(0).getInt("is_private"));
        // The private grid holds one photo plus the add cell, so its count is 2.
        assertEquals(2, photoGrid(list).getAdapter().getCount());

        // Tapping a photo offers to delete it.
        GridView grid = photoGrid(list);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Grid cell 0 is the private photo, so the private count drops back to 0 while the public
        // count stays 1.
        LiveServer.clickInDialog("删除");
        LiveServer.waitFor("the photo deleted", () -> row(list, 1).get(2).equals("0"));
        assertEquals(Arrays.asList("1", "公开照片", "0", "私密照片"), row(list, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeReadOrSentShowsTheFailure() throws Exception {
        LiveServer.newUser(1);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ListView list = meList(portal);
        LiveServer.waitFor("the profile", () -> row(list, 0).contains("测试"));
        File notAPhoto = new File(portal.getCacheDir(), "note.jpg");
        // UTF-8 text under a .jpg name, so the file can be read but holds no image.
        Files.write(notAPhoto.toPath(), "不是照片".getBytes("UTF-8"));
        pick(portal, list, notAPhoto);
        LiveServer.waitFor("the failure", () -> LiveServer.texts(portal.findViewById(android.R.id.content)).contains("上传失败，请稍候再试"));

        File photo = new File(portal.getCacheDir(), "album.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The same failure text is expected for a valid JPEG while LiveServer.offline is in
        // effect; the wait's label names a missing token as the cause.
        LiveServer.offline(() -> {
            pick(portal, list, photo);
            LiveServer.waitFor("no token", () -> LiveServer.texts(portal.findViewById(android.R.id.content)).contains("上传失败，请稍候再试"));
        });
        // Neither failed upload changes the counts.
        assertEquals(Arrays.asList("0", "公开照片", "0", "私密照片"), row(list, 1));
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Joins the short class name with the list_type and purchase_type extras; a missing extra
        // is concatenated as "null", so a screen without either reads ".me.PurchaseActivity null
        // null". null is returned only when nothing was started.
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getStringExtra("list_type") + " " + next.getStringExtra("purchase_type");
    }

    @Test
    public void entriesOpenTheirScreensAndVipOnesAreGated() {
        LiveServer.newUser(1);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ListView list = meList(portal);
        LiveServer.waitFor("the profile", () -> row(list, 0).contains("测试"));

        tapRow(list, "谁看过我");
        // For a non-VIP user, VIP-only entries show an alert instead of opening their screen.
        assertTrue(LiveServer.dialogTexts().contains("只有VIP会员才能查看"));
        LiveServer.clickInDialog("成为会员");
        assertEquals(".me.PurchaseActivity null null", started(portal));
        tapRow(list, "隐身设置");
        assertTrue(LiveServer.dialogTexts().contains("只有VIP会员才能修改隐身模式"));
        LiveServer.clickInDialog("取消");
        // Cancelling the alert starts nothing.
        assertNull(started(portal));

        // Each pair is a row title and the expected started() string; the nickname row opens
        // EditProfileActivity, and the follow, fan and coin rows differ only in their extras.
        String[][] entries = {{"测试", ".me.EditProfileActivity null null"}, {"我的关注", ".me.UserListActivity followees null"},
                {"我的粉丝", ".me.UserListActivity followers null"}, {"VIP会员", ".me.PurchaseActivity null null"},
                {"喵币余额", ".me.PurchaseActivity null coin"}, {"手机认证", ".me.AuthActivity null null"}, {"设置", ".me.SettingsActivity null null"}};
        for (String[] entry : entries) {
            tapRow(list, entry[0]);
            assertEquals(entry[1], started(portal));
        }
    }

    @Test
    public void weixinIsSaved() {
        LiveServer.newUser(2);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ListView list = meList(portal);
        LiveServer.waitFor("the profile", () -> row(list, 0).contains("测试"));
        tapRow(list, "我的联系方式");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_field)).setText("wx_abc");
        LiveServer.clickInDialog("确定");
        // rowTitled matches any row text, so this finds the row once the saved weixin is
        // displayed.
        LiveServer.waitFor("the weixin shown", () -> rowTitled(list, "wx_abc") >= 0);

        assertEquals("wx_abc", LiveServer.call(SWDataProvider::getProile, "{}").getJSONObject("data").getString("weixin"));
    }

    @Test
    public void myStatusesOfferToPostFirstThenListThem() {
        SWJSONObject me = LiveServer.newUser(1);
        ActivityController<PortalActivity> controller = Robolectric.buildActivity(PortalActivity.class).setup();
        PortalActivity portal = controller.get();
        ListView list = meList(portal);
        LiveServer.waitFor("the profile", () -> row(list, 0).contains("测试"));
        tapRow(list, "我的动态");
        // With no status yet, the entry offers to post first instead of opening the list.
        LiveServer.clickInDialog("我要吐槽");
        Intent create = shadowOf(portal).getNextStartedActivity();
        assertEquals(CreateStatusActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1, SWJSONObject.fromString(create.getStringExtra("info")).getInt("content_type"));

        LiveServer.call(SWDataProvider::createTryst, "{'content_type':1,'description':'我的第一条'}");
        // back from the composer to the portal, still on the Me tab
        controller.pause().stop().restart().start().resume();
        LiveServer.waitFor("the count", () -> rowTitled(list, "1") >= 0);
        tapRow(list, "我的动态");
        Intent mine = shadowOf(portal).getNextStartedActivity();
        assertEquals(UserStatusesActivity.class.getName(), mine.getComponent().getClassName());

        // The intent the portal started is used to build the statuses screen itself.
        UserStatusesActivity activity = Robolectric.buildActivity(UserStatusesActivity.class, mine).setup().get();
        ListView statuses = (ListView) activity.findViewById(R.id.list_view);
        LiveServer.waitFor("my status listed", () -> statuses.getAdapter().getCount() == 1);
        View rowView = statuses.getAdapter().getView(0, null, statuses);
        assertTrue(LiveServer.texts(rowView).contains("我的第一条"));
        // The row's pm_button opens a menu whose 删除 removes the status, leaving the list empty.
        rowView.findViewById(R.id.pm_button).performClick();
        LiveServer.clickInDialog("删除");
        LiveServer.waitFor("the status gone", () -> statuses.getAdapter().getCount() == 0);
    }
}
