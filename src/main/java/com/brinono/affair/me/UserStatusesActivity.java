package com.brinono.affair.me;

import android.app.Fragment;
import android.os.Bundle;

import com.brinono.affair.widget.BasicActivity;

/**
 * Hosts UserStatusesFragment. Without a "uid" extra it lists the signed-in user's statuses.
 */
public class UserStatusesActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addNavBack();
        setTitle("动态");

        Fragment f = new UserStatusesFragment();
        // The extras are passed on as they are; the fragment reads "uid" in setArguments.
        f.setArguments(getIntent().getExtras());

        getFragmentManager().beginTransaction().add(android.R.id.content, f, f.getClass().getSimpleName()).commit();
    }
}
