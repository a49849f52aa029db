/*
 * Feeds a GridView with square rounded thumbnails, one for each entry in mPhotoList, each loaded
 * by Picasso from the entry's small_url. The count is 0 while mPhotoList is null, and the list is
 * assigned from outside through the package-private field.
 */
package com.brinono.affair.near;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class PhotoAdapter extends BaseAdapter {
    Context mContext;
    SWJSONArray mPhotoList;

    public PhotoAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mPhotoList != null ? mPhotoList.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent must be a GridView; its column width is used for both sides so each cell is
        // square.
        GridView grid = (GridView) parent;
        RoundedImageView imageView;
        int width = grid.getColumnWidth();
        if (convertView == null) {
            imageView = new RoundedImageView(mContext);
            imageView.setCornerRadius(DataUtils.DP2Pixel(mContext, 5));
            imageView.setBorderWidth(DataUtils.DP2Pixel(mContext, 0.5));
            imageView.setBorderColor(Color.parseColor("#C9C9C9"));
            // Size and styling are set only when a view is created; a recycled view keeps the size
            // it was first given.
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (RoundedImageView) convertView;
        }

        SWJSONObject photoInfo = mPhotoList.getJSONObject(position);
        // Picasso drops any earlier load into the same recycled view, so a late image does not
        // land in the wrong cell.
        Picasso.with(mContext).load(Uri.parse(photoInfo.getString("small_url"))).into(imageView);

        return imageView;
    }
}
