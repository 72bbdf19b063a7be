/*
 * Drives mini price charts inside a recycler list. On attach it registers for historical price
 * callbacks and interval changes, then starts a timer whose tick asks every holder to request bars
 * at that holder's own interval. Incoming bars are matched against the in-flight keys in
 * mLoadingStates and handed to the shared MiniChartsHolder, and the holders for that market then
 * ensure their charts. The timer's period follows the shortest interval among current holders and
 * is recomputed on bind and after each update. onDetach undoes onAttach and must come after it,
 * because the timer is only created there.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoricalPricesTimerHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketChartViewHolder;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartsHolder;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.HistoricalPriceValue;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ChartDelegate<DataType, VH extends BaseMarketChartViewHolder, AdapterType extends BaseMarketAdapter> extends BaseDelegate<DataType, VH, AdapterType> implements HistoricalPricesListener, MiniChartPeriodHelper.OnMarketIntervalChangeListener {

    public static final String TAG = ChartDelegate.class.getSimpleName();

    /**
     * One main-thread Handler shared by every instance and returned from getHandler.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Keys (market id, secondary id) of charts with a load in flight. The array starts empty, is
     * replaced by a new array on every change instead of being edited in place, and is cleared
     * wholesale by onError and handleException.
     */
    private Pair<Long, Long>[] mLoadingStates = new Pair[0];

    private HistoricalPricesTimerHelper mHistoricalTimer;

    /**
     * Key of the holder with the shortest interval, as chosen by ensureMinVisibleInterval. Only a
     * finished load for this key feeds the timer.
     */
    private Pair mMinIntervalKey;

    private final MiniChartPeriodHelper mPeriodHelper =
            MiniChartPeriodHelper.getInstance();

    /**
     * Field initializers run after the super constructor has stored the context, so getContext()
     * inside createMiniChartHelper already returns it.
     */
    private final MiniChartsHolder mChartHelper =
            createMiniChartHelper();

    private final int mBackgroundResource;

    public ChartDelegate(Context context, AdapterType adapter) {
        super(context, adapter);
        TypedArray ta = getContext().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        // Resource id at index 1 of the styleable, or 0 when the theme sets none.
        mBackgroundResource = ta.getResourceId(1, 0);
        ta.recycle();
    }

    @Override
    public void onAttach() {
        super.onAttach();

        Controller.getInstance().addHistoricalPricesListener(this);

        mPeriodHelper.addOnMarketIntervalChangeListener(this);

        // A fresh timer is built on each attach. It starts at the helper's default interval until
        // ensureMinVisibleInterval narrows it.
        mHistoricalTimer = new HistoricalPricesTimerHelper(new PriceBarsInterval(mPeriodHelper.getDefaultInterval()));
        mHistoricalTimer.setRequestHistoricalPricesListener(new HistoricalPricesTimerHelper.IRequestHistoricalPricesListener() {
            @Override
            public void requestHistoricalPrices() {
                ArrayList<VH> holders = getAdapter().getHolders();
                for (VH holder : holders) {
                    PriceBarsInterval miniChartInterval = mPeriodHelper.getMarketInterval(holder.getMarketId(), holder.getSecondaryId());
                    holder.requestHistoricalPrices(miniChartInterval);
                }
            }
        });
        //start historical price timer for updating mini charts
        mHistoricalTimer.restartTimer();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Controller.getInstance().removeHistoricalPricesListener(this);

        mPeriodHelper.removeOnMarketIntervalChangeListener(this);

        mChartHelper.recycle();

        mHistoricalTimer.setRequestHistoricalPricesListener(null);
        mHistoricalTimer.cancelTask();

    }

    @Override
    public void onHolderBind(VH chartHolder, DataType data, int position, int type) {
        super.onHolderBind(chartHolder, data, position, type);
        // Binding can change which holders exist, so the timer interval is recomputed on every
        // bind.
        ensureMinVisibleInterval();
    }

    @Override
    public void updateHistoricalPrices(PriceBarDTO[] priceBars, PriceBarDTO partialBar, int marketId, PriceBarsInterval interval, String priceType) {
        updateHistoricalPrices(priceBars, partialBar, marketId, interval, priceType, false);
    }

    @Override
    public void updateHistoricalPrices(List<HistoricalPriceValue> cachedMarketValues) {

        // A null list counts as empty. Each cached value goes through the same path as a live
        // update and carries its reused flag.
        int length = cachedMarketValues == null ? 0 : cachedMarketValues.size();
        for (int i = 0; i < length; i++) {
            HistoricalPriceValue v = cachedMarketValues.get(i);
            updateHistoricalPrices(v.getPriceBars(), v.getPartialBar(), v.getMarketId(), v.getInterval(), v.getPriceType(), v.isReused());
        }

    }

    public void updateHistoricalPrices(PriceBarDTO[] priceBars, PriceBarDTO partialBar, int marketId, PriceBarsInterval interval, String priceType, boolean isReused) {

        // Updates for markets the adapter does not hold are dropped, and any loading keys for them
        // stay in place.
        if(!((BaseMarketAdapter)getAdapter()).haveMarketId(marketId)) {
            return;
        }

        List<Pair<Long, Long>> loadingEnded = new ArrayList<>();
        // Keys match on market id only, so every secondary id of that market stops loading. The
        // for-each reads mLoadingStates once, so setLoading swapping in a new array during the
        // loop does not disturb the iteration.
        for (Pair l : mLoadingStates) {

            if ((long) l.first != marketId) {
                continue;
            }

            setLoading(l, false);

            onChartUpdate(priceBars, partialBar, l, interval);

            loadingEnded.add(l);

        }

        ArrayList<VH> holders = ((BaseMarketAdapter)getAdapter()).holdersForMarketId(marketId);
        // Every holder showing this market is asked to ensure its mini chart, whether or not a
        // load was pending for it.
        for(VH holder : holders) {
            holder.ensureMiniChart(true);
        }

        ensureMinVisibleInterval();

        // Only a load for the shortest-interval key reports to the timer, so one response drives
        // its schedule. Loads for other keys leave the timer alone.
        if(loadingEnded.contains(mMinIntervalKey)) {
            mHistoricalTimer.onUpdateHistoricalPrices(partialBar, isReused);
        }
    }

    private void onChartUpdate(PriceBarDTO[] pbs, PriceBarDTO partial, Pair<Long, Long> key, PriceBarsInterval interval) {
        mChartHelper.updateHistoricalPrices(pbs, partial, key, interval);
    }

    /**
     * Scans current holders for the smallest interval in milliseconds, and on a tie the first
     * holder wins. For example, holders at 60000 ms and 300000 ms put the 60000 ms holder's key in
     * mMinIntervalKey and set the timer to 60000 ms. With no holders, or before onAttach, nothing
     * changes.
     */
    public void ensureMinVisibleInterval() {
        PriceBarsInterval minInterval = null;
        Pair minKey = null;
        ArrayList<VH> holders = getAdapter().getHolders();
        for(VH holder : holders) {

            Pair k = Pair.create(holder.getMarketId(), holder.getSecondaryId());
            PriceBarsInterval interval = mPeriodHelper.getMarketInterval(k);

            if(minInterval == null || minInterval.getIntervalMillisec() > interval.getIntervalMillisec()) {

                minKey = k;
                minInterval = interval;
            }

        }

        if(minInterval != null && minKey != null && mHistoricalTimer != null) {
            mMinIntervalKey = minKey;
            mHistoricalTimer.setInterval(minInterval);
        }
    }


    public void setLoading(long marketId, long secondaryId, boolean loading) {
        setLoading(Pair.create(marketId, secondaryId), loading);
    }

    /**
     * Starting a load appends the tag even if it is already present, so a duplicate needs two
     * stops. Stopping removes the index found by Common.indexOf and ignores a tag it does not
     * find. For example, stopping B in [A,B,C] copies A and then C, giving [A,C].
     */
    public void setLoading(Pair tag, boolean loading) {

        Pair<Long, Long>[] loadingStates = this.mLoadingStates;
        int length = loadingStates.length;

        if (loading) {
            Pair<Long, Long>[] marketIdTmp = new Pair[length + 1];
            System.arraycopy(loadingStates, 0, marketIdTmp, 0, length);
            marketIdTmp[length] = tag;
            mLoadingStates = marketIdTmp;
        } else {
            int idx = Common.indexOf(loadingStates, tag);
            if (idx != -1) {

                Pair<Long, Long>[] marketIdTmp = new Pair[length - 1];
                System.arraycopy(mLoadingStates, 0, marketIdTmp, 0, idx);
                System.arraycopy(mLoadingStates, idx + 1, marketIdTmp, idx, length - idx - 1);
                mLoadingStates = marketIdTmp;

            }
        }
    }

    public boolean isLoading(long marketId, long secondaryId) {
        return Common.contains(mLoadingStates, Pair.create(marketId, secondaryId), false);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public MiniChartsHolder getChartHelper() {
        return mChartHelper;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A chart-type change swaps the type in the shared helper, and postInvalidate lets each
        // chart view redraw on the UI thread. Every key, this one included, still goes to super.
        if(key.equals("mini_chart_type_preference")) {
            getChartHelper().changeChartType(Controller.getInstance().getMiniChartType());

            ArrayList<VH> holders = getAdapter().getHolders();
            for(VH holder : holders) {
                holder.ChartView.postInvalidate();
            }
        }
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    private MiniChartsHolder createMiniChartHelper() {
        return new MiniChartsHolder(getContext());
    }

    @Override
    public void onError(Throwable throwable) {
        mLoadingStates = new Pair[0];
    }

    @Override
    public void handleException(ApiException ex, byte errorCodeDetail) {
        mLoadingStates = new Pair[0];
    }

    /**
     * Only holders matching both ids, whose chart already has data with a period, are checked.
     * Those whose period differs from the new interval are told to change, and the rest are left
     * alone.
     */
    @Override
    public void onMarketIntervalChangeListener(long marketId, long secondaryId, PriceBarsInterval interval) {

        ArrayList<VH> holders = getAdapter().getHolders();
        for(VH holder : holders) {

            if (holder.getMarketId() != marketId || holder.getSecondaryId() != secondaryId) {
                continue;
            }

            ChartCandleStickMini chart = holder.ChartView.getChartCandleStick();
            if(chart == null || chart.getMarketData() == null || chart.getMarketData().getPeriod() == null) {
                continue;
            }

            //chart interval changed - should reload/redraw chart
            if(chart.getMarketData().getPeriod().getIntervalMillisec() != interval.getIntervalMillisec()) {
                holder.onIntervalChanged(interval);
            }

        }
    }

    public int getBackgroundResource(){
        return mBackgroundResource;
    }

    /**
     * Empty, so this delegate shows no latency warning and ignores the log-in callback below.
     */
    @Override
    public void showLatencyWarning() {

    }

    @Override
    public void logIn(int schemaId, String message) {

    }
}
