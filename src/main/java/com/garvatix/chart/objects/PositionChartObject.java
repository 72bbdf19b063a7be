/*
 * Draws an open trading position on the chart as an active-order marker, coloured by direction,
 * and offers a two-button dialog that opens PositionActivity to amend or close it. toString builds
 * the dialog text from the order, the market's price decimals, a P&L computed from positionBean,
 * and any stop or limit orders attached to the order. positionBean is shared by every path: it can
 * be injected with setPositionBean, and otherwise updateTradeMargin, marketUpdated, closePosition
 * and amendPosition each build it from the current order the first time they need it. setOrder
 * copies the colour fields into the paints, so themed colours loaded by setContext only reach the
 * paints if setContext has already run.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class PositionChartObject extends ActiveOrderChartObject {
	/* Chart Colours */
	int SellColor = Color.rgb(102, 0, 0);
	/**
	 * Built-in colours that setContext may replace with theme values; setOrder copies the buy or
	 * sell pair into bgPaint and priceMarkerPaint.
	 */
	int SellPriceColor = Color.rgb(153, 0, 0);
	int BuyColor = Color.rgb(0, 87, 174);
	int BuyPriceColor = Color.rgb(0, 102, 204);

	/**
	 * Holds P&L and current price for the position and is passed to PositionActivity; when built
	 * lazily, the current order must be an ApiTradeOrderDTO because of the cast.
	 */
	OpenPositionsAdapterDTO positionBean;
	
	/**
	 * Set by the constructor; these decide whether the dialog's Amend and Close buttons can be
	 * enabled.
	 */
	private boolean mEnabledAmend = true;
	private boolean mEnabledClosed = true;
	
	public PositionChartObject(IChartWindow parentWindow, String name, String caption, double price, boolean enabledAmend, boolean enabledClosed) {
		super(parentWindow, name, caption, price);
		mEnabledAmend = enabledAmend;
		mEnabledClosed = enabledClosed;
	}

	@Override
	protected void setContext(Context context) {
		super.setContext(context);
		if (null != this.context) {
			try {
				// get chart's attributes from R.styleable.CandleChartAttrs:index
				TypedArray a = this.context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
				// Each fallback matches its field's default, so an attribute missing from the
				// theme keeps the built-in colour; an exception leaves the earlier field values in
				// place.
				SellColor = a.getColor(15, Color.rgb(102, 0, 0));
				SellPriceColor = a.getColor(16, Color.rgb(153, 0, 0));
				BuyColor = a.getColor(12, Color.rgb(0, 87, 174));
				BuyPriceColor = a.getColor(13, Color.rgb(0, 102, 204));
				a.recycle();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String toString() {
		//if disposed return empty string
		if (isDisposed())
			return "";
		
		ApiTradeOrderDTO order = (ApiTradeOrderDTO) getOrder();
		StringBuilder sb = new StringBuilder();

		// Used when marketInfo is null or its decimal-places string is not an integer; a value of
		// "3" makes the opening price round to 3 places.
		int decimals = 5;

		if (marketInfo != null) {
			try {
				decimals = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
			} catch (NumberFormatException e) {
			}
		}

		// fill information about position
		sb.append(getStringFromResources("buy".equalsIgnoreCase(order.getDirection()) ? R.string.buy_colon : R.string.sell_colon))
				.append(Common.formatQuantity(order.getQuantity()))
				.append('\n')
				.append(getStringFromResources(R.string.opening_price_colon))
				.append(Common.roundPrice(order.getPriceDouble(), decimals)).append('\n')
				.append(getStringFromResources(R.string.un_p_and_l_colon));

		// positionBean may still be null here; when the result is Empty, the line shows "0" with
		// no currency.
		Common.PnLInfo info = Common.calculatePnL(this.positionBean, this.marketInfo);

		// The conditional covers the whole concatenation, so the currency code is only appended to
		// a formatted amount.
		sb.append(info.Empty?"0":Common.formatMoney(info.PnL) + " " + info.PnlCurrency).append(
				'\n');

		// fill information about Attached Orders
		boolean hasLimit = hasLimitOrders();
		boolean hasStop = hasStopOrders();
		// Exactly one attachment message is added, and only when the order has at least one stop
		// or limit.
		if (hasLimit && hasStop) {
			sb.append('\n').append(getStringFromResources(R.string.order_stop_and_limit_attached));
		} else if (hasLimit) {
			sb.append('\n').append(getStringFromResources(R.string.order_limit_attached));
		} else if (hasStop) {
			sb.append('\n').append(getStringFromResources(R.string.order_stop_attached));
		}
		return sb.toString();
	}

	@Override
	protected void setOrder(ApiOrderDTO order) {
		super.setOrder(order);
		// A null order still goes to the superclass, but the paints keep their previous colours.
		if (order == null) { return; }
		
		// Direction is matched without regard to case; any value other than "buy" gets the sell
		// colours.
		if ("buy".equalsIgnoreCase(order.getDirection())) {
			bgPaint.setColor(BuyColor);
			priceMarkerPaint.setColor(BuyPriceColor);
		} else {
			bgPaint.setColor(SellColor);
			priceMarkerPaint.setColor(SellPriceColor);
		}
	}
	
	protected boolean hasLimitOrders() {
		if (getOrder() == null) { return false; }
		// A null or empty if-done array gives false; otherwise any entry with a limit is enough.
		if (getOrder().getIfDone() != null && getOrder().getIfDone().length != 0) {
			for (ApiIfDoneDTO dto : getOrder().getIfDone()) {
				if (dto.getLimit() != null) { return true; }
			}
		}
		return false;
	}

	protected boolean hasStopOrders() {
		if (getOrder() == null) { return false; }
		// Same scan as hasLimitOrders, but it checks each entry's stop instead of its limit.
		if (getOrder().getIfDone() != null && getOrder().getIfDone().length != 0) {
			for (ApiIfDoneDTO dto : getOrder().getIfDone()) {
				if (dto.getStop() != null) { return true; }
			}
		}
		return false;
	}

	public void updateTradeMargin(TradeMarginDTO bean) {
		if (this.positionBean == null) {
			this.positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
		}
		// The converted open trade equity becomes the bean's P&L, together with the currency it
		// was converted into.
		this.positionBean.setProfitAndLoss((double) bean.getOTEConverted());
		this.positionBean.setOteConvertedCurrencyISOCode(bean.getOTEConvertedCurrencyISOCode());
	}
	
	public void marketUpdated(StreamingPriceDTO update) {
		if (this.positionBean == null) {
			this.positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
		}
		
		double currentPrice;
		// Only an exact "buy" direction is valued at the bid; every other direction is valued at
		// the offer.
		if ("buy".equals(this.positionBean.getDirection())) {
			currentPrice = update.getBid();
		} else {
			currentPrice = update.getOffer();
		}
		
		this.positionBean.setCurrentPrice(currentPrice);
	}
	
	@Override
	public AlertDialog showActionDialog(final DialogInterface.OnDismissListener onCloseAction) {
		//if disposed return null
		if (isDisposed())
			return null;
		
		// If prepareAlertDialog returns null, no dialog is shown and the caller also gets null.
		final AlertDialog dialog = prepareAlertDialog(R.layout.section_alert_dialog_two_buttons, onCloseAction);
		if (null == dialog) { return null; }
		dialog.show();
		// The dialog is shown before its views are looked up; clearing the dim flag keeps the
		// chart behind it fully visible.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Message:
		TextView messageView = (TextView) dialog.findViewById(com.dralevan.investforex.R.id.dialogMessage);
		messageView.setText(toString());

		// TITLE
		dialog.findViewById(com.dralevan.investforex.R.id.dialogTitle).setVisibility(View.GONE);

		Button dialogButtonOk = (Button) dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);

		// OK - AMEND TRIGGERED BY POSITION
		dialogButtonOk.setText(R.string.amend);
		// Amend only gets a listener for non-option markets when amending is enabled; otherwise
		// the button stays labelled but disabled.
		if (!Common.isOptionMarket(marketInfo) && mEnabledAmend) {
			dialogButtonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (PositionChartObject.this.positionBean != null) {
						// Amalgamated positions cannot be amended; the not-allowed notice appears
						// only when the context is a ThemeLanguageAwareActivity. Every branch
						// still dismisses the dialog and calls onCloseAction.
						if (PositionChartObject.this.positionBean.isAmalgamated()) {
							if (PositionChartObject.this.context instanceof ThemeLanguageAwareActivity) {
								Common.showNotAllowedDialog(R.string.you_cannot_view_orders_amalgamated,
										(ThemeLanguageAwareActivity) context);
							}
						} else {
							amendPosition();
						}
					} else {
						amendPosition();
					}

					dialog.dismiss();
					onCloseAction.onDismiss(dialog);
				}

			});
		} else {
			dialogButtonOk.setEnabled(false);
		}

		// CLOSE - WE ARE CLOSING A POSITION
		Button dialogButtonCancel = (Button) dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonCancel);
		dialogButtonCancel.setText(R.string.close);
		// The listener is always attached, but the enabled state set below decides whether it can
		// fire.
		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closePosition();
				dialog.dismiss();
				onCloseAction.onDismiss(dialog);
			}
		});

		// Close is disabled for multi-direction positions or when closing was disabled at
		// construction; a null bean does not block it.
		if ((this.positionBean != null && this.positionBean.isMultidirection())|| !mEnabledClosed) {
			dialogButtonCancel.setEnabled(false);
		} else {
			dialogButtonCancel.setEnabled(true);
		}
		return dialog;
	}

	public void setPositionBean(OpenPositionsAdapterDTO positionBean) {
		this.positionBean = positionBean;
	}

	public boolean isAmalgamated() {
		// Without a position bean this reports false.
		return this.positionBean != null && this.positionBean.isAmalgamated();
	}

	/**
	 * POSITION ACTION METHODS
	 */

	/** 1. trigger position activity - close action */
	private void closePosition() {
		//if disposed return
		if (isDisposed())
			return;
		
		if (this.positionBean == null) {
			this.positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
		}

		// Starts the analyzer measurement for loading a single position before PositionActivity is
		// launched.
		AppAnalyzer.start (AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

		final Intent intent = new Intent(this.context, PositionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", this.positionBean);
		// This extra is the only thing that makes PositionActivity open in close mode rather than
		// amend mode.
		intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
		intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
		intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "DetailedChart Activity");
		this.context.startActivity(intent);
	}

	/** 2. trigger position activity - amend action */
	private void amendPosition() {
		//if disposed return
		if (isDisposed())
			return;
		
		if (this.positionBean == null) {
			this.positionBean = new OpenPositionsAdapterDTO((ApiTradeOrderDTO) getOrder());
		}
		// Option markets launch nothing, although a missing bean has already been created above.
		if (!Common.isOptionMarket(marketInfo)) {
			final Intent intent = new Intent(this.context, PositionActivity.class);

			intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", this.positionBean);
			intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "DetailedChart Activity");
			intent.putExtra("com.garvatix.ifx.intent_extra.market_info", this.marketInfo);
			
			// When the controller reports trading disabled for this position, the activity is told
			// to disable closing.
			if (!Controller.getInstance().isTradeEnabled(this.positionBean))
				intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);

			this.context.startActivity(intent);
		}
	}

}
