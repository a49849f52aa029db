/*
 * Loads and shows a paged list of user profiles of one of four kinds, chosen by the list_type
 * argument, through the table base class's refresh and load-more hooks. loadData fetches the first
 * page and replaces listItems, while loadMoreData fetches the next page and appends it, advancing
 * currentPage only when that page returned rows. Both callbacks update the adapter and then call
 * the base implementation, whatever the result code. Tapping a blocked user offers to unblock them
 * on the server and in the XMPP layer, then reloads the list; tapping anyone else opens their
 * profile unless it is the current user.
 */
package com.brinono.affair.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.near.ProfileActivity;
import com.brinono.affair.near.UserAdapter;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.TableFragment;
import com.brinono.swutils.UIComponents.ActionSheet;

public class UserListFragment extends TableFragment {
    
    String listType;
    /**
     * Last page loaded so far; the first page counts as 1.
     */
    int currentPage = 1;
    
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // listType is captured here, so arguments must be set before either load method runs, and
        // args must not be null.
        listType = args.getString("list_type");
    }
    
    @Override
    public void loadData() {
        // Reset before the request, so the next loadMoreData asks for page 2 again.
        currentPage = 1;
        APICallback callback = new APICallback() {
            
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");
                    // Cleared only on success, so a failed refresh keeps the old rows.
                    listItems.clear();
                    if (ary != null) {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                    }
                    
                    listAdapter.notifyDataSetChanged();
                }
                
                // Called for every result code, after the list has been updated.
                UserListFragment.super.loadData();
            }
        };
        
        // An unknown type sends no request, so neither the callback nor the base loadData runs.
        switch (listType) {
            case "seeme":
                SWDataProvider.getSeeMeList(null, callback);
                break;
            case "followees":
                SWDataProvider.getFolloweesList(null, callback);
                break;
            case "followers":
                SWDataProvider.getFollowersList(null, callback);
                break;
            case "blacklist":
                SWDataProvider.getBlockedUserList(null, callback);
                break;
            default:
                
                break;
        }
    }
    
    @Override
    public void loadMoreData() {
        // Requests the page after the last one loaded; for example, page 2 when currentPage is 1.
        final SWJSONObject options = SWJSONObject.fromString("{'page':'%d'}", currentPage + 1);
        APICallback callback = new APICallback() {
            
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (200 == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");
                    if (ary != null && ary.length() > 0) {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                        
                        // Advanced only when rows arrive, so an empty or failed page leaves
                        // currentPage unchanged and the next call asks for the same page again.
                        currentPage = options.getInt("page");
                        
                        listAdapter.notifyDataSetChanged();
                    }
                }
                
                UserListFragment.super.loadMoreData();
            }
            
        };
        
        switch (listType) {
            
            case "seeme":
                SWDataProvider.getSeeMeList(options, callback);
                break;
            case "followees":
                SWDataProvider.getFolloweesList(options, callback);
                break;
            case "followers":
                SWDataProvider.getFollowersList(options, callback);
                break;
            case "blacklist":
                SWDataProvider.getBlockedUserList(options, callback);
                break;
            default:
                
                break;
        }
        
    }
    
    @Override
    protected ArrayAdapter getListAdapter() {
        // Created once over listItems, so the load methods change the same list the adapter reads.
        if (listAdapter == null)
            listAdapter = new UserAdapter(getActivity(), listItems);
        
        return listAdapter;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // listType is null-checked here, unlike in the load methods.
        if (listType != null && listType.equals("blacklist")) {
            
            // Captured as final so the sheet callback and the unblock callback can use it.
            final String uid = listItems.get(position).getString("uid");
            
            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                
                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int buttonIndex) {
                    SWProgressHUD.showWithStatus("正在解除黑名单");
                    SWDataProvider.unblockUser(SWJSONObject.fromString("{'uid':'%s'}", uid), new APICallback() {
                        @Override
                        public void complete(int resultCode, String msg, SWJSONObject response) {
                            if(200 == resultCode) {
                                SWProgressHUD.showSuccessWithStatus("解除黑名单成功");
                                // Also unblocks the user in the XMPP layer; the reload then starts
                                // again from page 1 so the unblocked user leaves the list.
                                XMPPWorker.unblockUser(uid);
                                UserListFragment.this.loadData();
                            } else {
                                SWProgressHUD.showErrorWithStatus(msg == null ? "解除黑名单失败，请稍候再试" : msg);
                            }
                        }
                    });
                }
                
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    
                }
            };
            
            ActionSheet.show(getActivity(), listener, "取消", "移出黑名单");
            
        } else {
            
            // The profile is passed to ProfileActivity as its JSON string under "info".
            final SWJSONObject profile = listItems.get(position);
            
            SWJSONObject userInfo = SWDataProvider.getUserInfo();
            String uid = profile.getString("uid");
            
            // Only open profiles of other users
            if (!uid.equals(userInfo.getString("uid"))) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("info", profile.toString());
                getActivity().startActivity(intent);
            }
            
        }
    }
}
