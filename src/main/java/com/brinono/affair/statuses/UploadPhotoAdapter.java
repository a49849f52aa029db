package com.brinono.affair.statuses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brinono.affair.R;
import com.brinono.swutils.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * Grid of the photos picked for a new status, followed by the add-photo cell. The list is the
 * caller's own, so call notifyDataSetChanged after changing it.
 */
public class UploadPhotoAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<Bitmap> mPhotoList;

    public UploadPhotoAdapter(Context context, ArrayList<Bitmap> photoList) {
        this.mContext = context;
        this.mPhotoList = photoList;
    }

    @Override
    public int getCount() {
        // One extra cell for the add-photo button.
        return this.mPhotoList.size() + 1;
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
        // The parent must be a GridView. Cells are squares of its column width.
        GridView gridView = (GridView)parent;
        int size = gridView.getColumnWidth();
        RoundedImageView imageView;
        if (convertView == null){
            imageView = new RoundedImageView(this.mContext);
            imageView.setCornerRadius(DataUtils.DP2Pixel(this.mContext, 5));
            imageView.setBorderWidth(DataUtils.DP2Pixel(this.mContext, 0.5));
            imageView.setBorderColor(Color.parseColor("#C9C9C9"));
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else{
            imageView = (RoundedImageView) convertView;
        }
        // The last cell is always the add-photo button.
        if (position == getCount() - 1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this.mContext, R.drawable.button_upload_photo));
        } else {
            imageView.setImageBitmap(this.mPhotoList.get(position));
        }
        return imageView;
    }
}
