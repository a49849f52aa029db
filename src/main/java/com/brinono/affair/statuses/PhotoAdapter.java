/*
 * Shows up to three photos from a JSON array in a grid, each as a rounded square sized from the
 * grid's column width and loaded by URL through Picasso. A single photo is drawn larger from its
 * middle_url; several are drawn from small_url. No cell is tappable.
 */
package com.brinono.affair.statuses;

import android.content.Context;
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
    /**
     * Copy of the caller's array made by setPhotoList. It is null until the first call, which
     * getCount treats as empty.
     */
    SWJSONArray mPhotoList;

    public PhotoAdapter(Context context){
        mContext = context;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // Caps at three, so extra entries in the array are never shown.
        int count = mPhotoList != null ? mPhotoList.length() : 0;

        return count > 3 ? 3 : count;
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
        // Assumes the parent is a GridView, since the cell size comes from its column width.
        GridView gridView = (GridView)parent;
        int size = gridView.getColumnWidth();

        if (getCount() == 1){
            // A single photo takes two thirds of the column; a 300-pixel column gives 198.
            size = (int)((float)size * 0.66);
        }

        RoundedImageView imageView;

        if (convertView == null){
            imageView = new RoundedImageView(mContext);

            imageView.setCornerRadius(DataUtils.DP2Pixel(mContext, 3));

            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else{
            imageView = (RoundedImageView)convertView;
        }

        SWJSONObject photoInfo = mPhotoList.getJSONObject(position);
        // Clearing the old bitmap and resetting the size on every bind keeps a recycled view from
        // showing a previous photo or a size meant for a different count.
        imageView.setImageBitmap(null);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));

        if (1 == getCount()){
            Picasso.with(mContext).load(Uri.parse(photoInfo.getString("middle_url"))).into(imageView);
        }
        else{
            Picasso.with(mContext).load(Uri.parse(photoInfo.getString("small_url"))).into(imageView);
        }

        return imageView;
    }

    /**
     * Copies the array through its string form, so later changes to the caller's array don't reach
     * this adapter, then redraws.
     */
    public void setPhotoList(SWJSONArray value){
        mPhotoList = SWJSONArray.fromString(value != null ? value.toString() : null);
        notifyDataSetChanged();
    }
}
