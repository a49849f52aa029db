/*
 * Lets the user edit one of two saved search-option sets, chosen by the "filter_type" intent
 * extra, in a two-section list drawn by FilterAdapter. Taps on section 0 rows open a gender action
 * sheet or a province/city picker, and both write straight into the shared dicInfo object and
 * refresh the adapter. Switches in section 1 are written by the adapter itself. Confirming saves
 * dicInfo through SWDataProvider, sends a local broadcast naming which set changed, and closes the
 * screen.
 */
package com.brinono.affair.near;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.UIComponents.ActionSheet;

import java.util.ArrayList;

public class FilterActivity extends BasicActivity implements View.OnClickListener,  AdapterView.OnItemClickListener {
    FilterAdapter filterAdapter;
    /**
     * Picks which option set is edited; it also sets the adapter's row count and the broadcast
     * action sent on confirm.
     */
    public enum SearchOptionType
    {
        Near,
        Status
    }
    private SearchOptionType filterType = SearchOptionType.Near;

    /**
     * Option object loaded in onCreate and handed to the adapter, so edits from both sides land in
     * it; nothing is persisted until onClick runs.
     */
    private SWJSONObject dicInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        addNavBack();
        setTitle("筛选");
        // The title-bar action and the confirm button below both route to onClick, so either one
        // saves.
        setRightAction("确定", this);

        View v = findViewById(R.id.confirm_button);
        v.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.list_view);

        // A missing extra reads as 0 and selects Near; any non-zero value selects Status.
        this.filterType = getIntent().getIntExtra("filter_type", 0) == 0 ? SearchOptionType.Near : SearchOptionType.Status;

        dicInfo = SearchOptionType.Near == this.filterType ?
                SWDataProvider.getNearSearchOptions() :
                SWDataProvider.getStatusSearchOptions();

        filterAdapter = new FilterAdapter(this, dicInfo, filterType);
        listView.setAdapter(filterAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Saving comes before the broadcast so a receiver that reloads on it, such as
        // NearFragment, reads the updated options.
        if (SearchOptionType.Near == this.filterType) {
            SWDataProvider.saveNearSearchOptions(dicInfo);
        } else {
            SWDataProvider.saveStatusSearchOptions(dicInfo);
        }

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.sendBroadcast(new Intent(SearchOptionType.Near == this.filterType ? "NearSearchOptionsUpdated" : "StatusSearchOptionsUpdated"));
        onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // indexPath holds section then row; only section 0 rows are handled here, because section
        // 1 switches report their own changes to the adapter.
        int[] indexPath = filterAdapter.indexPathOfPosition(position);
        if (indexPath[0] == 0) {
            if (indexPath[1] == 0) {
                ActionSheet.show(this, new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The stored index is what FilterAdapter reads back: 0 shows the first
                        // choice, 1 the second, and any other value the third.
                        dicInfo.put("gender", index);
                        filterAdapter.notifyDataSetChanged();
                    }
                }, "取消", "全部", "只看男", "只看女");
            }
            else {
                OptionsPickerView pvOptions = new OptionsPickerView(this);

                ArrayList<String> item0 = new ArrayList<>();
                ArrayList<ArrayList<String>> item1 = new ArrayList<>();

                // Builds the picker's two linked columns: province names, and for each province a
                // city list whose first entry is a placeholder.
                String[] provinces = getResources().getStringArray(R.array.provinces);
                for (int i = 0; i < provinces.length; i++) {
                    int province = i;
                    item0.add(provinces[i]);

                    ArrayList<String> aryCities = new ArrayList<>();
                    aryCities.add("未填");
                    // Province index 0 gets only the placeholder; index i above 0 appends the
                    // string array resource named city_<i>_cities, for example index 3 reads
                    // city_3_cities, so each such array must exist.
                    if (province > 0) {
                        int resId = getResources().getIdentifier("city_" + province + "_cities", "array", getPackageName());
                        String[] cities = getResources().getStringArray(resId);

                        for (int j = 0; j < cities.length; j++) {
                            aryCities.add(cities[j]);
                        }
                    }

                    item1.add(aryCities);
                }

                pvOptions.setPicker(item0, item1, true);
                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Picker indexes are converted into province and city ids; only a result
                        // whose first id is positive is stored, otherwise the filter keeps its
                        // previous area.
                        int ids[] = SWDataProvider.areaFromID(options1, option2);
                        if (ids[0] > 0) {
                            int province = ids[0], city = ids[1];
                            dicInfo.put("province", province);
                            dicInfo.put("city", city);
                            filterAdapter.notifyDataSetChanged();
                        }
                    }
                });
                pvOptions.setTitle("居住地");
                pvOptions.setCyclic(false);
                pvOptions.show();
            }
        }
    }
}
