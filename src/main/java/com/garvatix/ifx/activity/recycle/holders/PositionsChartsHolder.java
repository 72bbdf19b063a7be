/*
 * Binds one open position to a row that includes a mini candlestick chart. Market attach sets the
 * title and zoom, draws the position's order marker on the chart, and stores the market's price
 * decimals on the position data. Price attach shows the current and open prices and a partly bold
 * unrealised P&L string, then hands the directions to the adapter's status selector. Data attach
 * shows the quantity and a buy/sell label coloured by a chart delegate that is fetched from the
 * adapter once, in the constructor.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.PositionsChartDelegate;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class PositionsChartsHolder extends BaseMarketChartViewHolder<OpenPositionsAdapterDTO, BasePositionsAdapter> implements IMarketViewHolder {
    public final ImageView Arrow;
    public final TextView Title;
    public final FlatPriceView CurrentPrice;
    public final TextView Direction;
    public final FlatPriceView Pnl;
    public final FlatPriceView OpenPrice;
    public final TextView Quantity;
    /**
     * Reused for every P&L string; it is cleared with setLength(0) before each build.
     */
    private final StringBuilder mBuilder = new StringBuilder();

    private final PositionsChartDelegate mDelegate;

    public PositionsChartsHolder(View view, BasePositionsAdapter adapter) {
        super(view, adapter);
        // The delegate is looked up by class from the adapter and supplies the up and down colours
        // for the direction label.
        mDelegate = (PositionsChartDelegate) adapter.getDelegate(PositionsChartDelegate.class);
        Arrow = (ImageView) view.findViewById(R.id.price_direction_arrow);
        Title = (TextView) view.findViewById(R.id.market_name);
        CurrentPrice = (FlatPriceView) view.findViewById(R.id.ticket_current_price);
        Direction = (TextView) view.findViewById(R.id.ticket_direction);
        Pnl = (FlatPriceView) view.findViewById(R.id.ticket_pnl);
        OpenPrice = (FlatPriceView) view.findViewById(R.id.ticket_open_price);
        Quantity = (TextView) view.findViewById(R.id.ticket_quantity);
    }


    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        Title.setText(market.getName());
        CurrentPrice.setUseZoom(isUseZoom());
        OpenPrice.setUseZoom(isUseZoom());
        // Replaces the chart's order markers with one built from this position; it does nothing
        // while the chart, market or data is missing.
        ensureChartOrders();

        int priceDecimals;
        // If the conversion throws NumberFormatException, -1 is stored instead, the same value
        // used when no market is attached.
        try {
            priceDecimals = Integer.valueOf(market.getPriceDecimalPlaces());
        } catch (NumberFormatException ex) {
            priceDecimals = -1;
        }
        getAttachedData().setPriceDecimalPlaces(priceDecimals);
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
        ApiMarketInformationDTO market = getMarket();

        Common.applyPriceToView(data.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
        Common.applyPriceToView(data.getPriceDouble(), OpenPrice, getDecimalPlaces());

        Common.PnLInfo pnLInfo = Common.calculatePnL(data, market);
        // Defaults to -1 when no P&L can be computed. Any P&L under 0.00001, including zero, also
        // counts as down: 0 gives -1 and 12.5 gives 1.
        int pnLDirection = -1;
        if (!pnLInfo.Empty) {
            pnLDirection = pnLInfo.PnL < 0.00001 ? -1 : 1;
            mBuilder.setLength(0);
            // Layout is a space plus the label, then a space, the currency, a space, the amount
            // and a trailing space. With a 5-character label, startPos is 6 and bold starts at 7,
            // covering the currency and the amount.
            mBuilder.append(' ').append(getContext().getString(R.string.un_p_and_l));
            int startPos = mBuilder.length();
            mBuilder.append(' ').append(pnLInfo.PnlCurrency).append(' ').append(Common.formatMoney(pnLInfo.PnL)).append(' ');
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            SpannableStringBuilder builder = new SpannableStringBuilder(mBuilder);
            builder.setSpan(bold, startPos + 1, mBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Pnl.setText(builder);
        } else {
            // An empty result clears the text but leaves pnLDirection at -1 for the styling call.
            Pnl.setText("");
        }

        getAdapter().getStatusSelector().applyMarketStatusStyle(this
                , data.getMarketStatusSummary()
                , data.getArrowDirection()
                , data.getPriceDirection()
                , 0
                , pnLDirection
                , 1);
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();

        OpenPrice.setText(null);
        CurrentPrice.setText(null);
        Pnl.setText(null);

        OpenPrice.setBackgroundDrawable(null);
        CurrentPrice.setBackgroundDrawable(null);
    }

    @Override
    public void onDataAttach(OpenPositionsAdapterDTO data) {
        super.onDataAttach(data);


        Quantity.setText(Common.decimalFormat(data.getQuantity()));

        // Any direction other than exactly "buy" shows sell in the down colour.
        if (data.getDirection().equals("buy")) {
            Direction.setText(R.string.buy);
            Direction.setTextColor(mDelegate.getValueUpColor());
        } else {
            Direction.setText(R.string.sell);
            Direction.setTextColor(mDelegate.getValueDownColor());
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Quantity.setText(null);
        Direction.setText(null);
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return Pnl;
    }

    @Override
    public ITextView getPriceView() {
        return CurrentPrice;
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getChangeView() {
        // Pnl serves as both the additional price view and the change view.
        return Pnl;
    }

    @Override
    public IImageView getMarketStatusIconView() {
        // A new wrapper is created around the arrow on every call.
        return new ImageViewWrapper(Arrow);
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }


    private void ensureChartOrders() {
        ChartCandleStickMini chart = getChart();
        if (chart != null && getMarket() != null && getAttachedData() != null) {
            ArrayList<ActiveOrderChartObject> charts = new ArrayList<>();
            charts.add(ActiveOrderChartObject.getActiveOrderObjectFromPosition(null, getAdapter().getContext(), getAttachedData(), getMarket(), false, false ));
            // Existing markers are cleared before the one-element list is added, so each market
            // attach leaves only this position's marker.
            chart.clearOrders();
            chart.addOrders(charts);
        }
    }
}
