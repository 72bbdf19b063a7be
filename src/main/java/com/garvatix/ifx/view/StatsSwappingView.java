package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

/**
 * One account statistic, a caption over its value. It brings its own front and back boxes; when
 * the field index changes, the old caption and value shrink away on the back box while the new
 * ones grow on the front.
 */
public class StatsSwappingView extends SwappingView<LinearLayout> {

    public StatsSwappingView(Context context) {
        this(context, null);
    }

    public StatsSwappingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The boxes are added before the layout's onFinishInflate, which looks them up.
        LayoutInflater.from(context).inflate(R.layout.section_stats_swapping_view, this, true);
    }

    /**
     * The first index set only records it; a later different index swaps.
     */
    public void setFieldIndex(int fieldIndex) {
        setFieldId(fieldIndex);
    }

    public int getFieldIndex() {
        return getFieldId();
    }

    public void setCaption(CharSequence caption) {
        getCaptionView(getPrimaryView()).setText(caption);
    }

    public void setText(CharSequence text) {
        getValueView(getPrimaryView()).setText(text);
    }

    public void setTextColor(int color) {
        getValueView(getPrimaryView()).setTextColor(color);
    }

    @Override
    public void beforeAnimate() {
        // The front still shows the old field here; callers write the new caption and value after
        // the index has changed.
        LinearLayout front = getPrimaryView();
        LinearLayout back = getSecondaryView();
        getCaptionView(back).setText(getCaptionView(front).getText());
        TextView frontValue = getValueView(front);
        TextView backValue = getValueView(back);
        backValue.setText(frontValue.getText());
        backValue.setTextColor(frontValue.getTextColors());
        super.beforeAnimate();
    }

    private static TextView getCaptionView(LinearLayout box) {
        return box.findViewById(R.id.stats_caption);
    }

    private static TextView getValueView(LinearLayout box) {
        return box.findViewById(R.id.stats_value);
    }
}
