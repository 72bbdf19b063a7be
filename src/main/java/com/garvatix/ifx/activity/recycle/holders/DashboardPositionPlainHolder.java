/*
 * Binds one open-position row: the market name, a buy or sell type, the quantity and a colored
 * profit/loss figure. onMarketAttach stores the market's price decimal places on the attached DTO,
 * and onPriceAttach passes that DTO with the market to Common.calculatePnL. The force-calculate
 * flag is read from the adapter once, at construction. onClick reacts only to the close button. It
 * dials customer service when the market is phone-only; otherwise it opens PositionActivity for a
 * position that is not multidirectional.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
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
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.markets.MarketHelper;

import java.util.LinkedList;
import java.util.List;

public class DashboardPositionPlainHolder
        extends
        BaseMarketViewHolder<OpenPositionsAdapterDTO, BasePositionsAdapter>
        implements IMarketViewHolder, View.OnClickListener {

    /**
     * Created eagerly and returned by getActiveElements; the same list is kept for the holder's
     * lifetime.
     */
    private final LinkedList<IView> mActiveElements = new LinkedList<IView>();

    /**
     * Read once from the adapter, so a later change on the adapter does not reach this holder.
     */
    private final boolean isForceCalculatePL;

    public final TextView Title;
    public final TextView Type;
    public final TextView Count;
    public final FlatPriceView Pl;

    public DashboardPositionPlainHolder(View itemView,
            PositionsAdapter adapter) {
        super(itemView, adapter);
        isForceCalculatePL = adapter.isForceCalculatePL();
        Title = (TextView) itemView.findViewById(R.id.positionCellTitle);
        Type = (TextView) itemView.findViewById(R.id.positionCellType);
        Count = (TextView) itemView.findViewById(R.id.positionCellCount);
        Pl = (FlatPriceView) itemView.findViewById(R.id.positionCellProfitLoss);

        Container.setPressed(false);
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        OpenPositionsAdapterDTO attachedData = getAttachedData();
        // The attached DTO is dereferenced here and below, so position data must be attached
        // before the market.
        Title.setText(MarketHelper.INSTANCE.createSpannedMarketName(
                market, getContext(),
                attachedData.getKnockOutLevel()));

        // A knockout market always shows buy, overriding the direction set in onDataAttach.
        if (market.isKnockout()) {
            Type.setText(R.string.buy);
        }

        int decimalPlaces = -1;
        // An unparseable value, including null, keeps -1. For example, "4" stores 4 and "" stores
        // -1.
        try {
            decimalPlaces = Integer.valueOf(market
                    .getPriceDecimalPlaces());
        } catch (NumberFormatException ignored) {
        }
        attachedData.setPriceDecimalPlaces(decimalPlaces);

    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);
        OpenPositionsAdapterDTO dto = getAttachedData();
        // Resets the stored precision so a recycled DTO does not keep the previous market's
        // decimal places.
        dto.setPriceDecimalPlaces(-1);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);
        Common.PnLInfo info = Common.calculatePnL(getAttachedData(),
                getMarket(), isForceCalculatePL);
        // An empty result blanks the figure instead of showing a number.
        if (!info.Empty) {
            Pl.setText(Common.formatMoneyWithCurrencyCode(info.PnlCurrency,
                    info.PnL));
            // indices into the DashboardAttrs styleable
            TypedArray a = getAdapter().getContext().obtainStyledAttributes(
                    R.styleable.DashboardAttrs);
            // Sign picks the color: zero, gain and loss each have their own theme slot, with grey
            // rgb(55, 55, 55) as the fallback. The array is read fresh on each price update and
            // recycled right after.
            if (info.PnL == 0) {
                Pl.setTextColor(a.getColor(1,
                        Color.rgb(55, 55, 55)));
            } else if (info.PnL > 0) {
                Pl.setTextColor(a.getColor(2,
                        Color.rgb(55, 55, 55)));
            } else {
                Pl.setTextColor(a.getColor(0,
                        Color.rgb(55, 55, 55)));
            }
            a.recycle();
        } else {
            Pl.setText("");
        }
        // Runs on every price tick, whether or not a figure was shown.
        updateChangeField(getAdapter().getCurrentChangeField());
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        Pl.setText(null);
        // Besides the text, any background on the P/L view is removed.
        Pl.setBackgroundDrawable(null);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO openPosition) {
        super.onDataAttach(openPosition);
        Count.setText(Common.decimalFormat(openPosition.getQuantity()));
        // Knockout markets are forced to buy; otherwise only the exact value "buy" shows buy, and
        // a null direction leaves the label unchanged.
        if (getMarket() != null && getMarket().isKnockout()) {
            Type.setText(R.string.buy);
        } else if (openPosition.getDirection() != null) {
            Type.setText(openPosition.getDirection().equals(
                    "buy") ? R.string.buy : R.string.sell);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public boolean updateChangeField(ChangeField newField) {
        OpenPositionsAdapterDTO dto = getAttachedData();
        // With data attached this always returns true after refreshing the additional views;
        // newField itself is not read.
        if (dto == null) { return false; }
        haveAdditionalViews();
        return true;
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return null;
    }

    @Override
    public ITextView getPriceView() {
        return null;
    }

    @Override
    public ITextView getChangeView() {
        // Pl is exposed as the change view, while the price views stay null.
        return Pl;
    }

    @Override
    public List<IView> getActiveElements() {
        return mActiveElements;
    }

    @Override
    public void onClick(View v) {
        OpenPositionsAdapterDTO dto = getAttachedData();
        // Only the close button with attached data is handled; any other tap is ignored.
        if (dto != null && v.getId() == R.id.positionCellCloseButton) {
            // status 2: phone only
            if (Common.MARKET_STATUS_PHONE_ONLY == dto.getMarketStatusSummary()) {
                ActivityHelper
                .requestCustomerServiceDialing(getAdapter().getContext());
            } else {
                // Multidirectional positions open nothing from here.
                if (!dto.isMultidirection()) {
                    AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
                    Intent newIntent = new Intent(getContext(),
                            PositionActivity.class);
                    newIntent.putExtra(
                            "com.garvatix.ifx.intent_extra.position_bean",
                            dto);
                    // When trading is disabled for this position the screen opens with close
                    // disabled; otherwise it opens straight into the close action.
                    if (!Controller.getInstance().isTradeEnabled(dto)) {
                        newIntent
                        .putExtra(
                                "com.garvatix.ifx.intent_extra.position_activity_close_disabled",
                                true);
                    } else {
                        newIntent
                        .putExtra(
                                "com.garvatix.ifx.intent_extra.position_activity_close_action",
                                true);
                    }
                    newIntent
                    .putExtra(
                            "com.garvatix.ifx.intent_extra.trade_origin",
                            "PositionsList Activity");
                    newIntent.putExtra(
                            "com.garvatix.ifx.intent_extra.market_info",
                            getMarket());
                    newIntent.putExtra(
                            "from_screen",
                            LocalyticsUtils
                            .getScreenNameForLocalytics(getContext()));
                    // Started from the holder's own context; the extras carry the position, the
                    // market and the origin screen name.
                    getContext().startActivity(newIntent);
                }
            }
        }
    }
}
