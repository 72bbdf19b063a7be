/*
 * Builds plain market rows without charts. getView reuses or inflates a row, caches its views in a
 * ViewsHolder, and fills the buy and sell prices. It then fills the configured change fields:
 * spread, change, percent, high, low and last update time. Next it wires focus, touch and click
 * handling through ListSelectionHelper and styles the row by market status with
 * PlaneMarketStatusSelector. The trade button depends on status: phone-only markets dial customer
 * service, while closed, suspended and indicative markets show a status icon and a disabled
 * button. List refreshes are gated by the helper.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Concrete adapter that uses the change field setup and the market status styling.
 */
public class MarketPlainListAdapter extends MarketListAdapter {
    protected final ListSelectionHelper helper;
    final PlaneMarketStatusSelector selector;
    private final ListSelectionHelper.IListSelectionHelperProvider mProvider;

    /**
     * The provider must also implement OnSpreadButtonListener, because trade clicks cast it to
     * that type.
     */
    public MarketPlainListAdapter(ListSelectionHelper.IListSelectionHelperProvider provider, int marketRowId) {
        super(provider.getContext(), marketRowId);
        mProvider = provider;
        helper = new ListSelectionHelper(provider);
        selector = new PlaneMarketStatusSelector(context);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final StreamingPriceDTO item = getItem(position);
        ViewsHolder holder;
        boolean needChangePriceColor = false;

        // A new row has its views looked up once and stored in the row's tag; recycled rows read
        // them back from the tag.
        if (row == null) {
            row = inflater.inflate(marketRowId, null);
            holder = new ViewsHolder(row, getChangeFieldHolder());
            holder.view = (row.findViewById(R.id.container));
            holder.arrow = (ImageView) row.findViewById(R.id.price_direction_arrow);
            holder.title = (TextView) row.findViewById(R.id.label);
            holder.sell = (FlatPriceView) row.findViewById(R.id.MarketsListRowDetailsLabelSell);
            holder.buy = (FlatPriceView) row.findViewById(R.id.MarketsListRowDetailsLabelBuy);
            holder.change = (SwappingFlatPriceView) row.findViewById(R.id.MarketsListRowDetailsLabelChange);
            if (holder.change != null) {
                holder.change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the change column moves to the next change field for all rows.
                        nextChangeField();
                    }
                });
                holder.change.setDefaultId(getCurrentChangeField().id());
            }
            holder.trade = ((Button) row.findViewById(R.id.TradeButton));
            holder.phoneOverlay = (ImageView) row.findViewById(R.id.PhoneImageOverlay);
            // The container's tag points at its trade button.
            holder.view.setTag(holder.trade);
            row.setTag(holder);
        } else {
            holder = (ViewsHolder) row.getTag();
        }
        ApiMarketInformationDTO dto = getMarketInfo(item.getMarketId());

        // Zoomed price views are used for FX markets only, not for option markets.
        boolean isFX = Common.isFXMarket(dto) && !Common.isOptionMarket(dto);
        boolean isOption = Common.isOptionMarket(dto);
        holder.buy.setUseZoom(isFX);
        holder.sell.setUseZoom(isFX);
        // Prices are filled only when at least one side is above the -1 value and the decimal
        // places are not negative; otherwise the else branch clears the row.
        if (((item.getOffer() > -1) || (item.getBid() > -1)) && (item.getPriceDecimalPlaces() >= 0)) {
            Common.applyPriceToView(item.getOffer(), holder.buy, item.getPriceDecimalPlaces());
            Common.applyPriceToView(item.getBid(), holder.sell, item.getPriceDecimalPlaces());

            ChangeField currentField = getCurrentChangeField();
            {
                // Decides whether every configured field is written into its own view or only the
                // first field that has a view.
                boolean processAdditionalViews = holder.haveAdditionalViews();
                // The current field goes into the change column and every other field into the
                // additional view with the same id; fields without a view are skipped.
                for (ChangeField f : getChangeFieldHolder().fields()) {
                    ITextView v;
                    if (f == currentField) {
                        v = holder.change;
                        if (holder.change != null) {
                            holder.change.setFieldId(currentField.id());
                        }
                    } else {
                        v = holder.getAdditionalView(f.id());
                    }
                    if (v != null) {
                        boolean isChangeField = false;
                        switch (f.id()) {
                            case R.id.ChangeField_spread:
                                v.setText(Common.calculateSpread(dto, item));
                                break;
                            case R.id.ChangeField_change:
                                // Option markets show delta in place of change, and an empty text
                                // when delta is missing.
                                v.setText(isOption ? (item.getDelta() != null ? Common.roundPrice(item.getDelta(), item.getPriceDecimalPlaces()) : "")
                                        : Common.roundPrice(item.getChange(), item.getPriceDecimalPlaces()));
                                isChangeField = true;
                                break;
                            case R.id.ChangeField_change_percent: {
                                if (isOption) {
                                    // Option markets show implied volatility in parentheses in
                                    // place of the percent change.
                                    v.setText(item.getImpliedVolatility() != null ? "(" + Common.formatPercents(item.getImpliedVolatility(), 2, 2) + ")" : "");
                                } else {
                                    // Example: change 2 and price 98 give 2 / 96 * 100 = 2.08.
                                    double percent = item.getChange() / (item.getPrice() - item.getChange()) * 100.0;
                                    v.setText(Common.formatPercents(percent, 2, 2));
                                }
                                isChangeField = true;
                            }
                            break;
                            case R.id.ChangeField_high:
                                v.setText(Common.roundPrice(item.getHigh(), item.getPriceDecimalPlaces()));
                                break;
                            case R.id.ChangeField_low:
                                v.setText(Common.roundPrice(item.getLow(), item.getPriceDecimalPlaces()));
                                break;
                            case R.id.ChangeField_update: {
                                if (item.getTickDate() == null) {
                                    v.setText("");
                                } else {
                                    Date now = new Date();
                                    Date d = item.getTickDate();
                                    // A tick from an earlier calendar day shows its date; a tick
                                    // from today, or a future one, shows the time with seconds.
                                    // For example, a tick from yesterday at 23:59 shows the date.
                                    // The Date getters use the default time zone.
                                    if (now.after(d) && (now.getYear() != d.getYear() || now.getMonth() != d.getMonth() || now.getDate() != d.getDate())) {
                                        v.setText(Common.formatDate(item.getTickDate(), context));
                                    } else {
                                        v.setText(Common.formatTimeWithSeconds(item.getTickDate(), context));
                                    }
                                }
                            }
                            break;
                            default:
                                break;
                        }
                        // without additional views only the first view is filled; its colour comes from the status style
                        if (!processAdditionalViews) {
                            // The break stops the field loop, and the colour is passed later
                            // through applyMarketStatusStyle.
                            needChangePriceColor = isChangeField;
                            break;
                        }
                        // With additional views, each change-type view is coloured directly by its
                        // own direction.
                        if (isChangeField) {
                            selector.applyPriceColor(v, item.getStatusSummary(), getChangeDirection(item, isOption));
                        }
                    }
                }
            }
        } else {
            // The -1 value with 0 decimals clears both prices, and the additional views are
            // emptied as well.
            Common.applyPriceToView(-1D, holder.buy, 0);
            Common.applyPriceToView(-1D, holder.sell, 0);
            holder.clearAdditionalViewsText();
        }
        holder.title.setText(item.getMarketName());
        holder.trade.setPressed(false);
        holder.view.setPressed(false);
        // Ids taken from the views' hash codes give each row its own pair of ids, so left and
        // right focus moves between this row's container and its trade button.
        holder.view.setId(holder.view.hashCode());
        holder.trade.setId(holder.trade.hashCode());
        holder.view.setNextFocusLeftId(holder.trade.getId());
        holder.trade.setNextFocusRightId(holder.view.getId());

        holder.trade.setOnFocusChangeListener(helper.getDeleteButtonOnFocus(position));
        holder.view.setOnFocusChangeListener(helper.getContainerOnFocus(position));

        holder.trade.setOnTouchListener(helper.getOnTouchListener());
        holder.view.setOnTouchListener(helper.getOnTouchListener());
        // This default trade listener is replaced in the phone-only branch below.
        holder.trade.setOnClickListener(new OnTradeClickListener(item.getMarketId()));
        final View currentRow = row;
        holder.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getContext();
                if (context instanceof ThemeLanguageAwareListActivity) {
                    ThemeLanguageAwareListActivity themeLanguageAwareListActivity = (ThemeLanguageAwareListActivity) context;
                    // Forwards the tap as a list item click, so rows behave like normal ListView
                    // items; other contexts ignore it.
                    themeLanguageAwareListActivity.onListItemClick(themeLanguageAwareListActivity.getListView(), currentRow, position, getItemId(position));
                }
            }
        });
        // The change direction is passed only in the single-view case, when the first filled field
        // was change-type; otherwise it is 0.
        selector.applyMarketStatusStyle(holder, item.getStatusSummary(),
                item.getDirection(), item.getBidDirection(), item.getOfferDirection(), needChangePriceColor ? getChangeDirection(item, isOption) : 0, 0);

        if (item.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
            // market is phone only
            holder.phoneOverlay.setVisibility(View.GONE);
            holder.trade.setText(R.string.call);
            // Call is enabled only if Controller has a non-empty support phone number.
            holder.trade.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
            holder.trade.setClickable(true);
            holder.trade.setOnClickListener(new View.OnClickListener() {
                public void onClick(View handler) {
                    Context context = getContext();
                    if (context != null) {
                        ActivityHelper.requestCustomerServiceDialing(context);
                    }
                }
            });

        } else if (item.getStatusSummary() == Common.MARKET_STATUS_CLOSED || item.getStatusSummary() == Common.MARKET_STATUS_SUSPENDED
                || item.getStatusSummary() == Common.MARKET_STATUS_INDICATIVE) {
            // finished market
            holder.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(item.getStatusSummary()));
            holder.phoneOverlay.setVisibility(View.VISIBLE);
            holder.trade.setText("");
            holder.trade.setEnabled(false);
            holder.trade.setClickable(false);
        } else {
            // market is active
            holder.phoneOverlay.setVisibility(View.GONE);
            holder.trade.setText(R.string.trade);
        }
        return (row);
    }

    /**
     * Option markets use delta, with a missing delta counted as 0; others use change. Values
     * within 0.00001 of zero count as flat. For example, 0.000005 gives 0, 0.2 gives 1 and -0.3
     * gives -1.
     */
    private int getChangeDirection(StreamingPriceDTO dto, boolean isOption) {
        final double change = isOption ? (dto.getDelta() != null ? dto.getDelta() : 0.0) : dto.getChange();
        return change > 0.00001 ? 1 : (change < -0.00001 ? -1 : 0);
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes only when the helper allows it; calls made while a change is in progress are
        // dropped, and the helper's stop is posted after the refresh.
        if (helper.isDatasetChangingAllowed()) {
            helper.startChangingDataset();
            super.notifyDataSetChanged();
            helper.postStopChangingDatasetListener();
        }
    }

    /**
     * This adapter has no charts or held resources, so the lifecycle and list renewal methods do
     * nothing.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void renewMarketList(int[] marketIdsAll, PriceBarsInterval interval, String count, HistoricalPricesListener listener) {
    }

    @Override
    public void restoreMarketList(int[] marketIdsAll, PriceBarsInterval interval, String count, HistoricalPricesListener listener) {
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        // Change fields come from two array resources: the configured fields and the available
        // fields.
        return new ChangeFieldHolder(context, R.array.market_change_fields, R.array.market_available_change_fields);
    }

    @Override
    protected String getChangeFieldKey() {
        // Preference key under which the chosen change column is stored.
        return "preference_change_column_key";
    }

    /**
     * Caches a row's views and exposes them to the status selector through the getter methods.
     */
    class ViewsHolder extends ChangeFieldAdapterHolder {
        final View priceSection;
        TextView title;
        ImageView arrow;
        FlatPriceView sell;
        FlatPriceView buy;
        SwappingFlatPriceView change;
        TextView actionLabel;
        View actionSection;
        ImageView phoneOverlay;
        View view;
        Button trade;
        private List<IView> activities = null;

        public ViewsHolder(View v, ChangeFieldHolder changeFieldHolder) {
            super(v, changeFieldHolder);
            priceSection = (v.findViewById(R.id.priceSection));
        }

        /**
         * Inflates the action stub on the first call only; later calls do nothing because
         * actionSection is set. The view field must be assigned before this is called.
         */
        public void inflateActionSection() {
            if (actionSection == null) {
                ViewStub stub = (ViewStub) view.findViewById(R.id.action_section_stub);
                if (stub != null) stub.inflate();
                actionSection = view.findViewById(R.id.actionSection);
                actionLabel = (TextView) view.findViewById(R.id.actionLabel);
            }
        }

        @Override
        public IImageView getMarketStatusIconView() {
            // Wraps the arrow image in a new wrapper on each call.
            return new ImageViewWrapper(arrow);
        }

        @Override
        public ITextView getMarketNameView() {
            return new TextViewWrapper(title);
        }

        @Override
        public ITextView getPriceView() {
            return sell;
        }

        @Override
        public ITextView getAdditionalPriceView() {
            return buy;
        }

        @Override
        public ITextView getChangeView() {
            return change;
        }

        @Override
        public List<IView> getActiveElements() {
            // Builds a one-element list holding the trade button on first use and returns the same
            // list afterwards.
            return activities == null ? (activities = Collections.singletonList((IView) trade)) : activities;
        }
    }

    /**
     * Captures the market id when the row is bound, so a recycled row gets a new listener each
     * time getView runs.
     */
    protected class OnTradeClickListener implements View.OnClickListener {
        private final int marketId;

        private OnTradeClickListener(int marketId) {
            this.marketId = marketId;
        }

        @Override
        public void onClick(View v) {
            ((OnSpreadButtonListener) mProvider).onTradeClick(v, marketId);
        }
    }

}
