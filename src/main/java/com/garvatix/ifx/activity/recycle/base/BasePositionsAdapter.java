/*
 * Displays open trading positions from two indexed collections: one keyed by order id, and one
 * grouping positions into amalgamated entries keyed by market id, or by a generated id for
 * knockout positions. The amalgamated flag decides which collection supplies the rows. Trade
 * orders, margin updates and streaming prices change both collections and then rebind the affected
 * holders or notify the whole data set. Every added position puts its market id on the watched
 * list, so the base adapter accepts that market's prices. Switching between grid and row, or into
 * or out of amalgamated mode, rebuilds the adapter through forceInitialize.
 */
package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.BaseViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.KnockoutUtil;

import java.util.List;

public abstract class BasePositionsAdapter<VH extends BaseMarketViewHolder> extends BaseMarketAdapter<OpenPositionsAdapterDTO, VH> {

    /**
     * All rows share the single current type, so a layout switch needs forceInitialize to discard
     * holders of the old type.
     */
    public static final int TYPE_ROW = 0;
    public static final int TYPE_GRID = 1;

    /**
     * Individual positions keyed by order id.
     */
    private final ForceArray<OpenPositionsAdapterDTO> mPositions = new ForceArray<>();
    /**
     * Groups keyed by market id, or by KnockoutUtil's generated id when a knockout level is set.
     */
    private final ForceArray<OpenPositionsAdapterAmalgamatedDTO> mAmalgamatedPositions = new ForceArray<>();

    private int mCurrentType;
    private boolean isAmalgamatedMode;

    public BasePositionsAdapter(
            Context context,
            int[] marketIds,
            boolean grid,
            boolean amalgamatedMode
    ) {
        super(context, marketIds);
        mCurrentType = grid ? TYPE_GRID : TYPE_ROW;
        isAmalgamatedMode = amalgamatedMode;
    }

    @Override
    public ForceArray getItems() {
        // Rows, item ids and getMarketId all read from whichever collection the current mode
        // selects.
        return isAmalgamatedMode ? mAmalgamatedPositions : mPositions;
    }

    @Override
    public int getOriginItemViewType(int position) {
        return mCurrentType;
    }

    public void updateOpenPositions(ApiTradeOrderDTO[] data) {
        // Clearing happens even for null or empty input, but this method only notifies when there
        // is data.
        clear();
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                add(new OpenPositionsAdapterDTO(data[i]));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Each position is stored by order id and then merged into its group. Example: two positions
     * without a knockout level on market 400 share the group keyed 400, while knockout positions
     * get separate generated keys. The market id is added on every call, even if it is already
     * watched.
     */
    public void add(OpenPositionsAdapterDTO openPosition) {
        mPositions.add(openPosition.getOrderId(), openPosition);
        long itemStaticId;
        if (openPosition.getKnockOutLevel() != null) {
            itemStaticId = KnockoutUtil.INSTANCE.generateUniqueId(openPosition);
        } else {
            itemStaticId = openPosition.getMarketId();
        }

        OpenPositionsAdapterAmalgamatedDTO superOpenPosition = mAmalgamatedPositions.get(itemStaticId);
        if (superOpenPosition != null) {
            superOpenPosition.addPosition(openPosition);
        } else {
            superOpenPosition = new OpenPositionsAdapterAmalgamatedDTO(openPosition);
            mAmalgamatedPositions.add(itemStaticId, superOpenPosition);
        }
        addMarketId(openPosition.getMarketId());
    }

    /**
     * The group key is rebuilt with the same rule as add, so the group is found again; an emptied
     * group is dropped. The market id stays on the watched list.
     */
    public boolean remove(OpenPositionsAdapterDTO openPosition) {
        int orderId = openPosition.getOrderId();
        OpenPositionsAdapterDTO wasRemoved = mPositions.remove(orderId);
        if (wasRemoved != null) {
            long itemStaticId;
            if (openPosition.getKnockOutLevel() != null) {
                itemStaticId = KnockoutUtil.INSTANCE.generateUniqueId(openPosition);
            } else {
                itemStaticId = openPosition.getMarketId();
            }
            OpenPositionsAdapterAmalgamatedDTO superOpenPosition = mAmalgamatedPositions.get(itemStaticId);
            superOpenPosition.removePosition(openPosition);
            if (superOpenPosition.isEmpty()) {
                mAmalgamatedPositions.remove(itemStaticId);
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onClear() {
        super.onClear();
        clearMarketIds();
        mPositions.clear();
        mAmalgamatedPositions.clear();
    }

    /**
     * Knockout groups are keyed by generated ids, so they cannot be found by market id; all groups
     * are scanned and each one on this market is updated. Other markets, including those whose
     * info is not yet cached, use a direct lookup by market id. Each member position is updated
     * before its group.
     */
    @Override
    public void onPriceUpdate(final StreamingPriceDTO price) {
        super.onPriceUpdate(price);
        ApiMarketInformationDTO marketInfo = getMarketInfo(price.getMarketId());
        if (marketInfo != null && marketInfo.isKnockout()) {
            final int size = mAmalgamatedPositions.size();
            for (int i = 0; i < size; i++) {
                final OpenPositionsAdapterAmalgamatedDTO position = mAmalgamatedPositions.getValueByPosition(i);
                if (position != null && position.getMarketId() == marketInfo.getMarketId()) {
                    for (OpenPositionsAdapterDTO openPosition : position.getPositionsList()) {
                        updateOpenPosition(openPosition, price);
                    }
                    updateOpenPosition(position, price);
                }
            }
        } else {
            OpenPositionsAdapterAmalgamatedDTO position = mAmalgamatedPositions.get(price.getMarketId());
            if (position != null) {
                for (OpenPositionsAdapterDTO openPosition : position.getPositionsList()) {
                    updateOpenPosition(openPosition, price);
                }
                updateOpenPosition(position, price);
            }
        }
    }

    /**
     * Buy positions take the bid and its direction; any other direction takes the offer. The arrow
     * is only changed when the direction is non-zero, so it keeps the last movement while the
     * price stands still.
     */
    private void updateOpenPosition(OpenPositionsAdapterDTO position, final StreamingPriceDTO price) {
        int direction;
        if ("buy".equals(position.getDirection())) {
            direction = price.getBidDirection();
        } else {
            direction = price.getOfferDirection();
        }
        if ("buy".equals(position.getDirection())) {
            position.setCurrentPrice(price.getBid());
        } else {
            position.setCurrentPrice(price.getOffer());
        }
        position.setPriceDirection(direction);

        if (direction != 0) {
            position.setArrowDirection(direction);
        }
        position.setMarketStatusSummary(price.getStatusSummary());
    }

    public void updateTradeMargin(final List<TradeMarginDTO> margins) {
        // A null list is treated as empty.
        final int length = margins != null ? margins.size() : 0;
        for (int i = 0; i < length; i++) {
            updateTradeMargin(margins.get(i));
        }
    }

    /**
     * The position's P&L and margin are set first, then its group recalculates. The holder is
     * found by its id matching the order id and is given the group in amalgamated mode, or the
     * single position otherwise. Returns false for an unknown order.
     */
    public boolean updateTradeMargin(final TradeMarginDTO tradeMargin) {
        OpenPositionsAdapterDTO openPosition = mPositions.get(tradeMargin.getOrderId());
        if (openPosition != null) {
            openPosition.setProfitAndLoss((double) tradeMargin.getOTEConverted());
            openPosition.setMarginRequirementConverted((double) tradeMargin.getMarginRequirementConverted());
            openPosition.setOteConvertedCurrencyISOCode(tradeMargin.getOTEConvertedCurrencyISOCode());

            long staticId;
            if (openPosition.getKnockOutLevel() != null) {
                staticId = KnockoutUtil.INSTANCE.generateUniqueId(openPosition);
            } else {
                staticId = tradeMargin.getMarketId();
            }
            OpenPositionsAdapterAmalgamatedDTO position = mAmalgamatedPositions.get(staticId);
            position.updateTradeMargin(tradeMargin);

            OpenPositionsAdapterDTO updatOpenPosition;
            if (isAmalgamatedMode) {
                updatOpenPosition = position;
            } else {
                updatOpenPosition = openPosition;
            }
            final BaseViewHolder holder = holderForId(tradeMargin.getOrderId());
            if (holder != null) {
                holder.forceSetData(updatOpenPosition);
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the order's changed fields, lets the group recompute its values, and rebinds every
     * holder showing that market; returns false when the order is not held.
     */
    public boolean updateOpenPosition(ApiTradeOrderDTO tradeOrder) {
        OpenPositionsAdapterDTO openPosition = mPositions.get(tradeOrder.getOrderId());
        if (openPosition != null) {
            openPosition.setPrice(tradeOrder.getPrice());
            openPosition.setQuantity(tradeOrder.getQuantity());
            openPosition.setStatusId(tradeOrder.getStatusId());
            openPosition.setIfDone(tradeOrder.getIfDone());
            openPosition.setLastChangedDateTimeUTC(tradeOrder.getLastChangedDateTimeUTC());

            long staticId;
            if (openPosition.getKnockOutLevel() != null) {
                staticId = KnockoutUtil.INSTANCE.generateUniqueId(openPosition);
            } else {
                staticId = tradeOrder.getMarketId();
            }
            OpenPositionsAdapterAmalgamatedDTO position = mAmalgamatedPositions.get(staticId);
            position.updateValues();

            OpenPositionsAdapterDTO updatOpenPosition;
            if (isAmalgamatedMode) {
                updatOpenPosition = position;
            } else {
                updatOpenPosition = openPosition;
            }

            final List<VH> holders = holdersForMarketId(tradeOrder.getMarketId());
            for (BaseViewHolder holder : holders) {
                holder.forceSetData(updatOpenPosition);
            }
            return true;
        }
        return false;
    }


    public void processPositionOpen(ApiTradeOrderDTO order) {
        // An order that is already held is updated in place; otherwise it is added, but with
        // multiple accounts only when its trading account id, as a string, equals the current
        // account id. The adapter is notified in every case.
        boolean updated = updateOpenPosition(order);

        if (!updated) {
            if (!Controller.getInstance().isMultipleAccount()) {
                add(new OpenPositionsAdapterDTO(order));
            } else if (("" + order.getTradingAccountId()).equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
                add(new OpenPositionsAdapterDTO(order));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * True only when the order was held and remove succeeded.
     */
    public boolean processPositionClose(final int orderId) {
        boolean updated = false;
        OpenPositionsAdapterDTO orderIdToRemove = mPositions.get(orderId);
        if (orderIdToRemove != null) {
            if (remove(orderIdToRemove)) {
                updated = true;
                notifyDataSetChanged();
            }
        }
        return updated;
    }

    public OpenPositionsAdapterDTO findOpenPosition(final int orderId) {
        return mPositions.get(orderId);
    }

    @Override
    public int getMarketId(int position) {
        // Reads the market id from the item's data instead of its stable id, because grouped and
        // knockout items use other ids; a missing item gives -1.
        final OpenPositionsAdapterDTO data = getItem(position);
        return (data != null) ? data.getMarketId() : -1;
    }

    public boolean isGrid() {
        return mCurrentType == TYPE_GRID;
    }

    /**
     * The type is set before the rebuild so that newly created holders use the new layout.
     */
    public void changeViewMode(RecyclerView recyclerView, boolean gridView) {
        mCurrentType = gridView ? TYPE_GRID : TYPE_ROW;
        forceInitialize(recyclerView);
    }

    public void changeAmalgamatedMode(RecyclerView recyclerView, boolean amalgamatedMode) {
        isAmalgamatedMode = amalgamatedMode;
        forceInitialize(recyclerView);
    }
}
