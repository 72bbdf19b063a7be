/*
 * Backs the watchlist edit screen, a list with one row type whose markets the user reorders by
 * dragging a grip and deletes through a confirm dialog followed by an undo snackbar. Touching a
 * row's grip starts a drag through OnStartDragListener, and the item touch helper then calls
 * onItemMove for each step and once more on drop. A drag works on a watchlist copy taken from the
 * activity on its first step; the drop writes the adapter's final order into that copy and saves
 * it through the Controller. A deletion is sent to the Controller only when the snackbar closes
 * without its undo action.
 */
package com.garvatix.ifx.activity.recycle;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.google.android.material.snackbar.Snackbar;

public class MarketsEditAdapter<ViewHolder extends BaseMarketViewHolder> extends
        BaseMarketAdapter<ApiMarketInformationDTO, BaseMarketViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Written into the market id array in place of a deleted market, so that undo can find the
     * slot again.
     */
    private static final int EMPTY_MARKET_ID = 0;

    /**
     * The only row type; mCurrentType is fixed to it in the constructor, so getOriginItemViewType
     * returns the same value for every position.
     */
    private static final int TYPE_ROW = 0;

    private final OnStartDragListener mDragStartListener;
    private final WatchListEditActivity context;
    private int expandedHolderId = -1;
    private final int[] markets;
    private final int mCurrentType;

    /**
     * initialize runs last, after the context, drag listener and market ids are stored.
     */
    public MarketsEditAdapter(WatchListEditActivity context, int[] marketIds, OnStartDragListener dragStartListener) {
        super(context, marketIds);
        markets = marketIds;
        this.context = context;
        mCurrentType = TYPE_ROW;
        mDragStartListener = dragStartListener;
        tempWatchlist = null;
        initialize();
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every row uses the edit cell layout, which has a grip and a delete button.
        return new MarketEditPlainHolderRestyled<>(inflate(parent, R.layout.section_watch_list_edit_cell), this);
    }

    @Override
    protected void bindItemHolder(BaseMarketViewHolder holder,
                                  ApiMarketInformationDTO item, final int position, int holderId) {
        // The holder's current position is read on click and the item is looked up then. A null
        // item or no position means the row no longer exists, so no dialog is shown.
        super.bindItemHolder(holder, item, position, holderId);
        ((MarketEditPlainHolderRestyled) holder).deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int currentPosition = holder.getAdapterPosition();
                if (currentPosition < 0) return;
                final ApiMarketInformationDTO pos = getItem(currentPosition);
                if (pos == null) return;
                LayoutInflater inflater = context.getLayoutInflater();
                final CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(context);
                // The dialog view is inflated into the activity's dialogRoot container.
                ViewGroup root = (ViewGroup) context.findViewById(R.id.dialogRoot);
                View dialogView = inflater.inflate(R.layout.section_alert_dialog_two_buttons, root);
                alertDialogBuilder.setTitle(R.string.delete_market)
                        .setMessage(ResourceUtils.format(context, R.string.are_you_sure_you_want_to_delete_x_market_from_y_watch_list, pos.getName(), context.getWatchlists().get(context.getCurrentWatchlistIndex()).getWatchlistDescription()))
                        .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                context.setDraggingState(true);
                                // The market leaves the adapter at once, but the Controller's
                                // watchlist is untouched until the snackbar closes.
                                remove(pos.getMarketId());
                                int [] marketIdList = getMarketIds();
                                int slot = -1;
                                // Every slot holding the id is blanked, and slot keeps the last
                                // match, or -1 if there is none. Example: ids {12, 40, 7} with 40
                                // deleted become {12, 0, 7} and slot is 1. The value is copied to
                                // a final so the undo callback can read it.
                                for (int i = 0; i < marketIdList.length; i++)
                                    if (marketIdList[i] == pos.getMarketId()) {
                                        marketIdList[i] = EMPTY_MARKET_ID;
                                        slot = i;
                                    }
                                final int deletedSlot = slot;
                                // Tags the deletion with the market name, the current screen name,
                                // the watchlist description and the market's underlying type.
                                LocalyticsUtils.tagMarketDeletedFromWatchlist(pos.getName(), LocalyticsUtils.getScreenNameForLocalytics(MarketsEditAdapter.this.getContext()), context.getWatchlists().get(context.getCurrentWatchlistIndex()).getWatchlistDescription(), pos.getMarketUnderlyingType()
                                );

                                notifyDataSetChanged();

                                // The message names the watchlist that Common.getWatchlist finds
                                // for Controller.currentWatchlistCode, and the snackbar is
                                // attached to the window's decor view.
                                Snackbar marketDeletedSnackbar = Snackbar.make((ViewGroup) context.getWindow().getDecorView(),
                                        String.format(context.getString(R.string.removed_from), Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists()).getWatchlistDescription()), Snackbar.LENGTH_LONG)
                                        .setCallback(new Snackbar.Callback() {
                                            @Override
                                            public void onDismissed(Snackbar snackbar, int event) {
                                                // Any close other than pressing undo, such as a
                                                // timeout or a swipe, commits the deletion.
                                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                                    ApiClientAccountWatchlistDTO apiWatchlist = Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists());
                                                    // If no watchlist matches the current code, nothing
                                                    // is updated.
                                                    if (apiWatchlist == null) {
                                                        return;
                                                    }
                                                    ApiClientAccountWatchlistDTO apiClientAccountWatchlistDTO = context
                                                            .getController().removeFromWatchList(apiWatchlist
                                                                    , pos.getMarketId());
                                                    // The watchlist returned by the Controller replaces
                                                    // the activity's copy at the current index, so later
                                                    // lookups see the market gone.
                                                    context.getWatchlists().set(context.getCurrentWatchlistIndex(), apiClientAccountWatchlistDTO);
                                                    // With no rows left, the indicator view is hidden.
                                                    if (getItemCount() == 0) {
                                                        context.findViewById(com.dralevan.investforex.R.id.indicator).setVisibility(View.GONE);
                                                    }
                                                }else {
                                                    Log.e("Snackbar", "Snackbar.Callback.DISMISS_EVENT_ACTION");
                                                }
                                            }
                                        }).setAction(R.string.undo, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Re-adds the market and writes its id back into
                                                        // the slot it was removed from.
                                                        add(pos, pos.getMarketId());
                                                        int [] marketIdList = getMarketIds();
                                                        for (int i = 0; i < marketIdList.length; i++)
                                                            if (i == deletedSlot && marketIdList[i] == EMPTY_MARKET_ID)
                                                                marketIdList[i] = pos.getMarketId();
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                        );
                                ActivityHelper.applySnackbarStyle(getContext(), marketDeletedSnackbar);
                                marketDeletedSnackbar.show();
                            }
                        })
                        .setPositiveButtonText(R.string.yes)
                        .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                            }
                        })
                        .setNegativeButtonText(R.string.no)
                        .setView(dialogView)
                        .show();
            }
        });
    }

    @Override
    public int getMarketId(int position) {
        // Looks up the item at position and returns its market id.
        return getItem(position).getMarketId();
    }

    @Override
    public int getOriginItemViewType(int position) {
        return mCurrentType;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Rows are drawn by a PlainDelegate bound to this adapter.
        addDelegate(new PlainDelegate<>(getContext(), this));
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return new PlaneMarketStatusSelector(getContext());
    }

    @Override
    public void updateMarkets(ApiMarketInformationDTO[] newMarkets) {
        super.updateMarkets(newMarkets);
        notifyDataSetChanged();
    }

    @Override
    public void onMarketUpdate(ApiMarketInformationDTO market) {
        super.onMarketUpdate(market);
        // Stores the updated market in the items under its id, then redraws every row.
        add(market, market.getMarketId());
        notifyDataSetChanged();
    }

    /**
     * Watchlist copy built on the first step of a drag and cleared on drop; null means no drag is
     * in progress.
     */
    private ApiClientAccountWatchlistDTO tempWatchlist = null;
    /**
     * Compared with tempWatchlist on drop to skip saving an unchanged order; when it is null, the
     * save always happens.
     */
    private ApiClientAccountWatchlistDTO lastSavedWL = null;

    @Override
    public boolean onItemMove(int fromPosition, int toPosition, boolean isDraggingState) {
        // isDraggingState is true for each move step and false when the row is dropped.
        if (isDraggingState) {
            // Only the first step of a drag fetches the watchlist and applies that step's move to
            // it; later steps only swap adapter items.
            if (tempWatchlist == null) {
                tempWatchlist = Common.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists());
                tempWatchlist = Common.moveMarketInWatchlist(tempWatchlist, fromPosition, toPosition);
            }
            // Example: dragging row 0 to 2 arrives as 0→1 and then 1→2, so items A, B, C become B,
            // A, C and then B, C, A.
            MarketsEditAdapter.swap(getItems(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } else if (tempWatchlist != null && (lastSavedWL == null || !isWLSequal(lastSavedWL, tempWatchlist))) {
            // Each watchlist item is overwritten from the adapter's final order, so the saved
            // order matches the screen whatever moveMarketInWatchlist produced; the watchlist must
            // hold at least as many items as the adapter.
            for (int i = 0; i < getItems().size(); i++) {
                tempWatchlist.getItems()[i].setMarketInformation(getItems().getValueByPosition(i));
                tempWatchlist.getItems()[i].setMarketId((int) getItems().getKeyByPosition(i));
            }
            Controller.getInstance().saveWatchlist(tempWatchlist);
        }
        if (!isDraggingState) {
            // Clearing on drop makes the next drag fetch a fresh copy.
            tempWatchlist = null;
        }
        // Reached on both paths: a drop ends the dragging state. The move is always reported as accepted.
        context.setDraggingState(isDraggingState);
        return true;
    }

    /**
     * Two watchlists are equal when they have the same length and their items are pairwise equal
     * by the item DTO's equals, in order.
     */
    private boolean isWLSequal(ApiClientAccountWatchlistDTO wl1, ApiClientAccountWatchlistDTO wl2){
        ApiClientAccountWatchlistItemDTO[] wlItems1 = wl1.getItems();
        ApiClientAccountWatchlistItemDTO[] wlItems2 = wl2.getItems();
        if (wlItems1.length != wlItems2.length)
            return false;

        for (int i = 0; i<wlItems1.length; i++){
            if (!wlItems1[i].equals(wlItems2[i]))
                return false;
        }

        return true;
    }

    /**
     * Delegates to the ForceArray's own swap; onItemMove calls it on the adapter items for each
     * drag step.
     */
    public static void swap(ForceArray<?> items, int fromPosition, int toPosition) {
        items.swap(fromPosition, toPosition);
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(),
                R.array.market_change_fields,
                R.array.market_available_change_fields);
    }

    @Override
    public void onItemDismiss(int position) {
        // A swipe dismissal removes the row at position and animates only that row; it does not
        // call the Controller, unlike the delete button.
        remove(position);
        notifyItemRemoved(position);
    }

    @Override
    protected String getChangeFieldKey() {
        return "preference_change_column_key";
    }

    /**
     * Row holder for the edit list. It is an inner class so its grip listener can reach the
     * adapter's drag listener.
     */
    public class MarketEditPlainHolderRestyled<AdapterType extends BaseMarketAdapter> extends MarketPlainHolderRestyled implements ItemTouchHelperViewHolder, View.OnClickListener {

        public ImageView handleView;
        public RelativeLayout deleteView;

        public MarketEditPlainHolderRestyled(View itemView, AdapterType adapter) {
            super(itemView, adapter);
            handleView = (ImageView) itemView.findViewById(R.id.watchListEditCellGrip);
            deleteView = (RelativeLayout) itemView.findViewById(R.id.watchListEditCellDeleteButton);
            // On ACTION_DOWN on the grip the drag starts at once; returning false does not consume
            // the event.
            handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(MarketEditPlainHolderRestyled.this);
                    }
                    return false;
                }
            });
        }

        /**
         * Picking up a row makes no visual change.
         */
        @Override
        public void onItemSelected() {
        }

    }
}
