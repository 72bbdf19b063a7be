/*
 * Holds the open trading positions shown in a list, finds rows by order id through the inherited
 * indexMap, and keeps them current from streaming prices, margin updates and order create, update
 * and close events. Incoming orders go through processOpenPosition, which updates the row in place
 * or adds it, and through processClosedPosition, which removes it; both then call
 * notifyDataSetChanged, which a ListSelectionHelper gates when one exists. Drawing each row is
 * handed to a PositionAdapterHelper. When that helper is a PositionAdapterGridHelper, every add,
 * remove, addAll and market-info change also pushes all positions to its charts, and clear
 * recycles them. Re-trading checks market status and trade eligibility, then either opens trading
 * at once or shows a dialog whose "don't show again" choice is kept in default shared preferences.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PositionAdapter extends ChangeFieldAdapter<OpenPositionsAdapterDTO> {
    /**
     * Set only by the first constructor; it stays null after the second one, and
     * notifyDataSetChanged checks for that.
     */
    protected ListSelectionHelper helper;

    private static final int textViewResId = R.layout.section_position_cell_widget;

    /**
     * Also set only by the first constructor; when it is null, every instanceof
     * PositionAdapterGridHelper check below is false, so no chart work happens.
     */
    PositionAdapterHelper adapterHelper;

    /**
     * The context is cast to ThemeLanguageAwareListActivity, so any other context type throws
     * ClassCastException; the view helper is also given a back reference to this adapter.
     */
    public PositionAdapter(Context context, PositionAdapterHelper viewHelper) {
        super(context, textViewResId, new ArrayList<OpenPositionsAdapterDTO>());
        helper = new ListSelectionHelper((ThemeLanguageAwareListActivity) context);
        this.adapterHelper = viewHelper;
        viewHelper.setAdapter(this);
    }

    /**
     * Leaves helper and adapterHelper null, so notifications go straight to the superclass without
     * the selection gate.
     */
    public PositionAdapter(Context context, int textViewResId){
        super(context,textViewResId,new ArrayList<OpenPositionsAdapterDTO>());
    }

    /**
     * Returns null when the order id is not in indexMap, which updatePosition uses to report that
     * the position is absent.
     */
    public OpenPositionsAdapterDTO getPosition(int orderId) {
        return indexMap.containsKey(orderId) ? getItem(indexMap.get(orderId)) : null;
    }

    /**
     * Copies only price, quantity, status, if-done orders and last-changed time onto the existing
     * row; market, direction and the other fields keep their values. A false return tells
     * processOpenPosition to add the order as a new row instead.
     */
    public boolean updatePosition(ApiTradeOrderDTO position) {
        OpenPositionsAdapterDTO existingPosition = getPosition(position.getOrderId());
        if (existingPosition == null)
            return false;
        existingPosition.setPrice(position.getPrice());
        existingPosition.setQuantity(position.getQuantity());
        existingPosition.setStatusId(position.getStatusId());
        existingPosition.setIfDone(position.getIfDone());
        existingPosition.setLastChangedDateTimeUTC(position.getLastChangedDateTimeUTC());
        return true;
    }

    /**
     * Removal goes through the overridden remove, so charts are refreshed, but the list is not
     * notified here; processClosedPosition does that.
     */
    public boolean closePosition(int positionId) {
        if (indexMap.containsKey(positionId)) {
            remove(getItem(indexMap.get(positionId)));
            return true;
        }
        return false;
    }

    /**
     * Builds a new list holding the same row objects, so adding to or removing from it does not
     * change the adapter.
     */
    public List<OpenPositionsAdapterDTO> getPositionList() {
        List<OpenPositionsAdapterDTO> result = new ArrayList<OpenPositionsAdapterDTO>(getCount());
        for (int i = 0; i < getCount(); i++) {
            result.add(getItem(i));
        }
        return result;
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        // Trade eligibility is worked out again every time a row is drawn, and it scans the whole
        // list.
        return adapterHelper.getView(position,helper,rowView,isTradeEnabled(getItem(position)));
    }

    /**
     * Example: positions in market 5 with order ids 10 and 12. For item 12, row 10 has the same
     * market and a smaller id, so the result is false; item 10 finds no smaller id and returns
     * true. A null item is never tradable.
     */
    public boolean isTradeEnabled(OpenPositionsAdapterDTO item) {
        if(item==null){
            return false;
        }
        // for NFA clients only the position with the lowest order id in a market can be traded
        if (Controller.getInstance().isNfaEnabledClient()) {
            for (int i = 0; i < getCount(); i++) {
                OpenPositionsAdapterDTO row = getItem(i);
                if (item.getMarketId() == row.getMarketId() && item.getOrderId() > row.getOrderId()) {
                    return false;
                }
            }
        }
        return true;
    }



    @Override
    public void marketUpdated(StreamingPriceDTO updatedMarket) {
        // A null update is ignored.
        if (updatedMarket == null) {
            return;
        }

        boolean hasMarket = false;
        for (int i = 0; i < this.getCount(); i++) {
            OpenPositionsAdapterDTO currentData = this.getItem(i);

            // if this streaming update update for a row in our current market
            if (currentData.getMarketId() == updatedMarket.getMarketId()) {
                // Rows whose direction is exactly "buy" take the bid; any other direction takes
                // the offer.
                currentData.setCurrentPrice("buy".equals(currentData.getDirection()) ? updatedMarket.getBid() :
                        updatedMarket.getOffer());
                int direction = "buy".equals(currentData.getDirection()) ? updatedMarket.getBidDirection() : updatedMarket.getOfferDirection();
                currentData.setPriceDirection(direction);
                // The price direction is stored even when it is 0, but a 0 leaves the arrow as it
                // was, so the arrow keeps showing the last real move.
                if (direction != 0) {
                    currentData.setArrowDirection(direction);
                }

                // update the positions inside an amalgamated row
                if (currentData instanceof OpenPositionsAdapterAmalgamatedDTO) {
                    // Positions inside an amalgamated row have their arrow set even when the
                    // direction is 0, unlike the outer row.
                    for (OpenPositionsAdapterDTO pos : ((OpenPositionsAdapterAmalgamatedDTO)currentData).getPositionsList()) {
                        pos.setCurrentPrice("buy".equals(pos.getDirection()) ? updatedMarket.getBid() :
                        updatedMarket.getOffer());
                        int dir = "buy".equals(pos.getDirection()) ? updatedMarket.getBidDirection() : updatedMarket.getOfferDirection();
                        pos.setPriceDirection(dir);
                        pos.setArrowDirection(dir);
                    }
                }
                currentData.setMarketStatusSummary(updatedMarket.getStatusSummary());
                hasMarket = true;
            }
        }

        // The grid helper hears of the update only when at least one row matched the market.
        if (hasMarket && adapterHelper instanceof PositionAdapterGridHelper){
            PositionAdapterGridHelper helper = (PositionAdapterGridHelper) adapterHelper;
            helper.marketUpdated(updatedMarket);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // No selection helper exists after the second constructor, so notify directly.
        if (helper == null) {
            super.notifyDataSetChanged();
            return;
        }
        // When changing is not allowed, this notification is skipped. The row data has already
        // changed in memory and appears only at the next notification that is allowed.
        if (helper.isDatasetChangingAllowed()) {
            helper.startChangingDataset();
            super.notifyDataSetChanged();
            helper.postStopChangingDatasetListener();
        }
    }

    // handle margin updates
    public void updateTradeMargin(TradeMarginDTO marginUpdate) {
        // Every row with the matching order id is updated. No notifyDataSetChanged is called here,
        // so the caller must refresh the view.
        for (int i = 0; i < this.getCount(); i++) {
            OpenPositionsAdapterDTO currentData = this.getItem(i);
            if (currentData.getOrderId() == marginUpdate.getOrderId()) {
                currentData.setProfitAndLoss((double) marginUpdate.getOTEConverted());
                currentData.setMarginRequirementConverted((double) marginUpdate.getMarginRequirementConverted());
                currentData.setOteConvertedCurrencyISOCode(marginUpdate.getOTEConvertedCurrencyISOCode());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id is the order id, so ids stay the same when rows move.
        return (getItem(position)).getOrderId();
    }

    @Override
    public long getItemId(OpenPositionsAdapterDTO item) {
        return item.getOrderId();
    }

    @Override
    public int getMarketId(int position) {
        return (getItem(position)).getMarketId();
    }

    /**
     * If no row exists for the order, a single-account session always adds it. A multi-account
     * session adds it only when the order's trading account id, turned into text, matches the
     * current account id; for example 123 becomes "123". The list is notified in every case, even
     * when nothing changed.
     */
    public void processOpenPosition(ApiTradeOrderDTO order) {
        if (!updatePosition(order)) {
            if (!Controller.getInstance().isMultipleAccount()) {
                addCreatedPosition(order);
            } else {
                if ((order.getTradingAccountId() + "").equals(getSettings().getCurrentAccountId())) {
                    addCreatedPosition(order);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Decimal places are set only when market info is already known, and that info's
     * decimal-places string must parse as an int.
     */
    private void addCreatedPosition(ApiTradeOrderDTO order) {
        OpenPositionsAdapterDTO newItem = new OpenPositionsAdapterDTO(order);
        if (isMarketInfoExist(order.getMarketId())) {
            newItem.setPriceDecimalPlaces(Integer.parseInt(getMarketInfo(order.getMarketId()).getPriceDecimalPlaces()));
        }
        add(newItem);
    }

    /**
     * Notifies only when a row was actually removed.
     */
    public void processClosedPosition(int orderId) {
        if (closePosition(orderId)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when there is no market info for the position.
     */
    public void openReTradeDialog(final ThemeLanguageAwareActivity context, final OpenPositionsAdapterDTO positionBean) {
        final ApiMarketInformationDTO marketInfo = getMarketInfo(positionBean.getMarketId());
        if (marketInfo == null) {
            return;
        }

        final boolean isEnabled;
        // Normal markets depend only on isTradeEnabled, phone-only markets also need a non-empty
        // support phone number, and every other status blocks re-trading.
        switch (positionBean.getMarketStatusSummary()) {
            case Common.MARKET_STATUS_NORMAL:
                isEnabled = isTradeEnabled(positionBean);
                break;
            case Common.MARKET_STATUS_PHONE_ONLY:
                // status 2 is traded by phone, so a support number is needed
                isEnabled = !TextUtils.isEmpty(Controller.getInstance().getSupportPhone()) && isTradeEnabled(positionBean);
                break;
            default:
                isEnabled = false;
        }

        if (!isEnabled) {
            return;
        }

        // Reads the stored "don't show again" flag, which is false until the user saves it.
        boolean notShowRetradeDialog = shouldNotShowRetradeDialog();
        if (notShowRetradeDialog) {
            // the user chose not to see the dialog again, so go straight to trading
            Controller.getInstance().setOrigin("origin271");
            // Phone-only markets ask to dial customer service instead of opening the trade screen.
            if (positionBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY){
                if (context != null) {
                    ActivityHelper.requestCustomerServiceDialing(context);
                }
            } else {
                Common.requestTradeActivity(context, marketInfo, null, 0, "Android Phone Re-Trade from OP");
            }
        } else {
            // shows alert dialog with customizable message
            // and with "Don't show again" checkbox option.
            // Taps on CANCEL button result dismissing of AlertDialog, back to OPEN POSITION screen.
            // Taps on OK button saves the "Don't show again" option and opens trade screen.
            String message = context.getResources().getString(R.string.retrade_dialog_message);
            // A null market name becomes an empty string so that String.format does not insert the
            // text "null".
            String marketName = (marketInfo.getName() == null) ? "" : marketInfo.getName();
            // "Don't show again" checkBox
            View layoutWithCheckBox = LayoutInflater.from(context).inflate(R.layout.
                    section_alert_dialog_two_btns_checkbox, null);
            // Declared final so the OK listener can read its checked state.
            final CheckBox doNotShowAgainOptionCheckBox = (CheckBox) layoutWithCheckBox.
                    findViewById(R.id.doNotShowAgainCheckbox);

            // isEnabled is always true here because every false case returned above.
            layoutWithCheckBox.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).setEnabled(isEnabled);

            new CustomAlertDialogBuilder(context).setView(layoutWithCheckBox)
                    .setMessage(String.format(message, marketName)).
                    setPositiveButtonText(R.string.trade).
                    setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                        // Saves the checkbox state before acting, so a checked box makes later
                        // calls skip the dialog; an unchecked box writes false.
                        @Override
                        public void onClick(View v) {
                            // save option in shared preferences
                            saveDoNotShowAgainOption(doNotShowAgainOptionCheckBox.isChecked());
                            Controller.getInstance().setOrigin("origin271");
                            if (positionBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY){
                                if (context != null) {
                                    ActivityHelper.requestCustomerServiceDialing(context);
                                }
                            } else {
                                Common.requestTradeActivity(context, marketInfo, null, 0, "Android Phone Re-Trade from OP");
                            }
                        }
                    })
                    .setNeutralButtonText(R.string.cancel)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                        // Cancel runs no code of its own.
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }
    }

    /**
     * method checks out shared preference for key & value, which
     * saved Do Not Show Again options.
     *
     * @return "true" if user checked out "Do Not Show Again" checkbox and do not want to see Alert Dialog again.
     * By default return "false", that means that Alert Dialog will be shown at least once.
     */
    private boolean shouldNotShowRetradeDialog() {
        // access to shared pref & its value
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("preference_retrade_dialog_show_option", false);
    }

    /**
     * This method saves do not show again option state.
     *
     * @param doNotshowAgainOption  value for do not show retrade dialog option.
     */
    private void saveDoNotShowAgainOption(boolean doNotshowAgainOption) {
        //access to shared pref & set its value
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // The key must match the one read in shouldNotShowRetradeDialog.
        editor.putBoolean("preference_retrade_dialog_show_option", doNotshowAgainOption);
        // commit writes synchronously on the calling thread, here the click handler.
        editor.commit();
    }

    private SessionSettings getSettings(){
        return Controller.getInstance().getApplication().getSessionSettings();
    }

    @Override
    protected void applyMarketInfo(ApiMarketInformationDTO marketInfo, OpenPositionsAdapterDTO currentData) {
        // Only a row in the same market is changed; the decimal-places string must parse as an
        // int.
        if (currentData.getMarketId() == marketInfo.getMarketId()) {
            currentData.setPriceDecimalPlaces(Integer.parseInt(marketInfo.getPriceDecimalPlaces()));
        }
    }

    @Override
    public void add(OpenPositionsAdapterDTO object) {
        // Every change to the rows refreshes the grid charts with all positions, not just the
        // changed one.
        super.add(object);
        updatePositionsInChart();

    }

    @Override
    public void addAll(List<OpenPositionsAdapterDTO> objects) {
        super.addAll(objects);
        updatePositionsInChart();
    }

    @Override
    public void addAll(Collection<? extends OpenPositionsAdapterDTO> collection) {
        super.addAll(collection);
        updatePositionsInChart();
    }

    @Override
    public void addAll(OpenPositionsAdapterDTO... items) {
        super.addAll(items);
        updatePositionsInChart();
    }

    @Override
    public void remove(OpenPositionsAdapterDTO object) {
        super.remove(object);
        updatePositionsInChart();
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing recycles the charts instead of updating them, since no positions are left.
        if (adapterHelper instanceof PositionAdapterGridHelper){
            ((PositionAdapterGridHelper) adapterHelper).recycleCharts();
        }
    }

    @Override
    public boolean addMarketInfo(ApiMarketInformationDTO[] items) {
        // Charts are refreshed because new market info may now exist for positions that had none.
        boolean result = super.addMarketInfo(items);
        updatePositionsInChart();
        return result;
    }

    /**
     * Sends each position with its market info, which may be null for a market that is not yet
     * known.
     */
    private void updatePositionsInChart() {
        if (adapterHelper instanceof PositionAdapterGridHelper) {
            for (int i = 0; i < getCount(); i++) {
                OpenPositionsAdapterDTO p = getItem(i);
                ((PositionAdapterGridHelper) adapterHelper).updatePositionsForCharts(p, getMarketInfo(p.getMarketId()));
            }
        }
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        // Passes the margin change-field id as an extra array only when showMargin is false;
        // otherwise null is passed.
        return new ChangeFieldHolder(
                getContext(),
                R.array.positions_change_fields,
                R.array.positions_available_change_fields,
                !Controller.getInstance().showMargin()
                        ?new int[]{
                                R.id.ChangeField_margin_request}
                        :null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // When the mini chart type changes, the grid helper switches chart type and the list is
        // redrawn; other helpers ignore this key.
        if (key.equals("mini_chart_type_preference")){
            if (adapterHelper instanceof PositionAdapterGridHelper){
                ((PositionAdapterGridHelper)adapterHelper).changeChartType();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getChangeFieldKey() {
        // Preference key under which the chosen change column for positions is stored.
        return "preference_positions_change_column_key";
    }
}
