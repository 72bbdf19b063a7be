/*
 * Binds one price-alert row: the market name and zoom flag, the buy/sell label with its colour,
 * the criterion symbol, the trigger price, and the live current price. One SwappingFlatPriceView,
 * ChangingView, shows either distance away or good-until, whichever change field the adapter
 * currently has selected; getChangeView and getAdditionalPriceView route to it, and
 * updateChangeField also fills any extra views for the other fields. onMarketAttach re-runs
 * onDataAttach, so an alert must already be attached when a market arrives. The delete button is
 * shown only in edit mode and hands the alert to the adapter.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.PriceAlertsAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SplitPriceView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.List;

public class PriceAlertViewHolder extends BaseMarketViewHolder<PriceAlertAdapterDTO, PriceAlertsAdapter> implements IMarketViewHolder, View.OnClickListener {

    /**
     * Criterion symbols: at-or-above shows ">", at-or-below shows "<", and any other criterion
     * code falls back to "=".
     */
    private final static String EQUAL = "=";
    private final static String ABOVE = ">";
    private final static String BELOW = "<";

    final TextView Criterion;
    final TextView MarketName;
    final TextView Type;
    final View DetailedMark;
    final View EmptyPaddingView;
    final FlatPriceView CurrentPrice;
    final FlatPriceView FillRate;
    final ImageView Arrow;
    final ImageButton DeleteButton;

    final SwappingFlatPriceView ChangingView;

    public PriceAlertViewHolder(View convertView, PriceAlertsAdapter adapter) {
        super(convertView, adapter);
        DeleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
        EmptyPaddingView = convertView.findViewById(R.id.emptyPaddingView);
        Arrow = (ImageView) convertView.findViewById(R.id.price_direction_arrow);
        MarketName = (TextView) convertView.findViewById(R.id.alertCellMarketName);
        Type = (TextView) convertView.findViewById(R.id.alertCellType);
        Criterion = (TextView) convertView.findViewById(R.id.alertCellCriterion);
        FillRate = (FlatPriceView) convertView.findViewById(R.id.alertCellFillRate);
        CurrentPrice = (FlatPriceView) convertView.findViewById(R.id.alertCellCurrent);
        ChangingView = (SwappingFlatPriceView) convertView.findViewById(R.id.changingView);
        DetailedMark = convertView.findViewById(R.id.detailedMark);
        DeleteButton.setOnClickListener(this);
        // The list mode is applied at construction and again on each market attach, so a recycled
        // row follows the adapter's current mode.
        applyPriceAlertsListMode(getAdapter().getListMode());
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        MarketName.setText(market.getName());
        FillRate.setUseZoom(isUseZoom());
        CurrentPrice.setUseZoom(isUseZoom());
        applyPriceAlertsListMode(getAdapter().getListMode());
        // Fill-rate formatting needs known decimal places; re-running onDataAttach here formats
        // the trigger price again once the market is attached.
        onDataAttach(getAttachedData()); // Re-applies the data fields, including the green/red of the TYPE field
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        MarketName.setText(null);
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO streamingPrice) {
        super.onPriceAttach(streamingPrice);
        PriceAlertAdapterDTO alert = getAttachedData();
        // A price update with no attached alert clears the current price instead of dereferencing
        // null.
        if (null == alert) {
            onEmptyPriceAttach();
        } else {
            // The same guard as the fill rate: a real price needs a value above -1.0 and known
            // decimal places; otherwise -1.0 with 0 decimals is passed.
            if (alert.getCurrentPrice() > -1.0 && getDecimalPlaces() >= 0) {
                Common.applyPriceToView(alert.getCurrentPrice(), CurrentPrice, getDecimalPlaces());
            } else {
                Common.applyPriceToView(-1.0, CurrentPrice, 0);
            }

            updateChangeField(getAdapter().getCurrentChangeField());

            // The alert's distance direction is passed with its sign flipped, matching the
            // colouring in updateChangeField.
            getAdapter().getStatusSelector().applyMarketStatusStyle(this, alert.getMarketStatusSummary(), alert.getArrowDirection(), alert.getPriceDirection(),
                    alert.getDistanceDirection() * -1);
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        CurrentPrice.setText(null);
    }

    @Override
    public void onDataAttach(PriceAlertAdapterDTO data) {
        super.onDataAttach(data);
        // Any direction code other than DIRECTION_BUY_CODE is shown as sell; the label is
        // upper-cased with the default locale.
        Type.setText(getContext().getString(data.getDirection() == Common.DIRECTION_BUY_CODE ? R.string.buy : R.string.sell).toUpperCase());
        Type.setBackgroundColor(Common.getAttributeValue(getContext(), data.getDirection() == Common.DIRECTION_BUY_CODE ? R.attr.colorChangeUp : R.attr.colorChangeDown));
        int criterion = data.getCriterion();
        Criterion.setText(criterion == Common.CRITERION_AT_OR_ABOVE ? ABOVE : criterion == Common.CRITERION_AT_OR_BELOW ? BELOW : EQUAL);
        // Before a market is attached the decimal places may be negative, which sends this down
        // the -1.0 branch.
        if (data.getFillRate() > -1.0 && getDecimalPlaces() >= 0) {
            Common.applyPriceToView(data.getFillRate(), FillRate, getDecimalPlaces());
        } else {
            Common.applyPriceToView(-1.0, FillRate, 0);
        }
    }

    @Override
    public void onEmptyDataAttach() {
        super.onEmptyDataAttach();
        Type.setText(null);
        FillRate.setText(null);
        Criterion.setText(null);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return new ImageViewWrapper(Arrow);
    }

    @Override
    public ITextView getMarketNameView() {
        return new TextViewWrapper(MarketName);
    }

    @Override
    public ITextView getPriceView() {
        return CurrentPrice;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        // ChangingView is the additional price view only while distance away is selected; any
        // other field, or no field, gives null.
        final ChangeField changeField = getAdapter().getCurrentChangeField();
        if (changeField != null) {
            switch (changeField.id()) {
                case R.id.ChangeField_distance_away:
                    return ChangingView;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public ITextView getChangeView() {
        // ChangingView is the change view only while good-until is selected, mirroring
        // getAdditionalPriceView.
        final ChangeField changeField = getAdapter().getCurrentChangeField();

        if (changeField != null) {
            switch (changeField.id()) {
                case R.id.ChangeField_good_until:
                    return ChangingView;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<IView> getActiveElements() {
        // Returns null rather than a list.
        return null;
    }

    @Override
    public boolean updateChangeField(ChangeField changeField) {
        // Dereferenced below without a null check, so an alert must be attached before this runs.
        PriceAlertAdapterDTO data = getAttachedData();
        final ChangeField currentChange = getAdapter().getCurrentChangeField();
        // With no additional views the loop stops after the first field it manages to render.
        final boolean onlyOnce = !haveAdditionalViews();

        final ChangeField[] fields = getChangeFieldHolder().fields();
        SplitPriceView resultView = null;
        ITextView resultSign = null;
        // The selected field renders into ChangingView after its id is switched to changeField's;
        // every other field renders into the additional view registered under its id.
        for (ChangeField field : fields) {
            if (field == currentChange) {
                resultSign = ChangingView;
                if (null != resultSign) {
                    if (ChangingView.getFieldId() != changeField.id()) { // We have only two exchangeable modes - 'distance away' & 'good
                        // until' - here is changeField have one of them
                        ChangingView.setFieldId(changeField.id());
                    }
                    resultView = ChangingView;
                }
            } else {
                resultSign = getAdditionalView(field.id());
                resultView = (SplitPriceView) resultSign;
            }
            if (null != resultSign && null != resultView) {
                switch (field.id()) {
                    case R.id.ChangeField_distance_away:
                        resultView.setUseZoom(isUseZoom());
                        // Distance is shown only once CurrentPrice has text, so onPriceAttach sets
                        // the current price before calling this.
                        if (getDecimalPlaces() >= 0 && !TextUtils.isEmpty(CurrentPrice.getText())) {
                            resultSign.setText("");
                            Common.applyPriceToView(data.getDistance(), resultView, getDecimalPlaces());
                        } else {
                            resultSign.setText("");
                            Common.applyPriceToView(-1.0, resultView, 0);
                        }
                        // Distance colour comes from the market status and the sign-flipped
                        // distance direction.
                        getAdapter().getStatusSelector().applyPriceColor(resultSign, data.getMarketStatusSummary(), data.getDistanceDirection() * -1, 0);
                        break;
                    case R.id.ChangeField_good_until:
                        // Expiry codes map as follows: GFD shows the day-end text, GTC shows
                        // good-until-cancelled, GTD shows the formatted expiry date plus " GMT"
                        // when GMT is in use, and anything else is blank. Zoom is turned off for
                        // this text.
                        final String expiryDS = data.getExpiryAsString();
                        resultView.setUseZoom(false);
                        if ("GFD".equals(expiryDS)) {
                            resultSign.setText(getContext().getString(R.string.day_end));
                        } else if ("GTC".equals(expiryDS)) {
                            resultSign.setText(getContext().getString(R.string.good_until__cancelled));
                        } else if ("GTD".equals(expiryDS)) {
                            resultSign.setText(Common.formatDate(data.getExpiryDate(), getContext()) + (Common.usingGMTTimeZone(getContext()) ? " GMT" : ""));
                        } else {
                            resultSign.setText("");
                        }
                        break;
                }
                // ChangingView ends up tagged with the selected field's id after rendering.
                if (field == currentChange) {
                    ChangingView.setFieldId(currentChange.id());
                }
                // The early stop applies only after a view was found; fields without views are
                // skipped and the loop continues.
                if (onlyOnce) {
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.deleteButton:
                // The adapter receives whatever alert is attached, including null.
                getAdapter().startDeleteAlert(getAttachedData());
                break;
            default:
                break;
        }

    }

    /**
     * Edit mode shows the delete button, hides the padding view and makes the detail mark
     * INVISIBLE so it keeps its space. Every other mode reverses these three settings.
     */
    public void applyPriceAlertsListMode(PriceAlertsAdapter.PriceAlertsListMode listMode) {
        switch (listMode) {
            case EDIT:
                DeleteButton.setVisibility(View.VISIBLE);
                EmptyPaddingView.setVisibility(View.GONE);
                DetailedMark.setVisibility(View.INVISIBLE);
                break;
            default:
                DeleteButton.setVisibility(View.GONE);
                EmptyPaddingView.setVisibility(View.VISIBLE);
                DetailedMark.setVisibility(View.VISIBLE);
                break;
        }
    }
}
