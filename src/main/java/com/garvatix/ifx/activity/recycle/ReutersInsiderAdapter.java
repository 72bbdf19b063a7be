/*
 * Lists video items in a RecyclerView, each row showing a thumbnail, name and start date. One row
 * is marked as selected by drawing its title in the theme's title colour. moveSelection changes
 * the selection, tells the listener and redraws the old and new rows. Row clicks are passed to the
 * listener with the row's current position.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ifx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ReutersInsiderAdapter extends RecyclerView.Adapter<ReutersInsiderAdapter.ReutersInsiderHolder> {

    private Context context;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormatter;
    /**
     * Index of the highlighted row; it starts at 0, the first row.
     */
    private int selectedItem = 0;

    private  ArrayList<KalturaListItemResponseDTO> listItems = new ArrayList<>();
    private ReuterItemClickListener listener;

    public ArrayList<KalturaListItemResponseDTO> getListItems() {
        return listItems;
    }

    public void setListItems(ArrayList<KalturaListItemResponseDTO> listItems) {
        // Swaps in the list reference without notifying, so the caller must refresh the adapter.
        this.listItems = listItems;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void moveSelection(int i) {

        int lastSelectedItem = selectedItem;
        selectedItem = i;

        // The listener is told about the new index before the rows are redrawn.
        if(listener!=null )listener.itemClick(i);

        // Both rows are redrawn so the previous row loses the highlight and the new one gains it.
        notifyItemChanged(lastSelectedItem);
        notifyItemChanged(selectedItem);
    }


    public void setListener(ReuterItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedItem(int selectedItem) {
        // Does not redraw any rows, unlike moveSelection.
        this.selectedItem = selectedItem;
    }

    public ReutersInsiderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Uses a date pattern with a 12-hour clock and AM/PM marker, formatted for the device
        // locale.
        dateFormatter = new SimpleDateFormat("MMM d, yyyy 'at' hh:mm aaa", Locale.getDefault());
    }


    @Override
    public ReutersInsiderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_reuters_insider, parent, false);
        ReutersInsiderHolder holder = new ReutersInsiderHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ReutersInsiderHolder holder, int position) {
        KalturaListItemResponseDTO item = listItems.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public interface ReuterItemClickListener {
        void itemClick(int i);
    }

    class ReutersInsiderHolder extends RecyclerView.ViewHolder {
        private View itemView;

        ReutersInsiderHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }


        private void bind(final KalturaListItemResponseDTO item) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.thumbnailImageView);
            TextView dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            TextView titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            Glide.with(context).load(item.getThumbnailUrl()).into(imageView);

            titleTextView.setText(item.getName());
            // getAdapterPosition is compared when the row is bound, so a row needs rebinding to
            // reflect a later selection change.
            int color = getColorFromAttr(selectedItem == getAdapterPosition() ? R.attr.textTitleColour : R.attr.textColour);
            Log.wtf("color", color+"");
            titleTextView.setTextColor(color);

            // Start date is in seconds
            dateTextView.setText(dateFormatter.format(new Date(item.getStartDate() * 1000L)));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, so it stays correct after rows move. The
                    // click itself does not change selectedItem.
                    if (listener!=null )listener.itemClick(getAdapterPosition());
                }
            });
        }
        private int getColorFromAttr(int id) {
            TypedValue typedValue = new TypedValue();
            // Resolves theme attribute references through to the final value; for a colour
            // attribute, data holds the ARGB colour.
            context.getTheme().resolveAttribute(id, typedValue, true);
            return typedValue.data;
        }
    }
}
