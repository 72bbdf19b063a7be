/*
 * Base screen that lists markets and keeps their rows live. While resumed, it registers with the
 * controller for market lists, streaming prices, price bars and market info, and forwards each
 * callback to the current MarketListAdapter. A shared preference picks a plain-row or a charts
 * adapter, and applyListMode swaps adapters by rebuilding rows from the old adapter's items. The
 * markets array is the shared state: updateMarketsList stores it, the charts timer reads it to
 * re-request price bars, and it is saved to and restored from the instance-state bundle.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.BaseDTOAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldAdapter;
import com.garvatix.ifx.adapter.MarketChartsListAdapter;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.adapter.MarketPlainListAdapter;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.HistoricalPriceValue;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class InstrumentsListActivity extends
		ThemeLanguageAwareListActivity implements MarketsListListener,
		MarketStreamingListener, HistoricalPricesListener,
		MarketInformationListener, OnSpreadButtonListener, LookupListener
{
	/**
	 * Bundle key under which the markets array survives activity recreation.
	 */
	private final static String	STATE_KEY_MARKETS			= "markets";

	/**
	 * Last array given to updateMarketsList or restored from state; onResume shows the loading
	 * indicator while it is still null.
	 */
	protected ApiMarketDTO[]	markets;

	/**
	 * Non-null only while a charts refresh is scheduled; startHistoricalUpdateTimer replaces it
	 * and stopHistoricalUpdateTimer nulls it.
	 */
	protected Timer				historicalUpdateTimer;

	/**
	 * Defaults to 15-minute bars; buildLayout may replace it from resources, and the timer uses
	 * its length as both delay and period.
	 */
	protected PriceBarsInterval	HISTORICAL_PRICES_INTERVAL	= new PriceBarsInterval(
																	15,
																	PriceBarsInterval.PriceInterval.MINUTE);

	private TextView			changeColumnHeader;

	/**
	 * Origin label sent with every trade request from this screen.
	 */
	protected final String		TRADE_ORIGIN				= "PopularMarkets Activity";

	/**
	 * Relabels the column header to match the field the plain adapter shows; it does nothing
	 * without a header and ignores unknown ids. For percent change, "%s%%" yields the change label
	 * followed by a single percent sign.
	 */
	protected void onChangeColumnChanged(final ChangeField field)
	{
		if (changeColumnHeader == null) return;
		switch (field.id())
		{
		case R.id.ChangeField_change:
			changeColumnHeader.setText(R.string.change);
			break;
		case R.id.ChangeField_change_percent:
			changeColumnHeader
					.setText(String.format("%s%%", getString(R.string.change)));
			break;
		case R.id.ChangeField_high:
			changeColumnHeader.setText(R.string.high);
			break;
		case R.id.ChangeField_low:
			changeColumnHeader.setText(R.string.low);
			break;
		case R.id.ChangeField_spread:
			changeColumnHeader.setText(R.string.spread);
			break;
		case R.id.ChangeField_update:
			changeColumnHeader.setText(R.string.updated);
			break;
		default:
			break;
		}
	}

	/**
	 * Registered only on a MarketPlainListAdapter by applyListMode, so the header text follows
	 * each field change.
	 */
	final ChangeFieldAdapter.OnChangeFieldChangedListener	listener	= new ChangeFieldAdapter.OnChangeFieldChangedListener()
																{
																	@Override
																	public void onChangeFieldChanged(
																			final ChangeField newValue)
																	{
																		onChangeColumnChanged(newValue);

																	}
																};

	@Override
	public void tradingAccountSwitched(final String newAccountId)
	{
		super.tradingAccountSwitched(newAccountId);
		// Only multiple-account mode reloads on a trading-account switch; forceEqual makes
		// updateMarketsList rebuild and resubscribe even though the markets array is unchanged.
		if (getController().isMultipleAccount())
		{
			setLoadingIndicatorVisible(true);
			((MarketListAdapter) getListAdapter()).clear();
			updateMarketsList(markets, true);
		}
	}

	@Override
	public void clientAccountSwitched(final String switchedAccountName)
	{
		super.clientAccountSwitched(switchedAccountName);
		// Inverse of tradingAccountSwitched: a client-account switch reloads only when not in
		// multiple-account mode.
		if (!getController().isMultipleAccount())
		{
			setLoadingIndicatorVisible(true);
			((MarketListAdapter) getListAdapter()).clear();
			updateMarketsList(markets, true);
		}
	}

	@Override
	public void updateMarketsList(ApiMarketDTO[] markets)
	{

		updateMarketsList(markets, false);
	}

	/**
	 * If not forced and the adapter already holds the same markets, rows are kept while streaming
	 * and bars are restored. Otherwise rows, subscriptions and queued requests are dropped and
	 * rebuilt from the array, then bars are renewed. For example, the same three markets with
	 * forceEqual false re-stream those three ids and keep their row values.
	 */
	public void updateMarketsList(ApiMarketDTO[] markets, boolean forceEqual)
	{
		final MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
		this.markets = markets;
		setLoadingIndicatorVisible(false);
		if (adapter.isListsEqual(markets) && !forceEqual)
		{
			int[] marketIds = new int[markets.length];
			for (int i = 0; i < markets.length; i++)
			{
				marketIds[i] = markets[i].getMarketId();
			}
			getController().streamMarket(marketIds, true);
			adapter.restoreMarketList(marketIds, HISTORICAL_PRICES_INTERVAL,
					"MID", this);
			return;
		}
		adapter.clear();
		getController().unsubscribeFromAllMarkets();
		getController().clearRequestQueue();
		// A null array leaves an empty list with no subscriptions.
		if (markets == null) { return; }
		List<StreamingPriceDTO> marketStreams = new ArrayList<StreamingPriceDTO>();
		for (ApiMarketDTO market : markets)
		{
			StreamingPriceDTO marketStream = new StreamingPriceDTO();
			marketStream.setMarketName(market.getName());
			marketStream.setMarketId(market.getMarketId());
			marketStream.setWeighting(market.getWeighting());
			marketStreams.add(marketStream);
		}
		adapter.addAll(marketStreams);
		// Ids are read back from the adapter after addAll, so the mid-price bar request matches
		// the rows just added.
		adapter.renewMarketList(adapter.getMarketIds(),
				HISTORICAL_PRICES_INTERVAL, "MID", this);
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] infos)
	{
		super.updateMarketInformation(infos);
		((MarketListAdapter) getListAdapter()).addMarketInfo(infos);
		// Requests cached streaming prices so rows show values without waiting for the next tick.
		updateMarketsFromStreamingCache();
	}

	@Override
	public void marketUpdated(StreamingPriceDTO marketStream)
	{
		((MarketListAdapter) getListAdapter()).marketUpdated(marketStream);
	}
	
	@Override
	public void marketUpdated(List<StreamingPriceDTO> marketStream)
	{
		((MarketListAdapter) getListAdapter()).marketUpdated(marketStream);
	}

	@Override
	protected void buildLayout(final Bundle savedInstanceState)
	{
		super.buildLayout(savedInstanceState);
		final int defaultPeriodIndex = getResources().getInteger(
				R.integer.default_chart_period_index);
		final String[] values = getResources().getStringArray(
				R.array.chart_history_period_values);
		// The resource index is used only if it lies inside the values array; a value Long.decode
		// cannot parse keeps the 15-minute default.
		if (defaultPeriodIndex >= 0 && defaultPeriodIndex < values.length)
		{
			try
			{
				HISTORICAL_PRICES_INTERVAL = new PriceBarsInterval(
						Long.decode(values[defaultPeriodIndex]));
			}
			catch (NumberFormatException e)
			{
				// do nothing as we have default period already set up
			}
		}

		final View changeContainer = findViewById(R.id.changeContainer);
		// Layouts without a change column get no click handler and leave changeColumnHeader null,
		// which onChangeColumnChanged tolerates.
		if (changeContainer != null)
		{
			changeContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
					if (adapter instanceof MarketPlainListAdapter)
						((MarketPlainListAdapter) adapter).nextChangeField();
				}
			});
			changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);
		}
		// Runs after the header view is found, so the plain adapter's current field can label it.
		applyListMode();
		setItemsCanFocus(true);
		// An idle list lets streaming updates through; any other scroll state pauses them.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState)
			{
				// enable markets update from streaming only when the list is
				// idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					((BaseDTOAdapter) getListAdapter()).enableUpdate();
				}
				else
				{
					((BaseDTOAdapter) getListAdapter()).disableUpdate();
				}
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount)
			{
			}
		});
	}

	protected void applyListMode()
	{
		// The timer stops first so no tick runs against the adapter being replaced.
		stopHistoricalUpdateTimer();
		final MarketListAdapter oldAdapter = (MarketListAdapter) getListAdapter();
		setListAdapter(chooseListAdapter());
		MarketListAdapter currentAdapter;
		if (oldAdapter instanceof MarketPlainListAdapter)
		{
			// Detaches the header listener from the outgoing plain adapter.
			oldAdapter.setOnChangeFieldChangeListener(null);
		}
		currentAdapter = (MarketListAdapter) getListAdapter();
		if (currentAdapter instanceof MarketPlainListAdapter)
		{
			// current adapter is the MarketPlainListAdapter and we are going to
			// register a listener to track the ChangeField modifications and
			// update the column header with proper value.
			((MarketPlainListAdapter) currentAdapter)
					.setOnChangeFieldChangeListener(listener);
			// we make this call to update the column header to display the
			// proper label that accords to the value of a ChangeField currently
			// set.
			final ChangeField field = ((MarketPlainListAdapter) currentAdapter)
					.getChangeField();
			((MarketPlainListAdapter) currentAdapter).setChangeField(field);
			onChangeColumnChanged(field);
		}

		// The first call has no old adapter, so rows wait for the controller's list. On later mode
		// switches, only id and name are copied from the old items into new DTOs.
		if (oldAdapter != null)
		{
			// using already available prices and basic MarketDTO to restore
			// whole ApiMarketDTO array
			final StreamingPriceDTO[] oldItems = oldAdapter.getItems();
			final ApiMarketDTO[] marketList = new ApiMarketDTO[oldItems.length];
			for (int i = 0; i < oldItems.length; i++)
			{
				marketList[i] = new ApiMarketDTO();
				marketList[i].setMarketId(oldItems[i].getMarketId());
				marketList[i].setName(oldItems[i].getMarketName());
			}
			// forceEqual true forces a full rebuild in the new adapter.
			updateMarketsList(marketList, true);
		}
		showTableHeader();
		// Only the charts adapter needs periodic bar refreshes.
		if (getListAdapter() instanceof MarketChartsListAdapter)
		{
			startHistoricalUpdateTimer();
		}
	}

	/**
	 * Select and return list adapter to be used in activity (regular or
	 * charts).
	 */
	protected ListAdapter chooseListAdapter()
	{
		// A true preference means plain rows and false means charts; the default comes from
		// Controller.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean useRegularList = prefs
				.getBoolean(
						"preference_alternative_markets_view",
						Controller.defaultAlternativeMarketsView);

		if (useRegularList)
			return new MarketPlainListAdapter(this,
					R.layout.section_market_list_plain_row);
		else
			return new MarketChartsListAdapter(this,
					R.layout.section_market_list_row);
	}

	protected void showTableHeader()
	{
		final View header = findViewById(R.id.TableHeaderContainer);
		if (header == null) return;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean useRegularList = prefs
				.getBoolean(
						"preference_alternative_markets_view",
						Controller.defaultAlternativeMarketsView);

		// Same preference as chooseListAdapter, so the header shows only with plain rows.
		if (useRegularList)
			header.setVisibility(View.VISIBLE);
		else
			header.setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		// Listeners are added here and removed in onPause, pairing each add with a remove.
		getController().addMarketsListListener(this);
		getController().addHistoricalPricesListener(this);
		getController().addMarketStreamingListener(this);
		getController().addMarketInformationListener(this);
		super.onResume();

		if (markets != null)
		{
			setLoadingIndicatorVisible(false);
		}
		else
		{
			setLoadingIndicatorVisible(true);
		}

		final ListAdapter adapter = getListAdapter();
		// The timer restarts on resume because onPause cancels it.
		if (adapter != null && adapter instanceof MarketChartsListAdapter)
		{
			startHistoricalUpdateTimer();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		stopHistoricalUpdateTimer();
		getController().removeMarketsListListener(this);
		getController().removeHistoricalPricesListener(this);
		getController().removeMarketInformationListener(this);
		getController().removeMarketStreamingListener(this);
	}

	@Override
	public void onListItemClick(final AbsListView l, final View v,
			final int position, final long id)
	{
		// pass the market ids of all list items and the clicked item id
		final MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
		StreamingPriceDTO[] streamingPrices = adapter.getItems();
		// For rows 5, 9 and 12 with a click on 9, the detail screen receives [5, 9, 12] and the
		// clicked row's id cast to int.
		int[] marketIds = new int[streamingPrices.length];
		for (int i = 0; i < streamingPrices.length; i++)
		{
			marketIds[i] = streamingPrices[i].getMarketId();
		}
		DetailedViewActivity.intentActivity(this, marketIds, (int) id);
	}

	@Override
	public void onBackPressed()
	{
		ActivityHelper.onMainScreenBackPressed(this);
	}

	@Override
	public void updateHistoricalPrices(final PriceBarDTO[] priceBars,
			final PriceBarDTO partialBar, final int marketId,
			final PriceBarsInterval interval, final String priceType)
	{
		((MarketListAdapter) getListAdapter()).updateHistoricalPrices(
				priceBars, partialBar, marketId, interval, priceType);
	}

	@Override
	public void updateHistoricalPrices(
			List<HistoricalPriceValue> cachedMarketValues)
	{
		// Replays each cached value through the single-market overload.
		for (int i = 0; i < cachedMarketValues.size(); i++)
		{
			updateHistoricalPrices(cachedMarketValues.get(i).getPriceBars(),
					cachedMarketValues.get(i).getPartialBar(), cachedMarketValues
							.get(i).getMarketId(), cachedMarketValues.get(i)
							.getInterval(), cachedMarketValues.get(i)
							.getPriceType());
		}
	}

	@Override
	public void currencyLookupReceived(final String language)
	{
		// nothing to do here
	}

	@Override
	public void instructionStatusReasonLookupReceived(final String language)
	{
		// nothing to do here
	}

	@Override
	public void orderStatusReasonLookupReceived(final String language)
	{
		// nothing to do here
	}

	@Override
	public void quantityStatusReasonLookupReceived(final String language)
	{
		// nothing to do here
	}

	@Override
	public void onDestroy()
	{
		((MarketListAdapter) getListAdapter()).onDestroy();
		// Adapter cleanup runs before super.onDestroy.
		super.onDestroy();
	}

	@Override
	public void onBuyClick(final View view, final int marketId)
	{
		final ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
				.getMarketInfo(marketId);
		// Clicks are ignored until market info for that id has arrived.
		if (marketInfo == null) { return; }
		Common.requestTradeActivity(this, marketInfo, "buy", 0.0, TRADE_ORIGIN);
	}

	@Override
	public void onSellClick(final View view, final int marketId)
	{
		final ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
				.getMarketInfo(marketId);
		if (marketInfo == null) { return; }
		Common.requestTradeActivity(this, marketInfo, "sell", 0.0, TRADE_ORIGIN);
	}

	@Override
	public void onTradeClick(final View view, final int marketId)
	{
		final ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
				.getMarketInfo(marketId);
		if (marketInfo == null) { return; }
		// Passes no direction, unlike the buy and sell handlers.
		Common.requestTradeActivity(this, marketInfo, null, 0.0, TRADE_ORIGIN);
	}

	/**
	 * Stop any running timer and start a new one that periodically refreshes
	 * the historical prices of the charts list.
	 */
	protected void startHistoricalUpdateTimer()
	{
		// Stopping first ensures only one refresh timer runs.
		stopHistoricalUpdateTimer();
		historicalUpdateTimer = new Timer("HistoricalPriceUpdateTimer");
		final long intervalMillisec = HISTORICAL_PRICES_INTERVAL
				.getIntervalMillisec();
		// The first run comes after one full interval, then repeats; a 15-minute interval gives
		// 900000 ms. The task runs on the timer thread and copies markets to a local so that a
		// replacement array cannot change mid-loop.
		historicalUpdateTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				final ListAdapter listAdapter = getListAdapter();
				final ApiMarketDTO[] currentMarkets = markets;
				if (currentMarkets != null && listAdapter != null
						&& listAdapter instanceof MarketChartsListAdapter)
				{
					int marketIds[] = new int[currentMarkets.length];
					for (int i = 0; i < currentMarkets.length; i++)
						marketIds[i] = currentMarkets[i].getMarketId();
					((MarketChartsListAdapter) listAdapter).renewMarketList(
							marketIds, HISTORICAL_PRICES_INTERVAL, "MID",
							InstrumentsListActivity.this);
				}
			}
		}, intervalMillisec, intervalMillisec);
	}

	protected void stopHistoricalUpdateTimer()
	{
		if (historicalUpdateTimer != null)
		{
			historicalUpdateTimer.cancel();
			// purge after cancel drops the cancelled tasks from the timer's queue.
			historicalUpdateTimer.purge();
			historicalUpdateTimer = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_KEY_MARKETS, markets);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Read back as Object[] and copied element by element into a new ApiMarketDTO[] rather
		// than cast as a whole.
		Object[] savedMarkets = (Object[]) savedInstanceState
				.getSerializable(STATE_KEY_MARKETS);
		if (savedMarkets != null)
		{
			markets = new ApiMarketDTO[savedMarkets.length];
			for (int i = 0; i < savedMarkets.length; i++)
			{
				markets[i] = (ApiMarketDTO) savedMarkets[i];
			}
		}
	}
	
	protected void updateMarketsFromStreamingCache()
	{
		// A null or empty array sends no cache request.
		if (markets != null && markets.length > 0)
		{
			int[] marketIds = new int[markets.length];
			for (int i = 0; i < markets.length; i++)
			{
				marketIds[i] = markets[i].getMarketId();
			}
			Controller.getInstance().requestMarketStreamingCache(this, marketIds);
		}
	}
}
