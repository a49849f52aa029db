/*
 * Builds a button from the rounded, bordered RelativeLayout background and an inflated child
 * layout that holds an image and a title. The constructor reads the custom attributes and inflates
 * the children into this view. It then applies the title, text color, text size, drawable and
 * spacing to those children, and the two setters change the children later.
 */
package com.brinono.swutils.UIComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinono.swutils.DataUtils;
import com.brinono.swutils.R;

public class ImageTextButton extends RoundRectRelativeLayout {
    public ImageTextButton(Context context) {
        this(context, null);
    }
    
    String buttonTitle;
    Drawable buttonImage;
    TextView textView;
    ImageView imageView;
    /**
     * -1 is the attribute default, and as an ARGB int it is opaque white, so setTextColor applies
     * white when no color is given.
     */
    int textColor = -1;
    float textSize = -1;
    float middlePadding;
    
    public ImageTextButton(Context context, AttributeSet attrs) {
        // The superclass constructor runs first and builds the rounded background from the same
        // attrs.
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.ImageTextButton,
            0, 0);
        try {
            middlePadding = a.getDimension(R.styleable.ImageTextButton_sw_middlePadding, DataUtils.DP2Pixel(context, 2));
            buttonTitle = a.getString(R.styleable.ImageTextButton_sw_text);
            buttonImage = a.getDrawable(R.styleable.ImageTextButton_sw_image);
            textColor = a.getColor(R.styleable.ImageTextButton_sw_textColor, -1);
            textSize = a.getDimension(R.styleable.ImageTextButton_sw_textSize, -1);
        } finally {
            a.recycle();
        }
        LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_image_text_button,
                         this,
                         true);
        textView = (TextView)findViewById(R.id.button_title);
        imageView = (ImageView)findViewById(R.id.button_image);
        textView.setText(buttonTitle);
        textView.setTextColor(textColor);
        // A size of -1 means none was given, so the text keeps the size from the inflated layout.
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        imageView.setImageDrawable(buttonImage);
        imageView.setPadding(0, 0, (int)middlePadding, 0);
    }


    public void setDrawable(Drawable d) {
        imageView.setImageDrawable(d);
    }
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
