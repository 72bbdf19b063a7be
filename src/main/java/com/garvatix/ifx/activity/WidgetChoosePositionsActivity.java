/*
 * Lets the user pick one open position to show in a home-screen app widget, then hands that choice
 * to SinglePositionService. onResume registers this activity with the Controller for positions,
 * orders, prices, market information and trade margins, and onPostResume asks for the current
 * account's open positions. onPause undoes that registration. The callbacks fill and refresh the
 * list adapter. A menu toggle switches between a single-position adapter and an amalgamated one
 * and saves the choice in default shared preferences. Tapping a row's choose button sends the
 * widget settings to the service, returns RESULT_OK and closes the screen.
 */
package com.garvatix.ifx.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.adapter.AmalgamatedPositionAdapter;
import com.garvatix.ifx.adapter.PositionAdapter;
import com.garvatix.ifx.adapter.PositionAdapterHelper;
import com.garvatix.ifx.adapter.PositionAdapterPlainHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.widget.service.SinglePositionService;

import java.util.ArrayList;
import java.util.List;

public class WidgetChoosePositionsActivity extends ThemeLanguageAwareListActivity implements OpenPositionsListener,
		TradeMarginListener, OrderStreamingListener, MarketStreamingListener, MarketInformationListener {

	MenuItem menu_account;
	protected MenuItem mode;
	/**
	 * Loaded from the "preference_amalgamated_mode" preference in onResume and flipped by the menu
	 * toggle. It chooses the adapter class and whether a key or an order id is sent to the widget.
	 */
	private boolean amalgamated_mode;

	/**
	 * Theme drawable resource ids read in onCreate. Each is 0 when the theme does not define that
	 * attribute.
	 */
	private int notAmalgamatedDrawableId;

	private int amalgamatedDrawableId;

	/**
	 * Stays -1 unless onCreate finds the app widget id extra. It is passed unchanged to the
	 * service and to the result intent.
	 */
	private int widgetId = -1;

	private class ChooseAmalgamatedPositionsAdapter extends AmalgamatedPositionAdapter {

		ChooseAmalgamatedPositionsAdapter(Context context, PositionAdapterHelper viewHelper) {
			super(context, viewHelper);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// preparePositionView casts view.getTag() to a ViewHolder, so the base adapter must
			// build or recycle the view before the row is turned into a choose row.
			convertView = super.getView(position, convertView, parent);
			OpenPositionsAdapterDTO contents = getItem(position);
			convertView = preparePositionView(contents, convertView, helper, true);
			return convertView;

		}
	}

	private class ChoosePositionsAdapter extends PositionAdapter {

		ChoosePositionsAdapter(Context context, PositionAdapterHelper viewHelper) {
			super(context, viewHelper);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);
			OpenPositionsAdapterDTO contents = getItem(position);
			convertView = preparePositionView(contents, convertView, helper, false);
			return convertView;
		}

	}

	/**
	 * Rebuilt on every bind because list views are recycled. The row itself stops being clickable,
	 * its close and detail controls are hidden, and its choose button becomes the only way to
	 * select. The amalgamated flag decides which id reaches the widget.
	 */
	private View preparePositionView(final OpenPositionsAdapterDTO position, View view, ListSelectionHelper helper,
			final boolean amalgamated) {

		PositionAdapterPlainHelper.ViewHolder holder = (PositionAdapterPlainHelper.ViewHolder) view.getTag();

		holder.container.setClickable(false);
		holder.container.setOnClickListener(null);

		view.findViewById(R.id.positionCellCloseButtonContainer).setVisibility(View.GONE);
		view.findViewById(R.id.detailedMark).setVisibility(View.GONE);

		ImageButton button = (ImageButton) view.findViewById(R.id.positionCellChooseButton);
		button.setVisibility(View.VISIBLE);
		// Reuses the selection helper's touch listener so the button gives the same touch handling
		// as other list selections.
		button.setOnTouchListener(helper.getOnTouchListener());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SinglePositionService.WidgetInfo widgetInfo = new SinglePositionService.WidgetInfo();
				widgetInfo.setWidgetId(widgetId);
				widgetInfo.setAmalgamated(amalgamated);
				widgetInfo.setAccount("" + position.getTradingAccountId());
				int widgetCreatePositionKey = KnockoutUtil.INSTANCE.widgetCreatePositionKey(position);
				
				// Amalgamated rows use the key that KnockoutUtil derives from the row. Single rows
				// use the row's order id.
				int widgetPositionId = amalgamated ? widgetCreatePositionKey : position.getOrderId();
				widgetInfo.setPositionId(widgetPositionId);

				Intent intent = new Intent(WidgetChoosePositionsActivity.this, SinglePositionService.class);
				intent.setAction("android.appwidget.action.APPWIDGET_UPDATE.SINGLE_POSITION");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// The service gets the widget settings as the string produced by
				// WidgetInfo.toString(), keyed "single_position_info".
				intent.putExtra("single_position_info", widgetInfo.toString());
				startService(intent);
				// An app widget configuration activity must return RESULT_OK with the widget id,
				// or the host drops the widget.
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
				
				finish();
				
			}
		});

		return view;
	}

	@Override
	public void updateOpenPositions(ApiTradeOrderDTO[] orders) {
		// Replaces the whole list with one row per order. Margins are then requested so the margin
		// callbacks can fill the new rows. Finally the loading indicator shown by requestPositions
		// is hidden, even when the array is empty.
		PositionAdapter adapter = (PositionAdapter) getListAdapter();
		adapter.clear();
		List<OpenPositionsAdapterDTO> positionsList = new ArrayList<OpenPositionsAdapterDTO>();
		for (ApiTradeOrderDTO bean : orders) {
			OpenPositionsAdapterDTO item = new OpenPositionsAdapterDTO(bean);
			positionsList.add(item);
		}
		adapter.addAll(positionsList);
		Controller.getInstance().requestTradeMarginCache();
		setLoadingIndicatorVisible(false);
	}

	@Override
	public void updateOpenPosition(ApiTradeOrderDTO bean) {
		// status 9 is a closed position, status 3 an opened one
		switch (bean.getStatusId()) {
		// A closed position's row is removed by order id. Any status other than 9 or 3 is ignored.
		case 9: {
			PositionAdapter adapter = (PositionAdapter) getListAdapter();
			adapter.processClosedPosition(bean.getOrderId());
		}
			break;
		// A newly opened row needs market information and live prices, so both are requested for
		// its market along with the cached streaming prices.
		case 3: {
			PositionAdapter adapter = (PositionAdapter) getListAdapter();
			adapter.processOpenPosition(bean);
			getController().requestMarketInformation(bean.getMarketId());
			getController().streamMarket(bean.getMarketId(), true);
			getController().requestMarketStreamingCache(this, new int[] { bean.getMarketId() });
		}
			break;

		}

	}

	@Override
	public void orderUpdated(OrderDTO orderDTO, DmaOrderDTO dmaOrderDTO) {
		// The status match ignores case. An opened order is not turned into a row directly;
		// instead its position is requested from the Controller by order id. Other statuses are
		// ignored.
		if ("closed".equalsIgnoreCase(orderDTO.getStatus())) {
			int orderId = orderDTO.getOrderId();
			PositionAdapter adapter = (PositionAdapter) getListAdapter();
			adapter.processClosedPosition(orderId);
		} else if ("open".equalsIgnoreCase(orderDTO.getStatus())) {
			getController().requestOpenPosition(orderDTO.getOrderId() + "", this);
		}
	}

	@Override
	public void marketUpdated(StreamingPriceDTO bean) {
		PositionAdapter adapter = (PositionAdapter) getListAdapter();
		adapter.marketUpdated(bean);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void marketUpdated(List<StreamingPriceDTO> beanList) {
		// Every price in the batch is applied before a single notifyDataSetChanged, so the list
		// redraws once per batch.
		PositionAdapter adapter = (PositionAdapter) getListAdapter();
		for (int i = 0; i < beanList.size(); i++) {
			adapter.marketUpdated(beanList.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] arrVOs) {
		super.updateMarketInformation(arrVOs);
		// The superclass still sees empty arrays; only the adapter update is skipped.
		if (arrVOs.length == 0) {
			return;
		}
		Log.streaming(TAG, "Markets information updated size:" + arrVOs.length);
		final PositionAdapter adapter = (PositionAdapter) getListAdapter();
		adapter.addMarketInfo(arrVOs);
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_widget_choose_positions);
		super.buildLayout(savedInstanceState);
		// Rows contain a clickable choose button, so list items must be allowed to hold focusable
		// views.
		setItemsCanFocus(true);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// nothing
			}
		});
		// A starting adapter; onResume replaces it with the one that matches the saved mode.
		PositionAdapter adapter = new ChoosePositionsAdapter(this, new PositionAdapterPlainHelper(this));
		setListAdapter(adapter);
	}

	private void requestPositions(final String accountCode) {
		// The indicator stays on until updateOpenPositions hides it.
		setLoadingIndicatorVisible(true);
		getController().requestOpenPositions(accountCode, this);
		setAccountCode(accountCode);
	}

	@Override
	public void tradingAccountSwitched(String accountCode) {
		super.tradingAccountSwitched(accountCode);
		// Positions are reloaded on a trading-account switch only when multiple accounts are in
		// use. clientAccountSwitched covers the opposite case.
		if (getController().isMultipleAccount()) {
			requestPositions(accountCode);
		}
	}

	@Override
	public void clientAccountSwitched(String accountCode) {
		super.clientAccountSwitched(accountCode);
		if (!getController().isMultipleAccount()) {
			requestPositions(getSessionSettings().getCurrentAccountId());
		}
	}

	/**
	 * A new adapter is built on every call, and the old adapter's positions are copied into it so
	 * a mode toggle needs no new fetch. Cached streaming prices are then requested to refill price
	 * values. mode is null until the options menu is prepared, and prepareOptionsMenu sets the
	 * same icon and title later.
	 */
	private void applyAmalgamatedMode() {
		PositionAdapter oldAdapter = (PositionAdapter) getListView().getAdapter();
		PositionAdapter positionAdapter = null;

		if (!amalgamated_mode) {
			if (mode != null) {
				mode.setIcon(notAmalgamatedDrawableId);
				mode.setTitle(R.string.amalgamated_positions);
			}
			setTitle(R.string.single_positions);
			positionAdapter = new ChoosePositionsAdapter(this, new PositionAdapterPlainHelper(this));
		} else {
			if (mode != null) {
				mode.setIcon(amalgamatedDrawableId);
				mode.setTitle(R.string.single_positions);
			}
			setTitle(R.string.amalgamated_positions);
			positionAdapter = new ChooseAmalgamatedPositionsAdapter(this, new PositionAdapterPlainHelper(this));
		}

		if (oldAdapter != null) {
			positionAdapter.addAll(oldAdapter.getPositionList());
		}

		setListAdapter(positionAdapter);
		getController().requestMarketStreamingCache(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.checkIfSessionAlive(this);

		TypedArray styledAttrs = this.obtainStyledAttributes(R.styleable.ActionBarAttrs);

		// Reads indices 1 and 12 of the ActionBarAttrs styleable, falling back to 0. The array is
		// recycled as soon as both are read.
		amalgamatedDrawableId = styledAttrs.getResourceId(1, 0);
		notAmalgamatedDrawableId = styledAttrs.getResourceId(12, 0);
		styledAttrs.recycle();

		// getExtras() is dereferenced directly, so the launch intent must carry extras.
		widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		amalgamated_mode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_amalgamated_mode",
				false);
		applyAmalgamatedMode();
		setLoadingIndicatorVisible(true);
		Controller controller = getController();
		controller.addTradeMarginListener(this);
		controller.addOpenPositionsListener(this);
		controller.addOrderStreamingListener(this);
		controller.addMarketStreamingListener(this);
		controller.addMarketInformationListener(this);

		// Margin streaming starts when streaming data is not calculated locally, or when margins
		// are shown.
		if (!Controller.calculateStreamingData || getController().showMargin()) {
			getController().streamTradeMargin(true);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after onResume has registered the listeners, so the positions response reaches
		// updateOpenPositions.
		requestPositions(getSessionSettings().getCurrentAccountId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reverses onResume: it stops margin streaming, removes every listener added there plus
		// the account summary listener, and drops all market subscriptions.
		Controller controller = Controller.getInstance();
		controller.removeAccountSummaryListener(this);
		controller.streamTradeMargin(false);
		controller.removeTradeMarginListener(this);
		controller.removeOpenPositionsListener(this);
		controller.removeOrderStreamingListener(this);
		controller.removeMarketStreamingListener(this);
		controller.removeMarketInformationListener(this);
		controller.unsubscribeFromAllMarkets();
	}

	@Override
	public void onBackPressed() {
		// No result is set here, so the widget host receives the default canceled result.
		finish();
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);

		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);

		menu_account = menu.findItem(R.id.menu_account);
		if (menu_account != null) {
			// The account item appears only with multiple accounts and more than one opened
			// trading account. Its title falls back to the generic account string when the display
			// name is null or empty.
			if (getController().isMultipleAccount() && getController().getOpenedTradingAccountsForCurrentClientAccount().size() > 1) {
				String accountName = getSessionSettings().getCurrentAccountDisplayName();
				menu_account.setTitle(TextUtils.isEmpty(accountName) ? getString(R.string.account) : accountName);
				menu_account.setVisible(true);
			} else {
				menu_account.setVisible(false);
			}
		}

		mode = ActivityHelper.showMenuItem(R.id.menu_amalgamated_mode, menu, true);
		if (mode != null) {
			// The title names the mode the toggle would switch to, matching applyAmalgamatedMode.
			mode.setIcon(amalgamated_mode ? amalgamatedDrawableId : notAmalgamatedDrawableId);
			mode.setTitle(amalgamated_mode ? R.string.single_positions : R.string.amalgamated_positions);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account) {
			// account selection dialog
			showDialog(2);
			return true;
		} else if (item.getItemId() == R.id.menu_amalgamated_mode) {
			amalgamated_mode = !amalgamated_mode;
			// commit() writes the preference synchronously, so the next onResume reads the toggled
			// value.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("preference_amalgamated_mode", amalgamated_mode).commit();
			applyAmalgamatedMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateTradeMargin(TradeMarginDTO dto) {
		PositionAdapter adapter = (PositionAdapter) getListAdapter();
		adapter.updateTradeMargin(dto);
	}

	@Override
	public void updateTradeMargin(List<TradeMarginDTO> arrayList) {
		// An empty list does nothing. Otherwise each margin is applied to the adapter one at a
		// time.
		if (arrayList.size() == 0) {
			return;
		}
		for (TradeMarginDTO tmDTO : arrayList) {
			updateTradeMargin(tmDTO);
		}
	}

}
