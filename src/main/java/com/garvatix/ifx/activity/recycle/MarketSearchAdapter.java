/*
 * Shows market search results in a list or grid and keeps the set of market ids it has passed to
 * the Controller's streamMarket. Each constructor decides whether rows are checkable, and in
 * checkable mode adds a MarketSelectionDelegate. Row holders call back into toggleChecked, which
 * flips the check state in a WatchlistCheckManager and reports it to one listener, or else opens a
 * watchlist popup. updateMarkets feeds newly shown markets into the subscription set, and
 * forceSubscription keeps one extra market streamed at a time.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.recycle.delegates.MarketSelectionDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.activity.recycle.holders.MarketSearchPlainHolder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.WatchlistPopupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarketSearchAdapter extends MarketAdapter<MarketPlainHolder> {

    public interface OnCheckedChangeListener {
        void onCheckedChange(ApiMarketInformationDTO market, boolean checked);
    }

    /**
     * markets that are subscribed
     */
    private int[] mSubscriptions = new int[0];

    /**
     * Market passed to the most recent forceSubscription call; -1 until the first call.
     */
    private int mLastSubscription = -1;

    private OnCheckedChangeListener mCheckedChangeListener;

    public MarketSearchAdapter(final Context context, final int[] markets) {
        super(context, markets, false);
        isCheckableMode = false;
    }

    private WatchlistPopupManager mPopupManager;
    private final boolean isCheckableMode;

    /**
     * Checkable mode is set even when manager is null, but the selection delegate is only added
     * when a popup manager is given.
     */
    public MarketSearchAdapter(final Context context, final int[] markets, WatchlistPopupManager manager) {
        super(context, markets, false);
        isCheckableMode = true;
        if (manager != null) {
            mPopupManager = manager;
            addDelegate(new MarketSelectionDelegate(context, this));
        }
    }

    /**
     * Here mManager, not a popup manager, backs toggleChecked, so rows flip their check state
     * instead of opening a popup.
     */
    public MarketSearchAdapter(final Context context, final int[] markets,
                               final boolean grid, final boolean checkableMode, final WatchlistCheckManager manager) {
        super(context, markets, grid);
        isCheckableMode = checkableMode;
        if (checkableMode) {
            addDelegate(new MarketSelectionDelegate(context, this));
        }
        this.mManager = manager;
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseMarketViewHolder holder;
        // The same restyled row layout and holder are used for every view type, so viewType is not
        // consulted.
        holder = new MarketSearchPlainHolder(inflate(parent, R.layout.section_market_list_plain_row_restyled), this);
        return holder;
    }

    /**
     * Example: last is 5 and forceSubscription(7) runs, so 7 is added, 5 is removed, the list
     * redraws and last becomes 7; a second call with 7 changes nothing, because 7 is already held
     * and equals last.
     */
    public void forceSubscription(int marketId) {
        addSubscription(marketId);
        if (mLastSubscription != marketId) {
            removeSubscription(mLastSubscription);
            notifyDataSetChanged();
            mLastSubscription = marketId;
        }
    }

    public boolean isCheckableMode() {
        return isCheckableMode;
    }

    public synchronized void addSubscription(int marketId) {
        // An indexOf of -1 means the id is absent, so an id already held neither grows the array
        // nor triggers a second stream request.
        if (Common.indexOf(mSubscriptions, marketId) == -1) {
            mSubscriptions = Common
                    .add(mSubscriptions, marketId);
            Controller.getInstance().streamMarket(marketId, true);
        }
    }

    /**
     * Duplicates within ids are added once, since the second copy is found by indexOf. Example:
     * held {4}, ids {3, 3, 4} gives held {4, 3} and a batch of just [3].
     */
    private synchronized void addSubscriptions(int[] ids) {
        if (ids != null) {
            List<Integer> newMarketIds = new ArrayList<>(ids.length);
            for (int id : ids) {
                if (Common.indexOf(mSubscriptions, id) == -1) {
                    mSubscriptions = Common.add(mSubscriptions, id);
                    newMarketIds.add(id);
                }
            }
            // One streamMarket call carries the whole batch, and it is skipped when every id was
            // already held.
            if (newMarketIds.size() > 0)
                Controller.getInstance().streamMarket(Common.toArray(newMarketIds), true);
        }
    }

    /**
     * The id is removed and then passed to streamMarket with false, without first checking that it
     * was held.
     */
    private synchronized void removeSubscription(int marketId) {
        mSubscriptions = Common.remove(mSubscriptions,
                marketId);
        Controller.getInstance().streamMarket(marketId, false);
    }

    public synchronized boolean haveSubscription(int marketId) {
        return Common.contains(mSubscriptions,
                marketId);
    }

    /**
     * Returns a copy, so callers cannot change the held set outside the lock.
     */
    public synchronized int[] getSubscriptions() {
        return Arrays.copyOf(mSubscriptions, mSubscriptions.length);
    }

    /**
     * Returns the new checked state when the market is in this adapter and a check manager exists,
     * and tells the listener with the same value; otherwise it returns false.
     */
    public boolean toggleChecked(MarketPlainHolderRestyled holder, int marketId) {
        if (haveMarketId(marketId) && mManager != null) {
            if (mManager.contain(marketId)) {
                mManager.removeFromChecked(marketId);
                if (mCheckedChangeListener != null)
                    mCheckedChangeListener.onCheckedChange(getMarketInfo(marketId), false);
                return false;
            } else {
                mManager.addToChecked(marketId);
                if (mCheckedChangeListener != null)
                    mCheckedChangeListener.onCheckedChange(getMarketInfo(marketId), true);
                return true;
            }
        }

        // Reached when the market is not in this adapter or no check manager exists; the popup is
        // anchored on the row's action button.
        if (mPopupManager != null)
            mPopupManager.show(holder.ActionButton, marketId);

        return false;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    public boolean isChecked(int marketId) {
        return mManager != null && mManager.isChecked(marketId);
    }

    private WatchlistCheckManager mManager;

    @Override
    public void updateMarkets(com.garvatix.ciapi.core.dto.ApiMarketInformationDTO[] newMarkets) {
        super.updateMarkets(newMarkets);
        if (newMarkets != null) {
            List<Integer> newMarketIds = new ArrayList<>(newMarkets.length);
            for (com.garvatix.ciapi.core.dto.ApiMarketInformationDTO market : newMarkets) {
                int id = market.getMarketId();
                // Ids this adapter does not hold, ids already streamed and markets that
                // Common.isLSEMarket flags are skipped, so they are not subscribed here.
                if (contains(id) && !haveSubscription(id) && !Common.isLSEMarket(market))
                    newMarketIds.add(id);
            }
            if (newMarketIds.size() > 0)
                addSubscriptions(Common.toArray(newMarketIds));
        }
    }
}
