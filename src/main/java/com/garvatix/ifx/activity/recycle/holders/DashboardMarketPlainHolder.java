/*
 * Binds one market row of a dashboard list: the market name, live sell and buy prices, change and
 * percent text, three direction arrows, and taps on the two prices. The constructor looks up the
 * row views and reads icon ids and colors from the theme once, and every later bind reuses them.
 * onMarketAttach sets the name and zoom flag. onPriceAttach then writes the prices, picks the
 * large arrow and the two slim arrows through applyStatusIcon, and tints the text by status and
 * direction. Taps on Sell or Buy reach onClick, which dials customer service for phone-only
 * markets or forwards to the adapter's spread-button listener.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.markets.MarketHelper;

import java.util.LinkedList;
import java.util.List;

public class DashboardMarketPlainHolder<AdapterType extends BaseMarketAdapter>
		extends BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType>
		implements IMarketViewHolder, View.OnClickListener {

	public final TextView Title;
	public final ImageView DirectionArrow;
	public final ImageView SellDirectionArrow;
	public final ImageView BuyDirectionArrow;
	public final FlatPriceView Sell;
	public final FlatPriceView Buy;
	public final FlatPriceView Change;
	public final TextView Percent;

	public View PriceSection;
	/**
	 * ActionSection and ActionLabel stay null until inflateActionSection runs.
	 */
	public View ActionSection;
	public TextView ActionLabel;

	/**
	 * Selects which icon table applyStatusIcon uses: the full market-status set or the slim up,
	 * down or undefined arrows.
	 */
	private static final int MODE_FULL_ARROW = 1;
	private static final int MODE_SLIM_ARROW = 2;

	/**
	 * Theme resource ids, fixed at construction; each is 0 when the theme does not set that
	 * attribute.
	 */
	private final int marketArrowIconSlimChangeUp;
	private final int marketArrowIconSlimChangeDown;
	private final int marketArrowIconNormalChangeUndefine;

	protected final int marketIconNormalChangeUp;
	protected final int marketIconNormalChangeDown;
	protected final int marketIconClosed;
	protected final int marketIconSuspended;
	protected final int marketIconPhoneOnly;
	protected final int marketIconIndicativeChangeUp;
	protected final int marketIconIndicativeChangeDown;
	private final int marketIconNormalChangeUndefine;

	/**
	 * Theme colors; each falls back to grey rgb(55, 55, 55) when the theme does not set it.
	 */
	private final int colorChangeUp;
	private final int colorChangeDown;
	private final int colorUndefine;

	/**
	 * Created on first call to getActiveElements and then kept for the holder's lifetime.
	 */
	private LinkedList<IView> mActiveElements;

	public DashboardMarketPlainHolder(View itemView, AdapterType adapter) {
		super(itemView, adapter);

		Title = (TextView) itemView.findViewById(R.id.label);

		DirectionArrow = (ImageView) itemView
				.findViewById(R.id.price_direction_arrow);

		SellDirectionArrow = (ImageView) itemView
				.findViewById(R.id.sell_price_direction_arrow);

		BuyDirectionArrow = (ImageView) itemView
				.findViewById(R.id.buy_price_direction_arrow);

		Sell = (FlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelSell);

		Buy = (FlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelBuy);

		Change = (FlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelChange);

		Percent = (TextView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelPercentage);

		// indices into the TradeStyledAttrs styleable
		TypedArray a = getContext().obtainStyledAttributes(
				R.styleable.TradeStyledAttrs);

		// Each index picks one slot of the styleable array read above, so the indices must match
		// that array's order.
		marketArrowIconSlimChangeUp = a.getResourceId(12, 0);

		marketArrowIconSlimChangeDown = a.getResourceId(11, 0);

		marketArrowIconNormalChangeUndefine = a.getResourceId(9, 0);

		marketIconNormalChangeUp = a.getResourceId(10, 0);

		marketIconNormalChangeDown = a.getResourceId(8, 0);

		marketIconClosed = a.getResourceId(15, 0);

		marketIconSuspended = a.getResourceId(24, 0);

		marketIconPhoneOnly = a.getResourceId(22, 0);

		marketIconIndicativeChangeUp = a.getResourceId(18, 0);

		marketIconIndicativeChangeDown = a.getResourceId(17, 0);

		marketIconNormalChangeUndefine = a.getResourceId(20, 0);

		colorChangeUp = a.getColor(1, Color.rgb(55, 55, 55));

		colorChangeDown = a.getColor(0, Color.rgb(55, 55, 55));

		colorUndefine = a.getColor(2, Color.rgb(55, 55, 55));

		// Every value has been read by now; the TypedArray must not be used after recycle.
		a.recycle();

		// Both price views share onClick, which tells them apart by view id.
		Buy.setOnClickListener(this);
		Sell.setOnClickListener(this);

		Container.setPressed(false);
	}

	@Override
	public void onMarketAttach(ApiMarketInformationDTO market) {
		super.onMarketAttach(market);

		// No knock-out level is passed, so the name is built from the market alone.
		CharSequence name = MarketHelper.INSTANCE.createSpannedMarketName(
				market, getContext(),
				null);

		Title.setText(name);

		// Refreshed on every market attach because a recycled holder may have been bound with a
		// different zoom setting.
		Sell.setUseZoom(isUseZoom());
		Buy.setUseZoom(isUseZoom());
	}

	@Override
	public void onEmptyMarketAttach() {
		super.onEmptyMarketAttach();
		Title.setText(null);

	}

	@Override
	public void onPriceAttach(StreamingPriceDTO price) {
		super.onPriceAttach(price);

		// Prices are shown when either side is present and decimal places are known. For example,
		// offer -1, bid 1.2345 and 4 decimals takes this branch and writes both values with 4
		// decimals.
		if ((price.getOffer() > -1 || price.getBid() > -1)
				&& getDecimalPlaces() >= 0) {
			Common.applyPriceToView(price.getOffer(), Buy, getDecimalPlaces());
			Common.applyPriceToView(price.getBid(), Sell, getDecimalPlaces());
		} else {
			// Without usable prices both views get the -1 marker at 0 decimals, and the extra
			// views are cleared.
			Common.applyPriceToView(-1.0, Buy, 0);
			Common.applyPriceToView(-1.0, Sell, 0);
			clearAdditionalViewsText(true);
		}

		// The large arrow uses the full status set; the sell and buy arrows use only slim up, down
		// or undefined.
		applyStatusIcon(getMarketStatusIconView(), price.getStatusSummary(),
				price.getDirection(), MODE_FULL_ARROW);
		applyStatusIcon(getSellStatusIconView(), price.getStatusSummary(),
				price.getDirection(), MODE_SLIM_ARROW);
		applyStatusIcon(getBuyStatusIconView(), price.getStatusSummary(),
				price.getDirection(), MODE_SLIM_ARROW);

		applyTextColor(price.getStatusSummary(), price.getDirection());

		Change.setText(Common.calculateChange(price, getMarket()));

		Percent.setText(Common.calculatePercents(price, getMarket()));
	}

	/**
	 * Only normal status distinguishes direction, and a direction of 0 or below gets the down
	 * color. Every other status, known or not, gets the undefined color. The chosen color goes to
	 * all four price texts.
	 */
	public void applyTextColor(int statusSummary, int direction) {
		int color = 0;
		switch (statusSummary) {
		case Common.MARKET_STATUS_NORMAL: // normal
			if (direction > 0) {
				color = colorChangeUp;
			} else {
				color = colorChangeDown;
			}
			break;
		case Common.MARKET_STATUS_CLOSED: // closed
			color = colorUndefine;
			break;
		case Common.MARKET_STATUS_PHONE_ONLY: // phone only
			color = colorUndefine;
			break;
		case Common.MARKET_STATUS_SUSPENDED: // suspended
			color = colorUndefine;
			break;
		case Common.MARKET_STATUS_INDICATIVE: // indicative
			color = colorUndefine;
			break;
		default:
			color = colorUndefine;
		}

		Buy.setTextColor(color);
		Sell.setTextColor(color);
		Change.setTextColor(color);
		Percent.setTextColor(color);
	}

	/**
	 * Normal markets get a slim up arrow when direction > 0 and a slim down arrow otherwise; every
	 * other status gets the undefined arrow.
	 */
	private int getSellBuyStatusIconId(int statusSummary, int direction) {
		switch (statusSummary) {
		case Common.MARKET_STATUS_NORMAL: // normal
			if (direction > 0) {
				return marketArrowIconSlimChangeUp;
			} else {
				return marketArrowIconSlimChangeDown;
			}
		default:
			return marketArrowIconNormalChangeUndefine;
		}
	}

	/**
	 * Maps each status to its icon. Normal and indicative split by direction, with 0 counting as
	 * down. Unknown statuses get the undefined icon.
	 */
	private int getMarketStatusIconId(int statusSummary, int direction) {
		switch (statusSummary) {
		case Common.MARKET_STATUS_NORMAL: // normal
			if (direction > 0) {
				return marketIconNormalChangeUp;
			} else {
				return marketIconNormalChangeDown;
			}
		case Common.MARKET_STATUS_CLOSED: // closed
			return marketIconClosed;
		case Common.MARKET_STATUS_PHONE_ONLY: // phone only
			return marketIconPhoneOnly;
		case Common.MARKET_STATUS_SUSPENDED: // suspended
			return marketIconSuspended;
		case Common.MARKET_STATUS_INDICATIVE: // indicative
			if (direction > 0) {
				return marketIconIndicativeChangeUp;
			} else if (direction < 0) {
				return marketIconIndicativeChangeDown;
			} else {
				return marketIconIndicativeChangeDown;
			}
		default:
			return marketIconNormalChangeUndefine;
		}
	}

	private void applyStatusIcon(IImageView view, int statusSummary,
			int direction, int mode) {
		// A null view is skipped, so an arrow that a row does not show is simply left alone.
		if (view == null) {
			return;
		}

		// A mode other than the two constants sets no image.
		switch (mode) {
		case MODE_FULL_ARROW:
			view.setImageResource(getMarketStatusIconId(statusSummary,
					direction));
			break;
		case MODE_SLIM_ARROW:
			view.setImageResource(getSellBuyStatusIconId(statusSummary,
					direction));
			break;
		}

	}

	@Override
	public void onEmptyPriceAttach() {
		super.onEmptyPriceAttach();
		// Only the price texts and extra views are cleared; arrows and text colors keep their last
		// values.
		Buy.setText(null);
		Sell.setText(null);
		clearAdditionalViewsText(true);
	}

	@Override
	public IImageView getMarketStatusIconView() {
		// A new wrapper is made on each call around the same ImageView.
		return new ImageViewWrapper(DirectionArrow);
	}

	@Override
	public ITextView getMarketNameView() {
		return new TextViewWrapper(Title);
	}

	@Override
	public ITextView getPriceView() {
		// Sell is exposed as the main price and Buy as the additional one.
		return Sell;
	}

	@Override
	public ITextView getAdditionalPriceView() {
		return Buy;
	}

	@Override
	public ITextView getChangeView() {
		// Change is written directly in onPriceAttach, so no change view is exposed here.
		return null;
	}

	@Override
	public List<IView> getActiveElements() {
		if (mActiveElements == null) {
			mActiveElements = new LinkedList<IView>();
		}
		return mActiveElements;

	}

	public IImageView getSellStatusIconView() {
		return new ImageViewWrapper(SellDirectionArrow);
	}

	public IImageView getBuyStatusIconView() {
		return new ImageViewWrapper(BuyDirectionArrow);
	}

	@Override
	public boolean updateChangeField(ChangeField newField) {
		// Always returns false; this row does not switch its change field.
		return false;
	}

	@Override
	public void onClick(View v) {
		// A tap before any price has arrived, or without a context, is ignored.
		StreamingPriceDTO price = getPrice();
		Context ctx = v.getContext();
		if (price == null || ctx == null) {
			return;
		}

		// status 2: phone only
		if (price.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
			// A phone-only market routes every tap to dialing customer service, whatever the
			// listener.
			ActivityHelper.requestCustomerServiceDialing(ctx);
		} else if (getAdapter().getOnSpreadButtonClickListener() != null) {
			// The view id chooses the callback. Sell and Buy, the views registered in the
			// constructor, map to onSellClick and onBuyClick.
			if (v.getId() == R.id.MarketsListRowDetailsLabelSell) {
				getAdapter()
						.getOnSpreadButtonClickListener()
						.onSellClick(v, getMarket(), getAdapterPosition(),
								getId(), price);
			} else if (v.getId() == R.id.MarketsListRowDetailsLabelBuy) {
				getAdapter()
						.getOnSpreadButtonClickListener()
						.onBuyClick(v, getMarket(), getAdapterPosition(),
								getId(), price);
			} else {
				// Any other view that has this holder as its listener triggers onTradeClick.
				getAdapter()
						.getOnSpreadButtonClickListener()
						.onTradeClick(v, getMarket(), getAdapterPosition(),
								getId(), price);
			}
		}
	}

	/**
	 * Safe to call repeatedly: lookups run only while ActionSection is null. If the stub is
	 * already gone, the ids are still looked up in the inflated layout.
	 */
	public void inflateActionSection() {
		if (ActionSection == null) {
			ViewStub stub = (ViewStub) itemView
					.findViewById(R.id.action_section_stub);
			if (stub != null) {
				stub.inflate();
			}
			ActionSection = itemView.findViewById(R.id.actionSection);
			ActionLabel = (TextView) itemView.findViewById(R.id.actionLabel);
		}

	}

	private int getChangeDirection(StreamingPriceDTO item,
			boolean needDelta) {
		double change = item.getChange();

		if (needDelta) {
			change = item.getDelta() != null ? item.getDelta().doubleValue() : 0.0;
		}

		// Values within 1e-5 of zero count as flat. For example, a delta of 0.00002 gives 1,
		// -0.000001 gives 0, and a null delta with needDelta set gives 0.
		return change > 1e-5 ? 1 : change < -1e-5 ? -1 : 0;
	}

}
