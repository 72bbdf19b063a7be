/*
 * Shows a mini candlestick chart in a market row and loads the historical price bars behind it.
 * onMarketAttach binds the shared chart object and its period caption, then calls ensureMiniChart.
 * ensureMiniChart either waits for layout, waits for a load already in progress, or requests bars.
 * Work that arrives before the chart view has a width is stored in runnables, and onSizeChange
 * replays it. Per-market loading flags and the chart cache live in the adapter's chart delegate,
 * which is also handed to the Controller as the receiver of results.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.view.View;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.ChartDelegate;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.MiniChartView;

public abstract class BaseMarketChartViewHolder<DataType, AdapterType extends BaseMarketAdapter>
        extends BaseMarketViewHolder<DataType, AdapterType>
        implements MiniChartView.OnSizeChangeListener {
    public static final String TAG = "BaseMarketChartViewHolder";

    /**
     * Taken from the adapter, so every row of the adapter sees the same loading flags and chart
     * cache, keyed by market id and secondary id.
     */
    private final ChartDelegate mDelegate;
    private final MiniChartPeriodHelper mPeriodHelper;

    /**
     * Work deferred while mChartWidth is 0. setMarket clears both runnables so a reused row never
     * replays work meant for its previous market.
     */
    private Runnable mPrepareRunnable;
    private Runnable mRequestRunnable;
    /**
     * Last positive width reported by the chart view. A value of 0 means the view is not laid out
     * yet, and both ensureMiniChart and requestHistoricalPrices then defer.
     */
    private int mChartWidth;

    public final MiniChartView ChartView;
    View Progress;

    public BaseMarketChartViewHolder(View itemView, AdapterType adapter) {
        super(itemView, adapter);

        mDelegate = (ChartDelegate) adapter.getDelegate(ChartDelegate.class);
        mPeriodHelper = MiniChartPeriodHelper.getInstance();

        ChartView = (MiniChartView) itemView.findViewById(R.id.minichartview);
        Progress = itemView.findViewById(com.dralevan.investforex.R.id.indicator);

        ChartView.setOnSizeChangeListener(this);
        ChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection state is refreshed before it is checked, so a tap while offline
                // changes neither the period nor the chart.
                RetrofitManager.INSTANCE.updateCurrentConnectionState();
                if (RetrofitManager.INSTANCE.isConnected()) {
                    // The next period index is computed before the cached chart is recycled; the
                    // new interval is then built from the period value at that index.
                    int newPeriodIndex = mPeriodHelper.nextFor(getMarketId(), getSecondaryId());

                    Progress.setVisibility(View.VISIBLE);
                    mDelegate.getChartHelper()
                            .recycle(getMarketId(), getSecondaryId());
                    mPeriodHelper.setMarketInterval(new PriceBarsInterval(mPeriodHelper.byIndex(newPeriodIndex).longValue()),
                            getMarketId(), getSecondaryId());
                }
            }
        });
    }


    @Override
    public void setMarket(ApiMarketInformationDTO dto) {
        super.setMarket(dto);

        // Pending runnables belong to the previous market, so they are dropped here.
        mPrepareRunnable = null;
        mRequestRunnable = null;
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO marketInformationDTO) {
        super.onMarketAttach(marketInformationDTO);

        ChartCandleStickMini wrapper = getChart();
        ChartView.setCaption(mPeriodHelper.byValue(mPeriodHelper.getMarketInterval(
                getMarketId(),
                getSecondaryId())
                .getIntervalMillisec()));

        ChartView.setChartCandleStick(wrapper);
        ChartView.setMarketId(getMarketId());
        ChartView.setPriceDecimalPlaces(getDecimalPlaces());

        // Passes false, so the chart is not redrawn on bind; only the progress state and any
        // needed request are settled.
        ensureMiniChart(false);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);

        ChartCandleStickMini wrapper = ChartView.getChartCandleStick();
        PriceBarsInterval interval = mPeriodHelper.getMarketInterval(getMarketId(), getSecondaryId());

        wrapper.setCurrentPrice(price);

        // Once data is loaded, a new price only updates the current candle. Before that, every
        // price tick retries the load.
        if (!wrapper.isDataLoaded) {
            ensureMiniChart(false);
        }
    }

    @Override
    public void onSizeChange(int newWidth, int height) {
        // Only a changed, positive width counts. A repeated width or a zero width from a collapsed
        // view replays nothing.
        if (newWidth != mChartWidth && newWidth > 0) {
            mChartWidth = newWidth;

            // mPrepareRunnable is not cleared here, so each later width change runs
            // ensureMiniChart again with the new width.
            if (mPrepareRunnable != null) {
                mPrepareRunnable.run();
            }

            if (mRequestRunnable != null) {
                // The stored request is discarded even when a load is already running, because
                // that load already covers the market.
                if (!mDelegate.isLoading(getMarketId(), getSecondaryId())) {
                    mRequestRunnable.run();
                }

                mRequestRunnable = null;
            }
        }
    }


    /**
     * Example: width known, data loaded, 20 candles held, the width needs 40, and the Controller
     * reports more history exists. A request is sent and isDataLoaded becomes false, so the
     * progress indicator stays visible until the new data arrives.
     */
    public void ensureMiniChart(boolean forceInvalidate) {
        // view may not yet be laid out
        if (mChartWidth == 0) {
            toggleProgressBar(true);
            mPrepareRunnable = new Runnable() {
                @Override
                public void run() {
                    ensureMiniChart(false);
                }
            };
            return;
        }

        if (mDelegate.isLoading(getMarketId(), getSecondaryId())) {
            toggleProgressBar(true);
            return;
        }

        ApiMarketInformationDTO marketInformation = getMarket();
        if (marketInformation == null) {
            return;
        }

        ChartCandleStickMini wrapper = ChartView.getChartCandleStick();
        PriceBarsInterval interval = mPeriodHelper.getMarketInterval(getMarketId(), getSecondaryId());

        if (wrapper.isDataLoaded) {

            final int refreshNumberOfBars = wrapper.getMiniChartNumberOfCandles(mChartWidth);
            final int candleCount = wrapper.getMarketData().getPriceCount();

            // need more data?
            if (candleCount > 1 && !Controller.getInstance()
                    .isAllHistoricalPriceData(ChartView.getMarketId(),
                            ChartView.getMarketInterval(),
                            refreshNumberOfBars) &&
                    candleCount < refreshNumberOfBars) {

                requestHistoricalPrices(interval);
                wrapper.isDataLoaded = false;
            }

        } else if (!mDelegate.isLoading(getMarketId(), getSecondaryId())) {
            requestHistoricalPrices(interval);
        } else {
            ChartView.setCaption(mPeriodHelper.byValue(interval.getIntervalMillisec()));
        }

        if (forceInvalidate) {
            ChartView.invalidate();
        }

        // Progress should be visible until chart data loaded
        toggleProgressBar(!wrapper.isDataLoaded);

    }

    private void toggleProgressBar(boolean visible) {
        // Progress should be visible until chart data loaded
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        // The visibility is written only when it differs, which avoids redundant view updates on
        // every bind or tick.
        if (visibility != Progress.getVisibility()) {
            Progress.setVisibility(visibility);
        }
    }

    /**
     * The steps run in order: refresh the connection, skip if a load is running, defer if there is
     * no width yet, then mark the market as loading before calling the Controller, so a second
     * call in the meantime stops at the loading check. The bar count sent is derived from the
     * current chart width.
     */
    public void requestHistoricalPrices(final PriceBarsInterval interval) {
        RetrofitManager.INSTANCE.updateCurrentConnectionState();
        if (RetrofitManager.INSTANCE.isConnected()) {

            if (mDelegate.isLoading(getMarketId(), getSecondaryId())) {
                return;
            }

            if (mChartWidth == 0) {
                mRequestRunnable = new Runnable() {
                    @Override
                    public void run() {
                        requestHistoricalPrices(interval);
                    }
                };
                return;
            }

            mDelegate.setLoading(getMarketId(), getSecondaryId(), true);
            ChartView.setCaption(mPeriodHelper.byValue(interval.getIntervalMillisec()));

            Controller.getInstance().requestHistoricalPrices(
                    new int[]{getMarketId()},
                    interval,
                    String.valueOf(ChartView.getChartCandleStick().getMiniChartNumberOfCandles(mChartWidth)),
                    mDelegate
            );
        }
    }

    public void onIntervalChanged(PriceBarsInterval interval) {
        // The progress indicator is shown at once, even if the request is then deferred or
        // skipped.
        Progress.setVisibility(View.VISIBLE);
        requestHistoricalPrices(interval);
    }


    public ChartCandleStickMini getChart() {
        return mDelegate.getChartHelper().getChart(getMarketId(), getSecondaryId());
    }

    public long getSecondaryId() {
        // By default the holder's own id is the secondary key that, together with the market id,
        // selects the chart, the period and the loading flag.
        return getId();
    }

}
