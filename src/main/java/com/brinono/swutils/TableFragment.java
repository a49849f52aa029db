/*
 * Base list screen: inflates a ListView inside a SwipeRefreshLayout and routes pull-to-refresh,
 * scrolling and item clicks to this fragment. It calls loadData as soon as the view exists. Two
 * flags stop a refresh or next-page load from starting while one is pending. The base loadData and
 * loadMoreData only clear those flags and the spinner, so an overriding version must clear them
 * when its load ends, or later refreshes and pages are blocked.
 */
package com.brinono.swutils;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class TableFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	protected ArrayList<SWJSONObject> listItems = new ArrayList<SWJSONObject>();
	protected ListView listView;
	protected SwipeRefreshLayout swipeLayout;
	protected ArrayAdapter listAdapter;
	/**
	 * onRefresh sets this flag and loadData clears it; onScroll sets isLoadingMore and
	 * loadMoreData clears it.
	 */
	boolean isRefreshingData = false;
	boolean isLoadingMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_list, container, false);
		listView = (ListView)v.findViewById(R.id.list_view);
		swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.refresh_container);
		swipeLayout.setOnRefreshListener(this);
		// listAdapter is null unless a subclass sets it before the view is created or overrides
		// getListAdapter.
		listView.setAdapter(getListAdapter());
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		loadData();
		return v;
	}

	protected ArrayAdapter getListAdapter(){
		return listAdapter;
	}
	
	public void makeLoadData(){
		// Posting defers the work until the layout can show the spinner. This path skips the
		// isRefreshingData guard.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
	            swipeLayout.setRefreshing(true);
                loadData();
			}
		});
	}

	public void loadData(){
        isRefreshingData = false;
        swipeLayout.setRefreshing(false);
		// Scrolls back to the first item after any header views.
		listView.setSelectionAfterHeaderView();
	}
	
	public void loadMoreData(){
		isLoadingMore = false;
	}

	@Override
	public void onRefresh() {
		if(!isRefreshingData){
			isRefreshingData = true;
			loadData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// load the next page when the end of a full page of 20 items is reached
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount % 20 == 0) {
			// With 20 items, 15 first and 5 visible: 20 >= 20 and 20 % 20 == 0, so the next page
			// loads. With 35 items, the partial page never triggers a load.
			if (!isLoadingMore) {
				isLoadingMore = true;
				loadMoreData();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
