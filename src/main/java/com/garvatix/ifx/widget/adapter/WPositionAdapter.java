/*
 * Builds home-screen widget rows as RemoteViews from the open positions held by PositionAdapter,
 * serving them through the RemoteListAdapter calls getViewAt and getLoadingView. For each row,
 * getViewAt makes a fresh ViewHolder and fills title, direction, quantity, P&L, current and open
 * price into the remote layout. Title, current price and P&L are also mirrored into off-screen
 * TextView wrappers so PlaneMarketStatusSelector can style them as it styles ordinary list rows.
 * getRemoteView then copies the resulting colours into the RemoteViews. Subclasses can change the
 * row layout through getItemLayoutId and the click intent through getItemAction.
 */
package com.garvatix.ifx.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.helper.PositionHelper;
import com.garvatix.ifx.adapter.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.adapter.PositionAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.RTextViewWrapper;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.inflator.RViewInflater;

public class WPositionAdapter extends PositionAdapter implements RemoteListAdapter {

    /**
     * Taken from the runtime class, so subclass log lines carry the subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Applies market-status and direction colours and the arrow icon to each row through the
     * holder.
     */
    protected final PlaneMarketStatusSelector selector;

    protected final int evenDrawable;

    protected int oddDrawable;

    protected final boolean notifyChangedEnabled = true;

    public WPositionAdapter(Context context) {
        super(context, R.layout.widget_position_row);
        selector = new PlaneMarketStatusSelector(context);
        TypedArray styledAttributes = getContext().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
        // indexes of the even and odd cell background attributes
        evenDrawable = styledAttributes.getResourceId(12, 0);
        oddDrawable = styledAttributes.getResourceId(13, 0);
        // The TypedArray must be recycled, and this happens only after both resource ids are read.
        styledAttributes.recycle();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new holder per call, so no text or colour from an earlier row can carry over.
        ViewHolder holder = new ViewHolder(context);
        // An out-of-range index gets the loading row instead of an exception.
        if (position >= 0 && position < getCount()) {
            OpenPositionsAdapterDTO positionDTO = getItem(position);
            ApiMarketInformationDTO marketDto = infoMap.get(positionDTO.getMarketId());
            holder.setTitleText(KnockoutUtil.INSTANCE.widgetCreatePositionTitle(marketDto, positionDTO));
            if (positionDTO.getDirection() != null) {
                holder.setTypeText(PositionHelper.INSTANCE.getDirection(positionDTO));
            }
            holder.setCountText(Common.decimalFormat(positionDTO.getQuantity()));
            Common.PnLInfo pnlInfo = Common.calculatePnL(positionDTO, marketDto);
            // Starts as -1 (loss). Example: PnL 0.5 gives 1, 0.000004 gives 0, -0.5 stays -1; an
            // empty P&L keeps -1 with blank text.
            int direction = -1;
            if (!pnlInfo.Empty) {
                if (pnlInfo.PnL > 1e-05) {
                    direction = 1;
                } else if (!(pnlInfo.PnL < -1e-05)) {
                    direction = 0;
                }
                holder.setPlText(Common.formatMoneyWithCurrencyCode(pnlInfo.PnlCurrency, pnlInfo.PnL));
            } else {
                holder.setPlText("");
            }
            int decimalPlaces = PositionHelper.INSTANCE.getDecimalPlaces(positionDTO);
            // The current price shows only if its magnitude exceeds 1e-05 and decimal places are
            // non-negative; otherwise a zero is formatted with no decimals.
            if (Math.abs(PositionHelper.INSTANCE.getCurrentPrice(marketDto, positionDTO)) > 1e-05
                    && decimalPlaces >= 0) {
                holder.setTextCurrentPrice(Common.format(PositionHelper.INSTANCE.getCurrentPrice(marketDto, positionDTO),
                        decimalPlaces, decimalPlaces));
            } else {
                holder.setTextCurrentPrice(Common.format(0.0, 0));
            }
            // The open price is formatted only when the current price text stored by the holder is
            // non-empty and decimal places are non-negative.
            if (decimalPlaces >= 0 && !TextUtils.isEmpty(holder.getTextCurrentPrice())) {
                holder.setTextOpenPrice(Common.format(PositionHelper.INSTANCE.getOpenPrice(marketDto, positionDTO),
                        decimalPlaces, decimalPlaces));
            } else {
                holder.setTextOpenPrice(Common.format(0.0, 0));
            }
            // Rows 0, 2, 4 get the even background, and rows 1, 3, 5 get the odd one.
            holder.setBackgroundResource(position % 2 == 0 ? evenDrawable : oddDrawable);
            // The selector writes colours into the holder's wrapper views, so it must run before
            // getRemoteView copies them out.
            selector.applyMarketStatusStyle(holder, positionDTO.getMarketStatusSummary(),
                    positionDTO.getArrowDirection(), positionDTO.getPriceDirection(), 0, direction, 1);
            RemoteViews remoteView = holder.getRemoteView();
            // A fill-in intent is merged by the widget host with the collection's template intent
            // when this row is tapped.
            remoteView.setOnClickFillInIntent(R.id.container, getItemAction(position));
            return remoteView;
        }
        return getLoadingView();
    }

    /**
     * Subclass of app widget should return an intent which will run activity and pass in the intent there
     * some item specific info
     */
    protected Intent getItemAction(int position) {
        // The base version builds the same intent for every row and ignores position.
        Intent intent = new Intent(getContext(), DealsListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.PICKACTIVITY");
        return intent;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Inflated fresh each time; the arrow and title are then hidden so the row shows as a
        // blank placeholder.
        RemoteViews loading = new RViewInflater(getContext()).inflate(R.layout.widget_position_row);
        // Show loading blank item
        loading.setInt(R.id.positionCellPriceDirectionArrow, "setVisibility", View.INVISIBLE);
        loading.setInt(R.id.positionCellTitle, "setVisibility", View.INVISIBLE);
        return loading;
    }

    @Override
    public void onCreate() {
        Log.widget(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is final and true, so every call reaches the superclass.
        if (notifyChangedEnabled) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Adapts one RemoteViews row to the BaseMarketViewHolder contract used by the selector, with
     * detached TextView wrappers standing in for views that RemoteViews cannot expose.
     */
    private class ViewHolder extends BaseMarketViewHolder implements IImageView {

        final int titleId = R.id.positionCellTitle;

        final int typeId = R.id.positionCellType;

        final int countId = R.id.positionCellCount;

        final int arrowId = R.id.positionCellPriceDirectionArrow;

        final int currentPriceId = R.id.positionCellCurrentPrice;

        final int openPriceId = R.id.positionCellOpenPrice;

        final int plId = R.id.positionCellProfitLoss;

        final int containerId = R.id.container;

        /**
         * These wrappers are never displayed; they only record text, size and colours that are
         * later pushed to rView.
         */
        final RTextViewWrapper title;

        final RTextViewWrapper currentPrice;

        final RTextViewWrapper pl;

        private final RemoteViews rView;

        public ViewHolder(Context context) {
            // Uses getItemLayoutId so subclass layouts are honoured; every id field above must
            // exist in that layout.
            rView = getInflater().inflate(getItemLayoutId());
            title = new RTextViewWrapper(new TextView(context));
            currentPrice = new RTextViewWrapper(new TextView(context));
            pl = new RTextViewWrapper(new TextView(context));
            // Explicitly makes visible the arrow and title that getLoadingView hides.
            resetLoadingViewsVisibility();
        }

        public RViewInflater getInflater() {
            return new RViewInflater(context);
        }

        public RemoteViews getRemoteView() {
            // Only these three views are copied, matching the three ITextView getters the selector
            // can reach.
            rView.setTextColor(titleId, title.textColor);
            rView.setInt(titleId, "setBackgroundColor", title.backgroundColor);

            rView.setTextColor(currentPriceId, currentPrice.textColor);
            rView.setInt(currentPriceId, "setBackgroundColor", currentPrice.backgroundColor);

            rView.setTextColor(plId, pl.textColor);
            rView.setInt(plId, "setBackgroundColor", pl.backgroundColor);
            return rView;
        }

        public void setBackgroundResource(int resource) {
            rView.setInt(containerId, "setBackgroundResource", resource);
        }

        public CharSequence getTextCurrentPrice() {
            // Kept in a field because text set on RemoteViews cannot be read back.
            return currentPriceStr;
        }

        public void setTextOpenPrice(String textOpenPrice) {
            rView.setTextViewText(openPriceId, textOpenPrice);
        }

        private String currentPriceStr;
        public void setTextCurrentPrice(String textCurrentPrice) {
            currentPrice.setText(textCurrentPrice);
            rView.setTextViewText(currentPriceId, textCurrentPrice);
            currentPriceStr = textCurrentPrice;
        }

        public void setPlText(String plText) {
            // TODO we should have P&L width restriction here and in the same time we
            // have dependency to Context
            int maxWidth =
                    (int) (context.getResources().getDimensionPixelSize(getPnLWidthDimensionId()) - 0.5f);
            // PLEASE PAY ATTENTION: we correct +/-.5f value because of float->int machine precision
            float textSize = WidgetController.getFontSize(getContext(), plText, maxWidth);
            pl.setText(plText);
            pl.setTextSize(textSize);
            rView.setTextViewText(plId, plText);
            rView.setFloat(plId, "setTextSize", textSize);
        }

        private void resetLoadingViewsVisibility() {
            rView.setInt(arrowId, "setVisibility", View.VISIBLE);
            rView.setInt(titleId, "setVisibility", View.VISIBLE);
        }

        public void setCountText(String countText) {
            rView.setTextViewText(countId, countText);
        }

        public void setTypeText(int resId) {
            // setInt invokes TextView.setText(int), so resId is a string resource id.
            rView.setInt(typeId, "setText", resId);
        }

        public void setTitleText(String marketText) {
            title.setText(marketText);
            rView.setTextViewText(titleId, marketText);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // not implemented here
        }


        @Override
        public ITextView getMarketNameView() {
            return title;
        }

        @Override
        public ITextView getPriceView() {
            return currentPrice;
        }

        @Override
        public ITextView getChangeView() {
            return pl;
        }

        @Override
        public void setImageResource(int resId) {
            // The selector's arrow icon reaches the remote arrow view through this method, because
            // the holder serves as its own image view.
            rView.setInt(arrowId, "setImageResource", resId);
        }

        private int getPnLWidthDimensionId() {
            // The P&L width depends on the row layout; an unrecognised layout is logged and -1 is
            // returned.
            if (getItemLayoutId() == R.layout.widget_single_position_row) {
                return R.dimen.widgetSinglePositionPnLWidth;
            } else if (getItemLayoutId() == R.layout.widget_position_row) {
                return R.dimen.widgetPositionPnLWidth;
            } else {
                Log.e(TAG, "Wrong widget row layout applied id:" + Integer.toHexString(getItemLayoutId()));
            }
            return -1;
        }

        @Override
        public IImageView getMarketStatusIconView() {
            return this;
        }
    }

    /**
     * Override to inflate another row layout; widget_single_position_row is the other layout that
     * getPnLWidthDimensionId recognises.
     */
    protected int getItemLayoutId() {
        return R.layout.widget_position_row;
    }
}
