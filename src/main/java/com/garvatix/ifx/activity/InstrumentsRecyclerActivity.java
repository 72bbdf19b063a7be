/*
 * Base screen for a list of market instruments that keeps a market array and its derived id array
 * in step with a MarketAdapter and the Controller. A markets list comes in through
 * updateMarketsList. If its ids match the adapter's ids, only streaming is restarted. Otherwise
 * the adapter is emptied, subscriptions and queued requests are dropped, and market information is
 * requested for the new ids. updateMarketInformation then fills the adapter and asks for cached
 * streaming prices, and the marketUpdated callbacks push prices into it. Controller listeners are
 * attached only between onResume and onPause, and the market array is kept across recreation
 * through the saved state bundle.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.util.Common;

import java.util.Arrays;
import java.util.List;

public abstract class InstrumentsRecyclerActivity<DataType extends ApiMarketInformationDTO, AdapterType extends MarketAdapter>
		extends ThemeLanguageAwareRecyclerActivity<DataType, AdapterType>
		implements MarketsListListener,
				MarketStreamingListener,
				BaseMarketAdapter.OnChangeFieldChangedListener,
				MarketInformationListener,
				BaseMarketAdapter.OnSpreadButtonClickListener<DataType>,
				LookupListener {

	/**
	 * Bundle key used both to save mMarkets in onSaveInstanceState and to read it back in
	 * onRestoreInstanceState.
	 */
	private final static String STATE_KEY_MARKETS = "markets";

	/**
	 * Origin label sent with every trade request from the sell, buy and trade buttons; it is a
	 * non-final field, so subclasses can overwrite it.
	 */
	protected String TRADE_ORIGIN = "PopularMarkets Activity";

	private ApiMarketDTO[] mMarkets;
	/**
	 * Ids in the same order as mMarkets, rebuilt by collectMarketIds whenever a non-null array is
	 * set; a null array leaves the previous ids in place.
	 */
	private int[] mMarketIds;
	/**
	 * Stays null when the layout has no change container; onChangeColumnChanged then returns at
	 * once.
	 */
	private TextView changeColumnHeader;

	@Override
	public void tradingAccountSwitched(String newAccountId) {
		super.tradingAccountSwitched(newAccountId);
		// Reloads only in multiple-account mode, while clientAccountSwitched reloads only in the
		// other mode, so each switch type refreshes the list in just one mode.
		if (getController().isMultipleAccount()) {
			reloadMarkets();
		}
	}

	@Override
	public void clientAccountSwitched(String switchedAccountName) {
		super.clientAccountSwitched(switchedAccountName);
		if (!getController().isMultipleAccount()) {
			reloadMarkets();
		}
	}

	/**
	 * Passes forceEqual true, so a list with unchanged ids still goes through the full clear and
	 * information request instead of only restarting streaming.
	 */
	protected void reloadMarkets() {
		setLoadingIndicatorVisible(true);
		AdapterType adapter = getListAdapter();
		adapter.clear();
		updateMarketsList(mMarkets, true);
	}

	// ////////////////////////////////////////////////////////// Controller
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void updateMarketsList(ApiMarketDTO[] markets) {
		updateMarketsList(markets, false);
	}

	public void updateMarketsList(ApiMarketDTO[] markets, boolean forceEqual) {
		mMarkets = markets;

		collectMarketIds(markets);

		MarketAdapter adapter = (MarketAdapter) getListAdapter();

		if (adapter != null) {
			// Arrays.equals compares order as well as content: {5,7} against {7,5} counts as a
			// change and takes the else branch. When the ids match, the adapter already has its
			// rows, so only streaming is requested again.
			if (!forceEqual && adapter != null && Arrays.equals(getMarketIds(), adapter.getMarketIds())) {
				getController().streamMarket(getMarketIds(), true);
			} else {
				// The rows are cleared, subscriptions dropped and pending requests discarded
				// before a new information request is queued for the new ids.
				adapter.clear();
				getController().unsubscribeFromAllMarkets();
				getController().clearRequestQueue();
				// A null list leaves the adapter empty and sends no request, and the ids kept in
				// mMarketIds are not replaced.
				if (markets != null) {
					adapter.clearMarketIds();
					adapter.setMarketIds(mMarketIds);
					getController().requestMarketInformation(adapter.getMarketIds());
				}
			}
		}

		// Hidden even if the adapter is null or the information request has not been answered yet.
		setLoadingIndicatorVisible(false);
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] markets) {
		super.updateMarketInformation(markets);

		((MarketAdapter) getListAdapter()).updateMarkets(markets);
		// Asks for cached streaming prices for exactly the ids the adapter now holds, with this
		// activity as the receiver.
		Controller.getInstance().requestMarketStreamingCache(this, ((MarketAdapter) getListAdapter()).getMarketIds());
	}// updateMarketInformation()

	@Override
	public void marketUpdated(StreamingPriceDTO price) {
		((MarketAdapter) getListAdapter()).updatePrice(price);
	}// marketUpdated()

	@Override
	public void marketUpdated(List<StreamingPriceDTO> prices) {
		((MarketAdapter) getListAdapter()).updatePrices(prices);
	}// marketUpdated()

	// ////////////////////////////////////////////////////////// Events
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		super.buildLayout(savedInstanceState);

		View changeContainer = findViewById(R.id.changeContainer);
		if (changeContainer != null) {
			changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);
			changeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MarketAdapter adapter = (MarketAdapter) getListAdapter();
					// Reads the adapter when the click happens, so the click still works after
					// applyListMode installs a new adapter.
					adapter.nextChangeField();
				}
			});
		}

		applyListMode();
	}

	/**
	 * Builds a new adapter from the current ids and registers this activity for change-field
	 * callbacks, so the header label follows the adapter. It then refreshes the header.
	 */
	protected void applyListMode() {
		MarketAdapter listAdapter = createAdapter();
		listAdapter.setOnChangeFieldChangeListener(this);
		listAdapter.setMarketIds(getMarketIds());
		setListAdapter((AdapterType) listAdapter);

		showTableHeader();
	}

	public MarketAdapter createAdapter() {
		// The adapter's third argument is the inverse of the preference: with the alternative view
		// on, it gets false.
		boolean alternativeView = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_alternative_markets_view",
				Controller.defaultAlternativeMarketsView);
		MarketAdapter listAdapter = new MarketAdapter(this, getMarketIds(), !alternativeView);
		return listAdapter;
	}

	protected void showTableHeader() {
		View headerContainer = findViewById(R.id.TableHeaderContainer);
		if (headerContainer == null) {
			return;
		}

		boolean alternativeView = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_alternative_markets_view",
				Controller.defaultAlternativeMarketsView);
		// The table header is shown only in the alternative view and is otherwise removed from the
		// layout.
		if (alternativeView) {
			headerContainer.setVisibility(View.VISIBLE);
		} else {
			headerContainer.setVisibility(View.GONE);
		}

		MarketAdapter listAdapter = (MarketAdapter) getListAdapter();
		// Sets the label for the field the new adapter starts with, so the header matches it
		// before any change event.
		onChangeColumnChanged(listAdapter.getCurrentChangeField());
	}

	@Override
	protected void onResume() {
		// These three are removed again in onPause, so Controller callbacks reach this screen only
		// while it is resumed.
		getController().addMarketsListListener(this);
		getController().addMarketStreamingListener(this);
		getController().addMarketInformationListener(this);

		super.onResume();
		// The indicator stays on until a markets list has been received or restored.
		setLoadingIndicatorVisible(mMarkets == null);
	}// onResume()

	@Override
	protected void onPause() {
		super.onPause();
		getController().removeMarketsListListener(this);
		getController().removeMarketInformationListener(this);
		getController().removeMarketStreamingListener(this);
	}// onPause()

	@Override
	public void onItemClick(View v, DataType data, int position) {
		MarketAdapter adapter = (MarketAdapter) getListAdapter();
		// Sends the adapter's full id list along with the tapped id to the detail screen.
		DetailedViewActivity.intentActivity(this, adapter.getMarketIds(), data.getMarketId());
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onMainScreenBackPressed(this);
	}// onBackPressed()


	@Override
	public void onSellClick(View v, DataType data, int position, long id, StreamingPriceDTO price) {
		if (data != null) {
			// Sell and buy pass their side with a 0.0 amount; onTradeClick passes a null side.
			Common.requestTradeActivity(this, data, "sell", 0.0D, TRADE_ORIGIN, price);
		}
	}

	@Override
	public void onBuyClick(View v, DataType data, int position, long id, StreamingPriceDTO price) {
		if (data != null) {
			Common.requestTradeActivity(this, data, "buy", 0.0D, TRADE_ORIGIN, price);
		}
	}

	@Override
	public void onTradeClick(View v, DataType data, int position, long id, StreamingPriceDTO price) {
		if (data != null) {
			Common.requestTradeActivity(this, data, null, 0.0D, TRADE_ORIGIN, price);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(STATE_KEY_MARKETS, mMarkets);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Only the fields are restored here; the adapter is filled later, when a list or market
		// information arrives.
		ApiMarketDTO[] markets = (ApiMarketDTO[]) savedInstanceState.getSerializable(STATE_KEY_MARKETS);
		mMarkets = markets;
		if (markets != null) {
			collectMarketIds(markets);
		}
	}

	@Override
	public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField newValue) {
		onChangeColumnChanged(newValue);
	}

	// ////////////////////////////////////////////////////////// My
	// ////////////////////////////////////////////////////////////////////////////////////

	public ApiMarketDTO[] getMarkets() {
		return mMarkets;
	}

	public void setMarkets(ApiMarketDTO[] markets) {
		mMarkets = markets;
		collectMarketIds(markets);
	}

	/**
	 * Maps the field id to a header label; the percent case produces the change text followed by
	 * "%" (for example "Change%"). An id that no case matches leaves the text unchanged.
	 */
	protected void onChangeColumnChanged(ChangeField changeField) {
		if (changeColumnHeader == null) {
			return;
		}
		switch (changeField.id()) {
		case R.id.ChangeField_change:
			changeColumnHeader.setText(R.string.change);
			break;
		case R.id.ChangeField_change_percent:
			changeColumnHeader.setText(String.format("%s%%", getString(R.string.change)));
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
		}
	}

	public void clear() {
		mMarkets = null;
		// An empty array rather than null, so getMarketIds returns a non-null value after a clear.
		mMarketIds = new int[] {};
		if (getListAdapter() != null) {
			(getListAdapter()).clear();
		}
		setLoadingIndicatorVisible(false);
	}

	/**
	 * Index i of the result matches index i of markets; every element must be non-null.
	 */
	private void collectMarketIds(ApiMarketDTO[] markets) {
		if (markets != null) {
			mMarketIds = new int[markets.length];
			for (int i = 0, length = mMarketIds.length; i < length; i++) {
				mMarketIds[i] = markets[i].getMarketId();
			}
		}
	}

	// ////////////////////////////////////////////////////////// Getters &
	// Setters
	// ////////////////////////////////////////////////////////////////////////////

	public int[] getMarketIds() {
		return mMarketIds;
	}

	// ////////////////////////////////////////////////////////// Overrides
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public void currencyLookupReceived(String languageCode) {
		// no need to handle lookup received
	}

	@Override
	public void instructionStatusReasonLookupReceived(String languageCode) {
		// no need to handle lookup received
	}

	@Override
	public void orderStatusReasonLookupReceived(String languageCode) {
		// no need to handle lookup received
	}

	@Override
	public void quantityStatusReasonLookupReceived(String languageCode) {
		// no need to handle lookup received
	}
}
