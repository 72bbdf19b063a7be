/*
 * Groups all open positions in one market under a single summary row that also serves as an
 * expandable parent in a list view. Child positions are kept in a map keyed by order id. Every
 * add, remove, clear or decimal-place change reruns updateValues, which rewrites the inherited
 * direction, quantity, average price and totals from the children. Margin updates arrive per
 * order, are applied to the matching child, and then the totals are recomputed. The inherited
 * profit-and-loss setter is disabled, so totals are written only through the parent class's
 * setter.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.expandableRecyclerView.Parent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Open position page DTO which amalgamates the positions held in one market
 */
public class OpenPositionsAdapterAmalgamatedDTO extends OpenPositionsAdapterDTO implements
        Parent<OpenPositionsAdapterDTO> {

    /**
     * Keyed by order id, so adding a position whose id is already present replaces the earlier
     * entry instead of adding a second one.
     */
    final HashMap<Integer, OpenPositionsAdapterDTO> positions = new HashMap<>();

    boolean multidirection = false;

    /*
     * zigote constructor
     */
    public OpenPositionsAdapterAmalgamatedDTO(OpenPositionsAdapterDTO dto) {
        // super(dto) copies the order fields but not the decimal places, so they are copied next.
        // The parent setter is used because this class's override would loop over the still-empty
        // map and recompute totals before the first position is added.
        super(dto);
        super.setPriceDecimalPlaces(dto.getPriceDecimalPlaces());
        addPosition(dto);
    }

    public void addPosition(OpenPositionsAdapterDTO dto) {
        positions.put(dto.getOrderId(), dto);
        updateValues();
    }

    public void removePosition(ApiTradeOrderDTO dto) {
        // Order ids not in the map are ignored and trigger no recomputation.
        if (positions.containsKey(dto.getOrderId())) {
            positions.remove(dto.getOrderId());
            updateValues();
        }
    }

    public void clearPositions() {
        positions.clear();
        updateValues();
    }

    @Override
    public boolean isAmalgamated() {
        // True only when more than one position is held; a single position is still treated as a
        // plain row.
        return positions.size() > 1;
    }

    public boolean isEmpty() {
        return positions.isEmpty();
    }

    @Override
    public boolean isMultidirection() {
        return multidirection;
    }

    /**
     * calulcate and set summary values from amalgamated orders
     */
    public void updateValues() {
        double buyQty = 0;
        double sellQty = 0;

        double notionalValue = 0;

        Collection<OpenPositionsAdapterDTO> allPositions = positions.values();
        for (OpenPositionsAdapterDTO dto : allPositions) {

            // Any direction other than exactly "buy" is counted as a sell.
            if ("buy".equals(dto.getDirection())) {
                buyQty += dto.getQuantity();
            } else {
                sellQty += dto.getQuantity();
            }

            // Notional adds the gross quantity of every position, so the average price below
            // weighs both sides rather than the net.
            notionalValue += dto.getQuantity() * dto.getPriceDouble();
        }

        // if the buyQty and sellQty are not zero, multidirection is true
        multidirection = buyQty != 0 && sellQty != 0;

        // work out the actual direction, then the quantity
        double netQty = buyQty - sellQty;
        // Example: buy 3 at 1.10 and sell 1 at 1.20 give net 2, so direction "buy" and quantity 2,
        // with average price (3.30 + 1.20) / 4 = 1.125 formatted to the decimal places. A net of
        // zero is shown as "buy" with quantity 0.
        super.setDirection(netQty < 0 ? "sell" : "buy");
        super.setQuantity(Math.abs(netQty));

        // work out the weighted average price for this amalgamated order
        super.setPrice(Common.format(notionalValue / (buyQty + sellQty),
                getPriceDecimalPlaces()));

        // update the values for summary PNL / Margin
        updatePNL();
        // Margin totals are recomputed only when the controller reports that margin is shown;
        // otherwise the inherited margin value keeps its last setting.
        if (Controller.getInstance().showMargin()) {
            updateMarginReq();
        }

    }

    /**
     * Sums only the children that report a value; if none does, the total is null rather than 0.
     */
    private void updatePNL() {
        double pnl = 0;
        boolean pnlReturned = false;
        for (OpenPositionsAdapterDTO dto : positions.values()) {
            if( dto.getProfitAndLoss() != null ){
                pnlReturned = true;
                pnl += dto.getProfitAndLoss();
            }
        }
        // Goes through the parent setter because this class's override ignores every call.
        super.setProfitAndLoss(pnlReturned ? Double.valueOf(pnl) : null);
    }

    private void updateMarginReq() {
        double mgnReq = 0;
        boolean mgnReqReturned = false;
        for (OpenPositionsAdapterDTO dto : positions.values()) {
            if( dto.getMarginRequirementConverted() != null ) {
                mgnReqReturned = true;
                mgnReq += dto.getMarginRequirementConverted();
            }
        }
        super.setMarginRequirementConverted(mgnReqReturned ? Double.valueOf(mgnReq) : null);
    }

    @Override
    public void setOteConvertedCurrencyISOCode(String oteConvertedCurrencyISOCode) {
        super.setOteConvertedCurrencyISOCode(oteConvertedCurrencyISOCode);
    }

    /**
     * Get the positions list
     * @return collection of positions
     */
    public Collection<OpenPositionsAdapterDTO> getPositionsList() {
        // Returns a new list sorted by execution time, so changes to it leave the stored positions
        // untouched.
        return getChildList();
    }

    public void updateTradeMargin(TradeMarginDTO bean) {
        Collection<OpenPositionsAdapterDTO> allPositions = positions.values();

        for (OpenPositionsAdapterDTO dto : allPositions) {

            // Only the first child with a matching order id is updated, then the loop stops.
            if (dto.getOrderId() == bean.getOrderId()) {

                dto.setProfitAndLoss((double) bean.getOTEConverted());
                dto.setMarginRequirementConverted((double) bean.getMarginRequirementConverted());
                dto.setOteConvertedCurrencyISOCode(bean.getOTEConvertedCurrencyISOCode());

                // The summary takes the currency code of the most recent update.
                super.setOteConvertedCurrencyISOCode(bean.getOTEConvertedCurrencyISOCode());

                updatePNL();
                if (Controller.getInstance().showMargin()) {
                    updateMarginReq();
                }
                break;
            }
        }
    }

    @Override
    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        super.setPriceDecimalPlaces(priceDecimalPlaces);
        for (OpenPositionsAdapterDTO dto : positions.values()) {
            dto.setPriceDecimalPlaces(priceDecimalPlaces);
        }
        updateValues();
    }

    @Override
    public int[] getOrderIds() {
        // Ids follow the map's iteration order, not execution order.
        int[] ids = new int[positions.size()];
        int i = 0;
        for (OpenPositionsAdapterDTO dto : positions.values()) {
            ids[i] = dto.getOrderId();
            i++;
        }
        return ids;
    }

    @Override
    public List<OpenPositionsAdapterDTO> getChildList() {
        // Sorting a copy of the values leaves the map itself unchanged.
        ArrayList<OpenPositionsAdapterDTO> finalList = new ArrayList<>(positions.values());
        Collections.sort(finalList, new PositionComparator());
        return finalList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Rows start collapsed.
        return false;
    }

    @Override
    public int getId() {
        // The market id identifies the group, since each summary holds the positions of one
        // market.
        return this.getMarketId();
    }

    /**
     * Compare two positions so they appear in the primary list view in order of execution date
     */
    class PositionComparator implements Comparator<OpenPositionsAdapterDTO> {

        @Override
        public int compare(OpenPositionsAdapterDTO position, OpenPositionsAdapterDTO position2) {

            // Null positions sort before non-null ones. A missing execution time counts as 0 ms,
            // so such positions also come first.
            if (position == null && position2 == null) {
                return 0;
            }

            if (position == null) {
                return -1;
            }

            if (position2 == null) {
                return 1;
            }

            Calendar executed1 = position.getExecutedDateTimeUTC();
            Calendar executed2 = position2.getExecutedDateTimeUTC();
            long sd1 = executed1 == null ? 0 : executed1.getTimeInMillis();
            long sd2 = executed2 == null ? 0 : executed2.getTimeInMillis();

            if (sd1 == sd2) {
                return 0;
            }

            // Ascending order: earlier execution times come first.
            return sd1 > sd2 ? 1 : -1;
        }
    }

    /**
     * Returns the live map; changing it directly bypasses updateValues, so the summary fields keep
     * their old values until the next recalculation.
     */
    public HashMap<Integer,OpenPositionsAdapterDTO> getPositions() {
        return positions;
    }

    /**
     * Calls are ignored; the total changes only through updatePNL, which uses the parent setter.
     */
    @Override
    public void setProfitAndLoss(Double profitAndLoss) {
        // they get set automatically
    }
}
