package com.brinono.affair;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brinono.affair.me.MeFragment;
import com.brinono.affair.message.MessagesFragment;
import com.brinono.affair.near.FilterActivity;
import com.brinono.affair.near.NearFragment;
import com.brinono.affair.statuses.CreateStatusActivity;
import com.brinono.affair.statuses.StatusesFragment;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.TabBar;
import com.brinono.swutils.UIComponents.ActionSheet;

/**
 * Main screen: the four tab fragments stay added and the tab bar shows one of them. Near and
 * statuses get a filter action in the nav bar.
 */
public class PortalActivity extends BasicActivity implements TabBar.TabBarDelegate {
    Fragment[] fragments;
    String[] titles = "附近,动态,消息,我".split(",");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal);

        TabBar tabBar = (TabBar) findViewById(R.id.tab_bar);
        tabBar.delegate = this;

        fragments = new Fragment[]{new NearFragment(), new StatusesFragment(), new MessagesFragment(), new MeFragment()};
        // All four stay added; tabBarDidSelectedItemAtIndex shows one and hides the rest.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (Fragment f : fragments) {
            ft.add(R.id.portal_container, f);
        }
        ft.commit();

        tabBar.setSelectedIndex(0);
        tabBarDidSelectedItemAtIndex(0);

        // Only a logged-in user reaches this screen.
        XMPPWorker.connectXMPP();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the portal on the Me tab shows the current profile.
        if (fragments[3].isVisible()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RefreshMe"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MeAdapter opens the photo picker from this activity; MeFragment takes the photo.
        fragments[3].onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void tabBarDidSelectedItemAtIndex(final int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
        // MeFragment fetches the profile again on "RefreshMe", so the Me tab shows what changed elsewhere.
        if (index == 3) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RefreshMe"));
        }

        setTitle(titles[index]);
        // filter_type 0 filters near users, 1 filters statuses.
        setRightAction(index < 2 ? "筛选" : null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PortalActivity.this, FilterActivity.class);
                intent.putExtra("filter_type", index);
                startActivity(intent);
            }
        });
    }

    @Override
    public void tabBarCaptureClicked() {
        ActionSheet.show(this, new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // The button index is the content_type: 0 约会, 1 吐槽, 2 倾听.
                Intent intent = new Intent(PortalActivity.this, CreateStatusActivity.class);
                intent.putExtra("info", String.format("{'content_type':'%d'}", index));
                startActivity(intent);
            }
        }, "取消", "我要约会", "我要吐槽", "我要倾听");
    }
}
