/*
 * Shows how many close or delete items have succeeded, as a text label and as a percentage bar.
 * The counts are read from the parent CloseAllDialog each time invalidateData is called, which
 * needs the views from onCreateView. onActivityCreated picks the caption according to the parent's
 * type.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.BarIndicator;

/**
 * Fragment that shows percents of closed/deleted
 * items
 */
public class CloseAllChartFragment extends Fragment {

    public static Fragment createInstance() {
        return new CloseAllChartFragment();
    }

    private TextView label;
    private BarIndicator chart;
    /**
     * Stays empty until onActivityCreated, and the label is not updated while it is empty.
     */
    private String caption = "";

    /**
     * Update internal status of the widget
     */
    public void invalidateData() {
        CloseAllDialog closeAllDialog = (CloseAllDialog) getParentFragment();
        if (closeAllDialog != null) {
            int totalCount = closeAllDialog.getCloseItemsTotalCount();
            int executedSuccessfulCount = closeAllDialog.getCloseItemsExecutedSuccessfulCount();
            if (!TextUtils.isEmpty(caption)) {
                // Both counts are passed to the caption as strings.
                label.setText(String.format(caption, "" + executedSuccessfulCount, "" + totalCount));
            }
            // Integer percentage, e.g. 3 of 8 gives 300 / 8 = 37; a zero total shows 0 and avoids
            // division by zero.
            if (totalCount > 0)
                chart.setValue(executedSuccessfulCount * 100 / totalCount);
            else
                chart.setValue(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.section_close_items_chart_fragment, container, false);
        label = (TextView) v.findViewById(R.id.label);
        chart = (BarIndicator) v.findViewById(R.id.chart);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Get the correct caption
        Fragment f = getParentFragment();
        // A CloseAllPositionsDialog parent gets the close caption; any other parent gets the
        // delete caption.
        if (f instanceof CloseAllPositionsDialog) {
            caption = getString(R.string.close_of);
        } else {
            caption = getString(R.string.delete_of);
        }
    }
}
