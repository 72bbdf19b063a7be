/*
 * A text view that always shows a fixed prefix before whatever text is set on it. The prefix and
 * an optional space divider come from XML or setConstantText, and every setText call routes the
 * text through getMergeText, which rebuilds the shown text from the prefix and the new text.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvatix.ifx.R;

public class ConstantTextView extends AppCompatTextView {
    public static final String TAG = "ConstantTextView";
    private boolean useSpaceDivider = false;
    private CharSequence mConstantText;
    private SpannableStringBuilder mBuilder;

    public ConstantTextView(Context context) {
        super(context);
        init(null);
    }

    public ConstantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ConstantTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ConstantTextView);

        useSpaceDivider = ta.getBoolean(R.styleable.ConstantTextView_useSpaceDivider, useSpaceDivider);

        setConstantText(ta.getString(R.styleable.ConstantTextView_text));

        ta.recycle();
    }

    /**
     * Only stores the prefix; it shows up on the next setText call.
     */
    public void setConstantText(CharSequence constantText) {
        this.mConstantText = constantText;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(getMergeText(text), type);
    }

    protected CharSequence getMergeText(CharSequence text) {
        // One builder is kept and cleared on each call instead of being allocated anew.
        if (mBuilder == null) {
            this.mBuilder = new SpannableStringBuilder();
        }

        mBuilder.clear();
        if (!TextUtils.isEmpty(mConstantText)) {
            mBuilder.append(mConstantText);
        }

        if (!TextUtils.isEmpty(text)) {
            // A space is added only when the new text does not already start with one, e.g. prefix
            // "Total:" with "5" or " 5" both give "Total: 5".
            if (useSpaceDivider && text.charAt(0) != ' ') {
                mBuilder.append(' ');
            }
            mBuilder.append(text);
        }
        return mBuilder;
    }
}
