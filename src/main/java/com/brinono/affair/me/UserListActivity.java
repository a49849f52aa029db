/*
 * Hosts a user list whose kind comes from the list_type extra. It sets the matching title for four
 * known kinds and leaves the title unchanged otherwise. It then adds a UserListFragment that
 * receives the same extras.
 */
package com.brinono.affair.me;

import android.app.Fragment;
import android.os.Bundle;

import com.brinono.affair.widget.BasicActivity;

public class UserListActivity extends BasicActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addNavBack();
        
        // The intent must carry extras that include list_type, since a switch on a null string
        // throws.
        String list_type = getIntent().getExtras().getString("list_type");
        switch (list_type) {
            case "seeme":
                setTitle("谁看过我");
                break;
            case "followees":
                setTitle("我的关注");
                break;
            case "followers":
                setTitle("我的粉丝");
                break;
            case "blacklist":
                setTitle("黑名单");
                break;
            default:
                
                break;
        }
        
        Fragment f = new UserListFragment();
        // Forwarding the extras lets the fragment read list_type in its setArguments override.
        f.setArguments(getIntent().getExtras());
        
        getFragmentManager().beginTransaction()
        
        .add(android.R.id.content, f, f.getClass().getSimpleName())
        
        // Commit the transaction
        .commit();
    }
}
