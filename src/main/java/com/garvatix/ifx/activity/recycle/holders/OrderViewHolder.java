/*
 * Binds one active order to a list row: data attach fills the quantity, the distance and a
 * coloured type badge, market attach sets the title, and price attach fills the current, trigger
 * and distance prices and enables the delete button. The title is kept in marketName because both
 * the market callback and the data callback can build it, and whichever runs later re-applies it.
 * For knockout markets, the name and prices are derived from the order's knockout level rather
 * than used as they are. Each empty-attach method clears the views its matching attach method
 * fills. The delete button hands the attached order and the market's DMA flag to the adapter.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.markets.MarketHelper;

import java.util.List;

public class OrderViewHolder extends BaseMarketViewHolder<ActiveOrdersAdapterDTO, OrdersAdapter> implements IMarketViewHolder {
    public static final String TAG = "OrderViewHolder";
    /**
     * Padding in pixels, since View.setPadding takes pixels, added above Distance only when zoom
     * is on.
     */
    private static final int DISTANCE_VIEW_TOP_PADDING = 3;
    /**
     * Either the plain market name or a spanned knockout name built with the order's knockout
     * level; null until a market or a knockout data attach sets it.
     */
    private CharSequence marketName;
    private boolean isDmaOrder = false;
    private final TextView Title;
    private final TextView Type;
    private final FlatPriceView Count;
    private final FlatPriceView Current;
    private final FlatPriceView Price;
    private final FlatPriceView Distance;

    private final ImageView DeleteButton;

    public OrderViewHolder(View view, OrdersAdapter adapter) {
        super(view, adapter);
        Title = (TextView) view.findViewById(R.id.orderCellTitle);
        Type = (TextView) view.findViewById(R.id.orderCellType);
        Count = (FlatPriceView) view.findViewById(R.id.orderCellCount);
        Current = (FlatPriceView) view.findViewById(R.id.orderCellCurrent);
        Price = (FlatPriceView) view.findViewById(R.id.orderCellPrice);
        Distance = (FlatPriceView) view.findViewById(R.id.orderCellDistance);
        DeleteButton = (ImageView) view.findViewById(R.id.orderCellDeleteButton);
        Container.setPressed(false);
        DeleteButton.setPressed(false);
        // Each view's id is taken from its hash code so the two focus links below have ids to
        // point at: moving left from the row reaches the delete button, and moving right from it
        // returns.
        Container.setId(Container.hashCode());
        DeleteButton.setId(DeleteButton.hashCode());
        Container.setNextFocusLeftId(DeleteButton.getId());
        DeleteButton.setNextFocusRightId(Container.getId());
        DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDma() is read from the market attached at click time; none counts as not DMA.
                getAdapter().startDeleteOrder(getAttachedData(), getMarket() != null && getMarket().isDma());
            }
        });
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        ActiveOrdersAdapterDTO order = getAttachedData();
        // The knockout name needs the order's knockout level, so with no order attached yet this
        // falls back to the plain name, and onDataAttach later rebuilds it.
        marketName = market.isKnockout() && order != null ? MarketHelper.INSTANCE.createSpannedMarketName(market, getContext(), order.getKnockOutLevel()) : market.getName();
        setMarketName();
        Price.setUseZoom(isUseZoom());
        Current.setUseZoom(isUseZoom());
        if (isUseZoom())
            Distance.setPadding(0, DISTANCE_VIEW_TOP_PADDING, 0, 0);
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);
        ActiveOrdersAdapterDTO order = getAttachedData();
        if (order != null) {
            ApiMarketInformationDTO orderMarket = getMarket();
            // Knockout markets show prices converted through KnockoutUtil with the order's
            // knockout level; every other market, or no market, uses the order's raw prices.
            if (orderMarket != null && orderMarket.isKnockout()) {
                setKOPriceValues(order, orderMarket);
            } else {
                setPriceValues(order);
            }

            // The distance direction is passed with its sign flipped, so a value of 1 reaches the
            // status selector as -1.
            getAdapter().getStatusSelector().applyMarketStatusStyle(this
                    , order.getMarketStatusSummary()
                    , order.getArrowDirection()
                    , order.getPriceDirection()
                    , order.getDistanceDirection() * -1);

            // Delete is enabled only when the order's status id equals 2; any other status leaves
            // it disabled.
            DeleteButton.setEnabled(order.getStatusId() == 2);
        } else {
            // A price update with no order attached is treated like an empty price, so the price
            // views are cleared and delete is disabled.
            onEmptyPriceAttach();
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        Current.setText(null);
        Price.setText(null);
        Distance.setText(null);
        DeleteButton.setEnabled(false);
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(ActiveOrdersAdapterDTO data) {
        super.onDataAttach(data);
        isDmaOrder = data.isDmaOrder();
        // The market may have attached before this data, so the name is re-applied. Otherwise
        // onMarketAttach sets it. A knockout name is rebuilt with this order's knockout level.
        ApiMarketInformationDTO market = getMarket();
        if (market != null && market.isKnockout()) {
            marketName = MarketHelper.INSTANCE.createSpannedMarketName(market, getContext(), data.getKnockOutLevel());
        }
        if (marketName != null) {
            setMarketName();
        }

        // The content description mirrors the formatted quantity so screen readers read the same
        // text.
        Count.setText(Common.decimalFormat(data.getQuantity()));
        Count.setContentDescription(Count.getText());
        // This value from the data is shown until a price attach replaces it.
        Distance.setText(Common.decimalFormat(data.getDistance()));

        TypedValue orderColor = new TypedValue();
        // Any direction other than exactly "buy", including null, resolves to the down colour.
        // "buy".equals avoids a null check.
        getContext().getTheme().resolveAttribute("buy".equals(data.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown, orderColor, true);
        int orderColorValue = orderColor.data;

        TypedValue textColor = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.orderTypeTextColor, textColor, true);
        int textColorValue = textColor.data;
        // The TypedArray is held until both colour lookups are done and is recycled after the
        // badge background is set.
        TypedArray orderListStyle = getContext().obtainStyledAttributes(R.styleable.OrderListStyle);

        // Badge precedence: guaranteed orders first; then a top-level order that is not associated
        // shows buy or sell; only child or associated orders are labelled by type id.
        if (data.isGuaranteed()) {
            Type.setText(R.string.guaranteed);
        } else if (TextUtils.isEmpty(data.getParentOrderId()) && !data.isAssociated()) {
            Type.setText("buy".equals(data.getDirection()) ? R.string.buy : R.string.sell);
        } else {
            switch (data.getTypeId()) {
                case Common.LIMIT: {
                    Type.setText(data.isAssociated() ? R.string.associated_limit : R.string.limit);
                    // Indexes 0 and 1 are the first two attributes of OrderListStyle, used as the
                    // badge background and text colour, with black and white as fallbacks when
                    // unset.
                    orderColorValue = orderListStyle.getColor(0, Color.BLACK);
                    textColorValue = orderListStyle.getColor(1, Color.WHITE);
                    break;
                }
                case Common.STOP: {
                    if (data.isAssociated()) {
                        Type.setText(R.string.associated_stop);
                    } else {
                        // A trailing distance below 0.00001 counts as zero: 0 gives the stop label
                        // and 5 gives the trailing label.
                        Type.setText(data.getTrailingDistance() < 0.00001 ? R.string.stop : R.string.trailing);
                    }

                    orderColorValue = orderListStyle.getColor(0, Color.BLACK);
                    textColorValue = orderListStyle.getColor(1, Color.WHITE);
                    break;
                }
                // Other type ids keep the buy/sell label and the direction colours resolved above.
                default: {
                    Type.setText("buy".equals(data.getDirection()) ? R.string.buy : R.string.sell);
                    break;
                }
            }
        }


        Type.setBackgroundColor(orderColorValue);
        orderListStyle.recycle();
        // Upper-casing runs after every branch, so resource labels always appear in capitals using
        // the default locale.
        Type.setText(Type.getText().toString().toUpperCase());
        Type.setTextColor(textColorValue);
    }

    /**
     * Fills the three price views from knockout-converted values. Trigger and distance depend on
     * Current already holding text, so this order of steps must be kept.
     */
    private void setKOPriceValues(ActiveOrdersAdapterDTO order, ApiMarketInformationDTO orderMarket) {
        //KO Current Price
        double currentPrice = KnockoutUtil.INSTANCE.calculateKnockoutPrice(order.getCurrentPrice(), order.getKnockOutLevel(), orderMarket);
        // A converted price of -1 or less, or unknown decimal places (negative), shows the -1
        // placeholder with 0 decimals.
        if (currentPrice > -1 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(currentPrice, Current, 1);
        } else {
            Common.applyPriceToView(-1, Current, 0);
        }
        //KO Trigger Price
        double triggerPrice = KnockoutUtil.INSTANCE.calculateKnockoutPrice(order.getTriggerPrice(), order.getKnockOutLevel(), orderMarket);
        // Gating on Current's text means that when the current price is missing, all three views
        // show the placeholder together.
        if (Current.getText().length() > 0 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(triggerPrice, Price, 1);
        } else {
            Common.applyPriceToView(-1, Price, 0);
        }
        //KO Distance
        if (Current.getText().length() > 0 && getDecimalPlaces() >= 0)
            Distance.setText(Common.decimalFormat(Math.abs(triggerPrice - currentPrice)));
        else {
            Common.applyPriceToView(-1, Distance, 0);
        }
    }

    /**
     * Same gating as the knockout path, but it uses the order's own prices, its stored distance
     * and the market's decimal places.
     */
    private void setPriceValues(ActiveOrdersAdapterDTO order) {
        //Current price
        if (order.getCurrentPrice() > -1 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(order.getCurrentPrice(), Current, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1, Current, 0);
        }

        //Trigger price
        if (Current.getText().length() > 0 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(order.getTriggerPrice(), Price, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1, Price, 0);
        }
        //Distance
        if (Current.getText().length() > 0 && getDecimalPlaces() >= 0) {
            Distance.setText(Common.decimalFormat(order.getDistance()));
        } else {
            Common.applyPriceToView(-1, Distance, 0);
        }
    }

    private void setMarketName() {
        Title.setText(marketName);
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Count.setText(null);
        Count.setContentDescription(null);
        Type.setText(null);
    }

    @Override
    public boolean updateChangeField(ChangeField field) {
        ActiveOrdersAdapterDTO order = getAttachedData();
        // Without an attached order, no change field is updated and false is returned; otherwise
        // the base class decides.
        if (order == null) {
            return false;
        } else {
            return super.updateChangeField(field);
        }
    }

    @Override
    public ITextView getMarketNameView() {
        // A new wrapper is created around Title on every call.
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getPriceView() {
        return Current;
    }

    /**
     * Distance acts as the secondary price view that callers update alongside Current.
     */
    @Override
    public ITextView getAdditionalPriceView() {
        return Distance;
    }

    /**
     * This and the next three getters return null: order rows have no active elements, change
     * view, status icon or swapping view, so callers must accept null.
     */
    @Override
    public List<IView> getActiveElements() {
        return null;
    }

    @Override
    public ITextView getChangeView() {
        return null;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return null;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }
}
