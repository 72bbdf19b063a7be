/*
 * Groups open positions into combined rows: each adapter item is a group of positions sharing a
 * key from KnockoutUtil, and the positions SparseArray maps that key to its group. add either
 * merges a position into its existing group or creates a new row, and remove drops the position
 * from its group and removes the row once the group is empty. Lookups by order id walk the
 * flattened list from getPositionList, so updatePosition, closePosition and updateTradeMargin all
 * find a position first and then reach its group through the same key. clear empties the group map
 * and the adapter together so they stay in step.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.KnockoutUtil;

import java.util.ArrayList;
import java.util.List;

public class AmalgamatedPositionAdapter extends PositionAdapter {

    /**
     * Key-to-group index; each group here is also an item of the underlying adapter.
     */
    private final SparseArray<OpenPositionsAdapterAmalgamatedDTO> positions = new SparseArray<OpenPositionsAdapterAmalgamatedDTO>();

    public AmalgamatedPositionAdapter(Context context, PositionAdapterHelper viewHelper) {
        super(context, viewHelper);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The true argument tells the view helper to draw this row as a combined group.
        return adapterHelper.getView(position, helper, convertView, true);
    }

    @Override
    public void add(OpenPositionsAdapterDTO object) {
        final int id = KnockoutUtil.INSTANCE.widgetCreatePositionKey(object);
        final OpenPositionsAdapterAmalgamatedDTO amalgamated = positions.get(id);
        // A position whose key already has a group adds no row; only the group changes and the
        // list is refreshed.
        if (amalgamated != null) {
            amalgamated.addPosition(object);
            notifyDataSetChanged();
        } else {
            final OpenPositionsAdapterAmalgamatedDTO positionsAdapterAmalgamatedDTO = new OpenPositionsAdapterAmalgamatedDTO(object);
            // The key is stored before the group is added as a row, so the map holds every group
            // shown.
            positions.append(id, positionsAdapterAmalgamatedDTO);
            super.add(positionsAdapterAmalgamatedDTO);
        }
    }

    @Override
    public void insert(OpenPositionsAdapterDTO object, int index) {
        // Rows are ordered by when each group was first added, so placing at an index is refused.
        throw new UnsupportedOperationException("Can't insert positions in amalgamated adapter");
    }

    @Override
    public void remove(OpenPositionsAdapterDTO object) {
        final int id;
        if (object.getKnockOutLevel() != null) {
            id = (int) KnockoutUtil.INSTANCE.generateUniqueId(object);
        } else {
            id = object.getMarketId();
        }
        final OpenPositionsAdapterAmalgamatedDTO amalgamated = positions.get(id);
        if (amalgamated != null) {
            amalgamated.removePosition(object);
            // The row and its map entry are removed only when the group has no positions left.
            if (amalgamated.isEmpty()) {
                super.remove(amalgamated);
                positions.remove(id);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public OpenPositionsAdapterDTO getPosition(int id) {
        // Linear scan over every position in every group; returns null when no order id matches.
        List<OpenPositionsAdapterDTO> openPositions = getPositionList();
        for (OpenPositionsAdapterDTO position : openPositions) {
            if (position.getOrderId() == id)
                return position;
        }
        return null;
    }

    @Override
    public boolean updatePosition(ApiTradeOrderDTO position) {
        // The group's combined values are recomputed only when the base class reports it changed a
        // position.
        boolean result = super.updatePosition(position);
        if (result) {
            OpenPositionsAdapterDTO pos = getPosition(position.getOrderId());
            final int id = KnockoutUtil.INSTANCE.widgetCreatePositionKey(pos);
            final OpenPositionsAdapterAmalgamatedDTO amalgamated = positions.get(id);
            if (amalgamated != null) {
                amalgamated.updateValues();
            }
        }
        return result;
    }

    @Override
    public boolean closePosition(int orderId) {
        boolean result = false;
        OpenPositionsAdapterDTO position = getPosition(orderId);
        if (position != null) {
            // Goes through remove, so the group row disappears when this was its last position.
            remove(position);
            result = true;
        }
        return result;
    }

    @Override
    public List<OpenPositionsAdapterDTO> getPositionList() {
        final List<OpenPositionsAdapterDTO> openPositions = new ArrayList<OpenPositionsAdapterDTO>();
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            final OpenPositionsAdapterAmalgamatedDTO data = (OpenPositionsAdapterAmalgamatedDTO) getItem(i);
            // Flattens the groups in row order, so positions appear grouped by row.
            openPositions.addAll(data != null ? data.getPositionsList() : null);
        }
        return openPositions;
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO bean) {
        OpenPositionsAdapterDTO data = getPosition(bean.getOrderId());
        if (data != null) {
            final int id = KnockoutUtil.INSTANCE.widgetCreatePositionKey(data);
            final OpenPositionsAdapterAmalgamatedDTO amalgamated = positions.get(id);
            if (amalgamated != null) {
                amalgamated.updateTradeMargin(bean);
            }
        }
    }

    @Override
    public void clear() {
        // The group map is cleared before the rows so a stale key can't point at a removed group.
        positions.clear();
        super.clear();
    }
}
