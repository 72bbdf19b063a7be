/*
 * Shows plain market rows where prices stream only for market ids recorded in subscribes. Binding
 * a row subscribes non-LSE markets at once. LSE markets instead show an action section, and
 * tapping it subscribes that market and unsubscribes the market tapped before it. Whether the
 * trade button is enabled depends on market status and subscription, and tapping it while disabled
 * also subscribes. getActiveMarkets reports the subscribed ids, and requestData asks the
 * controller for market information for all listed ids.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;

public class MarketLazyListAdapter extends MarketPlainListAdapter {

	/**
	 * Used as a set: the keys are market ids and the stored value 0 is never read.
	 */
	private final SparseIntArray subscribes = new SparseIntArray();
	/**
	 * Tracks the last market subscribed by a tap; only that one is unsubscribed when another
	 * market is tapped.
	 */
	private int activeMarketId = -1;

	/**
	 * Passed through to requestTradeActivity when the trade button opens a trade.
	 */
	private final String origin;

	public MarketLazyListAdapter(ListSelectionHelper.IListSelectionHelperProvider provider, final String itemClickOrigin) {
		super(provider, R.layout.section_market_list_plain_row);

		this.origin = itemClickOrigin;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);

		final ViewsHolder holder = (ViewsHolder) view.getTag();
		holder.inflateActionSection();

		final StreamingPriceDTO bean = getItem(position);
		final int marketId = bean.getMarketId();

		final ApiMarketInformationDTO marketInfo = getMarketInfo(marketId);

		// Until market information has loaded, both sections are hidden and nothing else is bound.
		if (marketInfo == null) {
			holder.priceSection.setVisibility(View.GONE);
			holder.actionSection.setVisibility(View.GONE);
			return view;
		}

		// Phone-only markets need a support phone. Normal markets need a subscription. Every other
		// status leaves trade disabled.
		if (bean.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
			holder.trade.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
		}
		else
			if (bean.getStatusSummary() == Common.MARKET_STATUS_NORMAL
					&& subscribes.indexOfKey(marketId) >= 0) {
				holder.trade.setEnabled(true);
			}
			else {
				holder.trade.setEnabled(false);
			}

		updateTradeButton(holder, position);
		((ClickButton) holder.trade).setOnDisabledClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the disabled trade button of an unsubscribed market subscribes it,
				// except in a prelogin session.
				boolean needEagerLoginPrompt = getController().getApplication().getSessionSettings().isViaPrelogin();
				if (needEagerLoginPrompt) {
					return;
				}
				if (subscribes.indexOfKey(marketId) < 0) {
					subscribe(marketId);

					if (activeMarketId != marketId) {
						unsubscribe(activeMarketId);
						activeMarketId = marketId;
					}
				}
			}
		});
		// For an unsubscribed market, LSE markets wait for a tap on the action section. Others
		// subscribe straight away and fall through to show prices.
		if (subscribes.indexOfKey(marketId) < 0) {
			if (marketInfo == null ||
					Common.isLSEMarket(marketInfo)) {
				holder.priceSection.setVisibility(View.GONE);
				holder.actionSection.setVisibility(View.VISIBLE);
				if (holder.actionLabel != null) {
					boolean needEagerLoginPrompt = getController().getApplication().getSessionSettings().isViaPrelogin();
					holder.actionLabel.setText(needEagerLoginPrompt ? R.string.login_prompt_prices
							: R.string.expand_to_see_prices);
				}
				holder.actionSection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean needEagerLoginPrompt = getController().getApplication().getSessionSettings().isViaPrelogin();
						if (needEagerLoginPrompt) {
							Context context = getContext();
							if (context instanceof ThemeLanguageAwareActivity) {
								ActivityHelper.showLoginPrompt(((ThemeLanguageAwareActivity) context), R.string.login_prompt_prices);
							}
						}
						else {
							subscribe(marketId);
							if (activeMarketId != marketId) {
								unsubscribe(activeMarketId);
								activeMarketId = marketId;
							}
						}
					}
				});
				return view;
			}
			else {
				// subscribe calls notifyDataSetChanged, so the list is bound again with this
				// market now in subscribes.
				subscribe(marketId);

			}
		}

		holder.priceSection.setVisibility(View.VISIBLE);
		holder.actionSection.setVisibility(View.GONE);
		return view;
	}

	/**
	 * The item is looked up by position when clicked, not when bound. Normal markets open the
	 * trade screen, phone-only markets dial support, and other statuses do nothing.
	 */
	public void updateTradeButton(final ViewsHolder holder, final int position) {
		holder.trade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				StreamingPriceDTO bean = getItem(position);

				final ApiMarketInformationDTO marketInfo = getMarketInfo(bean.getMarketId());

				if (bean.getStatusSummary() == Common.MARKET_STATUS_NORMAL) {
					Common.requestTradeActivity(getContext(), marketInfo, null, 0.0, origin);
				}
				else if (bean.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
					Context context = getContext();
					if (context != null) {
						ActivityHelper.requestCustomerServiceDialing(context);
					}
				}

			}
		});
	}

	public int[] getActiveMarkets() {
		final int size = subscribes.size();
		final int[] markets = new int[size];
		for (int i = 0; i < size; i++) {
			// SparseIntArray keeps its keys sorted, so the ids come back in ascending order.
			markets[i] = subscribes.keyAt(i);
		}

		return markets;
	}

	@Override
	public void clear() {
		super.clear();
		// Only the adapter's record of subscriptions is cleared here.
		subscribes.clear();
	}

	private void subscribe(int id) {

		// Putting an id that is already present changes nothing in the set, but streaming is still
		// requested again.
		subscribes.put(id, 0);

		Controller.getInstance().streamMarket(id, true);
		notifyDataSetChanged();
	}

	private void unsubscribe(int id) {
		// -1 is activeMarketId before any market was tapped: nothing streams for it.
		if (id == -1)
			return;

		subscribes.delete(id);

		Controller.getInstance().streamMarket(id, false);

		notifyDataSetChanged();
	}

	@Override
	public void requestData() {
		final int[] marketIds = getMarketIds();

		// An empty list sends no request to the controller.
		if (marketIds.length == 0) {
			return;
		}
		getController().requestMarketInformation(marketIds);
	}
}
