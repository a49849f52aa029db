/*
 * Keeps a paged list of statuses in TableFragment's listItems and listAdapter. loadData replaces
 * the list with the first page fetched using the saved search options, and loadMoreData appends
 * the page before the last row's create_time. Both call the superclass method once their request
 * returns. A "StatusSearchOptionsUpdated" local broadcast triggers a reload. Tapping a row opens
 * StatusDetailActivity with that row's JSON, and the adapter's delegate call removes rows.
 */
package com.brinono.affair.statuses;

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

public class StatusesFragment extends TableFragment implements StatusAdapter.StatusAdapterDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver is active for the
        // fragment's whole lifetime.
        LocalBroadcastManager.
                getInstance(getActivity()).
                registerReceiver(mReceiver,new IntentFilter("StatusSearchOptionsUpdated"));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            makeLoadData();
        }
    };

    @Override
    public void loadData() {
        SWDataProvider.getTrystList(SWDataProvider.getStatusSearchOptions(), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject dic) {
                if (200 == resultCode)
                {
                    SWJSONArray ary = dic.getJSONArray("data");
                    // The list is cleared only on success, so a failed refresh keeps the old rows.
                    listItems.clear();

                    if (ary != null)
                    {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                }
                // Runs after every response, successful or not, once the list has been updated.
                StatusesFragment.super.loadData();
            }
        });
    }

    @Override
    public void loadMoreData() {
        // Uses the last row's create_time as the paging cursor, so at least one row must already
        // be loaded.
        int create_time = listItems.get(listItems.size() - 1).getInt("create_time");

        // The cursor is added under "timestamp" to the search options object before the request.
        SWJSONObject searchOptions = SWDataProvider.getStatusSearchOptions();
        searchOptions.put("timestamp", create_time);

        SWDataProvider.getTrystList(searchOptions, new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject dic) {
                if (200 == resultCode)
                {
                    SWJSONArray ary = dic.getJSONArray("data");
                    if (ary != null && ary.length() > 0)
                    {
                        for (int i = 0; i < ary.length(); i++)
                        {
                            listItems.add(ary.getJSONObject(i));
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
                StatusesFragment.super.loadMoreData();
            }
        });
    }

    @Override
    protected ArrayAdapter getListAdapter() {

        if (listAdapter == null)
        {
            // Created once and reused. Setting the delegate routes the adapter's delete requests
            // back to requestDeleteStautsAtPosition.
            listAdapter = new StatusAdapter(getActivity(), listItems);
            ((StatusAdapter) listAdapter).delegate = this;
        }
        return listAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(),StatusDetailActivity.class);
        intent.putExtra("info", listItems.get(position).toString());

        getActivity().startActivity(intent);
    }

    //AdapterDelegate
    @Override
    public void requestDeleteStautsAtPosition(int position) {
        // Positions past the end of the list are ignored, so a stale position removes nothing.
        if (position < listItems.size())
        {
            listItems.remove(position);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
