/*
 * Binds one market row: the name, the sell and buy prices, a swappable change field, a status
 * overlay and an action button, and it routes taps to the adapter's spread-button listener.
 * onMarketAttach sets the title and price zoom. onPriceAttach fills the prices, calls
 * updateChangeField to write spread, high, low, change, percentage or tick time into the Swapping
 * view and any additional views, and then styles the row by market status. The change direction
 * used for colouring comes from getChangeDirection, which reads delta instead of change on option
 * markets.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.text.TextUtils;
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
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MarketPlainHolder<AdapterType extends BaseMarketAdapter>
		extends
		BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType>
		implements View.OnClickListener, IMarketViewHolder {

	public View ActionSection;
	public TextView ActionLabel;
	public final TextView Title;
	public final ImageView DirectionArrow;
	public final ImageView PhoneOverlay;
	public final FlatPriceView Sell;
	public final FlatPriceView Buy;
	public final SwappingFlatPriceView Swapping;
	public final ClickButton ActionButton;
	public View PriceSection;
	private LinkedList<IView> mActiveElements;

	public MarketPlainHolder(View itemView, AdapterType adapter) {
		super(itemView, adapter);
		Title = (TextView) itemView.findViewById(R.id.label);
		DirectionArrow = (ImageView) itemView
				.findViewById(R.id.price_direction_arrow);
		PhoneOverlay = (ImageView) itemView
				.findViewById(R.id.PhoneImageOverlay);
		Sell = (FlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelSell);
		Buy = (FlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelBuy);
		Swapping = (SwappingFlatPriceView) itemView
				.findViewById(R.id.MarketsListRowDetailsLabelChange);
		ActionButton = (ClickButton) itemView.findViewById(R.id.TradeButton);

		// Buy, Sell and the action button share this holder as their listener, and onClick tells
		// them apart by view id.
		Buy.setOnClickListener(this);
		Sell.setOnClickListener(this);
		ActionButton.setOnClickListener(this);
		Container.setPressed(false);
		ActionButton.setPressed(false);

		// These focus links let key navigation move left from the row container to the action
		// button and right from the button back to the container.
		Container.setNextFocusLeftId(ActionButton.getId());
		ActionButton.setNextFocusRightId(Container.getId());
	}

	@Override
	public void onMarketAttach(ApiMarketInformationDTO data) {
		super.onMarketAttach(data);
		Title.setText(data.getName());
		Sell.setUseZoom(this.isUseZoom());
		Buy.setUseZoom(this.isUseZoom());
	}

	@Override
	public void onEmptyMarketAttach() {
		super.onEmptyMarketAttach();
		Title.setText(null);
	}

	@Override
	public void onPriceAttach(StreamingPriceDTO price) {
		super.onPriceAttach(price);

		boolean changeValid = false;

		// A value of -1 means no price. Real prices are drawn only when at least one side is above
		// -1 and the decimal places are known. Otherwise both sides get the -1 placeholder with
		// zero decimals, and the additional views are cleared.
		if ((price.getOffer() > -1 || price.getBid() > -1)
				&& getDecimalPlaces() >= 0) {
			Common.applyPriceToView(price.getOffer(), Buy, getDecimalPlaces());
			Common.applyPriceToView(price.getBid(), Sell, getDecimalPlaces());
			changeValid = updateChangeField(getAdapter().getCurrentChangeField());
		} else {
			Common.applyPriceToView(-1.0, Buy, 0);
			Common.applyPriceToView(-1.0, Sell, 0);
			clearAdditionalViewsText(true);
		}

		// The phone-only button is enabled only if a support phone number is configured. Closed,
		// suspended and indicative markets show a status icon over the row and get a blank,
		// disabled button. Every other status gets a live trade button.
		if (price.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
			PhoneOverlay.setVisibility(View.GONE);
			ActionButton.setText(R.string.call);
			ActionButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance()
					.getSupportPhone()));
			ActionButton.setClickable(true);
		} else if (price.getStatusSummary() == Common.MARKET_STATUS_CLOSED
				|| price.getStatusSummary() == Common.MARKET_STATUS_SUSPENDED
				|| price.getStatusSummary() == Common.MARKET_STATUS_INDICATIVE) {
			PhoneOverlay.setImageResource(getAdapter().getStatusSelector()
					.getMarketStatusDefaultIconId(price.getStatusSummary()));
			PhoneOverlay.setVisibility(View.VISIBLE);
			ActionButton.setText("");
			ActionButton.setEnabled(false);
			ActionButton.setClickable(false);
		} else {
			PhoneOverlay.setVisibility(View.GONE);
			ActionButton.setClickable(true);
			ActionButton.setEnabled(true);
			ActionButton.setText(R.string.trade);
		}

		// bind status selector against status
		getAdapter()
				.getStatusSelector()
				.applyMarketStatusStyle(
						this,
						price.getStatusSummary(),
						price.getDirection(),
						price.getBidDirection(),
						price.getOfferDirection(),
						changeValid ? MarketPlainHolder.this
								.getChangeDirection(price, MarketPlainHolder.this.isOptionMarket())
								: 0,
						0);
	}

	@Override
	public void onEmptyPriceAttach() {
		super.onEmptyPriceAttach();
		Buy.setText(null);
		Sell.setText(null);
		clearAdditionalViewsText(true);
	}

	@Override
	public boolean updateChangeField(ChangeField field) {
		StreamingPriceDTO data = getPrice();
		if (data == null) {
			return false;
		}
		boolean changeValid = false;
		// With no additional views, the loop returns after the first field that has a non-null
		// view, reporting whether that field was a change or percentage field. Price colouring is
		// applied only when additional views exist.
		final boolean ignoreAdditionalViews = !haveAdditionalViews();
		for (ChangeField lField : getChangeFieldHolder().fields()) {
			ITextView view;
			// The requested field goes to the Swapping view, whose field id is updated if it
			// differs. Every other field goes to its additional view, if any.
			if (lField.id() == field.id()) {
				view = Swapping;
				if (view != null && Swapping.getFieldId() != field.id()) {
					Swapping.setFieldId(field.id());
				}
			} else {
				view = getAdditionalView(lField.id());
			}
			if (view == null) {
				continue;
			}
			// only the change fields get coloured by price direction
			boolean priceSet = false;
			switch (lField.id()) {
			case R.id.ChangeField_spread:
				view.setText(Common.calculateSpread(getMarket(), data));
				break;
			case R.id.ChangeField_high:
				view.setText(Common.roundPrice(data.getHigh(),
						getDecimalPlaces()));
				break;
			case R.id.ChangeField_low:
				view.setText(Common.roundPrice(data.getLow(),
						getDecimalPlaces()));
				break;
			case R.id.ChangeField_change:
				if (this.isOptionMarket()) {
					// On option markets a null delta shows as blank text instead of a number.
					view.setText(data.getDelta() != null ? Common.roundPrice(
							data.getDelta(), getDecimalPlaces()) : "");
				} else {
					view.setText(Common.roundPrice(data.getChange(),
							getDecimalPlaces()));
				}
				priceSet = true;
				break;
			case R.id.ChangeField_change_percent:
				if (this.isOptionMarket()) {
					// Option markets show implied volatility in parentheses. If the price equals
					// the change, the double division has a zero divisor and yields infinity or
					// NaN instead of throwing.
					view.setText(data.getImpliedVolatility() != null ? "(" + Common.formatPercents(data.getImpliedVolatility(), 2, 2) + ")" : "");
				} else {
					// Worked example: change 2 and price 98 give 2 / (98 - 2) * 100, shown as
					// 2.08.
					view.setText(Common.formatPercents(
							data.getChange()
									/ (data.getPrice() - data.getChange())
									* 100, 2, 2));
				}
				priceSet = true;
				break;
			case R.id.ChangeField_update:
				if (data.getTickDate() == null) {
					view.setText("");
				} else {
					Date currentTime = new Date();
					// The day is compared with deprecated Date getters in local time. A tick from
					// an earlier calendar day shows its date. A tick from today, or any tick later
					// than now, shows the time with seconds. For example, at 09:00 a tick from
					// 23:59 the previous evening shows a date.
					if (currentTime.after(data.getTickDate())
							&& (currentTime.getYear() != data.getTickDate()
									.getYear()
									|| currentTime.getMonth() != data
											.getTickDate().getMonth() || currentTime
									.getDate() != data.getTickDate().getDate())) {
						view.setText(Common.formatDate(data.getTickDate(),
								getAdapter().getContext()));
					} else {
						view.setText(Common.formatTimeWithSeconds(
								data.getTickDate(), getAdapter().getContext()));
					}
				}
				break;
			default:
				break;
			}
			if (ignoreAdditionalViews) {
				return priceSet;
			}
			if (priceSet) {
				getAdapter()
						.getStatusSelector()
						.applyPriceColor(
								view,
								data.getStatusSummary(),
								MarketPlainHolder.this
										.getChangeDirection(data, MarketPlainHolder.this.isOptionMarket()));
			}
		}
		return changeValid;
	}

	@Override
	public IImageView getMarketStatusIconView() {
		// Each call wraps DirectionArrow in a new wrapper object.
		return new ImageViewWrapper(DirectionArrow);
	}

	@Override
	public ITextView getMarketNameView() {
		return new TextViewWrapper(Title);
	}

	@Override
	public ITextView getPriceView() {
		return Sell;
	}

	@Override
	public ITextView getAdditionalPriceView() {
		return Buy;
	}

	@Override
	public ITextView getChangeView() {
		return Swapping;
	}

	@Override
	public List<IView> getActiveElements() {
		// The list is built once, holds only the action button, and the same instance is returned
		// on every later call.
		if (mActiveElements == null) {
			mActiveElements = new LinkedList<IView>();
			mActiveElements.add(ActionButton);
		}
		return mActiveElements;
	}

	@Override
	public void onClick(View v) {
		StreamingPriceDTO price = getPrice();
		Context context = v.getContext();
		if (context == null || price == null) {
			return;
		}
		if (price.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
			ActivityHelper.requestCustomerServiceDialing(context);
		} else {
			if (getAdapter().getOnSpreadButtonClickListener() != null) {
				// The Sell and Buy views map to sell and buy callbacks. Any other view, in
				// practice the action button, triggers a trade callback. Nothing happens when the
				// adapter has no listener.
				if (v.getId() == R.id.MarketsListRowDetailsLabelSell) {
					getAdapter().getOnSpreadButtonClickListener().onSellClick(
							v, getMarket(), getAdapterPosition(), getId(),
							price);
				} else if (v.getId() == R.id.MarketsListRowDetailsLabelBuy) {
					getAdapter().getOnSpreadButtonClickListener().onBuyClick(v,
							getMarket(), getAdapterPosition(), getId(), price);
				} else {
					getAdapter().getOnSpreadButtonClickListener()
							.onTradeClick(v, getMarket(),
									getAdapterPosition(), getId(), price);
				}
			}
		}
	}

	public void inflateActionSection() {
		// The null guard makes this run once. If the stub is already gone, the section is still
		// looked up. If the section is not found, ActionSection stays null and the lookup repeats
		// on the next call.
		if (ActionSection == null) {
			ViewStub actionSectionStub = (ViewStub) itemView
					.findViewById(R.id.action_section_stub);
			if (actionSectionStub != null) {
				actionSectionStub.inflate();
			}
			ActionSection = itemView.findViewById(R.id.actionSection);
			ActionLabel = (TextView) itemView.findViewById(R.id.actionLabel);
		}
	}

	private int getChangeDirection(StreamingPriceDTO item, boolean isOptionMarket)
	{
		double change = item.getChange();
		if (isOptionMarket) {
			change = item.getDelta() != null ? item.getDelta() : 0;
		}
		// The 1e-5 band absorbs rounding noise. For example, a change of 0.00002 gives 1, -0.00002
		// gives -1, and 0.000005 gives 0. A null delta on an option market counts as 0.
		return (change > 1e-5 ? 1
				: (change < -1e-5 ? -1
						: 0));
	}
}
