/*
 * Binds one position row inside an expandable positions list. Market info, streaming prices and
 * position data arrive through the on*Attach callbacks. onMarketAttach stores the market's decimal
 * places in the attached data, and onPriceAttach computes P/L, picks the direction colour, formats
 * open and current prices and sets the close button and status icon before passing plDirection to
 * the adapter's status selector. A tap opens PositionActivity, the close button opens it in close
 * mode or dials support, and a long press opens the re-trade dialog.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.ifx.view.expandableRecyclerView.ChildViewHolder;

import java.util.LinkedList;
import java.util.List;

public class AmalgamedPositionChildHolder extends ChildViewHolder<OpenPositionsAdapterDTO> implements IMarketViewHolder,
		View.OnClickListener, View.OnLongClickListener{


	/**
	 * Copied from the adapter once at construction and passed to Common.calculatePnL on every
	 * price update.
	 */
	private final boolean isForceCalculatePL;

	public final TextView Title;
	public final TextView Type;
	public final FlatPriceView Count;
	public final FlatPriceView CurrentPrice;
	public final FlatPriceView Pl;


	public final FlatPriceView OpenPrice;
	public final ImageView CloseButton;
	public final ImageView PhoneOverlay;
	public final ImageView Arrow;
	/**
	 * Never filled here; getActiveElements returns this empty list.
	 */
	private final LinkedList<IView> mActiveElements = new LinkedList<>();

	public AmalgamedPositionChildHolder(View itemView, PositionsAdapterNew adapter) {
		super(itemView, adapter);
		itemView.setOnClickListener(this);
		isForceCalculatePL = adapter.isForceCalculatePL();
		Title = (TextView) itemView.findViewById(R.id.positionCellTitle);
		Type = (TextView) itemView.findViewById(R.id.positionCellType);
		Count = (FlatPriceView) itemView.findViewById(R.id.positionCellCount);
		Arrow  	  = (ImageView) itemView.findViewById(R.id.price_direction_arrow);
		CurrentPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellCurrentPrice);
		Pl = (FlatPriceView) itemView.findViewById(R.id.positionCellProfitLoss);
		OpenPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellOpenPrice);
		CloseButton = (ImageView) itemView.findViewById(R.id.positionCellCloseButton);
		PhoneOverlay = (ImageView) itemView.findViewById(R.id.PhoneImageOverlay);

		Container.setPressed(false);
		Container.setOnLongClickListener(this);
		CloseButton.setPressed(false);

		// Left focus from the row goes to the close button, and right focus from the close button
		// comes back.
		Container.setNextFocusLeftId(CloseButton.getId());
		CloseButton.setNextFocusRightId(Container.getId());

		CloseButton.setOnClickListener(this);


	}

	@Override
	public void onMarketAttach(ApiMarketInformationDTO marketInfo) {
		super.onMarketAttach(marketInfo);
		Title.setText(marketInfo.getName());
		CurrentPrice.setUseZoom(isUseZoom());
		// -1 is stored when the decimal places string does not parse, the same value
		// onEmptyMarketAttach uses.
		int decPoint = -1;
		try {
			decPoint = Integer.valueOf(marketInfo.getPriceDecimalPlaces());
		} catch (NumberFormatException e) {
			/* ignored*/
		}
		getAttachedData().setPriceDecimalPlaces(decPoint);

	}

	@Override
	public void onEmptyMarketAttach() {
		super.onEmptyMarketAttach();
		Title.setText(null);
		getAttachedData().setPriceDecimalPlaces(-1);
	}

	@Override
	public void onPriceAttach(StreamingPriceDTO price) {
		super.onPriceAttach(price);

		OpenPositionsAdapterDTO data = getAttachedData();
		ApiMarketInformationDTO marketInfo = getMarket();
		boolean isTradeDisabled = !Controller.getInstance().isTradeEnabled(data);

		Common.PnLInfo pnLInfo = Common.calculatePnL(data, marketInfo, isForceCalculatePL);
		// Knockout positions always get the buy colour, matching the buy label onDataAttach gives
		// them.
		if ((data.getKnockOutLevel() != null) ||  ("buy".equals(data.getDirection()))){
			Type.setBackgroundColor(Common.getAttributeValue(getContext(), R.attr.colorChangeUp));
		} else {
			Type.setBackgroundColor(Common.getAttributeValue(getContext(), R.attr.colorChangeDown));
		}
		// 1 - profit, 0 - near zero, -1 - loss or no P/L
		int plDirection = -1;
		// A P/L above 0.00001 counts as profit (1), one within plus or minus 0.00001 as 0, and
		// anything lower stays -1; an empty P/L also stays -1 with blank text.
		if (!pnLInfo.Empty) {
			if (pnLInfo.PnL > 0.00001) {
				plDirection = 1;
			} else if (!(pnLInfo.PnL < -0.00001)) {
				plDirection = 0;
			}
			Pl.setText(Common.formatMoneyWithCurrencyCode(pnLInfo.PnlCurrency, pnLInfo.PnL));
		} else {
			Pl.setText("");
		}
		// Knockout prices are converted with the knockout level and shown at 1 decimal place,
		// while other markets show raw prices at the market's decimals. A current price is shown
		// only when it is above -1 and the decimals are known; otherwise -1 is passed with 0
		// decimals.
		if (marketInfo.isKnockout()) {
			Common.applyPriceToView(KnockoutUtil.INSTANCE.calculateKnockoutPrice(data.getPriceDouble(), data.getKnockOutLevel(), marketInfo), OpenPrice, 1);
			double knockoutCurrentPrice = KnockoutUtil.INSTANCE.calculateKnockoutPrice(data.getCurrentPrice(), data.getKnockOutLevel(), marketInfo);
			if ((knockoutCurrentPrice > -1) && (getDecimalPlaces() >= 0)) {
				Common.applyPriceToView(knockoutCurrentPrice, CurrentPrice, 1);
			} else {
				Common.applyPriceToView(-1, CurrentPrice, 0);
			}
		} else {
			Common.applyPriceToView(data.getPriceDouble(), OpenPrice, getDecimalPlaces());
			if ((data.getCurrentPrice() > -1) && (getDecimalPlaces() >= 0)) {
				Common.applyPriceToView(data.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
			} else {
				Common.applyPriceToView(-1, CurrentPrice, 0);
			}
		}


		// Reset first because holders are reused, and an earlier binding may have hidden or
		// disabled the button.
		CloseButton.setVisibility(View.VISIBLE);
		CloseButton.setClickable(true);
		// Phone-only markets keep the button visible but enable it only when a support phone
		// number exists; tapping it then dials customer service.
		if(Common.MARKET_STATUS_PHONE_ONLY == data.getMarketStatusSummary()) {
			PhoneOverlay.setVisibility(View.GONE);
			CloseButton.setVisibility(View.VISIBLE);
			CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
		}
		else
		if((Common.MARKET_STATUS_CLOSED == data.getMarketStatusSummary())
				|| (Common.MARKET_STATUS_SUSPENDED == data.getMarketStatusSummary())
				|| (Common.MARKET_STATUS_INDICATIVE == data.getMarketStatusSummary())
				) {
			// Closed, suspended and indicative markets replace the close button with the status
			// icon from the adapter's selector.
			CloseButton.setEnabled(false);
			CloseButton.setClickable(false);
			if (isTradeDisabled && data.getMarketStatusSummary() == Common.MARKET_STATUS_NORMAL) {
				PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
			} else {
				PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(data.getMarketStatusSummary()));
			}
			
			PhoneOverlay.setVisibility(View.VISIBLE);
			CloseButton.setVisibility(View.GONE);
		} else {
			PhoneOverlay.setVisibility(View.GONE);
			CloseButton.setVisibility(View.VISIBLE);

			// Multi-direction positions show a disabled button; when trading is disabled the
			// button is INVISIBLE, keeping its space, rather than GONE.
			if (data.isMultidirection()) {
				CloseButton.setEnabled(false);
			} else {
				if (isTradeDisabled) {
					CloseButton.setEnabled(false);
					CloseButton.setVisibility(View.INVISIBLE);

				} else {
					CloseButton.setEnabled(true);
				}
			}
		}

		// The selector styles the row from market status, arrow and price direction, and the
		// plDirection computed above.
		getAdapter().getStatusSelector().applyMarketStatusStyle(this,
				data.getMarketStatusSummary(),
				data.getArrowDirection(),
				data.getPriceDirection(),
				0,
				plDirection,
				1);

	}

	@Override
	public void onEmptyPriceAttach() {
		super.onEmptyPriceAttach();
		Pl.setText(null);
		CurrentPrice.setText(null);

		// Backgrounds are cleared along with the text so no colouring from the previous price
		// remains.
		Pl.setBackgroundDrawable(null);
		CurrentPrice.setBackgroundDrawable(null);
		clearAdditionalViewsText(true);
	}

	@Override
	public void onDataAttach(OpenPositionsAdapterDTO openPositionsAdapterDTO) {
		super.onDataAttach(openPositionsAdapterDTO);
		Count.setText(Common.decimalFormat(openPositionsAdapterDTO.getQuantity()));
		// The content description mirrors the formatted quantity for accessibility.
		Count.setContentDescription(Count.getText());

		// A null direction leaves the type label as it was.
		if (openPositionsAdapterDTO.getDirection() != null) {
			int typeResId;
			if ((openPositionsAdapterDTO.getKnockOutLevel() != null) || (openPositionsAdapterDTO.getDirection().equals("buy"))) {
				typeResId = R.string.buy;
			} else {
				typeResId = R.string.sell;
			}
			Type.setText(getContext().getString(typeResId).toUpperCase());
		}
	}

	@Override
	public void onEmptyDataAttach() {
		super.onEmptyDataAttach();
		Count.setText(null);
		Count.setContentDescription(null);
		Type.setText(null);
	}

	@Override
	public IImageView getMarketStatusIconView() {
		// Each call wraps Arrow in a new wrapper object.
		return new ImageViewWrapper(Arrow);
	}

	@Override
	public ITextView getMarketNameView() {
		return new TextViewWrapper(Title);
	}

	@Override
	public ITextView getPriceView() {
		return CurrentPrice;
	}

	@Override
	public ITextView getChangeView() {
		return Pl;
	}

	@Override
	public ITextView getAdditionalPriceView() {
		return null;
	}

	@Override
	public SwappingView getSwappingView() {
		return null;
	}

	@Override
	public List<IView> getActiveElements() {
		return mActiveElements;
	}


	@Override
	public boolean updateChangeField(ChangeField field) {
		return true;
	}	


	/**
	 * Taps with no attached data are ignored. The close button dials support on phone-only
	 * markets, does nothing for multi-direction positions, and otherwise starts the
	 * single-position load timer and opens the position in close mode; any other view opens it
	 * normally.
	 */
	@Override
	public void onClick(View v) {
		OpenPositionsAdapterDTO item = getAttachedData();
		if (item != null) {
			switch (v.getId()) {
			case R.id.positionCellCloseButton:
				if(Common.MARKET_STATUS_PHONE_ONLY == item.getMarketStatusSummary()) {
					ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
					return;
				}
				if (item.isMultidirection()) return;
				AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
				openPosition(item, true);
				break;

			default:
				openPosition(item, false);
				break;
			}
		}
	}

	/**
	 * When trading is disabled for the item, only the close-disabled flag is set, and the
	 * close-action flag is dropped even if requested.
	 */
	private void openPosition(OpenPositionsAdapterDTO item, boolean isCloseAction) {
		Intent intent = new Intent(getContext(), PositionActivity.class);
		intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", item);
		intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
		intent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());
		if (!Controller.getInstance().isTradeEnabled(item)) {
			intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
		} else {
			if (isCloseAction) {
				intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
			}
		}
		intent.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(getContext()));
		getContext().startActivity(intent);
	}

	@Override
	public boolean onLongClick(View v) {
		// Always consumes the long press; the re-trade dialog gets the row's position, its market
		// and all of the adapter's items.
		ReTradeHelper.openRetradeDialog(getContext(), getAttachedData(), getMarket(), mExpandableAdapter.getItems());
		return true;
	}
}
