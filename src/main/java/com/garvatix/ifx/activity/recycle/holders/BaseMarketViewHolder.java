/*
 * Base holder for market rows that keeps the row's market and streaming price, with binding split
 * into set (store) and apply (dispatch to attach hooks). setMarket derives the option and zoom
 * flags and the decimal places. setPrice then writes those decimal places into each price, so the
 * market must be set first. The forceSet methods store and apply in one call. When a change-field
 * holder is supplied, the item view tree is walked to hide excluded text views and index the
 * remaining ones by id.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.SwappingView;

public abstract class BaseMarketViewHolder<DataType, AdapterType extends BaseMarketAdapter>
        extends BaseViewHolder<DataType> {

    public static final String TAG = "BaseMarketViewHolder";

    private final AdapterType mAdapter;

    public final View Container;

    /**
     * Stays -1 until setMarket runs; a null market gives 0.
     */
    private int mDecimalPlaces = -1;
    private ChangeFieldHolder mChangeFieldHolder;
    private ApiMarketInformationDTO mMarket;
    private StreamingPriceDTO mPrice;
    private boolean isUseZoom;
    private boolean isOptionMarket;

    private SparseArray<ITextView> mAdditionalViews;

    public BaseMarketViewHolder(View itemView, AdapterType adapter) {
        super(itemView);

        mAdapter = adapter;
        Container = itemView.findViewById(R.id.container);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (getSwappingView() != null) {
            SwappingView view = getSwappingView();
            // The swapping view starts on the adapter's current change field, and a tap asks the
            // adapter to move to the next one.
            view.setDefaultId(mAdapter.getCurrentChangeField().id());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAdapter.nextChangeField();
                }
            });
        }
    }

    public void setChangeFieldHolder(ChangeFieldHolder holder) {
        mChangeFieldHolder = holder;

        if (mChangeFieldHolder != null) {
            collectAdditionalViews(ItemView, mChangeFieldHolder);
        }
    }

    public void setMarket(ApiMarketInformationDTO marketInformation) {
        mMarket = marketInformation;
        isOptionMarket = Common.isOptionMarket(mMarket);
        // Zoom applies only to FX markets that are not option markets.
        isUseZoom = Common.isFXMarket(mMarket) && !isOptionMarket;

        mDecimalPlaces = mMarket != null ? Integer.valueOf(getMarket().getPriceDecimalPlaces()) : 0;
    }

    public void forceSetMarket(ApiMarketInformationDTO dto) {
        setMarket(dto);
        applyMarket(dto);
    }

    public void applyMarket(ApiMarketInformationDTO marketInformationDTO) {
        if (marketInformationDTO == null) {
            onEmptyMarketAttach();

        } else {
            onMarketAttach(marketInformationDTO);

        }
    }

    public void setPrice(StreamingPriceDTO price) {
        mPrice = price;

        if (price != null) {
            // Any decimal places already on the price are overwritten with the holder's own, which
            // depend on setMarket having run first.
            price.setPriceDecimalPlaces(getDecimalPlaces());
        }
    }

    public void forceSetPrice(StreamingPriceDTO price) {
        setPrice(price);
        applyPrice(price);
    }

    /**
     * Re-dispatches the stored price, or the empty-price hook if none is stored.
     */
    public void forceApplyPrice() {
        applyPrice(mPrice);
    }

    public void applyPrice(StreamingPriceDTO price) {
        if (price == null) {
            onEmptyPriceAttach();

        } else {
            onPriceAttach(price);

        }
    }

    /**
     * These hooks are empty here; applyMarket and applyPrice call exactly one of each pair.
     */
    public void onMarketAttach(ApiMarketInformationDTO marketInformation) {
    }

    public void onEmptyMarketAttach() {
    }

    public void onPriceAttach(StreamingPriceDTO price) {
    }

    public void onEmptyPriceAttach() {
    }

    public ChangeFieldHolder getChangeFieldHolder() {
        return mChangeFieldHolder;
    }

    public ApiMarketInformationDTO getMarket() {
        return mMarket;
    }

    public StreamingPriceDTO getPrice() {
        return mPrice;
    }

    public int getMarketId() {
        // Returns -1 when no market is set, and chart keys then use -1.
        return mMarket != null ? mMarket.getMarketId() : -1;
    }

    public boolean isUseZoom() {
        return isUseZoom;
    }

    public boolean isOptionMarket() {
        return isOptionMarket;
    }

    public int getDecimalPlaces() {
        return mDecimalPlaces;
    }

    /**
     * Depth-first walk. Exclusion is checked first, so an id that is both excluded and contained
     * ends up hidden and is not stored. The map is created lazily, and a later view with the same
     * id replaces an earlier one.
     */
    private void collectAdditionalViews(View view, ChangeFieldHolder holder) {
        if (view instanceof ITextView) {

            if (holder.isExcept(view.getId())) {
                view.setVisibility(View.GONE);
            } else if (holder.contains(view.getId())) {

                if (mAdditionalViews == null) {
                    mAdditionalViews = new SparseArray<>();
                }

                mAdditionalViews.put(view.getId(), (ITextView) view);
            }

        }

        int i, count;
        // A text view that is also a ViewGroup is still descended into.
        if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;
            for (i = 0, count = vg.getChildCount(); i < count; i++) {
                collectAdditionalViews(vg.getChildAt(i), holder);
            }

        }

    }


    public final ITextView getAdditionalView(int id) {
        return mAdditionalViews != null ? mAdditionalViews.get(id) : null;
    }

    /**
     * The change view's text is cleared as well; backgrounds become transparent only when
     * clearBackground is true.
     */
    public void clearAdditionalViewsText(boolean clearBackground) {
        if (getChangeView() != null) {
            getChangeView().setText("");
        }

        if (haveAdditionalViews()) {
            for (int i = 0; i < mAdditionalViews.size(); i++) {

                ITextView view = mAdditionalViews.valueAt(i);
                view.setText("");

                if (clearBackground) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

            }
        }
    }


    public final boolean haveAdditionalViews() {
        return mAdditionalViews != null && mAdditionalViews.size() > 0;
    }


    public AdapterType getAdapter() {
        return mAdapter;
    }

    public SwappingView getSwappingView() {
        // The base getChangeView returns null, so without an override there is no swapping view
        // and onCreate installs no click listener.
        return getChangeView() instanceof SwappingView ? (SwappingView) getChangeView() : null;
    }

    public ITextView getChangeView() {
        return null;
    }

    public Context getContext() {
        return mAdapter.getContext();
    }

    public boolean updateChangeField(ChangeField field) {
        // The base returns false; subclasses that show change fields override this.
        return false;
    }

}
