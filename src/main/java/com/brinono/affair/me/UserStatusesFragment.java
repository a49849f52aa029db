/*
 * Shows one user's status list in a paged table. setArguments fixes the uid. loadData replaces the
 * rows with the first page from SWDataProvider.getTrystList, and loadMoreData appends a page
 * requested with the last row's create_time. Both loads change the shared listItems, notify
 * listAdapter, and then call the TableFragment version of the same method from inside the
 * callback, after the list is updated. Tapping a row opens StatusDetailActivity with that row's
 * JSON, and the StatusAdapter delegate callback removes a row when deletion is requested.
 */
package com.brinono.affair.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.statuses.StatusAdapter;
import com.brinono.affair.statuses.StatusDetailActivity;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.TableFragment;

public class UserStatusesFragment extends TableFragment implements StatusAdapter.StatusAdapterDelegate, AdapterView.OnItemClickListener {

    /**
     * User whose statuses are listed; set only in setArguments and used as the "uid" field of
     * every request.
     */
    String uid;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        uid = args != null ? args.getString("uid") : null;

        // With no bundle or no "uid" argument, the list falls back to the signed-in user's own
        // statuses from SWDataProvider.getUserInfo().
        if (uid == null){
            uid = SWDataProvider.getUserInfo().getString("uid");
        }

    }

    @Override
    public void loadData() {
        SWDataProvider.getTrystList(SWJSONObject.fromString("{'uid':'%s'}", uid), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {

                // Only a 200 result replaces the rows; on any other code the old rows stay, but
                // super.loadData still runs.
                if (200 == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");

                    // Clearing first makes a reload replace the rows rather than duplicate them; a
                    // response without a "data" array leaves the list empty.
                    listItems.clear();
                    if (ary != null) {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                    }

                    listAdapter.notifyDataSetChanged();
                }

                UserStatusesFragment.super.loadData();
            }
        });
    }

    @Override
    public void loadMoreData() {

        // Paging cursor: the create_time of the last row now in the list; e.g. a last row with
        // create_time 1500 gives the request {'uid':…,'timestamp':'1500'}, and the same value is
        // also stored in the shared status search options.
        int create_time = listItems.get(listItems.size() - 1).getInt("create_time");
        SWDataProvider.getStatusSearchOptions().put("timestamp", create_time);

        SWDataProvider.getTrystList(SWJSONObject.fromString("{'uid':'%s','timestamp':'%d'}", uid, create_time), new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {

                if (200 == resultCode) {
                    SWJSONArray ary = response.getJSONArray("data");

                    // An empty or missing page adds nothing and skips the adapter refresh.
                    if (ary != null && ary.length() > 0) {
                        for (int i = 0; i < ary.length(); i++) {
                            listItems.add(ary.getJSONObject(i));
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }

                UserStatusesFragment.super.loadMoreData();
            }
        });
    }

    @Override
    protected ArrayAdapter getListAdapter() {
        // The StatusAdapter is built once and given this fragment as delegate, so deletion
        // requests reach requestDeleteStautsAtPosition.
        if (listAdapter == null) {
            listAdapter = new StatusAdapter(getActivity(), listItems);
            ((StatusAdapter) listAdapter).delegate = this;
        }
        return listAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), StatusDetailActivity.class);
        // The detail screen receives the whole row serialized as a JSON string under "info".
        intent.putExtra("info", listItems.get(position).toString());
        getActivity().startActivity(intent);
    }

    @Override
    public void requestDeleteStautsAtPosition(int position) {
        // Positions at or past the end are ignored, so a request for a row that is already gone
        // changes nothing.
        if (position < listItems.size()) {
            listItems.remove(position);
            listAdapter.notifyDataSetChanged();
        }
    }
}
