/*
 * Feeds a GridView of square, rounded photo thumbnails followed by one upload button cell.
 * setPhotoList supplies the photos and redraws the grid; until it is called, only the button is
 * shown.
 */
package com.brinono.affair.me;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brinono.affair.R;
import com.brinono.swutils.DataUtils;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class PhotoAdapter extends BaseAdapter {
    Context mContext;
    SWJSONArray mPhotoList;

    public PhotoAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        int count = this.mPhotoList != null ? this.mPhotoList.length() : 0;
        // Adds one cell for the upload button and caps the total at 8 cells. So 3 photos give 4
        // cells, while 7 or more give 8, which means at most 7 photos are shown.
        return count + 1 > 8 ? 8:count + 1;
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
        // The parent must be a GridView. Each new cell is sized to its column width, and recycled
        // cells keep the size they were created with.
        GridView gridView = (GridView)parent;
        int size = gridView.getColumnWidth();
        RoundedImageView imageView;
        if (convertView == null){
            imageView = new RoundedImageView(this.mContext);
            imageView.setCornerRadius(DataUtils.DP2Pixel(this.mContext, 5));
            imageView.setBorderWidth(DataUtils.DP2Pixel(this.mContext, 0.5));
            imageView.setBorderColor(Color.parseColor("#C9C9C9"));
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else{
            imageView = (RoundedImageView) convertView;
        }
        // The last cell is the upload button. Every earlier position loads that photo's
        // "small_url" thumbnail.
        if (position == getCount() - 1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this.mContext,R.drawable.button_upload_photo));
        } else {
            SWJSONObject photoInfo = this.mPhotoList.getJSONObject(position);
            Picasso.with(this.mContext).load(Uri.parse(photoInfo.getString("small_url"))).into(imageView);
        }
        return imageView;
    }

    public void setPhotoList(SWJSONArray photoList) {
        this.mPhotoList = photoList;
        this.notifyDataSetChanged();
    }
}
