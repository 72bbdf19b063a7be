/*
 * A frame that pairs its first TextInputLayout child with an error icon placed at the frame's end.
 * Every constructor builds the icon once from the theme. setErrorText then either clears the
 * input's error and hides the icon, or enables the error, attaches the icon on first use,
 * positions it and sets the message.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.google.android.material.textfield.TextInputLayout;

public class ErrorFrameLayout extends FrameLayout {

    ImageView mError;

    public ErrorFrameLayout(Context context) {
        super(context);

        initView(context);
    }

    public ErrorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public ErrorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ErrorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // The icon box is 28 dp square, converted to pixels for the current screen.
        int iconViewSize = Common.dpToPx(28, context);

        mError = new ImageView(context);
        mError.setId(R.id.spinnerErrorMark);
        // Read from the theme rather than from XML attributes, so the drawable is null when the
        // theme sets no error_icon.
        TypedArray a = context.obtainStyledAttributes(R.styleable.ErrorFrameLayoutAttr);
        mError.setImageDrawable(a.getDrawable(R.styleable.ErrorFrameLayoutAttr_error_icon));
        mError.setScaleType(ImageView.ScaleType.FIT_CENTER);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                iconViewSize,
                iconViewSize);
        iconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        mError.setLayoutParams(iconParams);
        mError.setBaselineAlignBottom(true);

        a.recycle();

    }

    public void setErrorText(String text) {
        TextInputLayout textInputLayout = getInputLayout();
        // Without a TextInputLayout child nothing changes, including the icon.
        if (textInputLayout == null)
            return;

        if (TextUtils.isEmpty(text)) {
            textInputLayout.setError(null);
            mError.setVisibility(GONE);
        } else {
            if (!textInputLayout.isErrorEnabled())
                textInputLayout.setErrorEnabled(true);

            // The icon is added only once, on the first non-empty error.
            if (mError.getParent() == null) {
                addView(mError);
            }

            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) mError.getLayoutParams();
            iconParams.setMargins(0, 0, 0, Common.dpToPx(10, getContext()));
            // Moves the icon 50 dp in from the end when the password toggle is on, so it sits
            // clear of the toggle, and 10 dp otherwise.
            iconParams.setMarginEnd(Common.dpToPx(textInputLayout.isPasswordVisibilityToggleEnabled() ? 50 : 10, getContext()));
            mError.setLayoutParams(iconParams);
            mError.setVisibility(VISIBLE);

            textInputLayout.setError(text);
        }
    }

    private TextInputLayout getInputLayout() {
        TextInputLayout result = null;
        for (int i = 0; i < getChildCount(); i++) {
            // Only direct children are checked, and the first match wins.
            if (TextInputLayout.class.isInstance(getChildAt(i))) {
                result = (TextInputLayout) getChildAt(i);
                break;
            }
        }

        return result;
    }

}
