/*
 * Shows open positions as an expandable list: each amalgamated parent row groups its individual
 * positions as child rows. initialize picks the dashboard, chart or plain delegate. Parent rows
 * and createHolder use the plain position cell, and child rows use a separate child cell. add caps
 * the dashboard list like the other positions adapter but checks only by market id, and it
 * recomputes values through initAdapterValues after every call. Binding sets each holder's id from
 * the knock-out unique id or the market id, and decides whether a parent can expand.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.activity.recycle.utils.ExpandableRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;

public class PositionsAdapterNew extends ExpandableRecyclerAdapter<OpenPositionsAdapterAmalgamatedDTO, OpenPositionsAdapterDTO, AmalgamedPositionsPlainHolder, AmalgamedPositionChildHolder> {
    private boolean mIsForceCalculatePL;
    /**
     * Set by the five-argument constructor before initialize. Unlike the four-argument
     * constructor, that one does not call initAdapterValues first.
     */
    private boolean mIsDashboard = false;

    public PositionsAdapterNew(Context context, int[] ids, boolean isGrid, boolean isAmalgamated, boolean isDashboard) {
        super(context, ids, isGrid, isAmalgamated);
        mIsDashboard = isDashboard;
        initialize();
    }

    public PositionsAdapterNew(Context context, int[] ids, boolean isGrid, boolean isAmalgamated) {
        super(context, ids, isGrid, isAmalgamated);
        initAdapterValues();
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
            // In plain mode, the margin request field is excluded when the controller says margin
            // is not shown; otherwise null is passed.
            return new ChangeFieldHolder(
                    getContext(),
                    R.array.positions_change_fields,
                    R.array.positions_available_change_fields,
                    !Controller.getInstance().showMargin() ? new int[]{R.id.ChangeField_margin_request} : null);
        } else {
            return super.createChangeFieldHolder();
        }
    }

    @Override
    public AmalgamedPositionsPlainHolder createHolder(ViewGroup viewGroup, int i) {
        // Builds the same plain-cell parent holder as onCreateParentViewHolder.
        return new AmalgamedPositionsPlainHolder(inflate(viewGroup, R.layout.section_position_cell), this);
    }

    public boolean isForceCalculatePL() {
        return mIsForceCalculatePL;
    }

    public void setForceCalculatePL(boolean mIsForceCalculatePL) {
        this.mIsForceCalculatePL = mIsForceCalculatePL;
    }

    public void onItemRemoved(OpenPositionsAdapterDTO data) {
        super.onItemRemoved(data);

        data.getMarketId();
    }

    @Override
    public void add(OpenPositionsAdapterDTO positions) {
        if (!mIsDashboard) {
            super.add(positions);

        } else {

            // Unlike PositionsAdapter, the presence check uses the market id even for knock-out
            // positions. At the limit, a position is passed on only when an item is found under
            // that id.
            if ((getItems().size() < DashboardActivity.DASHBOARD_ITEMS_LIMIT || getItems().get(positions.getMarketId()) != null)) {
                super.add(positions);
            }
        }
        // Runs on every call, including when a dashboard position was dropped.
        initAdapterValues();
    }

    @Override
    public AmalgamedPositionsPlainHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        return new AmalgamedPositionsPlainHolder(inflate(parentViewGroup, R.layout.section_position_cell), this);
    }

    @Override
    public AmalgamedPositionChildHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        return new AmalgamedPositionChildHolder(inflate(childViewGroup, R.layout.section_position_cell_child), this);
    }

    @Override
    public void onBindChildViewHolder(AmalgamedPositionChildHolder holder, int flatPosition, int childPosition, OpenPositionsAdapterDTO child) {
        // A child holder's id is KnockoutUtil's unique id when the position has a knock-out level,
        // and its market id otherwise.
        holder.setId(child.getKnockOutLevel() != null ? KnockoutUtil.INSTANCE.generateUniqueId(child) : child.getMarketId());
        // The item position comes from the child's index within its parent, whereas parent rows
        // use the flat position.
        holder.setItemPosition(getItemPosition(childPosition));

        bindChaildItemHolder(holder, child, childPosition, holder.getItemPosition());

    }

    @Override
    public void onBindParentViewHolder(ParentViewHolder holder, int flatPosition, OpenPositionsAdapterAmalgamatedDTO parent) {
        holder.setId(parent.getKnockOutLevel() != null ? KnockoutUtil.INSTANCE.generateUniqueId(parent) : parent.getMarketId());
        holder.setItemPosition(getItemPosition(flatPosition));
        // A parent with exactly one position cannot be expanded. A null list, an empty list or two
        // or more positions leave it expandable; for example, a list of 3 expands and a list of 1
        // does not.
        if (parent.getPositionsList() != null && parent.getPositionsList().size() == 1) {
            holder.setExpandable(false);
        } else {
            holder.setExpandable(true);
        }

        // The cast holds because onCreateParentViewHolder only creates
        // AmalgamedPositionsPlainHolder.
        bindParentItemHolder((AmalgamedPositionsPlainHolder) holder, parent, flatPosition, holder.getItemPosition());

    }
}
