/*
 * Groups open positions into one widget row per key from KnockoutUtil.widgetCreatePositionKey, so
 * positions that share a key show as a single amalgamated row. The SparseArray maps each key to
 * its amalgamated DTO, and that same object is also the item held by the superclass list, so add,
 * remove and clear change both together. Lookups by order id flatten every group through
 * getPositionList and scan the result in order. Margin and price updates find a position's group
 * by recomputing its key and then let the group refresh its own totals.
 */
package com.garvatix.ifx.widget.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.KnockoutUtil;

import java.util.ArrayList;
import java.util.List;

public class WAmalgamatedPositionAdapter extends WPositionAdapter {

    /**
     * Key to group row; every value here is also an adapter item, so an entry must never exist in
     * only one of the two.
     */
    final SparseArray<OpenPositionsAdapterAmalgamatedDTO> positions = new SparseArray<OpenPositionsAdapterAmalgamatedDTO>();

    public WAmalgamatedPositionAdapter(Context context) {
        super(context);
    }

    @Override
    public void add(OpenPositionsAdapterDTO object) {
        // The same key is computed in remove, updatePosition and updateTradeMargin; two positions
        // with equal keys always land in the same row.
        int widgetCreatePositionKey = KnockoutUtil.INSTANCE.widgetCreatePositionKey(object);
        OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(widgetCreatePositionKey);
        if (amalgamatedDTO != null) {
            amalgamatedDTO.addPosition(object);
            // The group was changed in place and no item was added, so the list is told to redraw
            // here.
            notifyDataSetChanged();
        } else {
            amalgamatedDTO = new OpenPositionsAdapterAmalgamatedDTO(object);
            positions.append(widgetCreatePositionKey, amalgamatedDTO);
            super.add(amalgamatedDTO);
        }
    }

    @Override
    public void insert(OpenPositionsAdapterDTO object, int index) {
        // Items are groups, so callers must use add; any call here throws.
        throw new UnsupportedOperationException("Can't insert positions in amalgamated adapter");
    }

    @Override
    public void remove(OpenPositionsAdapterDTO object) {
        int widgetCreatePositionKey = KnockoutUtil.INSTANCE.widgetCreatePositionKey(object);
        OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(widgetCreatePositionKey);
        if (amalgamatedDTO != null) {
            amalgamatedDTO.removePosition(object);
            // A group leaves both the list and the map only when its last position is gone;
            // otherwise the row stays and is redrawn.
            if (amalgamatedDTO.isEmpty()) {
                super.remove(amalgamatedDTO);
                positions.remove(widgetCreatePositionKey);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public OpenPositionsAdapterDTO getPosition(int id) {
        // Linear scan over all grouped positions; returns the first with a matching order id, or
        // null.
        for (OpenPositionsAdapterDTO openPositionsAdapterDTO : getPositionList()) {
            if (openPositionsAdapterDTO.getOrderId() == id) {
                return openPositionsAdapterDTO;
            }
        }
        return null;
    }

    @Override
    public boolean updatePosition(ApiTradeOrderDTO position) {
        boolean ret = super.updatePosition(position);
        if (ret) {
            OpenPositionsAdapterDTO positionDTO = getPosition(position.getOrderId());
            // After the superclass has applied the update, the key is recomputed from the stored
            // DTO so that its group can recompute its values.
            int widgetCreatePositionKey = KnockoutUtil.INSTANCE.widgetCreatePositionKey(positionDTO);
            OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(widgetCreatePositionKey);
            if (amalgamatedDTO != null) {
                amalgamatedDTO.updateValues();
            }
        }
        return ret;
    }

    @Override
    public boolean closePosition(int orderId) {
        OpenPositionsAdapterDTO position = getPosition(orderId);
        if (position != null) {
            // remove does the group bookkeeping; false means no position had this order id.
            remove(position);
            return true;
        }
        return false;
    }

    @Override
    public List<OpenPositionsAdapterDTO> getPositionList() {
        List<OpenPositionsAdapterDTO> list = new ArrayList<OpenPositionsAdapterDTO>();
        for (int i = 0 ; i < getCount(); i++) {
            // The cast holds because add hands only amalgamated DTOs to super.add and insert
            // always throws.
            list.addAll(((OpenPositionsAdapterAmalgamatedDTO) getItem(i)).getPositionsList());
        }
        return list;
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO bean) {
        OpenPositionsAdapterDTO position = getPosition(bean.getOrderId());
        if (position != null) {
            int widgetCreatePositionKey = KnockoutUtil.INSTANCE.widgetCreatePositionKey(position);
            OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = positions.get(widgetCreatePositionKey);
            if (amalgamatedDTO != null) {
                amalgamatedDTO.updateTradeMargin(bean);
            }
        }
    }

    @Override
    public int getItemPosition(int itemId) {
        // Here itemId is a grouping key, not an order id; -1 when no group has that key.
        OpenPositionsAdapterAmalgamatedDTO item = positions.get(itemId);
        if (item == null) {
            return -1;
        }
        return getPosition(item);
    }

    @Override
    public void clear() {
        // The map is cleared with the list so a later add can't merge into a group that is no
        // longer shown.
        positions.clear();
        super.clear();
    }
}
