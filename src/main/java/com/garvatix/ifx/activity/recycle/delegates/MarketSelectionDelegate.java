/*
 * Shows an add or already-added action button on each market row in a search list and lets the
 * user toggle a market's checked state in the adapter. Holder creation wires the click handler.
 * Binding, onApplyPrice and each streaming price update reset the button and redraw its icon from
 * the adapter's checked state.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.MarketPlainHolderRestyled;
import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.ArrayList;

public class MarketSelectionDelegate extends BaseDelegate<ApiMarketInformationDTO, MarketPlainHolderRestyled, MarketSearchAdapter> {

    private final int alreadyAddedResId;
    private final int addIconResId;
    private final int checkedIconResId;

    /**
     * Reads resource ids at indices 5, 7 and 13 of the styleable, each falling back to 0 when the
     * theme sets none.
     */
    public MarketSelectionDelegate(Context context, MarketSearchAdapter adapter) {
        super(context, adapter);

        TypedArray ta = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        alreadyAddedResId = ta.getResourceId(5, 0);
        addIconResId = ta.getResourceId(7, 0);
        checkedIconResId = ta.getResourceId(13, 0);
        ta.recycle();
    }

    @Override
    public void onHolderCreate(final MarketPlainHolderRestyled holder, int viewType) {
        super.onHolderCreate(holder, viewType);

        holder.ActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int marketId = holder.getMarketId();
                // The state returned by the adapter is used directly, so the icon follows the
                // toggle without a second lookup.
                boolean checked = getAdapter().toggleChecked(holder, marketId);
                validateIcon(holder, marketId, checked);
            }
        });
    }

    @Override
    public void onApplyPrice(MarketPlainHolderRestyled holder) {
        ensureHolder(holder);

    }

    @Override
    public void onHolderBind(MarketPlainHolderRestyled holder, ApiMarketInformationDTO data, int position, int type) {
        super.onHolderBind(holder, data, position, type);
        ensureHolder(holder);
    }

    @Override
    public void updatePrice(StreamingPriceDTO price) {
        super.updatePrice(price);

        // Only holders bound to the priced market are refreshed. Each is cast to
        // MarketPlainHolderRestyled, so the adapter must hold only that holder type.
        ArrayList<BaseMarketViewHolder> holders = getAdapter().holdersForMarketId(price.getMarketId());
        for (BaseMarketViewHolder h : holders) {
            MarketPlainHolderRestyled holder = (MarketPlainHolderRestyled) h;
            ensureHolder(holder);
        }
    }

    /**
     * Visibility, enabled and clickable are reset on every pass because RecyclerView reuses
     * holders, which may carry state from an earlier row.
     */
    private void ensureHolder(MarketPlainHolderRestyled holder){

        holder.ActionButton.setVisibility(View.VISIBLE);
        holder.ActionButton.setEnabled(true);
        holder.ActionButton.setClickable(true);

        validateIcon(holder, holder.getMarketId());
    }

    private void validateIcon(MarketPlainHolderRestyled holder, int marketId) {
        validateIcon(holder, marketId, getAdapter().isChecked(marketId));
    }

    private void validateIcon(MarketPlainHolderRestyled holder, int marketId, boolean checked) {
        // A checked market shows the already-added icon, and an unchecked one shows the add icon.
        holder.ActionButton.setImageResource(checked ? alreadyAddedResId : addIconResId);
    }

}
