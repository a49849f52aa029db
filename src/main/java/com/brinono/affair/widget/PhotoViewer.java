/*
 * Pager adapter that shows photos from JSON entries as swipeable pages inside a dialog. The static
 * showPhotos methods build the adapter, inflate the pager layout, show the dialog and then hand
 * the dialog to the adapter, so a tap on any page's image dismisses it. Each page is a new
 * ImageView whose picture Picasso loads from the entry's origin_url field.
 */
package com.brinono.affair.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinono.affair.R;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoViewer extends PagerAdapter {
    /**
     * Filled once by a constructor; adding to the source array later does not change the page
     * count.
     */
    ArrayList<SWJSONObject> photoList = new ArrayList<SWJSONObject>();
    Context mContext;
    /**
     * Set by showPhotos after the dialog is shown and cleared on the first image tap, so later
     * taps do nothing.
     */
    private AlertDialog alertDialog;

    public PhotoViewer(Context context, SWJSONArray photos) {
        mContext = context;
        // A null or empty array leaves the list empty, giving a pager with zero pages.
        if (photos != null && photos.length() > 0) {
            for (int i = 0; i < photos.length(); i++) {
                photoList.add(photos.getJSONObject(i));
            }
        }
    }

    public PhotoViewer(Context context, SWJSONObject photo) {
        mContext = context;
        if (photo != null) {
            photoList.add(photo);
        }
    }

    public static void showPhotos(Context context, SWJSONArray photos) {
        showPhotos(context, photos, 0);
    }

    public static void showPhotos(Context context, SWJSONArray photos, int pageIndex) {
        final PhotoViewer viewer = new PhotoViewer(context, photos);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.widget_photo_viewer, null);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(viewer);
        builder.setCancelable(true);
        AlertDialog ad = builder.create();
        ad.show();
        // The dialog is shown first and its content is then replaced by the pager layout.
        ad.setContentView(v);
        // ViewPager clamps the index to the page range, so with 3 photos an index of 5 opens the
        // last page.
        pager.setCurrentItem(pageIndex);
        viewer.alertDialog = ad;
    }

    /**
     * Same dialog setup as the array form but with a single page and no start index.
     */
    public static void showPhotos(Context context, SWJSONObject photo) {
        final PhotoViewer viewer = new PhotoViewer(context, photo);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.widget_photo_viewer, null);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(viewer);
        builder.setCancelable(true);
        AlertDialog ad = builder.create();
        ad.show();
        ad.setContentView(v);
        viewer.alertDialog = ad;
    }

    @Override
    public int getCount() {
        return this.photoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so plain identity is enough
        // here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgv = new ImageView(mContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgv.setLayoutParams(params);
        container.addView(imgv);

        SWJSONObject photoInfo = this.photoList.get(position);
        // Each entry needs an origin_url string; the image loads asynchronously into the view
        // already added to the container.
        Picasso.with(mContext)
            .load(Uri.parse(photoInfo.getString("origin_url")))
            .into(imgv);

        imgv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Cleared after dismissing so taps on other pages do not dismiss again.
                alertDialog = null;
            }
        });
        return imgv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on a data-set change.
        return PagerAdapter.POSITION_NONE;
    }
}
