/*
 * Builds the list cells for open positions, each showing the market name, current and open prices,
 * unrealised P&L, buy/sell direction, quantity and a candlestick mini chart. getView fills a
 * recycled cell from the adapter's position bean and the market info, and picks the chart from
 * chartHelper by a key shared with updatePositionsForCharts. Tapping a chart cycles the bean's
 * period index through the configured periods and asks the Controller for history, with the
 * hosting Activity as the HistoricalPricesListener. checkMiniChart also asks for more history when
 * a loaded chart holds fewer prices than its width can show.
 */
package com.garvatix.ifx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.MiniChartView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;

/**
 * A class for holding all the grid handling logic for the PositionAdapter
 */
class PositionAdapterGridHelper extends PositionAdapterHelper {

	/**
	 * Fallback chart interval of 15 minutes in milliseconds (900000), used when the current period
	 * value cannot be resolved or parsed.
	 */
	private static final long DEFAULT_CHART_INTERVAL = 15 * 60 * 1000L;

	/**
	 * Taken from the runtime class, so subclasses log under their own name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Parallel arrays: chartPeriodValues holds interval strings in milliseconds and
	 * chartPeriodEntries holds their display names at the same indexes.
	 */
	private final String[] chartPeriodValues;
	private final String[] chartPeriodEntries;
	private final int defaultPeriodIndex;

	private final int selectorDrawable;
	private final int valueUpColor;
	private final int valueDownColor;

	final GridMarketStatusSelector selector;
	final PositionsMiniChartHelper chartHelper;
	private int minNumberOfCandles;

	public PositionAdapterGridHelper(Context context) {
		super(context);
        chartPeriodValues = context.getResources().getStringArray(R.array.mini_chart_period_values);
        chartPeriodEntries = context.getResources().getStringArray(R.array.mini_chart_period_entries);
        defaultPeriodIndex = context.getResources().getInteger(R.integer.default_mini_chart_period_index);
		// get attributes
		TypedArray attrs = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
		// Index 1 of MarketsListStyledAttrs is read as the cell background resource; 0 means none
		// is set.
		this.selectorDrawable = attrs.getResourceId(1, 0);
		attrs.recycle();

        TypedArray attrsTS = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Indices 35 and 32 of TradeStyledAttrs give the buy and sell text colours, with black
        // when the theme does not define them.
        this.valueUpColor = attrsTS.getColor(35, Color.BLACK);
        this.valueDownColor = attrsTS.getColor(32, Color.BLACK);
        attrsTS.recycle();

		this.selector = new PlaneMarketStatusSelector(context);
        this.chartHelper = new PositionsMiniChartHelper(context, false);

        // Runs last because it needs context from the superclass and builds a throwaway
        // MiniChartView to measure candles.
        setMiniChartNumberOfCandles();

	}

	public View getView(final int position, final ListSelectionHelper listSelectionHelper, View convertView,
			boolean tradeEnabled) {
		final ViewHolder holder;
		// Standard holder pattern: views are looked up once per inflated cell and cached in the
		// tag, so recycled cells skip findViewById.
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.section_position_ticket_cell, null);
			holder = new ViewHolder();
			holder.container = convertView.findViewById(R.id.container);
			holder.arrow = (ImageView) convertView.findViewById(R.id.price_direction_arrow);
			holder.title = (TextView) convertView.findViewById(R.id.market_name);
			holder.currentPrice = (FlatPriceView) convertView.findViewById(R.id.ticket_current_price);
			holder.direction = (TextView) convertView.findViewById(R.id.ticket_direction);
			holder.pnl = (FlatPriceView) convertView.findViewById(R.id.ticket_pnl);
			holder.openPrice = (FlatPriceView) convertView.findViewById(R.id.ticket_open_price);
			holder.quantity = (TextView) convertView.findViewById(R.id.ticket_quantity);
            holder.miniChart = (MiniChartView) convertView.findViewById(R.id.minichartview);
            holder.indicator = convertView.findViewById(com.dralevan.investforex.R.id.indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setBackgroundResource(selectorDrawable);

		// Check position info
        final OpenPositionsAdapterDTO bean = adapter.getItem(position);
        ApiMarketInformationDTO marketInfo = adapter.getMarketInfo(bean.getMarketId());
		// Amalgamated positions share one chart per market; others get one chart per order.
		// updatePositionsForCharts uses the same key, so order markers land on the chart shown
		// here.
		final ChartCandleStickMini chart = chartHelper.getChart(bean.isAmalgamated() ? bean.getMarketId() : bean
                .getOrderId(), bean.getMarketId());
        // An interval of 0 means the chart has no period yet. Otherwise the interval, e.g. 900000,
        // is turned into a string and matched against chartPeriodValues to restore the period the
        // user picked.
        if (chart.getMarketData().getPeriod().getIntervalMillisec() == 0) {
            bean.setCurrentPeriodIndex(defaultPeriodIndex);
        } else {
            bean.setCurrentPeriodIndex(
                    getPeriodIndexByValue("" + chart.getMarketData().getPeriod().getIntervalMillisec()));
        }
        if (bean.getCurrentPeriodIndex() == -1) bean.setCurrentPeriodIndex(defaultPeriodIndex);
		holder.miniChart.setCaption(getCurrentChartPeriodName(bean));
        holder.miniChart.setChartCandleStick(chart, false);
		holder.miniChart.setVisibility(View.VISIBLE);
		holder.indicator.setVisibility(View.GONE);
		holder.miniChart.getChartCandleStick().setCurrentPrice(bean.getCurrentPrice());
		holder.miniChart.setMarketId(bean.getMarketId());
		holder.miniChart.setPriceDecimalPlaces(bean.getPriceDecimalPlaces());
		holder.miniChart.setOnClickListener(new OnChartClickListener(bean, holder.miniChart,
                convertView.findViewById(com.dralevan.investforex.R.id.indicator)));
		// May start a history request and show the loading indicator when the chart cannot fill
		// its width.
		checkMiniChart(holder.miniChart, holder.container.findViewById(com.dralevan.investforex.R.id.indicator));

		if (marketInfo != null) {
			holder.title.setText(marketInfo.getName());
			// Zoomed price display is enabled only for FX markets that are not option markets.
			boolean useZoom = Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo);
			holder.currentPrice.setUseZoom(useZoom);
			holder.openPrice.setUseZoom(useZoom);
		} else {
			holder.title.setText("");
		}

		Common.applyPriceToView(bean.getCurrentPrice(), holder.currentPrice, bean.getPriceDecimalPlaces());
		Common.applyPriceToView(bean.getPriceDouble(), holder.openPrice, bean.getPriceDecimalPlaces());

		Common.PnLInfo pnlInfo = Common.calculatePnL(bean, marketInfo);
		int pnlArrowStatus = -1;
		String priceCurrency = "";
		if (!pnlInfo.Empty) {
			// P&L below 0.00001, including zero and tiny positives, is styled as down (-1);
			// anything larger is up (1).
			pnlArrowStatus = (pnlInfo.PnL < 0.00001) ? -1 : 1;
			priceCurrency = context.getString(R.string.un_p_and_l);

			String s = " " + priceCurrency + "  " + pnlInfo.PnlCurrency + " " + Common.formatMoney(pnlInfo.PnL) + " ";
			StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
			SpannableStringBuilder sb = new SpannableStringBuilder(s);
            // Bold starts one past the label length, i.e. just after the leading space and the
            // label. With a 3-character label, s = " XXX  CCY 12.50 " and bold runs from index 4
            // to the end, covering the currency and amount.
            sb.setSpan(b, priceCurrency.length() + 1, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			holder.pnl.setText(sb);
		} else {
			holder.pnl.setText("");
		}
		// Any direction other than the exact string "buy" is shown as sell.
		if (bean.getDirection().equals("buy")) {
			holder.direction.setText(R.string.buy);
            holder.direction.setTextColor(valueUpColor);
		} else {
			holder.direction.setText(R.string.sell);
            holder.direction.setTextColor(valueDownColor);
		}

		holder.quantity.setText(Common.decimalFormat(bean.getQuantity()));

		convertView.setClickable(true);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press opens the re-trade dialog; returning true consumes the event so no
				// click follows.
				adapter.openReTradeDialog((ThemeLanguageAwareActivity) context, bean);
				return true;
			}
		});
		convertView.setOnTouchListener(listSelectionHelper.getOnTouchListener());
		holder.indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		selector.applyMarketStatusStyle(holder, bean.getMarketStatusSummary(), bean.getArrowDirection(),
				bean.getPriceDirection(), 0, pnlArrowStatus, 1);
		return convertView;
	}

	public void marketUpdated(StreamingPriceDTO bean) {
		chartHelper.marketUpdated(bean);
	}

	public void recycleCharts() {
		chartHelper.recycleCharts();
	}

	public void changeChartType() {
		chartHelper.changeChartType(Controller.getInstance().getMiniChartType());
	}

	/**
	 * Replaces the orders drawn on the position's chart with a single marker built from this
	 * position. It does nothing without market info.
	 */
	public void updatePositionsForCharts(OpenPositionsAdapterDTO openPositionBean, ApiMarketInformationDTO marketInfo) {
		if (marketInfo == null) {
			return;
		}
		ArrayList<ActiveOrderChartObject> bars = new ArrayList<ActiveOrderChartObject>();

		bars.add(ActiveOrderChartObject.getActiveOrderObjectFromPosition(null, this.context, openPositionBean,
				marketInfo, false, false));
		ChartCandleStickMini chart = chartHelper.getChart(openPositionBean.isAmalgamated() ? openPositionBean
				.getMarketId() : openPositionBean.getOrderId(), openPositionBean.getMarketId());
		chart.clearOrders();
		chart.addOrders(bars);
	}

	/**
	 * Caches how many candles fit in the minimum chart width. getMiniChartNumberOfCandles sends
	 * this count with each period-change request.
	 */
	private void setMiniChartNumberOfCandles() {
		MiniChartView chart = new MiniChartView(context);
		minNumberOfCandles = chart.getChartCandleStick().getMiniChartNumberOfCandles(getMiniChartMinWidth());
	}

	public String getMiniChartNumberOfCandles() {
		return String.valueOf(minNumberOfCandles);
	}

	/**
	 * Screen width minus the prices column width, e.g. 1080 - 300 = 780 px available for the
	 * chart.
	 */
	public int getMiniChartMinWidth() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int marketTicketCellPrices = context.getResources().getDimensionPixelSize(R.dimen.market_ticket_cell_prices);
		return outMetrics.widthPixels - marketTicketCellPrices;
	}

	private void checkMiniChart(MiniChartView chartView, View indicator) {
		ChartCandleStickMini chart = chartView.getChartCandleStick();
		Context context = this.context;
		// Extra history is requested only when the activity can receive it, the chart has more
		// than one price, the Controller does not report complete data, and fewer prices exist
		// than candles fit. Example: room for 40 candles and 25 prices leads to a request for 40.
		if (chart.isDataLoaded) {
			int numberOfCandles = chart.getMiniChartNumberOfCandles(chartView.getWidth());
			int priceCount = chart.getMarketData().getPriceCount();
			if (context instanceof HistoricalPricesListener && priceCount > 1
					&& !Controller.getInstance().isAllHistoricalPriceData(chartView.getMarketId(),
							chartView.getMarketInterval(), numberOfCandles) && priceCount < numberOfCandles) {
				Controller.getInstance().requestHistoricalPrices(new int[] { chartView.getMarketId() },
						chartView.getMarketInterval(), String.valueOf(numberOfCandles),
						(HistoricalPricesListener) context);
				// Marks the chart unloaded so the indicator below becomes visible until the new
				// prices arrive.
				chart.isDataLoaded = false;
			}
		}
		if (indicator != null) {
			indicator.setVisibility(chart.isDataLoaded ? View.GONE : View.VISIBLE);
		}
	}

	private class OnChartClickListener implements View.OnClickListener {
		private final OpenPositionsAdapterDTO bean;
		private final MiniChartView miniChart;
		private final View indicator;

        OnChartClickListener(OpenPositionsAdapterDTO bean, MiniChartView miniChart, View indicator) {
			this.bean = bean;
			this.miniChart = miniChart;
			this.indicator = indicator;
		}

		@Override
		public void onClick(View v) {
			// The index advances before the request, so getCurrentChartPeriod below reads the new
			// period.
			setNextPeriodIndex(bean);
			if (indicator != null) {
				indicator.setVisibility(View.VISIBLE);
				miniChart.setVisibility(View.GONE);
			} else {
				// Without an indicator the chart is hidden and shown again in the same click.
				miniChart.setVisibility(View.GONE);
				miniChart.setVisibility(View.VISIBLE);
			}
			requestHistoricalPrices(getCurrentChartPeriod(bean), miniChart, bean);
		}

	}

	private void setNextPeriodIndex(OpenPositionsAdapterDTO bean) {
		if (chartPeriodValues != null) {
			// Wraps around: with 4 periods, index 3 goes to 0 and index 1 goes to 2; a negative
			// index becomes index + 1, so -1 becomes 0.
			int nextIndex = (bean.getCurrentPeriodIndex() >= chartPeriodValues.length - 1) ? 0 : bean
					.getCurrentPeriodIndex() + 1;
			bean.setCurrentPeriodIndex(nextIndex);
		}
	}

    private String getCurrentChartPeriodName(OpenPositionsAdapterDTO bean) {
		String currentChartPeriodName = "";
		if (chartPeriodEntries != null && (bean.getCurrentPeriodIndex() >= 0)
				&& (bean.getCurrentPeriodIndex() < chartPeriodEntries.length)) {
			currentChartPeriodName = chartPeriodEntries[bean.getCurrentPeriodIndex()];
		}
		return currentChartPeriodName;
	}

	/**
	 * Returns the index whose value string equals value exactly, or defaultPeriodIndex when
	 * nothing matches.
	 */
	private int getPeriodIndexByValue(String value) {
		if (chartPeriodValues != null) {
			for (int i = 0; i < chartPeriodValues.length; i++) {
				if (chartPeriodValues[i].equals(value)) {
					return i;
				}
			}
		}
		return defaultPeriodIndex;
	}


	/**
	 * Maps an interval to its display name for analytics, falling back to the number as text, e.g.
	 * 900000 becomes "900000".
	 */
	private String getPeriodNameByValue(long value) {
		String periodName = String.valueOf(value);
		if (chartPeriodEntries != null && chartPeriodValues != null) {
			for (int i = 0; i < chartPeriodValues.length; i++) {
				if (Long.valueOf(chartPeriodValues[i]) == value) {
					return chartPeriodEntries[i];
				}
			}
		}
		return periodName;
	}

	private long getCurrentChartPeriod(OpenPositionsAdapterDTO bean) {
		if (chartPeriodValues != null && (bean.getCurrentPeriodIndex() >= 0)
				&& (bean.getCurrentPeriodIndex() < chartPeriodValues.length)) {
			String intervalString = chartPeriodValues[bean.getCurrentPeriodIndex()];
			try {
				// Long.decode also accepts hex or octal prefixes; an unparseable value is logged
				// and the 15-minute default is used.
				return Long.decode(intervalString);
			} catch (NumberFormatException e) {
				Log.chart(TAG, "Can't parse period interval, wrong value is '" + intervalString + "'");
			}
		}
		return DEFAULT_CHART_INTERVAL;
	}

	private void requestHistoricalPrices(long interval, MiniChartView miniChart, OpenPositionsAdapterDTO bean) {
		String periodName = getCurrentChartPeriodName(bean);
		miniChart.setCaption(periodName);
		if (context instanceof HistoricalPricesListener) {
			if (adapter.getMarketInfo(bean.getMarketId()) != null) {
				AppAnalyzer.start(AppAnalyzer.getMiniChartPeriodKey(AppAnalyzer.KEY_MINI_CHART_LOAD, adapter
						.getMarketInfo(bean.getMarketId()).getName(), getPeriodNameByValue(interval)));
			}
			// Asks for the cached candle count of mid prices at the new interval; results go to
			// the activity as listener.
			Controller.getInstance().requestHistoricalPrices(new int[] { bean.getMarketId() },
					new PriceBarsInterval(interval), getMiniChartNumberOfCandles(), "MID",
					(HistoricalPricesListener) context);
		}
	}

	private class ViewHolder extends BaseMarketViewHolder {
		View container;
		ImageView arrow;
		TextView title;
		FlatPriceView currentPrice;
		TextView direction;
		TextView quantity;
		FlatPriceView pnl;
		FlatPriceView openPrice;
        MiniChartView miniChart;
		View indicator;

		@Override
		public IImageView getMarketStatusIconView() {
			// A new wrapper is created on each call around the cached views.
			return new ImageViewWrapper(arrow);
		}

		@Override
		public ITextView getMarketNameView() {
			return new TextViewWrapper(title);
		}

		@Override
		public ITextView getPriceView() {
			// FlatPriceView is returned directly as an ITextView, with no wrapper.
			return currentPrice;
		}

		@Override
		public ITextView getChangeView() {
			return pnl;
		}

	}

}
