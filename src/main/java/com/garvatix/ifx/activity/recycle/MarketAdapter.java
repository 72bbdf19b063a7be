/*
 * Shows market information in one of three row styles, dashboard plain, chart grid or plain list,
 * chosen by the flags passed at construction. initialize registers one delegate for that style and
 * createHolder inflates the matching layout; both check mIsDashboard first and then isGrid. Each
 * time the whole market set is replaced, it is sorted with the supplied comparator and the list is
 * redrawn. By default that comparator keeps the order of the ids given to the constructor.
 * changeViewType switches between grid and plain and then hands the RecyclerView to
 * forceInitialize.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.MarketChartDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardMarketPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketChartsHolderRestyled;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;

import java.util.Comparator;

public class MarketAdapter<ViewHolder extends BaseMarketViewHolder> extends BaseMarketAdapter<ApiMarketInformationDTO, BaseMarketViewHolder> {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_GRID = 1;

    /**
     * Orders markets by where their ids appear in mIds: with ids {42, 7}, market 42 sorts before
     * 7. Nulls go last. An id missing from the array gets position -1 and so sorts before every
     * listed one. A null array makes every position -1, so all non-null pairs compare equal.
     */
    public static class TargetComporator implements Comparator<ApiMarketInformationDTO> {
        int[] mIds = null;

        public TargetComporator(final int[] ids) {
            mIds = ids;
        }

        @Override
        public int compare(ApiMarketInformationDTO lhsApiMarketInformationDTO, ApiMarketInformationDTO rhsApiMarketInformationDTO) {
            if (lhsApiMarketInformationDTO == null && rhsApiMarketInformationDTO == null) return 0;
            if (lhsApiMarketInformationDTO == null) return 1;
            if (rhsApiMarketInformationDTO == null) return -1;
            if (rhsApiMarketInformationDTO.getMarketId() == lhsApiMarketInformationDTO.getMarketId()) return 0;
            final int lhsPosition = getPosition(lhsApiMarketInformationDTO.getMarketId());
            final int rhsPosition = getPosition(rhsApiMarketInformationDTO.getMarketId());
            if (lhsPosition < rhsPosition) return -1;
            if (lhsPosition == rhsPosition) return 0;
            return 1;
        }

        /**
         * Scans the array from the start and returns the first matching index, or -1 when the id
         * is absent or mIds is null.
         */
        private int getPosition(int id) {
            if (mIds != null) {
                for (int i = 0; i < mIds.length; i++) {
                    if (id == mIds[i]) return i;
                }
            }

            return -1;
        }
    }

    private final Comparator<ApiMarketInformationDTO> comparator;
    /**
     * Either TYPE_ROW or TYPE_GRID; every position reports this same view type.
     */
    private int mCurrentType;
    private boolean mIsDashboard = false;

    /**
     * mCurrentType and mIsDashboard are set before initialize() because it reads both to pick the
     * delegate.
     */
    public MarketAdapter(Context context, int[] ids, boolean isGrid, boolean isDashboard, Comparator<ApiMarketInformationDTO> currentComparator) {
        super(context, ids);
        mCurrentType = isGrid ? TYPE_GRID : TYPE_ROW;
        mIsDashboard = isDashboard;
        initialize();
        comparator = currentComparator;
    }

    public MarketAdapter(Context context, int[] ids, boolean isGrid, Comparator<ApiMarketInformationDTO> currentComparator) {
        this(context, ids, isGrid, false, currentComparator);
    }

    /**
     * Defaults to sorting by the order of ids in the array.
     */
    public MarketAdapter(Context context, int[] ids, boolean isGrid) {
        this(context, ids, isGrid, new TargetComporator(ids));
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Dashboard mode takes precedence over grid, and changeViewType never changes
        // mIsDashboard, so a dashboard adapter always registers the dashboard delegate.
        if (mIsDashboard) {
            addDelegate(new DashboardPlainDelegate<>(getContext(), this));
        } else if (isGrid()) {
            addDelegate(new MarketChartDelegate(getContext(), this));
        } else {
            addDelegate(new PlainDelegate<>(getContext(), this));
        }
    }

    @Override
    public int getOriginItemViewType(int position) {
        return mCurrentType;
    }

    @Override
    public int getMarketId(int position) {
        // A position holding a null item reports market id 0 instead of throwing.
        return getItem(position) == null ? 0 : getItem(position).getMarketId();
    }

    @Override
    public void updateMarkets(ApiMarketInformationDTO[] marketInfos) {
        super.updateMarkets(marketInfos);
        // Sorts before notifying so the redraw already shows the comparator's order.
        sort(comparator);
        notifyDataSetChanged();
    }

    @Override
    public void onMarketUpdate(ApiMarketInformationDTO dto) {
        super.onMarketUpdate(dto);
        // Passes the update to add together with its own market id.
        add(dto, dto.getMarketId());
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup parent, int viewType) {
        // Checked in the same order as initialize: dashboard first, then grid.
        if(mIsDashboard){
            return new DashboardMarketPlainHolder<>(inflate(parent, R.layout.dashboard_market_list_plain_row), this);
        }
        return isGrid() ?
                new MarketChartsHolderRestyled(inflate(parent, R.layout.section_market_list_row), this) :
                new MarketPlainHolderRestyled<>(inflate(parent, R.layout.section_market_list_plain_row_restyled), this);
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        // The plain selector is returned through the grid selector type, so it has to be a
        // subclass of it.
        return isGrid() ? new GridMarketStatusSelector(getContext()) : new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(), R.array.market_change_fields, R.array.market_available_change_fields);
    }

    public boolean isGrid() {
        return mCurrentType == TYPE_GRID;
    }

    public void changeViewType(RecyclerView recyclerView, boolean isGrid) {
        // The type is changed first so that isGrid(), which initialize and createHolder both read,
        // already reports the new mode.
        mCurrentType = isGrid ? TYPE_GRID : TYPE_ROW;
        forceInitialize(recyclerView);
    }

    @Override
    protected String getChangeFieldKey() {
        // A fixed key, the same for grid, plain and dashboard adapters.
        return "preference_change_column_key";
    }
}
