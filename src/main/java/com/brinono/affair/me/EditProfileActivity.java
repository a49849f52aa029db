/*
 * Lets the user edit profile fields and personal tags on two tabs, a field list and two tag grids,
 * and uploads the result. Field edits write into profileAdapter.dicInfo, and tag edits write into
 * this.dicInfo, the object from SWDataProvider.getUserInfo() that is passed to all three adapters
 * and uploaded on save; each change is followed by notifyDataSetChanged. A tapped row maps to a
 * section and row and then to a field key, and the key chooses the editor: text dialog, date
 * picker, number dialog, province and city picker, or a list picker built from a string array
 * named after the key. Saving drops keys outside a fixed list, uploads, and broadcasts "RefreshMe"
 * on success.
 */
package com.brinono.affair.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BasicActivity;
import com.brinono.affair.widget.BottomButtonView;
import com.brinono.affair.widget.SWAlertView;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class EditProfileActivity extends BasicActivity implements AdapterView.OnItemClickListener
{

    EditProfileAdapter profileAdapter;
    EditTagsAdapter tags0Adapter;
    EditTagsAdapter tags1Adapter;
    ListView listView;
    GridView gvTags0;
    GridView gvTags1;
    ScrollView scrollView;

    /**
     * The working profile: tag edits change it directly, the adapters are built from it, and
     * saveProfile removes keys from it and uploads it.
     */
    SWJSONObject dicInfo = SWDataProvider.getUserInfo();

    /**
     * Field keys indexed [section][row], matching the index path from
     * profileAdapter.indexPathOfPosition; section 0 holds only the introduction, which onItemClick
     * does not edit.
     */
    String[][] keys =
            {
                    { "introduction" },
                    "nickname,age,zodiac_sign,province,origin_province,height,weight,marriage_status,marriage_duration".split(","),
                    "education,job,salary,charm_part,has_kids,love_attitude,sex_attitude".split(",")
            };

    /**
     * Picker titles, parallel to keys: names[s][r] labels keys[s][r], so both arrays need the same
     * shape of 1, 9 and 7 entries.
     */
    String[][] names =
            {
                    {"个性签名"},
                    "昵称,年龄,星座,居住地,家乡,身高,体重,婚姻状况,婚龄".split(","),
                    "学历,职业,收入,魅力部位,是否有小孩,对爱情的看法,对性的看法".split(",")
            };

    /**
     * The selected tab: 0 shows the field list and 1 shows the tag grids; refreshSeg reads it.
     */
    int dCurrentSeg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // The progress HUD is initialized with this activity before saveProfile or the tag-limit
        // message uses it.
        SWProgressHUD.initialize(this);

        addNavBack();
        setTitle("完善资料");
        // The nav-bar action and the bottom button both call saveProfile, so the two save paths
        // behave the same.
        setRightAction("保存", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveProfile();
            }
        });

        BottomButtonView bbv = (BottomButtonView)findViewById(R.id.bottom_view);
        bbv.setTitle("保存");
        bbv.addClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveProfile();
            }
        });

        profileAdapter = new EditProfileAdapter(this, this.dicInfo);
        tags0Adapter = new EditTagsAdapter(this, this.dicInfo);
        tags1Adapter = new EditTagsAdapter(this, this.dicInfo, 1);
        listView = (ListView) findViewById(R.id.list_view);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        gvTags0 = (GridView) findViewById(R.id.grid_view_0);
        gvTags1 = (GridView) findViewById(R.id.grid_view_1);
        listView.setAdapter(this.profileAdapter);
        gvTags0.setAdapter(this.tags0Adapter);
        gvTags1.setAdapter(this.tags1Adapter);
        // One listener serves the list and both grids; onItemClick tells them apart by the parent
        // view.
        listView.setOnItemClickListener(this);
        gvTags0.setOnItemClickListener(this);
        gvTags1.setOnItemClickListener(this);

        View seg0 = findViewById(R.id.seg_profile);
        View seg1 = findViewById(R.id.seg_tags);
        seg0.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dCurrentSeg = 0;
                refreshSeg();
            }
        });
        seg1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dCurrentSeg = 1;
                refreshSeg();
            }
        });

        // The first call applies tab 0, so only the field list shows at first.
        refreshSeg();
    }

    /**
     * Removes from dicInfo each user-info key that is not in validKeys, so only editable fields
     * and tags are uploaded, then sends dicInfo and reports the outcome through the HUD. city and
     * origin_city have no row of their own but are kept, because the area picker writes them.
     */
    void saveProfile()
    {
        Iterator<String> it = SWDataProvider.getUserInfo().keys();
        String[] validKeys = "introduction,nickname,age,zodiac_sign,province,city,origin_province,origin_city,height,weight,marriage_status,marriage_duration,education,job,salary,charm_part,has_kids,love_attitude,sex_attitude,tags".split(",");
        while(it.hasNext())
        {
            final String key = it.next();
            boolean founded = false;
            // Linear scan over the 20 allowed keys; founded stays false for any key not listed.
            for(int i=0; i<validKeys.length; i++)
            {
                if(validKeys[i].equals(key))
                {
                    founded = true;
                    break;
                }
            }

            if(false == founded)
            {
                dicInfo.remove(key);
            }
        }
        SWProgressHUD.showWithStatus("正在保存资料");
        SWDataProvider.updateProfile(dicInfo, new APICallback() {

            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if(200 == resultCode)
                {
                    SWProgressHUD.showSuccessWithStatus("更新资料成功");
                    Intent notice = new Intent("RefreshMe");
                    LocalBroadcastManager.getInstance(EditProfileActivity.this).sendBroadcast(notice);
                }
                else
                {
                    if(msg == null)
                    {
                        msg = "更新资料失败，请稍候再试";
                    }
                    SWProgressHUD.showErrorWithStatus(msg);
                }
            }

        });
    }

    /**
     * Colors the selected tab title and shows its indicator, then copies each indicator's
     * visibility to its content view, so the list and the tag scroll view are visible exactly when
     * their tab is selected.
     */
    void refreshSeg()
    {
        TextView tv0 = (TextView) findViewById(R.id.profile_title);
        TextView tv1 = (TextView) findViewById(R.id.tags_title);
        View indicator0 = findViewById(R.id.profile_indicator);
        View indicator1 = findViewById(R.id.tags_indicator);
        int normalColor = Color.parseColor("#777777");
        int selectedColor = ContextCompat.getColor(this, R.color.ThemeColor);
        tv0.setTextColor(0 == dCurrentSeg ? selectedColor : normalColor);
        indicator0.setVisibility(0 == dCurrentSeg ? View.VISIBLE : View.INVISIBLE);
        tv1.setTextColor(1 == dCurrentSeg ? selectedColor : normalColor);
        indicator1.setVisibility(1 == dCurrentSeg ? View.VISIBLE : View.INVISIBLE);

        listView.setVisibility(indicator0.getVisibility());
        scrollView.setVisibility(indicator1.getVisibility());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        if(parent == listView)
        {
            int[] indexPath = this.profileAdapter.indexPathOfPosition(position);
            final int section = indexPath[0];
            final int row = indexPath[1];
            // Rows in section 0 do nothing; only sections 1 and 2 open an editor.
            if(section != 0)
            {
                final String key = keys[section][row];
                // Keys with their own case get a dedicated editor; every other key falls through
                // to the default list picker.
                switch(key)
                {
                    case "nickname":
                        SWAlertView.showInputAlert(this, "请输入你喜欢的昵称", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button stores a non-empty name and redraws; the
                                // neutral button only fills the field with a random name for the
                                // user's gender, so the name is stored only after a later positive
                                // press.
                                if(DialogInterface.BUTTON_POSITIVE == which)
                                {
                                    AlertDialog ad = (AlertDialog)dialog;
                                    EditText et = (EditText)ad.findViewById(R.id.edit_field);
                                    String nickname = et.getText().toString();
                                    if(nickname != null && nickname.length() > 0)
                                    {
                                        profileAdapter.dicInfo.put("nickname", nickname);
                                        profileAdapter.notifyDataSetChanged();
                                    }
                                }
                                else if(DialogInterface.BUTTON_NEUTRAL == which)
                                {
                                    int nGender = SWDataProvider.getUserInfo().getInt("gender");
                                    String nickname = SWDataProvider.randomNickname(nGender);
                                    AlertDialog ad = (AlertDialog)dialog;
                                    EditText et = (EditText)ad.findViewById(R.id.edit_field);
                                    et.setText(nickname);
                                }
                            }
                        }, InputType.TYPE_CLASS_TEXT, "随机生成", profileAdapter.dicInfo.getString("nickname"));
                        break;
                    case "age":
                        final TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
                        Calendar calendar = Calendar.getInstance();
                        // In year Y the picker offers birth years Y-56 through Y-17.
                        pvTime.setRange(calendar.get(Calendar.YEAR)-56, calendar.get(Calendar.YEAR)-17);
                        // preselect a birth date about 22 years ago
                        pvTime.setTime(new Date(System.currentTimeMillis() - 22L * 365 * 86400 * 1000));
                        pvTime.setCyclic(false);
                        pvTime.setCancelable(true);
                        pvTime.setTitle("选择出生日期");
                        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                            @Override
                            public void onTimeSelect(Date date) {
                                // Seconds since the chosen date. The int cast holds because the
                                // oldest allowed date is under 57 years back, about 1.8 billion
                                // seconds, below the int limit of about 2.1 billion.
                                int nTimestamp = (int) (System.currentTimeMillis()/1000 - date.getTime()/1000);
                                // Age in whole 365-day years. Example: a date 10000 days back
                                // gives 864000000 seconds, which is 10000 days, and 10000/365 =
                                // 27.
                                int nAge = nTimestamp / 86400 / 365;
                                // Both the elapsed seconds and the derived age are stored before
                                // the list redraws.
                                profileAdapter.dicInfo.put("birthday", nTimestamp);
                                profileAdapter.dicInfo.put("age", nAge);
                                profileAdapter.notifyDataSetChanged();
                            }
                        });
                        pvTime.show();
                        break;
                    case "weight":
                        // The current weight prefills the dialog only when it is positive;
                        // otherwise null is passed.
                        final int nWeight = profileAdapter.dicInfo.getInt("weight");
                        SWAlertView.showInputAlert(this, "请输入你的体重（kg）", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_field);
                                String strWeight = et.getText().toString();
                                int nNewWeight;
                                // Text that is not a number or is out of int range is ignored
                                // without a message, and zero or negative values are never stored.
                                try
                                {
                                    nNewWeight = Integer.parseInt(strWeight);
                                }
                                catch(NumberFormatException e)
                                {
                                    return;
                                }
                                if(nNewWeight > 0)
                                {
                                    profileAdapter.dicInfo.put("weight", nNewWeight);
                                    profileAdapter.notifyDataSetChanged();
                                }
                            }
                        }, InputType.TYPE_CLASS_NUMBER, null, nWeight>0 ? ""+nWeight : null);
                        break;
                    case "height":
                        // Same flow as weight: prefill only when positive, and only a positive
                        // parsed number is stored.
                        final int nHeight = profileAdapter.dicInfo.getInt("height");
                        SWAlertView.showInputAlert(this, "请输入你的身高（cm）", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText et = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_field);
                                String strHeight = et.getText().toString();
                                int nNewHeight;
                                try
                                {
                                    nNewHeight = Integer.parseInt(strHeight);
                                }
                                catch(NumberFormatException e)
                                {
                                    return;
                                }
                                if(nNewHeight > 0)
                                {
                                    profileAdapter.dicInfo.put("height", nNewHeight);
                                    profileAdapter.notifyDataSetChanged();
                                }
                            }
                        }, InputType.TYPE_CLASS_NUMBER, null, nHeight>0 ? ""+nHeight : null);
                        break;
                    case "province":
                    case "origin_province":
                        // Builds a two-level list: one entry per province from R.array.provinces,
                        // each paired with a city list that starts with a placeholder entry.
                        final OptionsPickerView pvOptions = new OptionsPickerView(this);
                        ArrayList<String> item1 = new ArrayList<String>();
                        ArrayList<ArrayList<String>> item2 = new ArrayList<ArrayList<String>>();
                        String[] aryProvinces = getResources().getStringArray(R.array.provinces);
                        for(int i=0; i<aryProvinces.length; i++)
                        {
                            final int nProvince = i;
                            item1.add(aryProvinces[i]);
                            ArrayList<String> aryCities = new ArrayList<String>();
                            aryCities.add("未填");
                            // Province index 0 gets only the placeholder; each index i above 0
                            // needs an array resource named city_i_cities, e.g. index 3 reads
                            // city_3_cities.
                            if(nProvince > 0)
                            {
                                int nResource = getResources().getIdentifier("city_" + nProvince + "_cities", "array", getPackageName());
                                String[] aryCityNames = getResources().getStringArray(nResource);
                                for(int j=0; j<aryCityNames.length; j++)
                                {
                                    aryCities.add(aryCityNames[j]);
                                }
                            }
                            item2.add(aryCities);
                        }
                        pvOptions.setPicker(item1, item2, true);
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                // The two picker indexes are turned into area IDs by areaFromID;
                                // nothing is stored unless the first ID is positive.
                                int[] nAreaIDs = SWDataProvider.areaFromID(options1, option2);
                                if(nAreaIDs[0] > 0)
                                {
                                    int nProvince = nAreaIDs[0];
                                    int nCity = nAreaIDs[1];
                                    // key is captured from the tapped row, so the same picker
                                    // writes either province and city or origin_province and
                                    // origin_city.
                                    if(key.equals("province"))
                                    {
                                        profileAdapter.dicInfo.put("province", nProvince);
                                        profileAdapter.dicInfo.put("city", nCity);
                                    }
                                    else
                                    {
                                        profileAdapter.dicInfo.put("origin_province", nProvince);
                                        profileAdapter.dicInfo.put("origin_city", nCity);
                                    }
                                    profileAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        pvOptions.setTitle(names[section][row]);
                        pvOptions.setCyclic(false);
                        pvOptions.show();
                        break;
                    default:
                        final OptionsPickerView pvOptions2 = new OptionsPickerView(this);
                        ArrayList<String> item3 = new ArrayList<String>();
                        // The options come from a string array resource named after the field key,
                        // e.g. "education" reads R.array.education. The stored value is the chosen
                        // index, so picking the third entry stores 2.
                        int nResource = getResources().getIdentifier(key, "array", getPackageName());
                        String[] aryValues = getResources().getStringArray(nResource);
                        for(int i=0; i<aryValues.length; i++)
                        {
                            item3.add(aryValues[i]);
                        }
                        pvOptions2.setPicker(item3);
                        pvOptions2.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                profileAdapter.dicInfo.put(key, options1);
                                profileAdapter.notifyDataSetChanged();
                            }
                        });
                        pvOptions2.setCyclic(false);
                        pvOptions2.setTitle(names[section][row]);
                        pvOptions2.show();
                        break;
                }
            }
        }
        else if(parent == gvTags0)
        {
            // Tags from both grids share one comma-separated "tags" string. Each grid counts only
            // the selected tags found in its own category list, which gives a limit of 3 per
            // category.
            String mytags = this.dicInfo.getString("tags");
            if(mytags != null)
            {
                int type0 = 0;
                String[] aryMyTags = mytags.split(",");
                for(int i=0; i<aryMyTags.length; i++)
                {
                    for(int j=0; j<tags0Adapter.allTags[0].length; j++)
                    {
                        if(tags0Adapter.allTags[0][j].equals(aryMyTags[i]))
                        {
                            type0++;
                            break;
                        }
                    }
                }

                // The tapped tag is looked up by grid position in category 0's list.
                final String tag = tags0Adapter.allTags[0][position];
                if(EditTagsAdapter.checkIsSelected(this.dicInfo, tag))
                {
                    // Removal drops the tag together with a neighbouring comma. Example: "a,b,c"
                    // minus b gives "a,c" and "a,b" minus a gives "b"; a lone "a" matches neither
                    // replace and is cleared by the equality check.
                    mytags = mytags.replace("," + tag, "");
                    mytags = mytags.replace(tag + ",", "");
                    if(mytags.equals(tag))
                    {
                        mytags = "";
                    }
                }
                else
                {
                    // The limit is checked only when adding, so a full category can still be
                    // deselected; with three category-0 tags already selected, a fourth shows an
                    // error and tags stays unchanged.
                    if(type0 == 3)
                    {
                        SWProgressHUD.showErrorWithStatus("每个分类最多选择3项");
                        return;
                    }
                    else if(mytags.length() > 0)
                    {
                        // The comma is added only when the string is non-empty, so the result
                        // never starts with a comma.
                        mytags = mytags + "," + tag;
                    }
                    else
                    {
                        mytags = tag;
                    }
                }

                this.dicInfo.put("tags", mytags);
                tags0Adapter.notifyDataSetChanged();
            }
            else
            {
                // When no tags are stored yet, the tapped tag becomes the whole string.
                final String tag = tags0Adapter.allTags[0][position];
                this.dicInfo.put("tags", tag);
                tags0Adapter.notifyDataSetChanged();
            }
        }
        else if(parent == gvTags1)
        {
            // Same toggle and per-category limit as the first grid, applied to category 1.
            String mytags = this.dicInfo.getString("tags");
            if(mytags != null)
            {
                int type1 = 0;
                String[] aryMyTags = mytags.split(",");
                for(int i=0; i<aryMyTags.length; i++)
                {
                    for(int j=0; j<tags0Adapter.allTags[1].length; j++)
                    {
                        if(tags0Adapter.allTags[1][j].equals(aryMyTags[i]))
                        {
                            type1++;
                            break;
                        }
                    }
                }

                final String tag = tags1Adapter.allTags[1][position];
                if(EditTagsAdapter.checkIsSelected(this.dicInfo, tag))
                {
                    mytags = mytags.replace("," + tag, "");
                    mytags = mytags.replace(tag + ",", "");
                    if(mytags.equals(tag))
                    {
                        mytags = "";
                    }
                }
                else
                {
                    if(type1 == 3)
                    {
                        SWProgressHUD.showErrorWithStatus("每个分类最多选择3项");
                        return;
                    }
                    else if(mytags.length() > 0)
                    {
                        mytags = mytags + "," + tag;
                    }
                    else
                    {
                        mytags = tag;
                    }
                }

                this.dicInfo.put("tags", mytags);
                tags1Adapter.notifyDataSetChanged();
            }
            else
            {
                // As in the first grid, with no stored tags the tapped tag becomes the whole
                // string.
                final String tag = tags1Adapter.allTags[1][position];
                this.dicInfo.put("tags", tag);
                tags1Adapter.notifyDataSetChanged();
            }
        }
    }
}
