/*
 * Binds one market row in a recycler list. The constructor looks up the row's views and reads icon
 * resource ids and change colours from the theme. onMarketAttach fills the name and the knockout
 * marker. onPriceAttach runs for each streaming price and writes the bid into Sell and the offer
 * into Buy, along with the spread and the day change, then picks the status icons and indicator
 * colours. Icon choice goes through applyStatusIcon, whose mode selects one of three id lookups
 * and, for the indicator modes, also sets the indicator background and the side caption. Clicks on
 * the sell and buy buttons reach the adapter's spread-button listener unless the market status
 * blocks them, and the action sections start as view stubs that exist only after
 * inflateActionSections runs.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TextViewWrapper;
import com.garvatix.markets.MarketHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * The adapter type parameter lets a subclass such as MarketSearchPlainHolder call its own
 * adapter's methods through getAdapter.
 */
public class MarketPlainHolderRestyled<AdapterType extends BaseMarketAdapter> extends BaseMarketViewHolder<ApiMarketInformationDTO, AdapterType> implements IMarketViewHolder, View.OnClickListener {

    /**
     * Modes for applyStatusIcon. Slim arrows show the separate bid and offer directions, and the
     * full arrow shows the overall change icon. The status modes set an indicator icon plus its
     * background colour, and only MODE_STATUS_SELL and MODE_STATUS_BUY also rewrite the side
     * caption.
     */
    private static final int MODE_FULL_ARROW = 1;
    private static final int MODE_SLIM_ARROW = 2;
    private static final int MODE_STATUS_SELL = 3;
    private static final int MODE_STATUS_BUY = 4;
    private static final int MODE_STATUS_KNOCKOUT = 5;

    public final TextView Title;

    public final ImageView SellDirectionArrow;
    public final ImageView BuyDirectionArrow;

    public final ImageView SellIndicator;
    public final ImageView BuyIndicator;

    private final TextView SellPriceLabel;
    private final TextView BuyPriceLabel;

    public final FlatPriceView Sell;
    public final FlatPriceView Buy;

    private final View SellBtn;
    private final View BuyBtn;

    /**
     * Not assigned by this class; a subclass sets the price sections.
     */
    public View PriceSectionSell;
    public View PriceSectionBuy;
    public ImageView ActionButton;

    /**
     * Null until inflateActionSections runs, and it stays null if the layout has no matching stub.
     */
    public View ActionSectionSell;
    public View ActionSectionBuy;
    public TextView ActionLabelSell;
    public TextView ActionLabelBuy;

    protected final TextViewEx SpreadTextView;
    /**
     * Drawable resource ids are read once from the theme in the constructor; each is 0 when the
     * theme does not define that attribute.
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
     * Colours for the two change texts, read from the theme with -1 as the fallback.
     */
    private int valueUpColour;
    private int valueDownColour;
    private int valueSteadyColour;
    private LinkedList<IView> mActiveElements;
    protected final TextViewEx ChangeTextView;
    protected final TextViewEx ChangePercentsTextView;
    public final ImageView DirectionArrow;

    public MarketPlainHolderRestyled(View itemView, AdapterType adapter) {
        super(itemView, adapter);

        Title = (TextView) itemView.findViewById(R.id.label);

        SellDirectionArrow = (ImageView) itemView.findViewById(R.id.sell_price_direction_arrow);
        BuyDirectionArrow = (ImageView) itemView.findViewById(R.id.buy_price_direction_arrow);

        SellIndicator = (ImageView) itemView.findViewById(R.id.sell_indicator);
        BuyIndicator = (ImageView) itemView.findViewById(R.id.buy_indicator);

        SellPriceLabel = (TextView) itemView.findViewById(R.id.SellPriceLabel);
        BuyPriceLabel = (TextView) itemView.findViewById(R.id.BuyPriceLabel);

        Sell = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelSell);
        Buy = (FlatPriceView) itemView.findViewById(R.id.MarketsListRowDetailsLabelBuy);

        SellBtn = itemView.findViewById(R.id.sell_button);
        BuyBtn = itemView.findViewById(R.id.buy_button);

        // Both buttons report to onClick, which tells them apart by view id.
        SellBtn.setOnClickListener(this);
        BuyBtn.setOnClickListener(this);

        ActionButton = (ImageView) itemView.findViewById(R.id.actionButton);

        SpreadTextView = (TextViewEx) itemView.findViewById(R.id.market_spread);


        // The numeric indices are positions inside the styleable arrays, so they must match the
        // declared attribute order.
        TypedArray array = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        marketArrowIconSlimChangeUp = array.getResourceId(12, 0);
        marketArrowIconSlimChangeDown = array.getResourceId(11, 0);
        marketArrowIconNormalChangeUndefine = array.getResourceId(9, 0);

        marketIconNormalChangeUp = array.getResourceId(10, 0);
        marketIconNormalChangeDown = array.getResourceId(8, 0);
        marketIconClosed = array.getResourceId(15, 0);
        marketIconSuspended = array.getResourceId(24, 0);
        marketIconPhoneOnly = array.getResourceId(22, 0);
        marketIconIndicativeChangeUp = array.getResourceId(18, 0);
        marketIconIndicativeChangeDown = array.getResourceId(17, 0);
        marketIconNormalChangeUndefine = array.getResourceId(20, 0);

        // A TypedArray must be recycled once read; every id is copied into a field before this
        // call.
        array.recycle();

        TypedArray colorArray = getContext().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        valueUpColour = colorArray.getColor(11, -1);
        valueDownColour = colorArray.getColor(9, -1);
        valueSteadyColour = colorArray.getColor(10, -1);

        colorArray.recycle();

        ChangeTextView = (TextViewEx) itemView.findViewById(R.id.ChangeOnDay);
        ChangePercentsTextView = (TextViewEx) itemView.findViewById(R.id.ChangeOnDayPercents);

        DirectionArrow = (ImageView) itemView.findViewById(R.id.market_status);


    }

    /**
     * Knockout markets get their sell indicator drawn here, once, in knockout mode. onPriceAttach
     * then skips the sell indicator for them, so each price update does not overwrite it.
     */
    @Override
    public void onMarketAttach(ApiMarketInformationDTO marketInformationDTO) {
        super.onMarketAttach(marketInformationDTO);
        setMarket(marketInformationDTO);


        Title.setText(MarketHelper.INSTANCE.createSpannedMarketName(marketInformationDTO,getContext(),null));
        // The zoom setting is reapplied on every bind because a recycled row may carry the
        // previous market's value.
        Sell.setUseZoom(isUseZoom());
        Buy.setUseZoom(isUseZoom());

        if(marketInformationDTO.isKnockout()){
            applyStatusIcon(getSellIndicatorView(), 5, 0, MODE_STATUS_KNOCKOUT);


        }
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        // Only the name is cleared here; price texts are cleared separately by onEmptyPriceAttach.
        Title.setText(null);

    }

    @Override
    public void onPriceAttach(StreamingPriceDTO priceData) {
        super.onPriceAttach(priceData);
        boolean pricesAvaiable = false;
        boolean containsCurrentChangeBlock = false;
        // Prices count as valid when either side is above -1 and decimal places are not negative.
        // For example, offer 1.2345, bid -1 and 4 places take this branch, so Buy shows 1.2345 and
        // Sell is given -1 with 4 places. Negative decimal places always send both views to the
        // else branch.
        if ((priceData.getOffer() > -1 || priceData.getBid() > -1) && getDecimalPlaces() >= 0) {
            // values are valid
            pricesAvaiable = true;
            Common.applyPriceToView(priceData.getOffer(), Buy, getDecimalPlaces());
            Common.applyPriceToView(priceData.getBid(), Sell, getDecimalPlaces());
            // The change fields are updated only for valid prices, and the boolean result decides
            // whether a change direction is passed to the status style below.
            containsCurrentChangeBlock = updateChangeField(getAdapter().getCurrentChangeField());
        } else {
            // Invalid data gives both sides -1 with zero decimals and clears the additional text
            // views.
            Common.applyPriceToView(-1, Buy, 0);
            Common.applyPriceToView(-1, Sell, 0);
            clearAdditionalViewsText(true);
        }

        // The change-direction argument is getChangeDirection only when prices were valid and
        // updateChangeField returned true; in every other case 0 is passed.
        getAdapter().getStatusSelector().applyMarketStatusStyle(this, priceData.getStatusSummary(), priceData.getDirection(), priceData.getBidDirection(), priceData.getOfferDirection(), pricesAvaiable ? containsCurrentChangeBlock ? getChangeDirection(priceData, isOptionMarket()) : 0 : 0, 0);

        SpreadTextView.setText(Common.calculateSpread(getMarket(), priceData));


        // Each call targets a different view. The buy indicator and the overall arrow use the
        // combined direction, while the two slim arrows use the bid and offer directions
        // separately.
        applyStatusIcon(getBuyIndicatorView(), priceData.getStatusSummary(), priceData.getDirection(), MODE_STATUS_BUY);
        applyStatusIcon(getMarketStatusIconView(), priceData.getStatusSummary(), priceData.getDirection(), MODE_FULL_ARROW);


        applyStatusIcon(getSellStatusIconView(), priceData.getStatusSummary(), priceData.getBidDirection(), MODE_SLIM_ARROW);
        applyStatusIcon(getBuyStatusIconView(), priceData.getStatusSummary(), priceData.getOfferDirection(), MODE_SLIM_ARROW);
        // Knockout markets keep the sell indicator set in onMarketAttach, and a null market also
        // skips this call.
        if (getMarket() != null && !getMarket().isKnockout()) {
            applyStatusIcon(getSellIndicatorView(), priceData.getStatusSummary(), priceData.getDirection(), MODE_STATUS_SELL);

        }


        ChangeTextView.setText(Common.calculateChange(priceData, getMarket()));
        ChangePercentsTextView.setText(Common.calculatePercents(priceData, getMarket()));

        double changeValue = priceData.getChange();
        // Option markets are coloured by delta instead of change, with a null delta counted as 0.
        if(isOptionMarket()){
            changeValue = priceData.getDelta() != null ? priceData.getDelta() : 0;
        }


        // Up needs a value above 0.00001, while any negative value counts as down. For example,
        // 0.5 gives the up colour, 0.000005 the steady colour and -0.000005 the down colour.
        int changeColour = changeValue > 0.00001 ? valueUpColour : (changeValue < 0 ? valueDownColour : valueSteadyColour);

        ChangeTextView.setTextColor(changeColour);
        ChangePercentsTextView.setTextColor(changeColour);


    }

    /**
     * Each call returns a new ImageViewWrapper around the same view.
     */
    public IImageView getSellStatusIconView() {
        return new ImageViewWrapper(SellDirectionArrow);
    }

    public IImageView getBuyStatusIconView() {
        return new ImageViewWrapper(BuyDirectionArrow);
    }

    public IImageView getSellIndicatorView() {
        return new ImageViewWrapper(SellIndicator);
    }

    public IImageView getBuyIndicatorView() {
        return new ImageViewWrapper(BuyIndicator);
    }

    /**
     * Any non-normal status gives the undefined arrow. In normal status a zero direction falls
     * through to the down arrow, so direction 0 gives the slim down icon.
     */
    private int getSellBuyStatusIconId(int statusSummary, int directionValue) {
        if (statusSummary != Common.MARKET_STATUS_NORMAL) {
            return marketArrowIconNormalChangeUndefine;
        } else {
            if (directionValue > 0) {
                return marketArrowIconSlimChangeUp;
            } else {
                return marketArrowIconSlimChangeDown;
            }
        }
    }

    /**
     * A null view is ignored. The indicator modes colour the indicator field directly rather than
     * the passed wrapper, and the sell and buy modes also set the caption text.
     */
    private void applyStatusIcon(IImageView iImageView, int statusSummary, int directionValue, int mode) {
        if (iImageView == null) {
            return;
        }

        switch (mode) {
            case MODE_SLIM_ARROW:
                iImageView.setImageResource(getSellBuyStatusIconId(statusSummary, directionValue));
                break;
            case MODE_FULL_ARROW:
                iImageView.setImageResource(getMarketChangePriceIconId(statusSummary, directionValue));
                break;
            case MODE_STATUS_SELL:
                iImageView.setImageResource(getMarketStatusIconId(statusSummary, true));
                setIndicatorBackground(SellIndicator, statusSummary, true);

                // A closed market swaps the caption to the closed text. Any other status restores
                // the side label, which matters for recycled rows that were closed before.
                if (statusSummary == Common.MARKET_STATUS_CLOSED) {
                    SellPriceLabel.setText(R.string.closed);
                } else {
                    SellPriceLabel.setText(R.string.sell);
                }
                break;
            case MODE_STATUS_BUY:
                iImageView.setImageResource(getMarketStatusIconId(statusSummary, false));

                setIndicatorBackground(BuyIndicator, statusSummary, false);

                if (statusSummary == Common.MARKET_STATUS_CLOSED) {
                    BuyPriceLabel.setText(R.string.closed);
                } else {
                    BuyPriceLabel.setText(R.string.buy);
                }
                break;

            // Knockout mode sets the icon and the background but leaves the sell caption as it
            // was.
            case MODE_STATUS_KNOCKOUT:
                iImageView.setImageResource(getMarketStatusIconId(statusSummary, true));
                setIndicatorBackground(SellIndicator, statusSummary, true);
                break;
        }

    }

    /**
     * Suspended, closed and knockout share the closed colour. Otherwise sell resolves the theme's
     * down colour and buy its up colour; if the attribute does not resolve, the previous
     * background stays.
     */
    private void setIndicatorBackground(View indicatorView, int statusSummary, boolean isSell) {
        if (statusSummary == Common.MARKET_STATUS_SUSPENDED || statusSummary == Common.MARKET_STATUS_CLOSED || statusSummary == Common.MARKET_STATUS_KNOCKOUT) {
            indicatorView.setBackgroundColor(Common.getAttributeValue(getContext(), R.attr.colorChangeClosed));
        } else {
            TypedValue value = new TypedValue();
            int attribute = isSell ? R.attr.colorChangeDown : R.attr.colorChangeUp;
            if (getContext().getTheme().resolveAttribute(attribute, value, true)) {
                indicatorView.setBackgroundColor(value.data);
            }
        }
    }

    /**
     * Status-specific icons take priority over the side. For any other status, sell shows the down
     * arrow and buy the up arrow, so normal status on the buy side gives arrow_up.
     */
    private int getMarketStatusIconId(int statusValue, boolean isSell) {
        switch (statusValue) {

            case Common.MARKET_STATUS_SUSPENDED:
                return marketIconSuspended;

            case Common.MARKET_STATUS_CLOSED:
                return marketIconClosed;

            case Common.MARKET_STATUS_KNOCKOUT:
                return R.drawable.ic_closed_market;

            case Common.MARKET_STATUS_PHONE_ONLY:
                return R.drawable.ic_phone_market;
        }

        if (isSell) {
            return R.drawable.arrow_down;
        } else {
            return R.drawable.arrow_up;
        }

    }

    /**
     * Normal and indicative status both map a zero direction to their down icon. Statuses other
     * than normal, indicative and suspended fall to the undefined icon.
     */
    private int getMarketChangePriceIconId(int statusSummary, int directionValue) {
        switch (statusSummary) {
            case Common.MARKET_STATUS_NORMAL:
                if (directionValue > 0) {
                    return marketIconNormalChangeUp;
                } else {
                    return marketIconNormalChangeDown;
                }
            case Common.MARKET_STATUS_INDICATIVE:
                if (directionValue > 0) {
                    return marketIconIndicativeChangeUp;
                } else if (directionValue < 0) {
                    return marketIconIndicativeChangeDown;
                } else {
                    return marketIconIndicativeChangeDown;
                }
            case Common.MARKET_STATUS_SUSPENDED:
                return marketIconSuspended;

            default:
                return marketIconNormalChangeUndefine;
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();

        Buy.setText(null);
        Sell.setText(null);

        SpreadTextView.setText("");

        ChangeTextView.setText("");
        ChangePercentsTextView.setText("");

        clearAdditionalViewsText(true);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return new ImageViewWrapper(DirectionArrow);
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(Title);
    }

    @Override
    public ITextView getPriceView() {
        // The sell view serves as the primary price view and the buy view as the additional one.
        return Sell;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return Buy;
    }

    @Override
    public void onClick(View v) {
        StreamingPriceDTO price = getPrice();
        Context context = v.getContext();
        // Nothing happens without a current price and a context.
        if (price != null && context != null) {
            // Phone-only markets start a call to customer service instead of reaching the
            // listener.
            if (price.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
                ActivityHelper.requestCustomerServiceDialing(context);
            } else {
                if (getAdapter().getOnSpreadButtonClickListener() != null) {
                    if (v.getId() == R.id.sell_button) {
                        // Sell is skipped for knockout markets and for closed markets.
                        if (!getMarket().isKnockout() && price.getStatusSummary() != Common.MARKET_STATUS_CLOSED) {
                            getAdapter().getOnSpreadButtonClickListener().onSellClick(v, getMarket(), getAdapterPosition(), getId(), price);
                        }

                    } else if (v.getId() == R.id.buy_button) {
                        // Buy is skipped only when the market is both knockout and closed.
                        if (!getMarket().isKnockout() || price.getStatusSummary() != Common.MARKET_STATUS_CLOSED) {
                            getAdapter().getOnSpreadButtonClickListener().onBuyClick(v, getMarket(), getAdapterPosition(), getId(), price);
                        }
                    } else {
                        // Any other clicked view, such as one a subclass registers, is sent as a
                        // trade click under the same condition as buy.
                        if (!getMarket().isKnockout() || price.getStatusSummary() != Common.MARKET_STATUS_CLOSED) {
                            getAdapter().getOnSpreadButtonClickListener().onTradeClick(v, getMarket(), getAdapterPosition(), getId(), price);
                        }

                    }
                }
            }
        }
    }

    public void inflateActionSections() {
        // A repeated call reuses the stored sections, since inflateActionSection inflates only
        // while the field is null.
        ActionSectionSell = inflateActionSection(ActionSectionSell, R.id.action_section_stub_sell);

        if(ActionSectionSell!=null){
            // The label is looked up inside its own section because both sections use the same
            // actionLabel id.
            ActionLabelSell = (TextView) ActionSectionSell.findViewById(R.id.actionLabel);

        }

        ActionSectionBuy = inflateActionSection(ActionSectionBuy, R.id.action_section_stub_buy);

        if(ActionSectionBuy!=null){
            ActionLabelBuy = (TextView) ActionSectionBuy.findViewById(R.id.actionLabel);

        }


    }

    /**
     * Returns an existing section unchanged. Otherwise it inflates the stub with the given id, or
     * returns null when the layout has no such stub.
     */
    private View inflateActionSection(View section, int id) {
        if (section == null) {
            ViewStub stub = (ViewStub) itemView.findViewById(id);

            if (stub != null)
                section = stub.inflate();
        }
        return section;
    }

    private int getChangeDirection(StreamingPriceDTO item , boolean isOptionMarket) {


       double changeValue =  item.getChange();

        if( isOptionMarket){
            changeValue = item.getDelta()!=null ?  item.getDelta() : 0 ;
        }

        // Values within 0.00001 of zero count as no change. For example, 0.00002 gives 1, -0.00002
        // gives -1 and 0.000005 gives 0.
        if (changeValue > 0.00001) {
            return 1;
        } else if (changeValue < -0.00001) {
            return -1;
        } else {
            return 0;
        }
    }


    @Override
    public List<IView> getActiveElements() {
        return null;
    }
}
