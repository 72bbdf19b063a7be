/*
 * Binds one active-order row: the market name, an order type label, the quantity and the distance.
 * onDataAttach fills type, count and distance from the ActiveOrdersAdapterDTO. onPriceAttach
 * refreshes the distance through updateChangeField and hands status styling to the adapter's
 * status selector. For knockout markets the title and the distance both depend on the attached
 * DTO's knock-out level and on the current market, so the data must be attached before the market.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.text.TextUtils;
import android.view.View;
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
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.markets.MarketHelper;

import java.util.List;

public class DashboardOrderPlainHolder extends
        BaseMarketViewHolder<ActiveOrdersAdapterDTO, OrdersAdapter>
        implements IMarketViewHolder {

    public static final String TAG = "DashboardOrderPlainHolder";

    private final TextView Title;
    private final TextViewEx Type;
    private final TextViewEx Count;
    private final TextViewEx DistanceView;

    private boolean isDmaOrder;

    public DashboardOrderPlainHolder(View itemView,
            OrdersAdapter adapter) {
        super(itemView, adapter);

        Title = (TextView) itemView.findViewById(R.id.orderCellTitle);
        Type = (TextViewEx) itemView.findViewById(R.id.orderCellType);
        Count = (TextViewEx) itemView.findViewById(R.id.orderCellCount);
        DistanceView = (TextViewEx) itemView.findViewById(R.id.orderCellDistance);

        Container.setPressed(false);
        // The container gets an id taken from its own hash code.
        Container.setId(Container.hashCode());
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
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
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public ITextView getChangeView() {
        return null;
    }

    @Override
    public SwappingView getSwappingView() {
        return null;
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        ActiveOrdersAdapterDTO attachedData = getAttachedData();
        // Knockout markets show a styled name that includes the order's knock-out level; other
        // markets show their plain name. attachedData is used only in the knockout case, where it
        // must not be null.
        Title.setText(market.isKnockout() ? MarketHelper.INSTANCE
                .createSpannedMarketName(
                        market, getContext(),
                        attachedData.getKnockOutLevel())
                : market.getName());
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        Title.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);
        ActiveOrdersAdapterDTO attachedData = getAttachedData();
        // With no order data the row falls back to the empty-price state instead of styling.
        if (attachedData != null) {
            updateChangeField(getAdapter().getCurrentChangeField());
            // The distance direction is negated before styling, so a DTO value of 1 is passed as
            // -1.
            getAdapter().getStatusSelector().applyMarketStatusStyle(this,
                    attachedData.getMarketStatusSummary(),
                    attachedData.getArrowDirection(),
                    attachedData.getPriceDirection(),
                    attachedData.getDistanceDirection() * -1);
        } else {
            onEmptyPriceAttach();
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        clearAdditionalViewsText(true);
    }

    @Override
    public void onDataAttach(ActiveOrdersAdapterDTO item) {
        super.onDataAttach(item);

        // Stored per bind so the flag follows the current order when the holder is recycled.
        isDmaOrder = item.isDmaOrder();
        Count.setText(Common.decimalFormat(item.getQuantity()));
        DistanceView.setText(getDistance(item));

        // Child or associated orders get a type label; a plain order shows only its direction.
        if (!TextUtils.isEmpty(item.getParentOrderId()) || item.isAssociated()) {
            switch (item.getTypeId()) {
            case Common.LIMIT: // limit
                Type.setText(item.isAssociated() ? R.string.associated_limit
                        : R.string.limit);
                // associated orders may wrap onto several lines
                Type.setSingleLine(!item.isAssociated());
                break;
            case Common.STOP: // stop
                if (item.isAssociated()) {
                    Type.setText(R.string.associated_stop);
                    Type.setSingleLine(false);
                } else {
                    // A trailing distance of at least 1e-5 marks a trailing stop. For example, 0.5
                    // gives "trailing" and 0 gives "stop".
                    boolean isTrailing = !(item.getTrailingDistance() < 1e-5);

                    int typeResId;
                    if (isTrailing) {
                        typeResId = R.string.trailing;
                        Type.setSingleLine(true);
                    } else {
                        typeResId = R.string.stop;
                        Type.setSingleLine(true);
                    }

                    Type.setText(typeResId);
                }
                break;
            default:
                // Only the exact value "buy" shows buy; any other direction, including null, shows
                // sell. Single-line mode is not set here, so it keeps whatever an earlier bind
                // set.
                Type.setText("buy".equals(item
                        .getDirection()) ? R.string.buy : R.string.sell);
            }
        } else {
            Type.setText("buy".equals(item
                    .getDirection()) ? R.string.buy : R.string.sell);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        // Only count and type are cleared; the distance text keeps its last value.
        Count.setText(null);
        Type.setText(null);
    }

    @Override
    public boolean updateChangeField(ChangeField newField) {
        ActiveOrdersAdapterDTO dto = getAttachedData();
        // Returns false without touching the view when no order is attached.
        if (dto == null) {
            return false;
        }

        // The distance is recomputed on each change-field update before the base class handles the
        // field.
        DistanceView.setText(getDistance(dto));
        return super.updateChangeField(newField);
    }

    private String getDistance(ActiveOrdersAdapterDTO dto) {
        double distance = dto.getDistance();

        // A knock-out level switches from the DTO's stored distance to one computed against the
        // current market.
        if (dto.getKnockOutLevel() != null) {
            ApiMarketInformationDTO market = getMarket();
            if (market == null) {
                // do not update on empty market
                return "";
            } else {
                distance = KnockoutUtil.INSTANCE.calculateKnockoutDistance(dto, market);
            }
        }
        // Formats either the stored or the recomputed distance the same way.
        return Common.decimalFormat(distance);
    }
}
