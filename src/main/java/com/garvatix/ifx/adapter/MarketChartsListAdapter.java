/*
 * Renders market rows that show buy and sell price buttons, high, low, spread and a candlestick
 * mini chart. One chart object per market is held in MiniChartHelper, which is fed by historical
 * bar updates and streaming prices, but only for markets still present in indexMap below getCount.
 * In a WatchListActivity, tapping a chart moves that market to its next period in
 * MiniChartPeriodHelper, discards its chart and shows the loading indicator until the new bars
 * arrive. The number of candles is worked out once when the adapter is built and is sent with
 * every historical price request. AppAnalyzer load timing starts on a chart tap and stops when
 * bars arrive.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.WatchListActivity;
import com.garvatix.ifx.activity.WatchListFragment;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.MiniChartView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.ifx.view.TicketPriceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketChartsListAdapter extends MarketListAdapter {

	/**
	 * 15 × 60 × 1000 = 900000 milliseconds.
	 */
	public static final long DEFAULT_CHART_INTERVAL = 15 * 60 * 1000;// 15 minutes
	/**
	 * Resource id read from index 1 of MarketsListStyledAttrs, or 0 when the theme does not set
	 * it. Every getView call reapplies it as the row background.
	 */
	protected final int selectorDrawable;

	private final ListSelectionHelper.IListSelectionHelperProvider mProvider;
	private final GridMarketStatusSelector selector;
	private final MiniChartHelper chartHelper;
	/**
	 * Set once in the constructor and sent as a string with each historical price request.
	 */
	private int minNumberOfCandles;
	/**
	 * Parallel to chartPeriodEntries: index i holds a period in milliseconds as a string, and the
	 * entry at the same index is its display name.
	 */
	private final String[] chartPeriodValues;
	private final String[] chartPeriodEntries;
	private final int defaultPeriodIndex;
	private final String TAG = this.getClass().getSimpleName();

	public MarketChartsListAdapter(ListSelectionHelper.IListSelectionHelperProvider provider, int marketRowId) {
		super(provider.getContext(), marketRowId);
		mProvider = provider;
		context = provider.getContext();
		chartPeriodValues = context.getResources().getStringArray(R.array.mini_chart_period_values);
		chartPeriodEntries = context.getResources().getStringArray(R.array.mini_chart_period_entries);
		defaultPeriodIndex = context.getResources().getInteger(R.integer.default_mini_chart_period_index);
		// The TypedArray is read before recycle because its values may not be used once it has
		// gone back to the pool.
		TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
		selectorDrawable = styledAttributes.getResourceId(1, 0);
		styledAttributes.recycle();
		selector = new GridMarketStatusSelector(context);
		chartHelper = new MiniChartHelper(context);
		// Must run after context is assigned, because it builds a MiniChartView from getContext().
		setMiniChartNumberOfCandles();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		StreamingPriceDTO bean = getItem(position);
		ViewsHolder holder;
		final View row;
		// The holder is stored as the row's tag so that reused rows can skip findViewById.
		if (convertView == null) {
			row = inflater.inflate(marketRowId, null);
			holder = new ViewsHolder();
			holder.view = row.findViewById(R.id.container);
			holder.arrow = (ImageView) row.findViewById(R.id.price_direction_arrow);
			holder.buy = (TicketPriceView) row.findViewById(R.id.buy_button);
			holder.sell = (TicketPriceView) row.findViewById(R.id.sell_button);
			holder.high = (TextView) row.findViewById(R.id.high_price);
			holder.low = (TextView) row.findViewById(R.id.low_price);
			holder.spread = (TextView) row.findViewById(R.id.spread_label);
			holder.title = (TextView) row.findViewById(R.id.market_name);
			holder.miniChart = (MiniChartView) row.findViewById(R.id.minichartview);
			holder.indicator = row.findViewById(com.dralevan.investforex.R.id.indicator);
			row.setTag(holder);
		} else {
			holder = (ViewsHolder) convertView.getTag();
			row = convertView;
		}
		holder.view.setBackgroundResource(selectorDrawable);

		ApiMarketInformationDTO marketInfo = getMarketInfo(bean.getMarketId());
		// Price zoom is turned on only for FX markets that are not option markets.
		boolean isFxMarket = Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo);
		holder.buy.setUseZoom(isFxMarket);
		holder.sell.setUseZoom(isFxMarket);

		holder.buy.setTitle(R.string.buy);
		holder.sell.setTitle(R.string.sell);

		holder.title.setText(bean.getMarketName());
		// A negative high or low counts as missing and shows as empty text; zero is still shown as
		// a price.
		holder.high.setText(bean.getHigh() >= 0 ? Common.roundPrice(bean.getHigh(), bean.getPriceDecimalPlaces()) : ""); //$NON-NLS-1$
		holder.low.setText(bean.getLow() >= 0 ? Common.roundPrice(bean.getLow(), bean.getPriceDecimalPlaces()) : ""); //$NON-NLS-1$
		holder.buy.setPriceDecimalPlaces(bean.getPriceDecimalPlaces());
		holder.sell.setPriceDecimalPlaces(bean.getPriceDecimalPlaces());
		holder.buy.setPrice(bean.getOffer());
		holder.sell.setPrice(bean.getBid());
		holder.spread.setText(Common.calculateSpread(marketInfo, bean));

		// The chart is looked up by market id, so its candles follow the market rather than the
		// recycled row.
		final ChartCandleStickMini chart = chartHelper.getChart(bean.getMarketId());

		holder.miniChart.setCaption(getCurrentChartPeriodName(bean));
		holder.miniChart.setChartCandleStick(chart);
		holder.miniChart.setVisibility(View.VISIBLE);
		// Hiding the indicator here brings back the chart that a chart tap hid.
		// updateHistoricalPrices calls notifyDataSetChanged, which reruns this code.
		if (holder.indicator != null) {
			holder.indicator.setVisibility(View.GONE);
		}
		// The latest streaming price is pushed into the chart so the newest candle matches the
		// price buttons.
		holder.miniChart.getChartCandleStick().setCurrentPrice(bean);
		holder.miniChart.setMarketId(bean.getMarketId());
		holder.miniChart.setPriceDecimalPlaces(bean.getPriceDecimalPlaces());

		// Switching the chart period is wired only when the adapter is hosted in a
		// WatchListActivity.
		if (getContext() instanceof WatchListActivity) {
			holder.miniChart.setOnClickListener(
					new OnChartClickListener(bean, holder.miniChart, holder.indicator)
			);
		}

		checkMiniChart(holder.miniChart, holder.view.findViewById(com.dralevan.investforex.R.id.indicator));

		// Forwards the tap to the activity's onListItemClick with the position captured at bind
		// time. Taps from other kinds of context are ignored.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context instanceof ThemeLanguageAwareListActivity) {
					ThemeLanguageAwareListActivity activity = ((ThemeLanguageAwareListActivity) context);
					activity.onListItemClick(activity.getListView(), row, position, getItemId(position));
				}
			}
		});

		// swallow clicks on the loading indicator
		if (holder.indicator != null) {
			holder.indicator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}

		// Styles the holder's arrow, name and price views from the market status and the direction
		// of each price.
		selector.applyMarketStatusStyle(
				holder,
				bean.getStatusSummary(),
				bean.getDirection(),
				bean.getBidDirection(),
				bean.getOfferDirection());

		// For normal markets, buy and sell are forwarded to mProvider, which must implement
		// OnSpreadButtonListener or the cast fails on click. For phone-only markets, both buttons
		// dial support and are enabled only if a support phone is set. Other statuses set no
		// listener here.
		if (bean.getStatusSummary() == Common.MARKET_STATUS_NORMAL /* online market state*/) {
			holder.sell.getButton().setOnClickListener(new OnSellClickListener(bean.getMarketId()));
			holder.buy.getButton().setOnClickListener(new OnBuyClickListener(bean.getMarketId()));
		}
		else if (Common.MARKET_STATUS_PHONE_ONLY == bean.getStatusSummary()) {
			holder.sell.getButton().setOnClickListener(new DialClickListener());
			holder.buy.getButton().setOnClickListener(new DialClickListener());
			holder.sell.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
			holder.buy.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
		}

		return row;
	}

	/**
	 * Called from onDestroy and renewMarketList.
	 */
	public void recycleCharts() {
		chartHelper.recycleCharts();
	}

	private void setMiniChartNumberOfCandles() {
		// A throwaway view is built only to ask its chart how many candles fit in
		// getMiniChartMinWidth().
		MiniChartView miniChartTemp = new MiniChartView(getContext());
		minNumberOfCandles = miniChartTemp.getChartCandleStick().getMiniChartNumberOfCandles(getMiniChartMinWidth());
	}

	public String getMiniChartNumberOfCandles() {
		return String.valueOf(minNumberOfCandles);
	}

	@Override
	public void updateHistoricalPrices(PriceBarDTO[] bars, PriceBarDTO partialBar, int marketId, PriceBarsInterval interval, String tag) {
		// Bars are ignored for markets that are not in indexMap or whose index is no longer below
		// getCount. Otherwise they are stored, the list redraws, and the mini-chart load timing
		// for that market and period is stopped.
		if (indexMap.containsKey(marketId) && indexMap.get(marketId) < this.getCount()) {
			chartHelper.updateHistoricalPrices(bars, partialBar, marketId, interval);
			notifyDataSetChanged();
			if (getMarketInfo(marketId) != null) {
				AppAnalyzer.stop(AppAnalyzer.getMiniChartPeriodKey(
						AppAnalyzer.KEY_MINI_CHART_LOAD,
						getMarketInfo(marketId).getName(),
						getPeriodNameByValue(interval.getIntervalMillisec())));
			}
		}
	}

	@Override
	public void marketUpdated(StreamingPriceDTO bean) {
		// A null update is dropped before the base class sees it. The chart is updated only for
		// markets still in range.
		if (bean == null) {
			return;
		}
		super.marketUpdated(bean);
		if (indexMap.containsKey(bean.getMarketId()) && indexMap.get(bean.getMarketId()) < this.getCount()) {
			chartHelper.marketUpdated(bean);
		}
	}

	@Override
	public void onDestroy() {
		recycleCharts();

	}

	@Override
	public void restoreMarketList(int[] marketIds, PriceBarsInterval priceBarsInterval, String tag, HistoricalPricesListener listener) {
		((ThemeLanguageAwareActivity) getContext()).getController().requestHistoricalPrices(marketIds, priceBarsInterval,
				getMiniChartNumberOfCandles(), tag, listener);
	}

	@Override
	public void renewMarketList(int[] marketIds, PriceBarsInterval priceBarsInterval, String tag, HistoricalPricesListener listener) {
		// All charts are discarded first, so candles from the old list are not shown while the new
		// bars load.
		recycleCharts();
		((ThemeLanguageAwareActivity) getContext()).getController().requestHistoricalPrices(marketIds, priceBarsInterval,
				getMiniChartNumberOfCandles(), tag, listener);
	}

	/**
	 * The market id is passed as both key arguments. The index after the current one becomes a
	 * PriceBarsInterval through byIndex and is stored for the market, and getCurrentChartPeriod
	 * reads it back from there.
	 */
	protected void setNextPeriodIndex(StreamingPriceDTO bean) {
		MiniChartPeriodHelper periodHelper = MiniChartPeriodHelper.getInstance();
		long marketId = bean.getMarketId();
		int next = periodHelper.nextFor(marketId, marketId);
		PriceBarsInterval marketInterval = new PriceBarsInterval(periodHelper.byIndex(next));
		periodHelper.setMarketInterval(marketInterval, marketId, marketId);
	}

	private String getCurrentChartPeriodName(StreamingPriceDTO bean) {
		return MiniChartPeriodHelper.getInstance().byValue(getCurrentChartPeriod(bean));
	}

	@SuppressWarnings("unused")
	private int getPeriodIndexByValue(String value) {
		if (chartPeriodValues != null) {
			for (int i = 0, length = chartPeriodValues.length; i < length; i++) {
				if (chartPeriodValues[i].equals(value)) {
					return i;
				}
			}
		}

		return defaultPeriodIndex;
	}

	/**
	 * Sets the caption to the period just chosen. When the provider is a WatchListFragment it also
	 * starts the load timing that updateHistoricalPrices stops.
	 */
	private void requestHistoricalPrices(long chartPeriod, MiniChartView miniChartView, StreamingPriceDTO bean) {
		miniChartView.setCaption(getCurrentChartPeriodName(bean));
		if(mProvider instanceof WatchListFragment)
			AppAnalyzer.start(AppAnalyzer.getMiniChartPeriodKey(AppAnalyzer.KEY_MINI_CHART_LOAD,bean.getMarketName(), getPeriodNameByValue(chartPeriod)));

	}

	protected long getCurrentChartPeriod(StreamingPriceDTO bean) {
		MiniChartPeriodHelper periodHelper = MiniChartPeriodHelper.getInstance();
		PriceBarsInterval marketInterval = periodHelper.getMarketInterval(bean.getMarketId(), bean.getMarketId());

		return marketInterval.getIntervalMillisec();
	}

	/**
	 * Linear search through the parallel arrays. Long.valueOf(...) == value unboxes, so the
	 * numbers are compared, not the objects. With no match the raw number is returned, so 900000
	 * becomes "900000". An entry that is not a number throws NumberFormatException.
	 */
	private String getPeriodNameByValue(long value) {
		if (chartPeriodEntries != null && chartPeriodValues != null) {
			for (int i = 0, length = chartPeriodValues.length; i < length; i++) {
				if (Long.valueOf(chartPeriodValues[i]) == value) {
					return chartPeriodEntries[i];
				}
			}
		}
		return String.valueOf(value);

	}

	private class OnChartClickListener implements View.OnClickListener {

		private final StreamingPriceDTO bean;
		private final MiniChartView miniChart;
		private final View indicator;

		public OnChartClickListener(StreamingPriceDTO bean, MiniChartView miniChart, View indicator) {
			this.bean = bean;
			this.miniChart = miniChart;
			this.indicator = indicator;
		}

		@Override
		public void onClick(View v) {
			// The period must advance first, because getCurrentChartPeriod below reads the new
			// value. The market's chart is then discarded so candles from the old period are not
			// drawn.
			setNextPeriodIndex(bean);
			if (indicator != null) {
				indicator.setVisibility(View.VISIBLE);
				miniChart.setVisibility(View.GONE);
			}
			else {
				miniChart.setVisibility(View.GONE);
				miniChart.setVisibility(View.VISIBLE);
			}
			chartHelper.recycleChart(bean.getMarketId());
			requestHistoricalPrices(getCurrentChartPeriod(bean), miniChart, bean);
		}
	}

	/**
	 * Exposes the row's views to the status selector through the base holder. Sell is the main
	 * price view and buy the additional one.
	 */
	private class ViewsHolder extends BaseMarketViewHolder {
		public View view;
		ImageView arrow;
		TicketPriceView buy;
		TicketPriceView sell;
		TextView high;
		TextView low;
		TextView spread;
		MiniChartView miniChart;
		View indicator;
		TextView title;
		private List<IView> actives = null;

		@Override
		public IImageView getMarketStatusIconView() {
			return new ImageViewWrapper(arrow);
		}

		@Override
		public ITextView getMarketNameView() {
			return new TextViewWrapper(title);
		}

		@Override
		public ITextView getPriceView() {
			return sell;
		}

		@Override
		public ITextView getAdditionalPriceView() {
			return buy;
		}

		@Override
		public List<IView> getActiveElements() {
			// Built on first use and then reused for the life of the holder.
			if (actives == null) {
				actives = new ArrayList<IView>(2);
				actives.add(sell);
				actives.add(buy);
				// immutable list for safety
				actives = Collections.unmodifiableList(actives);
			}

			return actives;
		}
	}

	/**
	 * Holds only the market id; the click is passed to mProvider cast to OnSpreadButtonListener.
	 */
	private class OnSellClickListener implements View.OnClickListener {
		private final int marketId;

		private OnSellClickListener(int marketId) {
			this.marketId = marketId;
		}

		public void onClick(View v) {
			((OnSpreadButtonListener) mProvider).onSellClick(v, marketId);
		}
	}

	private class OnBuyClickListener implements View.OnClickListener {
		private final int marketId;

		private OnBuyClickListener(int marketId) {
			this.marketId = marketId;

		}

		public void onClick(View v) {
			((OnSpreadButtonListener) mProvider).onBuyClick(v, marketId);
		}
	}

	class DialClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Context context = getContext();
			// With no context the tap does nothing.
			if (context != null) {
				ActivityHelper.requestCustomerServiceDialing(context);
			}
		}
	}

	@Override
	public void changeChartType() {
		// Applies the controller's current mini-chart type to the held charts, then redraws so
		// visible rows pick it up.
		chartHelper.changeChartType(Controller.getInstance().getMiniChartType());
		notifyDataSetChanged();
	}

}
