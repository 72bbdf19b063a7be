/*
 * Binds one row of an open-positions list, which can be an expandable parent row over child
 * positions. It fills the title, direction, quantity, open and current price and profit/loss text,
 * and chooses whether the close button or a market-status icon shows. Data arrives through the
 * inherited attach callbacks for market, price and data, each with an empty variant.
 * onMarketAttach writes the market's price decimal places onto the attached position.
 * onPriceAttach then does most of the work. onClick routes the close button, the expand arrow and
 * any other view id; a long click opens the re-trade dialog. The arrow's rotation is kept in step
 * with the expansion state.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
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
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;
import com.garvatix.markets.MarketHelper;

import java.util.LinkedList;
import java.util.List;

public class AmalgamedPositionsPlainHolder extends ParentViewHolder<OpenPositionsAdapterAmalgamatedDTO, OpenPositionsAdapterDTO> implements IMarketViewHolder,
		View.OnClickListener, View.OnLongClickListener {

    /**
     * Arrow angles in degrees: setExpanded applies 0 when collapsed and 180 when expanded.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180.0f;
    /**
     * Computed once; setExpanded uses it to skip View.setRotation, which is only available from
     * Honeycomb (API 11) on.
     */
    private static final boolean HONEYCOMB_AND_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Returned as-is by getActiveElements; nothing in this class adds to it.
     */
    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();

    public final TextView Title;
    public final TextView Type;
	public final FlatPriceView Count;
	public final FlatPriceView CurrentPrice;
	public final FlatPriceView Pl;
	public final FlatPriceView OpenPrice;

	public final ImageView CloseButton;
	public final ImageView PhoneOverlay;
	public final ImageView ExpandArrow;
    public final View ExpandArrowMarginView;
    /**
     * Read once from the adapter and passed to Common.calculatePnL on every price update.
     */
    private final boolean isForceCalculatePL;

    public AmalgamedPositionsPlainHolder(View itemView, PositionsAdapterNew adapter) {
		super(itemView, adapter);
		this.isForceCalculatePL = adapter.isForceCalculatePL();
		this.Title = (TextView) itemView.findViewById(R.id.positionCellTitle);
		this.Type = (TextView) itemView.findViewById(R.id.positionCellType);
		this.Count = (FlatPriceView) itemView.findViewById(R.id.positionCellCount);
		this.CurrentPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellCurrentPrice);
		this.Pl = (FlatPriceView) itemView.findViewById(R.id.positionCellProfitLoss);
		this.OpenPrice = (FlatPriceView) itemView.findViewById(R.id.positionCellOpenPrice);

		this.CloseButton = (ImageView) itemView.findViewById(R.id.positionCellCloseButton);
		this.PhoneOverlay = (ImageView) itemView.findViewById(R.id.PhoneImageOverlay);


        this.ExpandArrow = (ImageView) itemView.findViewById(R.id.list_item_parent_arrow);
        this.ExpandArrowMarginView = itemView.findViewById(R.id.list_item_header_arrow_margin);

        // Arrow clicks reach onClick, which toggles expansion; the inherited Container only gets a
        // long-click listener here.
        ExpandArrow.setOnClickListener(this);
        Container.setPressed(false);
        Container.setOnLongClickListener(this);
        CloseButton.setPressed(false);
        // Pairs focus so directional navigation moves left from the row to its close button and
        // right back again.
        Container.setNextFocusLeftId(CloseButton.getId());
        CloseButton.setNextFocusRightId(Container.getId());
        CloseButton.setOnClickListener(this);
	}

    @Override
    public void setExpandable(boolean expandable) {
        super.setExpandable(expandable);

        // Clears any rotation animation left by fillAfter on a recycled row before visibility is
        // set.
        ExpandArrow.clearAnimation();
        // The arrow and the margin view are exclusive: a non-expandable row shows the margin view
        // instead of the arrow.
        ExpandArrow.setVisibility(isExpandable() ? View.VISIBLE : View.GONE);
        ExpandArrowMarginView.setVisibility(isExpandable() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);
        // Below Honeycomb the arrow is not animated at all.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotateAnimation;
            if (expanded) {
                // Both directions pivot on the arrow's centre (0.5, 0.5 of its own size) and end
                // at offset 0. Expanding runs 180 to 0 and collapsing runs -180 to 0, so they turn
                // opposite ways.
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            // 200 ms; fillAfter keeps the final frame after the animation ends.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            ExpandArrow.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // No rotation is applied on older versions, so the arrow keeps its default orientation
        // there.
        if (!HONEYCOMB_AND_ABOVE) {
            return;
        }

        if (expanded) {
            ExpandArrow.setRotation(ROTATED_POSITION);
        } else {
            ExpandArrow.setRotation(INITIAL_POSITION);
        }
    }

    @Override
	public void onMarketAttach(ApiMarketInformationDTO market) {
		super.onMarketAttach(market);
		OpenPositionsAdapterDTO position = getAttachedData();
        // Knockout markets get a spanned name built with the position's knockout level; other
        // markets show the plain name.
        Title.setText(market.isKnockout()?
                MarketHelper.INSTANCE.createSpannedMarketName(market, getContext(), position.getKnockOutLevel())
                : market.getName());

		CurrentPrice.setUseZoom(isUseZoom());
        // Stays -1 when the market's decimal-places value does not parse. For example "5" gives 5,
        // while null or "" throw NumberFormatException, which is swallowed. This is the same -1
        // that onEmptyMarketAttach stores.
        int decimalPlaces = -1;
        try {
            decimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {   }
		position.setPriceDecimalPlaces(decimalPlaces);

	}

	@Override
	public void onEmptyMarketAttach() {
		super.onEmptyMarketAttach();
		Title.setText(null);
		OpenPositionsAdapterDTO position = getAttachedData();
		position.setPriceDecimalPlaces(-1);
    }

	@Override
	public void onPriceAttach(StreamingPriceDTO price) {
		super.onPriceAttach(price);
		OpenPositionsAdapterDTO row = getAttachedData();
		ApiMarketInformationDTO market = getMarket();

		// Trading disabled for this row counts as maintenance; it later changes how a market in
		// normal status is shown.
		boolean isUnderMaintenance = !Controller.getInstance().isTradeEnabled(row);

		Common.PnLInfo plData = Common.calculatePnL(row, market, isForceCalculatePL);

        // 1 = profit, 0 = flat, -1 = loss or no data
        int plChange = -1;

		// Knockout positions always get the "up" colour, as buy positions do; every other
		// direction gets "down". This matches the BUY/SELL text chosen in onDataAttach.
		int typePnL = row.getKnockOutLevel() != null || "buy".equals(row.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown;
		Type.setBackgroundColor(Common.getAttributeValue(getContext(), typePnL));

		// A band of ±1e-05 counts as flat. For example, PnL 0.5 gives 1, 0.000004 gives 0 and
		// -0.00002 gives -1. With no P&L data, plChange stays -1 and the text is cleared.
		if (!plData.Empty) {
			if (plData.PnL > 1e-05) {
                plChange = 1;
            } else if (plData.PnL < -1e-05) {
                plChange = -1;
			} else {
                plChange = 0;
            }
			Pl.setText(Common.formatMoneyWithCurrencyCode(plData.PnlCurrency, plData.PnL));
		} else {
            Pl.setText("");
        }
		// CurrentPrice

        if(market.isKnockout()) {
            Common.applyPriceToView(KnockoutUtil.INSTANCE.calculateKnockoutPrice(
                    row.getPriceDouble(),
                    row.getKnockOutLevel(),
                    market
                    ), OpenPrice, 1);

            double knockoutPrice = KnockoutUtil.INSTANCE.calculateKnockoutPrice(
                    row.getCurrentPrice(),
                    row.getKnockOutLevel(),
                    market
                    );

            // The current price is shown only when it is above -1 and the decimal places are known
            // (0 or more). Otherwise -1 with 0 places is passed to Common.applyPriceToView.
            if (knockoutPrice > -1 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(knockoutPrice, CurrentPrice, 1);
            } else {
                Common.applyPriceToView(-1, CurrentPrice, 0);
            }
        } else {
            Common.applyPriceToView(row.getPriceDouble(), OpenPrice, getDecimalPlaces());

            if (row.getCurrentPrice() > -1 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(row.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
            } else {
                Common.applyPriceToView(-1, CurrentPrice, 0);
            }
        }

        // Expandable rows group several positions, so the open price text is suffixed with the
        // "average" label.
        if(isExpandable()) {
            OpenPrice.setText(OpenPrice.getText() + " " + getContext().getString(R.string.average));
        }

        // Close Button
        CloseButton.setVisibility(View.VISIBLE);
        // The button starts visible and clickable, and then one of three cases applies. Phone-only
        // markets keep it, enabled only when a support phone number exists. Closed, suspended and
        // indicative markets, or normal ones under maintenance, swap it for a status icon. All
        // other markets keep it unless the position is multidirectional.
        CloseButton.setClickable(true);
        if (Common.MARKET_STATUS_PHONE_ONLY == row.getMarketStatusSummary()) {
            PhoneOverlay.setVisibility(View.INVISIBLE);
            CloseButton.setVisibility(View.VISIBLE);
            // With a non-empty support number, onClick dials customer service instead of opening
            // the position.
            CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        } else if (Common.MARKET_STATUS_CLOSED == row.getMarketStatusSummary()
                || Common.MARKET_STATUS_SUSPENDED == row.getMarketStatusSummary()
                || Common.MARKET_STATUS_INDICATIVE == row.getMarketStatusSummary()
                || (isUnderMaintenance && Common.MARKET_STATUS_NORMAL == row.getMarketStatusSummary())) {
            CloseButton.setEnabled(false);
            // Clickability is switched off only in this case; the other branches keep the
            // clickable state set above.
            CloseButton.setClickable(false);
            // A normal market under maintenance borrows the closed-market icon, since its own
            // status would not show it as unavailable.
            if (isUnderMaintenance && row.getMarketStatusSummary() == Common.MARKET_STATUS_NORMAL) {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
            } else {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(row.getMarketStatusSummary()));
            }
            PhoneOverlay.setVisibility(View.VISIBLE);
            CloseButton.setVisibility(View.INVISIBLE);
        } else {
            PhoneOverlay.setVisibility(View.INVISIBLE);
            CloseButton.setVisibility(View.VISIBLE);
            // Multidirectional positions get no close button; openPosition also marks closing as
            // disabled for them.
            if(row.isMultidirection()) {
                CloseButton.setEnabled(false);
                CloseButton.setVisibility(View.INVISIBLE);
            } else {
                CloseButton.setEnabled(true); // making sure it is enabled
            }
        }

		// plChange (1, 0 or -1) is passed so the status style can reflect profit, flat or loss.
		getAdapter().getStatusSelector().applyMarketStatusStyle(this, row.getMarketStatusSummary(), row.getArrowDirection(), row.getPriceDirection(), 0, plChange, 1);
    }

	@Override
	public void onEmptyPriceAttach() {
		super.onEmptyPriceAttach();
		// Clears only the price-driven views; market title, count and type are reset by their own
		// empty callbacks.
		Pl.setText(null);
		Pl.setBackgroundDrawable(null);
		CurrentPrice.setText(null);
		CurrentPrice.setBackgroundDrawable(null);
		clearAdditionalViewsText(true);
	}

	@Override
	public void onDataAttach(OpenPositionsAdapterDTO data) {
		super.onDataAttach(data);
		Count.setText(Common.decimalFormat(data.getQuantity()));
		// The content description mirrors the formatted quantity for accessibility.
		Count.setContentDescription(Count.getText());

		// When the direction is null, the Type text is left as it was.
		if(data.getDirection() != null) {
			final int res = (data.getKnockOutLevel() != null || data.getDirection().equals("buy")) ? R.string.buy : R.string.sell;
			Type.setText(getContext().getString(res).toUpperCase());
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
	public ITextView getMarketNameView() {
		// Each call wraps Title in a new wrapper object.
		return new TextViewWrapper(Title);
	}

	@Override
	public ITextView getAdditionalPriceView() {
		// This row has no additional price view, status icon view or swapping view, so these
		// getters return null.
		return null;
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
	public IImageView getMarketStatusIconView() {
		return null;
	}

	@Override
	public SwappingView getSwappingView() {
		return null;
	}

	@Override
	public List<IView> getActiveElements() {
        // Returns the live list, not a copy.
        return mActiveElements;
    }

	@Override
	public void onClick(View view) {
		OpenPositionsAdapterDTO position = getAttachedData();
		// Clicks on a row with no attached position are ignored.
		if (position == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.positionCellCloseButton:
				// Phone-only markets dial customer service. Otherwise the position opens with the
				// close action requested; single-direction positions also start the
				// KEY_SINGLE_POSITION_LOAD timing first.
				if (Common.MARKET_STATUS_PHONE_ONLY == position.getMarketStatusSummary()) {
					ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
				} else {
					if (!position.isMultidirection()) {
						AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
						openPosition(position, true);
					} else {
						openPosition(position, true);
					}
				}
				break;
            case R.id.list_item_parent_arrow:
                // The arrow toggles: an expanded row collapses and a collapsed one expands.
                if(isExpanded()) {
                    collapseView();
                } else {
                    expandView();
                }
				break;
			// Any other view id opens the position details without a close action.
			default:
				openPosition(position, false);
				break;
		}
	}

	/**
	 * The intent carries the position, a fixed origin label, the market info and the source screen
	 * name. For a multidirectional position the close-disabled flag is always set and the
	 * close-action flag never is. For example, a close-button click on one sends only
	 * close_disabled.
	 */
	private void openPosition(OpenPositionsAdapterDTO position, boolean isCloseAction) {
		Intent floatingIntent = new Intent(getContext(), PositionActivity.class);
		floatingIntent.putExtra("com.garvatix.ifx.intent_extra.position_bean", position);
		floatingIntent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
		floatingIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());
        if(position.isMultidirection()){
            floatingIntent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
        } else if (isCloseAction) {
            floatingIntent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
        }
        floatingIntent.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(getContext()));
        getContext().startActivity(floatingIntent);
    }


	/*
	 * Row long click processing: opens the re-trade dialog.
	 */
	@Override
	public boolean onLongClick(View view) {
        // Passes all of the expandable adapter's items with the row's data and market; returning
        // true consumes the long click.
        ReTradeHelper.openRetradeDialog(getContext(), getAttachedData(), getMarket(), mExpandableAdapter.getItems());
		return true;
	}

    @Override
    public boolean updateChangeField(ChangeField field) {
        return true;
    }
}
