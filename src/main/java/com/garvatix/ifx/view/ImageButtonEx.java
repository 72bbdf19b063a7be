/*
 * Builds a clickable horizontal row of an icon followed by text, taking the icon drawable, icon
 * size and text from the same XML attributes that style the inner TextViewEx. The text view is
 * hidden whenever its text is empty, so the control can show an icon alone.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

/**
 * 一个使用水平LinearLayout来管理按钮文字和图标的控件。
 * 
 */
public class ImageButtonEx extends LinearLayout {
    final TextViewEx text;
    final ImageView image;

    public ImageButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOrientation(LinearLayout.HORIZONTAL);

        image = new ImageView(context);
        // The button's attribute set is passed on, so text styling declared on ImageButtonEx
        // applies to the inner text view.
        text = new TextViewEx(context, attrs);

        int[] srcAttrs = {
                android.R.attr.src
        };
        TypedArray a = getContext().obtainStyledAttributes(attrs, srcAttrs);
        // The src drawable may be of any drawable type. A missing src leaves the image empty.
        Drawable drawable = a.getDrawable(0);
        a.recycle();

        TypedArray a0 = getContext().obtainStyledAttributes(attrs,
                R.styleable.ImageButtonEx);
        // When the size attribute is missing, the icon falls back to the text size, so an icon
        // next to text matches its height. The same value is used for both width and height.
        float imageSize = a0.getDimension(0, text.getTextSize());
        a0.recycle();

        image.setImageDrawable(drawable);
        LayoutParams layoutParams = new LayoutParams((int) imageSize,
                (int) imageSize);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The text view copies the container's pressed and other states, because the container,
        // not the text, receives the clicks.
        text.setDuplicateParentStateEnabled(true);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        text.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));

        addView(image);
        addView(text, layoutParams);

        int[] textAttrs = {
                android.R.attr.text
        };
        a = getContext().obtainStyledAttributes(attrs, textAttrs);
        // The text is hidden when the text attribute is missing or empty, so the icon is shown
        // alone with no empty text beside it.
        if (a == null || a.length() == 0
                || TextUtils.isEmpty(a.getString(0))) {
            //ImageButtonEx没有接收text属性
            text.setVisibility(View.GONE);
        }
        a.recycle();
    }

    public void setText(String text) {
        this.text.setText(text);
        // Visibility follows the text, so a null or empty string hides the text view again.
        this.text.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setText(int textResId) {
        setText(getContext().getString(textResId));
    }

    public void setImage(int imageResId) {
        // Only the drawable changes. The icon size set from XML in the constructor is kept.
        image.setImageDrawable(getContext().getResources().getDrawable(
                imageResId));
    }
}
