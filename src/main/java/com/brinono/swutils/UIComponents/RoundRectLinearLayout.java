/*
 * Gives a LinearLayout a background of two stacked round-rectangle shapes: a fill in the layout's
 * plain background color with a stroked border on top. Corner radius, border width and border
 * color come from XML attributes. The fill color is taken from a ColorDrawable background set in
 * XML and otherwise stays 0, which is transparent. setBackgroundColor and setBorder change this
 * state and then call updateUI, which builds the same layered drawable again.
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
import android.widget.LinearLayout;

import com.brinono.swutils.R;

public class RoundRectLinearLayout extends LinearLayout {
    /**
     * Radius is in pixels and 0 gives square corners; unlike the RelativeLayout variant there is
     * no 2 dp default.
     */
    float cornerRadius = 0.f;
    float borderWidth = 0.f;
    int borderColor = 0;
    int fillColor = 0;
    public RoundRectLinearLayout(Context context) {
        this(context, null);
    }
    public RoundRectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.RoundRectLinearLayout,
            0, 0);
        try {
            cornerRadius = a.getDimension(R.styleable.RoundRectLinearLayout_sw_cornerRadius, 0);
            borderWidth = a.getDimension(R.styleable.RoundRectLinearLayout_sw_borderWidth, 0);
            borderColor = a.getColor(R.styleable.RoundRectLinearLayout_sw_borderColor, 0);
        } finally {
            a.recycle();
        }
        // This runs after super so the XML background can be read; the layered drawable below then
        // replaces it.
        Drawable bg = this.getBackground();
        if (bg instanceof ColorDrawable) {
            fillColor = ((ColorDrawable)bg).getColor();
        }
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // a single radius rounds every corner the same.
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
        // The border layer comes second, so it is drawn over the fill.
        LayerDrawable d = new LayerDrawable(new Drawable[]{sd1, sd2});
        setBackground(d);
    }
    @Override
    public void setBackgroundColor(int color) {
        // super replaces the background with a ColorDrawable, which updateUI reads as the new fill
        // before wrapping it with the border again.
        super.setBackgroundColor(color);
        updateUI();
    }
    /**
     * width is in pixels and becomes the stroke width without conversion.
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
