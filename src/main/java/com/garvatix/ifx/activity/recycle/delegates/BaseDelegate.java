/*
 * Base class for delegates that receive a recycler adapter's lifecycle, holder and data events:
 * attach and detach, holder creation and binding, market and price updates, and preference
 * changes. Each hook except onApplyPrice passes the same call on to the optional delegate in
 * mAdditionalDelegate, so a chain of delegates sees every event. Subclasses override hooks and
 * call super to keep that chain working.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseViewHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;

public abstract class BaseDelegate<DataType, VH extends BaseViewHolder, AdapterType extends BaseRecyclerAdapter> implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;

    private final AdapterType mAdapter;

    /**
     * Optional next delegate in the chain. While it is null, the forwarding hooks do nothing
     * beyond what a subclass adds.
     */
    private BaseDelegate mAdditionalDelegate;

    /**
     * The constructor is package-private, so only delegates in this package can subclass. The
     * context and adapter stay fixed for the delegate's lifetime.
     */
    BaseDelegate(Context context, AdapterType adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    public Context getContext() {
        return mContext;
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public void onAttach() {
        if(mAdditionalDelegate != null) {
            mAdditionalDelegate.onAttach();
        }
    }

    public void onDetach() {
        if(mAdditionalDelegate != null) {
            mAdditionalDelegate.onDetach();
        }
    }

    public void onHolderCreate(VH holder, int viewType) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.onHolderCreate(holder, viewType);
        }
    }

    public void onHolderBind(VH holder, DataType data, int position, int type) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.onHolderBind(holder, data, position, type);
        }
    }

    /**
     * Empty by default and, unlike the other hooks, not forwarded to the additional delegate, so
     * an override handles the whole call.
     */
    public void onApplyPrice(VH holder) {

    }

    public void updateMarkets(ApiMarketInformationDTO[] markets) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.updateMarkets(markets);
        }
    }

    public void updateMarket(ApiMarketInformationDTO market) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.updateMarket(market);
        }
    }

    public void updatePrices(StreamingPriceDTO[] prices) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.updatePrices(prices);
        }
    }

    public void updatePrice(StreamingPriceDTO price) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.updatePrice(price);
        }
    }

    /**
     * Events arrive here only if this delegate is registered as a listener on a SharedPreferences
     * instance. Overrides should call super so the chain still sees the change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(mAdditionalDelegate != null){
            mAdditionalDelegate.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }


}
