/*
 * Binds one open-position row: onMarketAttach sets the title and stores the market's decimal
 * places on the attached position, onDataAttach fills quantity and buy/sell, and onPriceAttach
 * computes profit/loss, formats open and current prices and sets the close button and status
 * overlay from the market status. Each attach has an empty counterpart that clears the same views.
 * onMarketAttach and onPriceAttach dereference getAttachedData(), so a position must be attached
 * before them. Clicking the close button either dials customer service or opens PositionActivity
 * for this position.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.PositionsAdapter;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.LinkedList;
import java.util.List;

public class PositionsPlainHolder extends BaseMarketViewHolder<OpenPositionsAdapterDTO, BasePositionsAdapter> implements IMarketViewHolder, View.OnClickListener {

    /**
     * Returned as-is by getActiveElements, so every caller gets this same list instance.
     */
    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();

    public final FlatPriceView Count;
    public final FlatPriceView CurrentPrice;
    public final FlatPriceView OpenPrice;
    public final FlatPriceView Pl;
    public final ImageView Arrow;
    public final ImageView CloseButton;
    public final ImageView PhoneOverlay;
    public final TextView Title;
    public final TextView Type;
    /**
     * Read once from the adapter in the constructor and passed to Common.calculatePnL on every
     * price update, so later changes to the adapter's setting do not reach this holder.
     */
    private final boolean isForceCalculatePL;

    public PositionsPlainHolder(View convertView, PositionsAdapter adapter) {
        super(convertView, adapter);

        isForceCalculatePL = adapter.isForceCalculatePL();

        Title = (TextView) convertView.findViewById(R.id.positionCellTitle);
        Type = (TextView) convertView.findViewById(R.id.positionCellType);

        Count = (FlatPriceView) convertView.findViewById(R.id.positionCellCount);
        Arrow = (ImageView) convertView.findViewById(R.id.price_direction_arrow);
        CurrentPrice = (FlatPriceView) convertView.findViewById(R.id.positionCellCurrentPrice);
        Pl = (FlatPriceView) convertView.findViewById(R.id.positionCellProfitLoss);
        OpenPrice = (FlatPriceView) convertView.findViewById(R.id.positionCellOpenPrice);
        CloseButton = (ImageView) convertView.findViewById(R.id.positionCellCloseButton);
        PhoneOverlay = (ImageView) convertView.findViewById(R.id.PhoneImageOverlay);

        // Resets pressed state on both the row container and the close button, then links their
        // focus so left from the row lands on the close button and right from the button returns
        // to the row.
        Container.setPressed(false);
        CloseButton.setPressed(false);
        Container.setNextFocusLeftId(CloseButton.getId());
        CloseButton.setNextFocusRightId(Container.getId());

        // Close clicks go to this holder's onClick, which checks the view id.
        CloseButton.setOnClickListener(this);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        Title.setText(market.getName());
        CurrentPrice.setUseZoom(isUseZoom());
        // A market value that Integer.valueOf cannot parse leaves -1: "4" stores 4, while null or
        // "abc" stores -1. That is the same value onEmptyMarketAttach stores.
        int decimalPlaces = -1;
        try {
            decimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {
            // Do Noting
        }
        getAttachedData().setPriceDecimalPlaces(decimalPlaces);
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

        OpenPositionsAdapterDTO positionData = getAttachedData();
        ApiMarketInformationDTO market = getMarket();

        // Checked once per price update and used below to disable closing even when the market
        // status is normal.
        final boolean tradeEnabled = Controller.getInstance().isTradeEnabled(positionData);
        Common.PnLInfo pnLInfo = Common.calculatePnL(positionData, market, isForceCalculatePL);
        // Only the exact string "buy" gets the up colour; any other direction, including null,
        // gets the down colour.
        Type.setBackgroundColor("buy".equals(positionData.getDirection()) ? getContext().getResources().getColor(R.color.colorChangeUp)
                : getContext().getResources().getColor(R.color.colorChangeDown));
        int plDirection;
        // P&L within ±1e-05 counts as flat. For example, 12.5 gives 1, -0.2 gives -1 and 0.000003
        // gives 0. An empty result clears the text and uses -1.
        if (!pnLInfo.Empty) {
            if (pnLInfo.PnL > 1e-05) {
                plDirection = 1;
            } else if (pnLInfo.PnL < -1e-05) {
                plDirection = -1;
            } else {
                plDirection = 0;
            }
            Pl.setText(Common.formatMoney(pnLInfo.PnL));
        } else {
            Pl.setText("");
            plDirection = -1;
        }
        // The open price is applied unconditionally. The current price is formatted only when it
        // exceeds -1.0 and decimal places are known; otherwise -1.0 with 0 decimals is passed.
        Common.applyPriceToView(positionData.getPriceDouble(), OpenPrice, getDecimalPlaces());
        if (positionData.getCurrentPrice() > -1.0 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(positionData.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1.0, CurrentPrice, 0);
        }

        // In this holder updateChangeField does nothing but return true.
        updateChangeField(getAdapter().getCurrentChangeField());
        // Clickable is set back to true on every bind because the closed/suspended branch below
        // sets it false on a recycled row.
        CloseButton.setClickable(true);

        // For phone-only markets the close button stays usable only if a support phone number is
        // configured, since onClick dials it instead of opening the position.
        if (Common.MARKET_STATUS_PHONE_ONLY == positionData.getMarketStatusSummary()) {
            PhoneOverlay.setVisibility(View.GONE);
            CloseButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
        } else if (Common.MARKET_STATUS_CLOSED == positionData.getMarketStatusSummary() || Common.MARKET_STATUS_SUSPENDED == positionData.getMarketStatusSummary()
                || Common.MARKET_STATUS_INDICATIVE == positionData.getMarketStatusSummary() || !tradeEnabled) {
            // Closed, suspended and indicative markets, and positions whose trading is disabled,
            // get a disabled, non-clickable close button and a visible status overlay.
            CloseButton.setEnabled(false);
            CloseButton.setClickable(false);
            // A normal market with trading disabled shows the closed-market icon instead of the
            // normal one.
            if (!tradeEnabled && positionData.getMarketStatusSummary() == Common.MARKET_STATUS_NORMAL) {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
            } else {
                PhoneOverlay.setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(positionData.getMarketStatusSummary()));
            }
            PhoneOverlay.setVisibility(View.VISIBLE);
        } else {
            PhoneOverlay.setVisibility(View.GONE);
            // Multi-direction positions get a disabled close button; onClick also ignores them.
            if (positionData.isMultidirection()) {
                CloseButton.setEnabled(false);
            } else {
                CloseButton.setEnabled(true);
            }
        }

        // Applies the status styling, passing the market status, arrow and price directions and
        // the P&L direction worked out above.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this, positionData.getMarketStatusSummary(), positionData.getArrowDirection(), positionData.getPriceDirection(), 0,
                plDirection, 1);

    }

    @Override
    public void onEmptyPriceAttach() {
        // Clears P&L and current price text and their backgrounds, and the shared additional views
        // through the base class.
        super.onEmptyPriceAttach();
        Pl.setText(null);
        CurrentPrice.setText(null);
        Pl.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO data) {
        super.onDataAttach(data);
        // A null direction leaves Type's text untouched; "buy" shows the buy string and any other
        // value shows sell.
        Count.setText(Common.decimalFormat(data.getQuantity()));
        if (null != data.getDirection()) {
            Type.setText(data.getDirection().equals("buy") ? R.string.buy : R.string.sell);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        // A new wrapper is made on each call around the same arrow ImageView.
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
    public ITextView getAdditionalPriceView() {
        // Returns null: this row has no additional price view.
        return null; // Not Used
    }

    @Override
    public ITextView getChangeView() {
        return Pl;
    }

    @Override
    public SwappingView getSwappingView() {
        return null; // Not Used
    }

    @Override
    public boolean updateChangeField(ChangeField changeField) {
        // Here we are not use 'Additional' views, because plain view has own
        // set of them
        return true;
    }

    @Override
    public List<IView> getActiveElements() {
        return mActiveElements;
    }

    @Override
    public void onClick(View view) {
        OpenPositionsAdapterDTO data = getAttachedData();
        // Ignores clicks when no position is attached or the view is not the close button.
        if (null != data && view.getId() == R.id.positionCellCloseButton) {
            if (Common.MARKET_STATUS_PHONE_ONLY == data.getMarketStatusSummary()) {
                ActivityHelper.requestCustomerServiceDialing(getAdapter().getContext());
            } else {
                // Multi-direction positions open nothing. For others the trade-enabled check is
                // repeated at click time, and exactly one of the close-disabled or close-action
                // extras is set.
                if (!data.isMultidirection()) {
                    AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                    Intent intent = new Intent(getContext(), PositionActivity.class);
                    intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", data);
                    if (!Controller.getInstance().isTradeEnabled(data)) {
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
                    } else {
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_action", true);
                    }
                    intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
                    intent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarket());
                    intent.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(getContext()));
                    getContext().startActivity(intent);
                }
            }
        }
    }

}
