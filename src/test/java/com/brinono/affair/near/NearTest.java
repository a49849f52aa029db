package com.brinono.affair.near;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinono.affair.LiveServer;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearTest {

    /** Registers a user of the given gender and area without keeping its login; returns its uid. */
    static String register(int gender, int province, int city) {
        return LiveServer.call(SWDataProvider::register, String.format("{'age':30,'gender':%d,'nickname':'附近%d','avatar':'a','province':%d,'city':%d}",
                gender, System.nanoTime() % 1000, province, city)).getJSONObject("data").getString("uid");
    }

    static String uid(ListView list, int row) {
        return ((SWJSONObject) list.getAdapter().getItem(row)).getString("uid");
    }

    @Test
    public void listsPagesRefreshesAndOpensProfile() throws Exception {
        // 21 users in one area (Macau, 路环), which earlier runs may have filled too: the newest come first
        int[] area = SWDataProvider.areaFromID(34, 3);
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            uids.add(register(2, area[0], area[1]));
        }
        LiveServer.newUser(1);
        SWDataProvider.saveNearSearchOptions(SWJSONObject.fromString("{'province':%d,'city':%d}", area[0], area[1]));

        PortalActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
        NearFragment near = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof NearFragment) near = (NearFragment) f;
        }
        ListView list = near.getView().findViewById(R.id.list_view);
        LiveServer.waitFor("first page", () -> list.getCount() == 20);
        assertEquals(uids.get(20), uid(list, 0));
        assertTrue(LiveServer.texts(list).toString(), LiveServer.texts(list).contains("澳门路环"));

        // scrolling to the end of a full page asks for page 2
        list.setSelection(19);
        LiveServer.waitFor("second page", () -> list.getCount() > 20);
        assertEquals(uids.get(0), uid(list, 20));

        // pulling down reloads page 1, now headed by a newer user
        String newest = register(2, area[0], area[1]);
        near.onRefresh();
        LiveServer.waitFor("refresh", () -> list.getCount() == 20 && newest.equals(uid(list, 0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(newest, SWJSONObject.fromString(profile.getStringExtra("info")).getString("uid"));

        // a row reused for a user without an avatar does not get the avatar still loading for the user before
        File photo = new File(activity.getCacheDir(), "avatar.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        SWJSONObject withAvatar = SWJSONObject.fromString("{'nickname':'甲','avatar':'%s'}", Uri.fromFile(photo));
        UserAdapter adapter = new UserAdapter(activity, new ArrayList<>(List.of(withAvatar, SWJSONObject.fromString("{'nickname':'乙'}"), withAvatar)));
        View reused = adapter.getView(1, adapter.getView(0, null, list), list);
        ImageView other = adapter.getView(2, null, list).findViewById(R.id.user_avatar);
        // Picasso hands its results to the main thread in batches, 200 ms apart
        LiveServer.waitFor("the avatar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return other.getDrawable() != null;
        });
        assertNull(((BitmapDrawable) ((ImageView) reused.findViewById(R.id.user_avatar)).getDrawable()).getBitmap());
    }
}
