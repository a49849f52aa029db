/*
 * Shows a paged list of users that match the saved near search options. loadData fetches the first
 * page and replaces listItems; loadMoreData requests currentPage + 1 and appends, and it advances
 * currentPage only when that page returned rows. The local broadcast "NearSearchOptionsUpdated",
 * sent by FilterActivity after saving, triggers a fresh load. The receiver is registered in
 * onCreate and removed in onDestroy. Tapping a row opens ProfileActivity with that user's JSON.
 */
package com.brinono.affair.near;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.TableFragment;

import java.net.HttpURLConnection;

public class NearFragment extends TableFragment {
    /**
     * Last page merged into listItems; starts at 1 and is reset by loadData.
     */
    int currentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        mgr.registerReceiver(this.mReceiver, new IntentFilter("NearSearchOptionsUpdated"));
    }

    /**
     * Reloads the list each time the near filters are saved.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            makeLoadData();
        }
    };

    public void loadData() {
        this.currentPage = 1;
        SWDataProvider.getUserList(SWDataProvider.getNearSearchOptions(), new APICallback() {

            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");
                    // The list is cleared only on HTTP 200, so a failed refresh keeps the previous
                    // results; a null data array leaves the list empty.
                    listItems.clear();

                    if (ary != null) {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                    }

                    listAdapter.notifyDataSetChanged();
                }

                // The superclass call runs whatever the result, after any list update.
                NearFragment.super.loadData();
            }
        });

    }

    public void loadMoreData() {
        final SWJSONObject options = SWDataProvider.getNearSearchOptions();
        // After the first page plus one more page, currentPage is 2, so page 3 is requested; if
        // page 3 comes back empty, currentPage stays 2 and the next request asks for page 3 again.
        options.put("page", currentPage + 1);
        SWDataProvider.getUserList(options, new APICallback() {

            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");
                    if (ary != null && ary.length() > 0) {
                        for (int i= 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }

                        currentPage = options.getInt("page");
                        listAdapter.notifyDataSetChanged();
                    }
                }

                NearFragment.super.loadMoreData();
            }
        });
    }

    protected ArrayAdapter getListAdapter() {
        if (listAdapter == null) {
            // Created once and bound to listItems, so later changes to that list show after
            // notifyDataSetChanged.
            listAdapter = new UserAdapter(getActivity(), listItems);
        }
        return listAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent outIt = new Intent(getActivity(), ProfileActivity.class);
        // The position is used directly as the index into listItems.
        outIt.putExtra("info", listItems.get(position).toString());
        getActivity().startActivity(outIt);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        // Matches the registration in onCreate, so no broadcast reaches a destroyed fragment.
        mgr.unregisterReceiver(this.mReceiver);
        super.onDestroy();
    }
}
