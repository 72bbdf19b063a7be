/*
 * Lists the parent dialog's close items, one row each with name, id and status marks.
 * invalidateData pulls a fresh sorted list from the parent through getCloseItems and replaces the
 * adapter contents. The parent calls it on each change, and onActivityCreated calls it once after
 * creating the adapter. The cancel button marks the parent cancelled and runs a pass at once,
 * which ends the run with the summary dialog.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvatix.ifx.R;

import java.util.List;

public class CloseAllListFragment extends Fragment {
    private ListView mList;
    private ItemAdapter mAdapter;

    public CloseAllListFragment() {
    }

    public static Fragment createInstance() {
        return new CloseAllListFragment();
    }

    /**
     * Does nothing until both a parent dialog and the adapter exist; before onActivityCreated
     * mAdapter is null. Clearing and then adding replaces every row.
     */
    public void invalidateData() {
        CloseAllDialog dialog = (CloseAllDialog) getParentFragment();
        if (dialog != null && mAdapter != null) {
            List<CloseAllDialog.CloseItem> items = dialog.getCloseItems();
            mAdapter.clear();
            mAdapter.addAll(items);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.section_close_items_fragment, container, false);
        mList = (ListView)result.findViewById(android.R.id.list);
        mList.setEmptyView(result.findViewById(android.R.id.empty));
        Button cancel = (Button)result.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling startProcessing right after setCancelled skips the delay and, since no
                // item is picked, goes straight to the summary.
                CloseAllDialog dialog = (CloseAllDialog) getParentFragment();
                if (dialog != null && mAdapter != null) {
                    dialog.setCancelled(true);
                    dialog.startProcessing();
                }
            }
        });
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has found mList, so the following invalidateData can
        // fill it.
        mAdapter = new ItemAdapter(getActivity());
        mList.setAdapter(mAdapter);
        invalidateData();
    }

    /**
     * Resource id 0 is passed because getView inflates each row itself.
     */
    private class ItemAdapter extends ArrayAdapter<CloseAllDialog.CloseItem> {

        /**
         * Normal text defaults to opaque white and is replaced from the theme; error rows use
         * opaque red.
         */
        private int normalColor = 0xffffffff;
        private final int errorColor = 0xffff0000;

        public ItemAdapter(Context context) {
            super(context, 0);
            TypedArray array = context.obtainStyledAttributes(R.styleable.TextColor);
            try {
                // Reads the color at index 3 of the TextColor styleable, falling back to white;
                // the TypedArray is recycled even if reading throws.
                normalColor = array.getColor(3, 0xffffffff);
            } finally {
                array.recycle();
            }
        }

        private class Holder {
            TextView name;
            TextView id;
            ImageView status;
            ProgressBar progress;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A recycled row reuses its Holder from the tag instead of looking up its views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.section_closing_order_item, parent, false);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.market_name);
                holder.id = (TextView) convertView.findViewById(R.id.item_id);
                holder.progress = (ProgressBar)convertView.findViewById(R.id.item_progress);
                holder.status = (ImageView) convertView.findViewById(R.id.item_status);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            CloseAllDialog.CloseItem obj = getItem(position);
            // DMA orders show their string id, the others the numeric item id.
            if (obj.isDmaOrder) {
                holder.id.setText(obj.dmaOrderId);
                holder.name.setText(obj.name);
            } else {
                holder.name.setText(obj.name);
                holder.id.setText(String.valueOf(obj.id));
            }

            // The spinner is shown only for the item in flight.
            holder.progress.setVisibility(obj.status == CloseAllDialog.STATUS_PROCESSING ? View.VISIBLE : View.GONE);
            int color = normalColor;
            // Cleared on every bind because only the undefined case sets a background, and a
            // recycled row may still carry it.
            holder.status.setBackgroundDrawable(null);
            switch (obj.status) {
                case CloseAllDialog.STATUS_PROCESSING:
                    holder.status.setVisibility(View.GONE);
                    break;
                case CloseAllDialog.STATUS_DONE:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.ic_done);
                    break;
                case CloseAllDialog.STATUS_ERROR:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.ic_error);
                    color = errorColor;
                    break;
                // Archived rows show the same done icon as done rows.
                case CloseAllDialog.STATUS_ARCHIVE:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.ic_done);
                    break;
                default: // STATUS_UNDEFINE
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageDrawable(null);
                    holder.status.setBackgroundResource(R.drawable.progress_stuff_drawable);
                    // Waiting rows are dimmed to alpha 120 out of 255.
                    color = applyAlpha(color, 120);
                    break;
            }
            holder.name.setTextColor(color);
            holder.id.setTextColor(color);
            return convertView;
        }

        /**
         * Keeps the RGB channels and replaces the alpha, so 0xffffffff with 120 gives 0x78ffffff.
         */
        private int applyAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
    }
}
