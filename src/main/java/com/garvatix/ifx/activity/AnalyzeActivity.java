/*
 * Debug screen that lists the timing records kept by AppAnalyzer, grouped by key, with buttons to
 * dump them to the log or to a file. onCreate applies the application theme and then the colour
 * scheme before inflating the layout, and attaches listeners only to views the layout actually
 * contains. AnalyzeAdapter flattens the grouped map into one list in which each String group name
 * is followed by its records; the runtime type of an item picks both the row layout and the holder
 * class, and group rows cannot be selected.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class AnalyzeActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(((TradingApplication) getApplication()).getThemeId());
        // Applied after the base theme so its attributes take precedence, and before
        // setContentView so the inflated views pick both up.
        setColourScheme(Common.getCurrentColourSchemeId(this));
        setContentView(R.layout.analyze_activity_view);
        final ListView listView = (ListView) findViewById(android.R.id.list);
        final View dumpToLog = findViewById(R.id.dump_to_log);
        if (dumpToLog != null) {
            dumpToLog.setOnClickListener(this);
        }

        final View dumpToFile = findViewById(R.id.dump_to_file);
        if (dumpToFile != null) {
            dumpToFile.setOnClickListener(this);
        }

        if (listView != null) {
            listView.setAdapter(new AnalyzeAdapter(this, AppAnalyzer.getHolders()));
        }
    }

    private void setColourScheme(int id) {
        // A negative id means no colour scheme, so the base theme set in onCreate stays.
        if (id < 0) {
            return;
        }
        setTheme(id);
    }

    private class AnalyzeAdapter extends BaseAdapter {
        private static final int TYPE_GROUP = 0;
        private static final int TYPE_HOLDER = 1;

        private final LayoutInflater mInflater;
        private final ArrayList<Object> mItems = new ArrayList<>();

        /**
         * Produces a flat list in the map's key iteration order; for example {"Net": [a, b], "UI":
         * [c]} becomes ["Net", a, b, "UI", c], so getCount returns 5.
         */
        AnalyzeAdapter(Context context, Map<String, ArrayList<AppAnalyzer.AnalyzeHolder>> items) {
            mInflater = LayoutInflater.from(context);
            for (final String key : items.keySet()) {
                mItems.add(key);
                mItems.addAll(items.get(key));
            }
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            // A recycled row is reused only if its tag holds a holder of the same type; otherwise
            // a fresh row of the right layout is inflated.
            Holder holder = convertView != null ? ((Holder) convertView.getTag()) : null;
            if (convertView == null || holder == null || holder.ItemType != type) {
                if (type == TYPE_GROUP) {
                    convertView = mInflater.inflate(R.layout.analyze_activity_group_view, null);
                    holder = new GroupHolder(convertView, type);
                } else {
                    convertView = mInflater.inflate(R.layout.analyze_activity_item_view, null);
                    holder = new ViewHolder(convertView, type);
                }
            }
            holder.apply(getItem(position));
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is not a String is treated as an AnalyzeHolder, which ViewHolder.apply
            // relies on.
            return getItem(position) instanceof String ? TYPE_GROUP : TYPE_HOLDER;
        }

        @Override
        public boolean isEnabled(int position) {
            // Group headers are disabled so only record rows react to touches.
            return getItemViewType(position) != TYPE_GROUP;
        }

        abstract class Holder<T> {
            final TextView Title;
            final int ItemType;

            Holder(View v, int type) {
                ItemType = type;
                Title = (TextView) v.findViewById(R.id.title);
                // Storing the holder as the view's tag is what lets getView recover it from a
                // recycled convertView.
                v.setTag(this);
            }

            abstract void apply(T item);
        }

        class GroupHolder extends Holder<String> {
            GroupHolder(View v, int type) {
                super(v, type);
            }

            @Override
            void apply(String item) {
                Title.setText(item);
            }
        }

        class ViewHolder extends Holder<AppAnalyzer.AnalyzeHolder> {
            final TextView Average, CallCount;

            ViewHolder(View v, int type) {
                super(v, type);
                Average = (TextView) v.findViewById(R.id.average);
                CallCount = (TextView) v.findViewById(R.id.call_count);
            }

            @Override
            void apply(AppAnalyzer.AnalyzeHolder item) {
                Title.setText(item.getKey().getKey());
                // The %d format needs average() to return an integral value; Locale.ENGLISH keeps
                // the digits the same whatever the device locale.
                Average.setText(String.format(Locale.ENGLISH, "%d ms", item.average()));
                CallCount.setText(String.valueOf(item.getCallCount()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two dump buttons are handled; clicks from any other view fall through the
        // switch with no effect.
        switch (v.getId()) {
            case R.id.dump_to_log:
                AppAnalyzer.dump();
                break;
            case R.id.dump_to_file:
                AppAnalyzer.dumpToFile();
                break;
        }
    }
}
