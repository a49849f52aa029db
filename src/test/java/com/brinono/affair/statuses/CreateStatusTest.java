/*
 * Drives CreateStatusActivity through its form for the content types 0, 1 and 2 that open() passes
 * in "info", checking validation, dialogs, photo upload and what the server stores. tap() clicks a
 * list row or grid cell with a freshly built view. pick() adds a photo through the grid's last
 * cell and the album dialog, then answers the started activity with the file's Uri. addPhoto()
 * waits for that upload to add a cell. Each test first signs in a new user, so
 * statusesOf(...).getJSONObject(0) is the status just published. listed() renders a status outside
 * any list to check its row texts.
 */
package com.brinono.affair.statuses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ImageTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateStatusTest {

    static CreateStatusActivity open(int contentType) {
        // The content type goes into the JSON as a quoted string.
        Intent intent = new Intent().putExtra("info", String.format("{'content_type':'%d'}", contentType));
        return Robolectric.buildActivity(CreateStatusActivity.class, intent).setup().get();
    }

    /** Taps row (or cell) i of a list or grid as the user would. */
    static void tap(AdapterView<?> view, int i) {
        // Passing the built view, not null, gives the click listener a view the way a real tap
        // would.
        view.performItemClick(view.getAdapter().getView(i, null, view), i, 0);
    }

    static List<String> row(CreateStatusActivity activity, int i) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        return LiveServer.texts(list.getAdapter().getView(i, null, list));
    }

    /** Picks file from the album through the grid's add cell. */
    static void pick(CreateStatusActivity activity, File file) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // The last cell is always the add cell, so a grid with no photos has a count of 1.
        tap(grid, grid.getAdapter().getCount() - 1);
        LiveServer.clickInDialog("从相册选取");
        // The pending album request is answered with RESULT_OK and a file Uri, standing in for the
        // user's choice in the gallery.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    static File jpeg(Activity activity) throws Exception {
        File jpeg = new File(activity.getCacheDir(), "album.jpg");
        // ImageIO writes a real 64×48 JPEG, unlike the text file used by the failure test.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg;
    }

    /** Picks a photo from the album and waits for its upload. */
    static void addPhoto(CreateStatusActivity activity) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        int cells = grid.getAdapter().getCount();
        pick(activity, jpeg(activity));
        // The count is taken before picking, so growth by one means the upload finished and its
        // cell was added.
        LiveServer.waitFor("the photo uploaded", () -> grid.getAdapter().getCount() == cells + 1);
    }

    static SWJSONArray statusesOf(String uid) {
        return LiveServer.call(SWDataProvider::getTrystList, "{'uid':'" + uid + "'}").getJSONArray("data");
    }

    /** The texts one status shows as a row of the statuses lists. */
    static List<String> listed(Activity activity, SWJSONObject status) {
        // A one-item StatusAdapter with a plain FrameLayout parent renders a row without building
        // a statuses screen.
        return LiveServer.texts(new StatusAdapter(activity, new ArrayList<>(Arrays.asList(status))).getView(0, null, new FrameLayout(activity)));
    }

    static String hud(Activity activity) {
        // Toast and HUD texts are read from the whole content view, not from any one dialog.
        return LiveServer.texts(activity.findViewById(android.R.id.content)).toString();
    }

    @Test
    public void publishesADate() throws Exception {
        SWJSONObject me = LiveServer.newUser(1);
        CreateStatusActivity activity = open(0);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Subjects 2 and 5 are chosen here and must be published as "2,5".
        activity.findViewById(R.id.subject_2).performClick();
        activity.findViewById(R.id.subject_5).performClick();
        ((EditText) activity.findViewById(R.id.status_description)).setText("下班一起看电影");

        // Rows 0 to 3 are location, time, gender limit and payment. The assertions below map "下班后"
        // to date_type 1, "女" to gender_limit 2 and "AA" to pay_type 1.
        tap(list, 0);
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("三里屯");
        LiveServer.clickInDialog("确定");
        tap(list, 1);
        LiveServer.clickInDialog("下班后");
        tap(list, 2);
        LiveServer.clickInDialog("女");
        tap(list, 3);
        LiveServer.clickInDialog("AA");
        assertEquals(Arrays.asList("时间", "下班后"), row(activity, 1));
        addPhoto(activity);

        activity.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("published", activity::isFinishing);
        SWJSONObject status = statusesOf(me.getString("uid")).getJSONObject(0);
        assertEquals("2,5", status.getString("subject"));
        assertEquals(2, status.getInt("gender_limit"));
        assertEquals(1, status.getInt("pay_type"));
        assertEquals(1, status.getJSONArray("photo_list").length());
        assertEquals(1, status.getInt("date_type"));
        assertEquals("三里屯", status.getString("location"));
    }

    @Test
    public void subjectsAreRequiredAndAtMostThree() {
        SWJSONObject me = LiveServer.newUser(2);
        CreateStatusActivity activity = open(0);
        activity.findViewById(R.id.bottom_button).performClick();
        assertTrue(LiveServer.dialogTexts().contains("请选择约会内容"));
        LiveServer.clickInDialog("确定");

        // The fourth choice, subject 1000, is refused and shows "最多可选择3项".
        for (int id : new int[]{R.id.subject_3, R.id.subject_1, R.id.subject_7, R.id.subject_1000}) {
            activity.findViewById(id).performClick();
        }
        assertTrue(hud(activity), hud(activity).contains("最多可选择3项"));
        // a border drawn on a chosen subject keeps its colour
        ImageTextButton chosen = activity.findViewById(R.id.subject_3);
        // Setting a grey border must leave layer 0, the fill of the chosen subject, in its subject
        // colour.
        chosen.setBorder(0xFFC8C8C8, 1);
        assertEquals(activity.getColor(R.color.SubjectBGColor3), ((ShapeDrawable) ((LayerDrawable) chosen.getBackground()).getDrawable(0)).getPaint().getColor());
        // Tapping a chosen subject lets it go, making room for another.
        activity.findViewById(R.id.subject_1).performClick();
        activity.findViewById(R.id.subject_1000).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("published", activity::isFinishing);
        assertEquals("3,7,1000", statusesOf(me.getString("uid")).getJSONObject(0).getString("subject"));
    }

    @Test
    public void eachDateChoiceReplacesTheOther() {
        SWJSONObject me = LiveServer.newUser(1);
        CreateStatusActivity activity = open(0);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("时间", "选择时间"), row(activity, 1));

        // the picker starts at today, in this machine's timezone (either side of a midnight passing now)
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The day is read before the picker opens and again after, so a midnight passing in
        // between still matches.
        String before = day.format(new Date());
        tap(list, 1);
        LiveServer.clickInDialog("指定日期");
        LiveServer.clickInDialog("确定");
        String shown = row(activity, 1).get(1);
        assertTrue(shown, shown.equals(before) || shown.equals(day.format(new Date())));
        tap(list, 1);
        // Choosing "周末" replaces the specific date. The status is stored with date_type 2 and no
        // tryst_date.
        LiveServer.clickInDialog("周末");
        assertEquals(Arrays.asList("时间", "周末"), row(activity, 1));
        activity.findViewById(R.id.subject_4).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("published", activity::isFinishing);

        SWJSONObject status = statusesOf(me.getString("uid")).getJSONObject(0);
        assertFalse(status.has("tryst_date"));
        assertEquals(2, status.getInt("date_type"));
        // With neither date_type nor tryst_date, the row reads "时间不限".
        status.remove("date_type");
        assertTrue(listed(activity, status).contains("时间不限"));
        // a date is shown as the local day: noon of 2017-07-14 here
        status.put("tryst_date", (int) (new GregorianCalendar(2017, Calendar.JULY, 14, 12, 0).getTimeInMillis() / 1000));
        assertTrue(listed(activity, status).contains("2017-07-14"));
    }

    @Test
    public void rantAndListenNeedTextAndPhotosCanBeDropped() throws Exception {
        SWJSONObject me = LiveServer.newUser(2);
        CreateStatusActivity activity = open(1);
        activity.findViewById(R.id.bottom_button).performClick();
        assertTrue(LiveServer.dialogTexts().contains("请输入内容"));
        LiveServer.clickInDialog("确定");
        addPhoto(activity);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // Cell 0 is the uploaded photo. Deleting it leaves only the add cell, and nothing is
        // published for it.
        tap(grid, 0);
        LiveServer.clickInDialog("删除");
        assertEquals(1, grid.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.status_description)).setText("今天好累");
        activity.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("published", activity::isFinishing);
        SWJSONObject rant = statusesOf(me.getString("uid")).getJSONObject(0);
        assertEquals(0, rant.getJSONArray("photo_list").length());

        activity = open(2);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Row 3 holds the listening fee, "免费" until a price is typed.
        assertEquals(Arrays.asList("倾听费用（元/小时）", "免费"), row(activity, 3));
        tap(list, 3);
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("80");
        LiveServer.clickInDialog("确定");
        assertEquals(Arrays.asList("倾听费用（元/小时）", "80"), row(activity, 3));
        ((EditText) activity.findViewById(R.id.status_description)).setText("我来听你说");
        activity.findViewById(R.id.bottom_button).performClick();
        LiveServer.waitFor("published", activity::isFinishing);
        SWJSONObject listen = statusesOf(me.getString("uid")).getJSONObject(0);
        assertEquals(80, listen.getInt("price"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeReadOrSentShowsTheFailure() throws Exception {
        LiveServer.newUser(2);
        CreateStatusActivity activity = open(1);
        File notAPhoto = new File(activity.getCacheDir(), "note.jpg");
        // UTF-8 text saved under a .jpg name is not an image, so the upload fails with the same
        // HUD message.
        Files.write(notAPhoto.toPath(), "不是照片".getBytes("UTF-8"));
        pick(activity, notAPhoto);
        LiveServer.waitFor("the failure", () -> hud(activity).contains("上传失败，请稍候再试"));

        File photo = jpeg(activity);
        // With the server unreachable, a valid photo fails too, at the point the wait calls "no
        // token".
        LiveServer.offline(() -> {
            pick(activity, photo);
            LiveServer.waitFor("no token", () -> hud(activity).contains("上传失败，请稍候再试"));
        });
        // Neither failed pick left a cell behind; only the add cell remains.
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void navBackAsksBeforeGivingUp() {
        LiveServer.newUser(1);
        CreateStatusActivity activity = open(0);
        activity.findViewById(R.id.nav_left).performClick();
        // "按错了" keeps the form open, and only "放弃" finishes the activity.
        LiveServer.clickInDialog("按错了");
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.nav_left).performClick();
        LiveServer.clickInDialog("放弃");
        assertTrue(activity.isFinishing());
    }
}
