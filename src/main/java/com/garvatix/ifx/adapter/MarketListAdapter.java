/*
 * Base adapter for a list of streaming market prices, where each row is a StreamingPriceDTO keyed
 * by its market id. It keeps rows in step with incoming data through indexMap (market id to row
 * position) and infoMap (market info per id). applyMarketInfo and updatePrices copy new values
 * onto the row object found through indexMap, and sort rebuilds that map after reordering so later
 * lookups stay valid. checkMiniChart asks Controller for more historical bars when a loaded mini
 * chart holds fewer candles than its width can show. Subclasses supply the lifecycle and list
 * renewal methods and the change field setup.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.view.MiniChartView;

import java.util.List;

/**
 * Abstract list adapter whose row ids are market ids, so positions and ids are linked through
 * indexMap.
 */
public abstract class MarketListAdapter extends ChangeFieldAdapter<StreamingPriceDTO>  {

    protected final LayoutInflater inflater;
    final int marketRowId;
    /**
     * Indicates if market list must be sorted after new market info will be obtained
     */
    private boolean needSort = false;

    /**
     * Passes R.id.market_name to the parent as the row's text view id and keeps an inflater for
     * subclasses to build rows in getView.
     */
    public MarketListAdapter(Context context, int marketRowId) {
        super(context, marketRowId, R.id.market_name);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.marketRowId = marketRowId;
    }

    /**
     * Returns a new array of the current items in row order; its length is getCount(), so an empty
     * adapter gives an empty array.
     */
    public StreamingPriceDTO[] getItems() {
        StreamingPriceDTO[] result = new StreamingPriceDTO[getCount()];
        for (int i = 0; i < getCount(); i++) {
            StreamingPriceDTO item = getItem(i);
            result[i] = item;
        }
        return result;
    }

    /**
     * Requests more history only when all of these hold: the chart has data, the context is a
     * HistoricalPricesListener, the chart has more than one bar, Controller does not report the
     * full amount, and the chart has fewer bars than fit. For example, if the width fits 30
     * candles and the chart has 12 bars, it requests "30" bars for that market and interval.
     */
    protected void checkMiniChart(MiniChartView miniChartView, View indicatorView) {
        ChartCandleStickMini chart = miniChartView.getChartCandleStick();
        Context context = getContext();
        if (chart.isDataLoaded) {
            int numOfCandles = chart.getMiniChartNumberOfCandles(miniChartView.getWidth());

            int chartDataCount = chart.getMarketData().getPriceCount();
            if ((context instanceof HistoricalPricesListener)
                    && chartDataCount > 1
                    && !Controller.getInstance()
                            .isAllHistoricalPriceData(
                                    miniChartView.getMarketId(),
                                    miniChartView.getMarketInterval(),
                                            numOfCandles) && chartDataCount < numOfCandles) {
                Controller.getInstance().requestHistoricalPrices(
                                new int[] { miniChartView.getMarketId() },
                        miniChartView.getMarketInterval(), String.valueOf(numOfCandles), (HistoricalPricesListener) context);
                // Marks the chart as waiting for data, so the loading indicator below becomes
                // visible.
                chart.isDataLoaded = false;
            }

        }

        if (indicatorView != null) {
            // The indicator is shown whenever chart data is not loaded, whether or not a request
            // was made here.
            indicatorView.setVisibility(chart.isDataLoaded ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Screen width in pixels minus the width of the price cells. For example, a 1080 px screen
     * with 360 px price cells gives 720; a cell wider than the screen gives a negative result.
     */
    public int getMiniChartMinWidth() {
        int widthSum;
        Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        d.getMetrics(dm);
        int screenWidth = dm.widthPixels;

        widthSum = getContext().getResources().getDimensionPixelSize(R.dimen.market_ticket_cell_prices);
        widthSum = screenWidth - widthSum;

        return widthSum;
    }

    /**
     * Does nothing at this level; an adapter that draws mini charts can override it to take the
     * fetched bars.
     */
    public void updateHistoricalPrices(PriceBarDTO[] recentPrices, PriceBarDTO latestBar, int marketId, PriceBarsInterval interval,
            String count) {
    }

    public abstract void onDestroy();

    public abstract void renewMarketList(int[] marketIdsAll, PriceBarsInterval interval, String count, HistoricalPricesListener listener);

    public abstract void restoreMarketList(int[] marketIdsAll, PriceBarsInterval interval, String count, HistoricalPricesListener listener);

    /**
     * Get Item ID
     *
     * @param position position of market in list
     */
    @Override
    public long getItemId( int position ) {
        // The market id doubles as a stable row id.
        return ( getItem( position ).getMarketId() );
    }

    /**
     * Get Market ID
     *
     * @param position position of market in list
     */
    @Override
    public int getMarketId( int position ) {
        // Narrowing back to int loses nothing, because the id came from the int getMarketId.
        return ( (int) getItemId( position ) );
    }

    /**
     * Get Item ID
     *
     * @param item item to get id of
     */
    @Override
    public long getItemId( StreamingPriceDTO item ) {
        return ( item.getMarketId() );
    }

    /**
     * Apply Market info to particular market
     *
     * @param marketInfoDTO MarketInfoDTO Api bean
     * @param item          item to apply market info to
     */
    @Override
    protected void applyMarketInfo( ApiMarketInformationDTO marketInfoDTO, StreamingPriceDTO item ) {
        int marketId = item.getMarketId();
        // The position must also be below getCount(), because indexMap can still hold positions
        // from a longer list.
        if ( indexMap.containsKey( marketId ) && indexMap.get( marketId ) < getCount() ) {
            // Swaps the argument for the adapter's own row object, so the displayed item gets the
            // new name and decimal places.
            item = getItem( indexMap.get( marketId ) );
            item.setMarketName( marketInfoDTO.getName() );
            item.setShortName( marketInfoDTO.getMobileShortName() );
            // Integer.parseInt throws NumberFormatException if the decimal places text is not a
            // number.
            item.setPriceDecimalPlaces( Integer.parseInt( marketInfoDTO.getPriceDecimalPlaces() ) );
        }
    }

    /**
     * Add Array of MarketInfoDTO beans to adapter
     *
     * @param marketInfoDTOs MarketInfoDTO Api bean
     */
    @Override
    public boolean addMarketInfo( final ApiMarketInformationDTO[] marketInfoDTOs ) {
        // The parent's result is ignored; this method always reports true.
        super.addMarketInfo(marketInfoDTOs);
        // Sorts only once the number of market info entries equals the number of rows.
        if (needSort && getCount() == infoMap.size()) {
            sort();
        }
        return true;
    }

    /**
     * Reorders rows with MarketComparator and then remaps every market id to its new position
     * under the indexMap lock. Without this, updates would land on the wrong row. For example,
     * rows [7, 3] sorted to [3, 7] give the map 3→0, 7→1.
     */
    public void sort() {
        super.sort(new MarketComparator(this));
        synchronized (indexMap) {
            indexMap.clear();
            for (int i = 0; i < getCount(); i++) {
                indexMap.put(getItem(i).getMarketId(), i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Apply stream bean to item of adapter
     *
     * @param streamingPriceDTO bean to get updated values from
     */
    @Override
    public void marketUpdated( final StreamingPriceDTO streamingPriceDTO ) {
        // Updates for ids that are not in the list, or whose mapped position is out of range, are
        // dropped.
        if ( indexMap.containsKey( streamingPriceDTO.getMarketId() ) && ( indexMap.get( streamingPriceDTO.getMarketId() ) < getCount() ) ) {
            updatePrices( streamingPriceDTO );
            // Each accepted update refreshes the list once, so the list overload refreshes once
            // per element.
            notifyDataSetChanged();
        }
    }

    /**
     * Applies each update in order through the single-item method.
     */
    public void marketUpdated( List<StreamingPriceDTO> streamingPriceDTOs ) {
        for (int f = 0; f < streamingPriceDTOs.size(); f++) {
            marketUpdated(streamingPriceDTOs.get( f ));
        }
    }

    protected void updatePrices( StreamingPriceDTO streamingPriceDTO ) {
        // Callers must first confirm that indexMap holds this market id, as marketUpdated does;
        // otherwise the unboxed lookup fails.
        StreamingPriceDTO item = getItem( indexMap.get( streamingPriceDTO.getMarketId() ) );
        item.setOffer( streamingPriceDTO.getOffer() );
        item.setBid( streamingPriceDTO.getBid() );

        item.setHigh( streamingPriceDTO.getHigh() );
        item.setLow( streamingPriceDTO.getLow() );
        item.setChange( streamingPriceDTO.getChange() );
        item.setPrice(streamingPriceDTO.getPrice());

        // Decimal places from stored market info take precedence; without an entry, the row keeps
        // its current value.
        if ( infoMap.containsKey( streamingPriceDTO.getMarketId() ) ) {
            item.setPriceDecimalPlaces( Integer.parseInt( infoMap.get(streamingPriceDTO.getMarketId()).getPriceDecimalPlaces() ) );
        }
        item.setDirection( streamingPriceDTO.getDirection() );
        item.setOfferDirection( streamingPriceDTO.getOfferDirection() );
        item.setBidDirection( streamingPriceDTO.getBidDirection() );
        item.setStatusSummary( streamingPriceDTO.getStatusSummary() );
        item.setDelta( streamingPriceDTO.getDelta() );
        item.setImpliedVolatility( streamingPriceDTO.getImpliedVolatility() );
        item.setTickDate( streamingPriceDTO.getTickDate() );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the mini chart type preference triggers a chart type change, and that change is a
        // no-op unless a subclass overrides it.
        if (key.equals("mini_chart_type_preference")) {
            changeChartType();
        }
    }

    public void changeChartType() {

    }

    /**
     * No change field holder at this level; MarketPlainListAdapter supplies one.
     */
    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return null;
    }

    /**
     * No preference key at this level; MarketPlainListAdapter supplies one.
     */
    @Override
    protected String getChangeFieldKey() {
        return null;
    }
}
