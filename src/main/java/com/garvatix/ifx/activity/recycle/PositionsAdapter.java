/*
 * Shows open positions in one of three layouts: dashboard cells, chart tiles for grid mode, or
 * plain rows. initialize picks the matching delegate and createHolder builds the matching holder.
 * Grid mode reuses the base adapter's change-column key and holder, while plain mode supplies its
 * own positions field lists. On the dashboard, add limits how many positions are kept.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardPositionPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.PositionsChartsHolder;
import com.garvatix.ifx.activity.recycle.holders.PositionsPlainHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.KnockoutUtil;

public class PositionsAdapter extends BasePositionsAdapter<BaseMarketViewHolder> {
    private boolean mIsForceCalculatePL;
    /**
     * Set by the five-argument constructor before initialize; the four-argument one leaves it
     * false.
     */
    private boolean mIsDashboard = false;

    public PositionsAdapter(Context context, int[] ids, boolean isGrid, boolean isAmalgamated, boolean isDashboard) {
        super(context, ids, isGrid, isAmalgamated);
        mIsDashboard = isDashboard;
        initialize();
    }

    public PositionsAdapter(Context context, int[] ids, boolean isGrid, boolean isAmalgamated) {
        super(context, ids, isGrid, isAmalgamated);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        if (mIsDashboard) {
            addDelegate(new DashboardPlainDelegate<>(getContext(), this));
        } else if (isGrid()) {
            addDelegate(new PositionsChartDelegate(getContext(), this));
        } else {
            addDelegate(new PlainDelegate<>(getContext(), this));
        }
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup viewGroup, int i) {
        // The dashboard layout takes priority over grid mode.
        if (mIsDashboard) {
            return new DashboardPositionPlainHolder(inflate(viewGroup, R.layout.dashboard_position_cell), this);
        }
        return !isGrid() ?
                new PositionsPlainHolder(inflate(viewGroup, R.layout.section_position_cell), this) :
                new PositionsChartsHolder(inflate(viewGroup, R.layout.section_position_ticket_cell), this);
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected String getChangeFieldKey() {
        return !isGrid() ? "preference_positions_change_column_key" : super.getChangeFieldKey();
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        if (!isGrid()) {
            // In plain mode, the margin request field is excluded from the choices when the
            // controller says margin is not shown; otherwise null is passed.
            return new ChangeFieldHolder(
                    getContext(),
                    R.array.positions_change_fields,
                    R.array.positions_available_change_fields,
                    !Controller.getInstance().showMargin() ? new int[]{R.id.ChangeField_margin_request} : null);
        } else {
            return super.createChangeFieldHolder();
        }
    }

    public boolean isForceCalculatePL() {
        return mIsForceCalculatePL;
    }

    public void setForceCalculatePL(boolean mIsForceCalculatePL) {
        this.mIsForceCalculatePL = mIsForceCalculatePL;
    }

    @Override
    public void add(OpenPositionsAdapterDTO positions) {
        if (!mIsDashboard) {
            super.add(positions);

        } else {
            // The lookup key is KnockoutUtil's unique id for positions with a knock-out level, and
            // the market id otherwise.
            long mapId = positions.getKnockOutLevel() != null ? KnockoutUtil.INSTANCE.generateUniqueId(positions) : positions.getMarketId();
            // Once the list holds DASHBOARD_ITEMS_LIMIT items, only positions whose key is already
            // present are passed on, so updates to shown positions still go through while new ones
            // are dropped. Below the limit every position is added.
            if (getItems().size() < DashboardActivity.DASHBOARD_ITEMS_LIMIT || getItems().get(mapId) != null) {
                super.add(positions);
            }
        }
    }
}
