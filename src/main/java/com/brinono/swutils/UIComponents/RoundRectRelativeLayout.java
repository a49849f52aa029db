/*
 * Gives a RelativeLayout a background of a filled round rectangle in the layout's plain background
 * color, with a stroked border drawn over it. Corner radius defaults to 2 dp through
 * DataUtils.DP2Pixel, and XML attributes can override it along with border width and color. The
 * fill comes from a ColorDrawable background and is 0 otherwise. setBackgroundColor and setBorder
 * update this state and call updateUI, which builds the layered drawable again, and
 * ImageTextButton extends this class.
 */
package com.brinono.swutils.UIComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brinono.swutils.DataUtils;
import com.brinono.swutils.R;

public class RoundRectRelativeLayout extends RelativeLayout {
    float cornerRadius = 0.f;
    float borderWidth = 0.f;
    int borderColor = 0;
    int fillColor = 0;
    public RoundRectRelativeLayout(Context context) {
        this(context, null);
    }
    public RoundRectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is set before the attributes are read so it serves as the fallback when
        // sw_cornerRadius is absent.
        cornerRadius = DataUtils.DP2Pixel(context, 2);
        final TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.RoundRectRelativeLayout,
            0, 0);
        try {
            cornerRadius = a.getDimension(R.styleable.RoundRectRelativeLayout_sw_cornerRadius, cornerRadius);
            borderWidth = a.getDimension(R.styleable.RoundRectRelativeLayout_sw_borderWidth, 0);
            borderColor = a.getColor(R.styleable.RoundRectRelativeLayout_sw_borderColor, 0);
        } finally {
            a.recycle();
        }
        // The XML background is read here, after super has applied it, and is then replaced by the
        // layered drawable.
        Drawable bg = this.getBackground();
        if (bg instanceof ColorDrawable) {
            fillColor = ((ColorDrawable)bg).getColor();
        }
        // There are eight equal entries, an x and a y radius for each corner, so every corner is
        // rounded alike.
        final float[] corners = new float[]{cornerRadius, cornerRadius,
            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
            cornerRadius, cornerRadius};
        RoundRectShape r = new RoundRectShape(corners, null, null);
        ShapeDrawable sd1 = new ShapeDrawable();
        sd1.setShape(r);
        sd1.getPaint().setStyle(Paint.Style.FILL);
        sd1.getPaint().setColor(fillColor);
        ShapeDrawable sd2 = new ShapeDrawable();
        sd2.setShape(r);
        sd2.getPaint().setStyle(Paint.Style.STROKE);
        sd2.getPaint().setColor(borderColor);
        // With the default color 0, which is fully transparent, the border layer shows nothing.
        sd2.getPaint().setStrokeWidth(borderWidth);
        LayerDrawable d = new LayerDrawable(new Drawable[]{sd1, sd2});
        setBackground(d);
    }
    @Override
    public void setBackgroundColor(int color) {
        // super puts in a ColorDrawable, which updateUI takes as the fill before wrapping it with
        // the border again.
        super.setBackgroundColor(color);
        updateUI();
    }
    /**
     * color is an ARGB int and width is in pixels; both take effect at once through updateUI.
     */
    public void setBorder(int color, float width) {
        this.borderColor = color;
        this.borderWidth = width;
        updateUI();
    }
    /**
     * The fill stays the last plain color background; a background of this class's own keeps it.
     */
    public void updateUI() {
        Drawable bg = this.getBackground();
        if (bg instanceof ColorDrawable) {
            fillColor = ((ColorDrawable)bg).getColor();
        }
        final float[] corners = new float[]{cornerRadius, cornerRadius,
            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
            cornerRadius, cornerRadius};
        RoundRectShape r = new RoundRectShape(corners, null, null);
        ShapeDrawable sd1 = new ShapeDrawable();
        sd1.setShape(r);
        sd1.getPaint().setStyle(Paint.Style.FILL);
        sd1.getPaint().setColor(fillColor);
        ShapeDrawable sd2 = new ShapeDrawable();
        sd2.setShape(r);
        sd2.getPaint().setStyle(Paint.Style.STROKE);
        sd2.getPaint().setColor(borderColor);
        sd2.getPaint().setStrokeWidth(borderWidth);
        LayerDrawable d = new LayerDrawable(new Drawable[]{sd1, sd2});
        setBackground(d);
    }
}
