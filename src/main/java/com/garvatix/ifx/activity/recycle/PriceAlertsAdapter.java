/*
 * Keeps a list of price alerts and keeps each alert's live price, price direction, market status
 * and decimal places up to date. Alerts are stored in the base adapter's list and also grouped per
 * market in a sparse array. addAlert and onItemRemoved keep that grouping and the base adapter's
 * market id registry in step. This lets onPriceUpdate reach every alert for the updated market
 * without scanning the whole list. A VIEW/EDIT mode is pushed to the bound holders, and deletion
 * is passed to the hosting activity only while the controller reports a connection.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.PriceAlertViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

public class PriceAlertsAdapter extends BaseMarketAdapter<PriceAlertAdapterDTO, PriceAlertViewHolder> {

    /**
     * Starts in VIEW, so items are clickable until setListMode switches to EDIT.
     */
    private PriceAlertsListMode mMode = PriceAlertsListMode.VIEW;
    /**
     * Maps a market id to the alerts on that market; an entry exists only while it holds at least
     * one alert.
     */
    private final SparseArray<PriceAlertAdapterDTO[]> mAlertsByMarket = new SparseArray<>();

    public PriceAlertsAdapter(final Context context) {
        super(context, new int[0]);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // A single plain delegate handles every row, so all rows use the same price alert cell.
        addDelegate(new PlainDelegate<>(getContext(), this));
    }

    @Override
    public void onClear() {
        super.onClear();
        // Also drops the registered market ids, which plain clear() here leaves to the superclass.
        clearMarketIds();
        mAlertsByMarket.clear();
    }

    @Override
    public PriceAlertViewHolder createHolder(final ViewGroup parent, int viewType) {
        return new PriceAlertViewHolder(inflate(parent, R.layout.section_price_alert_cell), this);
    }

    @Override
    public void clear() {
        super.clear();
        mAlertsByMarket.clear();
    }

    public void updateAlerts(AlertDTO[] orders) {
        // Replaces the whole list: old alerts and their per-market grouping are dropped before the
        // new ones go in.
        clear();
        // A null array is treated as empty, which just leaves the adapter cleared.
        final int length = orders != null ? orders.length : 0;
        for (int i = 0; i < length; ++i) {
            addAlert(orders[i]);
        }
        // Notifies once after all adds, not once per alert.
        notifyDataSetChanged();
    }

    public void addAlert(AlertDTO order) {
        final PriceAlertAdapterDTO alertDTO = new PriceAlertAdapterDTO(order);
        // The alert id is passed along with the wrapped item.
        add(alertDTO, order.getAlertId());
        ensureAlert(alertDTO);
    }

    /**
     * Inserts or replaces an alert in its market's group. A matching alert id replaces the entry
     * in place. Otherwise the array grows by one, e.g. market 5 holding [a1] becomes [a1, a2].
     */
    private void ensureAlert(PriceAlertAdapterDTO order) {
        final int marketId = order.getMarketId();
        PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(marketId);
        if (alerts == null) {
            alerts = new PriceAlertAdapterDTO[0];
        }
        for (int i = 0; i < alerts.length; ++i) {
            if (alerts[i].getAlertId() == order.getAlertId()) {
                alerts[i] = order;
                mAlertsByMarket.put(marketId, alerts);
                return;
            }
        }
        final int length = alerts.length;
        PriceAlertAdapterDTO[] newArr = new PriceAlertAdapterDTO[length + 1];
        System.arraycopy(alerts, 0, newArr, 0, length);
        alerts = newArr;
        alerts[length] = order;
        mAlertsByMarket.put(marketId, alerts);
        // Registered only on the append path, so a replacement does not add the market id a second
        // time.
        addMarketId(marketId);
    }

    @Override
    public void onItemRemoved(PriceAlertAdapterDTO item) {
        super.onItemRemoved(item);

        // Removes the item from its market's group by alert id. A market not in the map, or an id
        // not found in its group, is ignored.
        final int marketId = item.getMarketId();
        PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(marketId);

        if (alerts == null) {
            return;
        }
        final int oldLen = alerts.length;
        for (int i = 0; i < oldLen; ++i) {
            if (alerts[i].getAlertId() != item.getAlertId()) {
                continue;
            }
            // Removing the last alert of a market drops both the map entry and the market id
            // registration.
            if (oldLen == 1) {
                mAlertsByMarket.remove(marketId);
                removeMarketId(marketId);
            } else {
                // Copies around index i; e.g. [a1, a2, a3] with i = 1 copies a1, then 3 - 1 - 1 =
                // 1 element from index 2, giving [a1, a3].
                PriceAlertAdapterDTO[] newArr = new PriceAlertAdapterDTO[oldLen - 1];
                System.arraycopy(alerts, 0, newArr, 0, i);
                System.arraycopy(alerts, i + 1, newArr, i, oldLen - i - 1);
                mAlertsByMarket.put(marketId, newArr);
            }
            return;
        }
    }

    @Override
    public void onPriceUpdate(StreamingPriceDTO price) {
        super.onPriceUpdate(price);
        final PriceAlertAdapterDTO[] alerts = mAlertsByMarket.get(price.getMarketId());
        for (PriceAlertAdapterDTO order : alerts) {
            // Direction 1 takes the offer price and the related offer direction; any other
            // direction takes the bid.
            order.setCurrentPrice(1 == order.getDirection() ? price.getOffer() : price.getBid());

            final int priceDirection = 1 == order.getDirection() ?
                    price.getOfferDirection() :
                    price.getBidDirection();
            order.setPriceDirection(priceDirection);

            // A zero direction (no move) leaves the arrow showing the last non-zero move.
            if (0 != priceDirection) {
                order.setArrowDirection(priceDirection);
            }

            order.setMarketStatusSummary(price.getStatusSummary());

            // Decimal places are set only once market info for this market is available.
            if (haveMarketInfo(price.getMarketId())) {
                order.setPriceDecimalPlaces(Integer.valueOf(getMarketInfo(price.getMarketId()).getPriceDecimalPlaces()));
            }
        }
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected String getChangeFieldKey() {
        return "preference_alert_change_column_key";
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(), R.array.price_alert_change_fields, R.array.price_alert_available_change_fields);
    }

    @Override
    public int getMarketId(int position) {
        return getItem(position).getMarketId();
    }

    public void setListMode(PriceAlertsListMode mode) {
        // Does nothing when the mode does not change. Otherwise the new mode is pushed to existing
        // holders, and items stop being clickable in EDIT.
        if (mMode != mode) {
            mMode = mode;
            for (PriceAlertViewHolder holder : getHolders()) {
                holder.applyPriceAlertsListMode(mode);
            }
            setItemClickable(mMode != PriceAlertsListMode.EDIT);
        }
    }

    public PriceAlertsListMode getListMode() {
        return mMode;
    }

    public void startDeleteAlert(PriceAlertAdapterDTO alert) {
        // Requires that the adapter was created with a PriceAlertListActivity as its context; any
        // other context fails this cast.
        final PriceAlertListActivity context = (PriceAlertListActivity) getContext();
        // Without a connection the activity only flashes its connection state and no delete is
        // requested.
        if (!Controller.getInstance().isConnected()) {
            context.flashConnectionState();
            return;
        }
        context.onDeleteAlertClick(getMarketInfo(alert.getMarketId()), alert.getAlertId());
    }

    public enum PriceAlertsListMode {
        VIEW, EDIT
    }

}
