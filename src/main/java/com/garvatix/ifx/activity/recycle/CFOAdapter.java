/*
 * Backs a drag-to-reorder RecyclerView of CFO items that is split by two header rows: one at
 * adapter position 0 with the visible label and one at position 4 with the hidden label. Adapter
 * positions index cfoList directly, so the list holds an entry at every position, header slots
 * included, and the item count is its size. Pressing a row's handle asks the drag listener to
 * start a drag. onItemMove then swaps the list entries and writes both ids to session settings at
 * slots shifted past the headers. Tapping a row opens its description and closes the others
 * through change payloads, and expandedHolderId keeps the open position for full rebinds.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.CFOItemDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.TextViewEx;

import java.util.Collections;
import java.util.List;

public class CFOAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * View type for header rows. It shares the value 0 with TYPE_HEADER_FIRST_POSITIONS, but that
     * constant is an adapter position, not a view type.
     */
    private static final int TYPE_HEADER = 0;
    /**
     * Adapter positions of the two header rows: positions 1 to 3 sit under the first header and 5
     * onward under the second.
     */
    public static final int TYPE_HEADER_FIRST_POSITIONS = 0;
    public static final int TYPE_HEADER_SECOND_POSITIONS = 4;
    private static final int TYPE_ITEM = 1;
    public static final int LAST_VISIBLE_ITEM_POSITION = 3;   //3 - no divider under this item
    /**
     * First row under the second header; the touch callback pairs it with
     * LAST_VISIBLE_ITEM_POSITION to detect a move across that header.
     */
    public static final int FIRST_HIDDEN_ITEM_POSITION = 5;
    public static final int HEADER_ITEMS_COUNT = 2;

    private final OnStartDragListener mDragStartListener;
    private List<CFOItemDTO> cfoList;
    /**
     * Adapter position of the row whose description is open, or -1 when none is; a full rebind
     * reads it to restore the expanded state.
     */
    private int expandedHolderId = -1;

    /**
     * Keeps the caller's list object itself, so removals and swaps made here show up in the list
     * the caller passed in.
     */
    public CFOAdapter(List<CFOItemDTO> cfoList, OnStartDragListener dragStartListener) {
        this.cfoList = cfoList;
        this.mDragStartListener = dragStartListener;
    }

    /**
     * Sets the value on the item at adapter position i without notifying the adapter, so the row
     * only shows it after a later rebind or a CharSequence payload.
     */
    public void setValue(int i, CharSequence s) {
        CFOItemDTO dataItem = getDataItemByPosition(i);
        dataItem.setValue(s);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Header rows inflate the header layout; every other view type gets the editable cell
        // layout wrapped in a CFOHolder.
        if (viewType == TYPE_HEADER) {
            View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_cfo_header, parent, false);
            holder = new CFOHeaderHolder(view1);
        } else {
            View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_cfo_edit_cell, parent, false);
            holder = new CFOHolder(view2);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            bindHeaderViewHolder(holder, position);
        } else {
            bindItemViewHolder(holder, position);
        }
    }

    /**
     * Header rows ignore payloads and just rebind their title. For item rows, an empty payload
     * list means a full bind followed by restoring expansion from expandedHolderId. Otherwise each
     * Boolean payload opens (true) or closes (false) the description, each CharSequence replaces
     * the value text, and any other payload type is ignored.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (getItemViewType(position) == TYPE_HEADER) {
            bindHeaderViewHolder(holder, position);
        } else {
            CFOHolder itemHolder = (CFOHolder) holder;
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
                if (position == expandedHolderId) {
                    itemHolder.description.setVisibility(View.VISIBLE);
                    itemHolder.isViewExpanded = true;
                } else {
                    itemHolder.isViewExpanded = false;
                    itemHolder.description.setVisibility(View.GONE);
                }
            } else {
                for (Object instance : payloads) {
                    if (instance instanceof Boolean) {
                        if ((Boolean) instance) {
                            itemHolder.description.setVisibility(View.VISIBLE);
                            itemHolder.isViewExpanded = true;
                        } else {
                            itemHolder.isViewExpanded = false;
                            itemHolder.description.setVisibility(View.GONE);
                        }
                    } else if (instance instanceof CharSequence) {
                        itemHolder.value.setText((CharSequence) instance);
                    }
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return cfoList.size();
    }

    private void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        ((CFOHeaderHolder) holder).headerName.setText(getHeaderName(context, position));
    }

    /**
     * Binds name, description and value from the entry at this position and keeps that entry in
     * referalItem, so onClick can look up its current index later.
     */
    private void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final CFOHolder itemHolder = (CFOHolder) holder;
            CFOItemDTO dataItem = getDataItemByPosition(position);
            itemHolder.referalItem = dataItem;
            itemHolder.name.setText(dataItem.getName());
            itemHolder.description.setText(dataItem.getDescription());
            itemHolder.value.setText(dataItem.getValue());
            // Returns false so the handle does not consume the touch; only ACTION_DOWN starts a
            // drag through the listener.
            itemHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(itemHolder);
                    }
                    return false;
                }
            });
            // No divider under position 3, the last row above the second header, or under the
            // final row; for example, with 8 entries, positions 3 and 7 hide it.
            if (position == LAST_VISIBLE_ITEM_POSITION || position == getItemCount() - 1) {
                itemHolder.dividerView.setVisibility(View.GONE);
            } else {
                itemHolder.dividerView.setVisibility(View.VISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private CFOItemDTO getDataItemByPosition(int position) {
        return cfoList.get(position);
    }

    /**
     * Position 0 gets the visible label; any other header position, which here can only be 4, gets
     * the hidden label.
     */
    private String getHeaderName(final Context context, final int position) {
        String res = "";
        if (position == TYPE_HEADER_FIRST_POSITIONS) {
            res = context.getString(R.string.visible);
        } else {
            res = context.getString(R.string.hidden);
        }
        return res;
    }

    public class CFOHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, View.OnClickListener {


        protected TextViewEx name;
        protected ImageView handleView;
        protected TextViewEx value;
        private LinearLayout containerView;
        private TextViewEx description;
        private View dividerView;

        private boolean isViewExpanded = false;

        private CFOItemDTO referalItem;

        public CFOHolder(View view) {
            super(view);
            name = (TextViewEx) view.findViewById(R.id.cfoName);
            handleView = (ImageView) itemView.findViewById(R.id.handle);
            value = (TextViewEx) view.findViewById(R.id.cfoValue);
            containerView = (LinearLayout) itemView.findViewById(R.id.watchListEditCellNameContainer);
            containerView.setOnClickListener(this);
            description = (TextViewEx) itemView.findViewById(R.id.descriptionCFO);
            // isViewExpanded is still false at construction, so the description starts hidden and
            // disabled whenever the container is visible.
            if (!isViewExpanded && containerView.getVisibility() == View.VISIBLE) {
                description.setVisibility(View.GONE);
                description.setEnabled(false);
            }
            dividerView = itemView.findViewById(R.id.divider);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onClick(final View view) {

            // Opening sends a payload to every position: true for this item's current index and
            // false for all others, so any other open row closes. Headers get the payload too but
            // only rebind their title. Closing notifies just this row with false and clears
            // expandedHolderId.
            if (!isViewExpanded) {
                for (int j = 0; j < getItemCount(); j++) {
                    if (cfoList.indexOf(referalItem) == j) {
                        notifyItemChanged(j, true);
                    } else {
                        notifyItemChanged(j, false);
                    }
                }
                isViewExpanded = true;
                // Stored as the item's index at click time; for example, tapping the entry at
                // index 2 stores 2, and a later full rebind of position 2 reopens it.
                expandedHolderId = cfoList.indexOf(referalItem);
            } else {

                isViewExpanded = false;
                expandedHolderId = -1;
                notifyItemChanged(cfoList.indexOf(referalItem), false);
            }
        }

    }

    public class CFOHeaderHolder extends RecyclerView.ViewHolder {

        protected TextViewEx headerName;

        public CFOHeaderHolder(View itemView) {
            super(itemView);
            headerName = (TextViewEx) itemView.findViewById(R.id.headerName);
        }
    }

    /**
     * Removes the entry and reports that single removal, so later positions shift down by one.
     */
    @Override
    public void onItemDismiss(int position) {
        cfoList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition, boolean isDragging) {
        // Only real drags change anything; true is returned either way.
        if (isDragging) {
            Collections.swap(cfoList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // After the swap, each position is mapped to its settings slot and given the id now
            // stored there. For example, moving from 2 to 3 writes the id now at position 3 to
            // slot 2 and the id now at position 2 to slot 1.
            Controller.getInstance().getApplication().getSessionSettings().setCFOField(getDataPositionByItemPosition(toPosition), cfoList.get(toPosition).getId());
            Controller.getInstance().getApplication().getSessionSettings().setCFOField(getDataPositionByItemPosition(fromPosition), cfoList.get(fromPosition).getId());
        }
        return true;
    }

    String getDataItemNameByPosition(int position) {
        return getDataItemByPosition(position).getName();
    }

    /**
     * Subtracts the headers above the position: positions 1..3 give slots 0..2, and 5 onward gives
     * 3 onward, so 5 maps to 3. The header positions themselves give -1 and 2.
     */
    public int getDataPositionByItemPosition(int itemPosition) {
        if (itemPosition < TYPE_HEADER_SECOND_POSITIONS) {
            return itemPosition - 1;
        } else if (itemPosition >= TYPE_HEADER_SECOND_POSITIONS) {
            return itemPosition - 2;
        } else {
            return itemPosition;
        }
    }

    /**
     * Inverse of getDataPositionByItemPosition for non-header rows: slots 0..2 become positions
     * 1..3, and slot 3 onward skips header 4, so slot 3 becomes position 5.
     */
    public int getItemPositionByDataPosition(int dataPosition) {
        if (dataPosition < LAST_VISIBLE_ITEM_POSITION) {
            return dataPosition + 1;
        } else if (dataPosition >= LAST_VISIBLE_ITEM_POSITION) {
            return dataPosition + 2;
        } else {
            return dataPosition;
        }
    }

    /**
     * Only positions 0 and 4 are headers; every other position is an item row.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == TYPE_HEADER_FIRST_POSITIONS || position == TYPE_HEADER_SECOND_POSITIONS) ? TYPE_HEADER : TYPE_ITEM;
    }
}
