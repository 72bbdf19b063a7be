/*
 * Shows the current account's price alerts in a recycler list, keeps their prices streaming, and
 * lets the user add, open or delete alerts. Each resume registers this screen with the controller
 * for streaming, market-information and alert-list callbacks, then reloads alerts; onPause removes
 * the same registrations. Loaded alerts start a chain: updateAlerts resubscribes streaming for the
 * adapter's market ids and requests their market information, and updateMarketInformation then
 * asks for cached prices for those ids. A VIEW/EDIT mode is pushed into the adapter from the
 * options menu. Deletion goes from a confirmation dialog to a processing dialog to the
 * onDeleteAlert result, with deletingPriceAlertId shared between the steps.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.recycle.PriceAlertsAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.PriceAlertAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;

import java.util.List;

public class PriceAlertListActivity extends ThemeLanguageAwareRecyclerActivity<PriceAlertAdapterDTO, PriceAlertsAdapter>
        implements AlertsListListener,
        PriceAlertStreamingListener,
        MarketStreamingListener,
        MarketInformationListener, BaseMarketAdapter.OnChangeFieldChangedListener {

    /**
     * Starts in VIEW and is switched by the Edit and Done menu items. prepareOptionsMenu forces it
     * back to VIEW when an edit-mode list turns out empty after loading.
     */
    private PriceAlertsAdapter.PriceAlertsListMode priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.VIEW;
    /**
     * Holds the alert whose delete confirmation was opened, or -1 when none. It is reset after a
     * delete result or an API exception, and priceAlertUpdated compares it to close the
     * confirmation when that alert triggers.
     */
    private int deletingPriceAlertId = -1;
    /**
     * Processing dialog for an outstanding delete request. It is cancelled on the delete result or
     * an exception, and dismissed when the connection leaves the logged-in state.
     */
    private AlertDialog dialog;
    /**
     * Kept so that a triggered alert can close the confirmation it belongs to.
     */
    private AlertDialog deletingDialog;
    private View noAlertsPlaceholder;
    private View emptyPaddingViewTableHeader;
    private TextView changeColumnHeader;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_price_alerts);
        super.buildLayout(savedInstanceState);

        LocalyticsUtils.tagPageViewedEvent("Price Alerts list");

        noAlertsPlaceholder = findViewById(R.id.noAlertsPlaceholder);
        emptyPaddingViewTableHeader = findViewById(R.id.emptyPaddingViewTableHeader);
        View addAlertLayoutView = findViewById(R.id.add_alert_layout);
        PriceAlertsAdapter adapter = new PriceAlertsAdapter(this);

        //set on change field change listener before setting adapter
        adapter.setOnChangeFieldChangeListener(this);

        setListAdapter(adapter);

        prepareFooter(adapter);

        setActionSelected(R.id.menu_alerts);
        setTitle(R.string.menu_alerts);

        // Wires the layout's own add-alert row with the same label and click action as the list
        // footer prepared above.
        prepareAddAlertView(addAlertLayoutView);

        changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);


        // The change column is tappable only when the layout has it. A tap cycles the adapter to
        // its next change field, so the header can be relabelled through onChangeFieldChanged.
        View changeContainer = findViewById(R.id.changeContainer);
        if (changeContainer != null) {
            changeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is fetched again at click time and null-checked rather than
                    // captured.
                    PriceAlertsAdapter listAdapter = getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.nextChangeField();
                    }
                }
            });
        }

        // Called directly once, so the header text matches the adapter's initial change field
        // before any tap.
        onChangeFieldChanged(adapter, adapter.getCurrentChangeField());

    }

    /**
     * Inflates the add-action footer without a parent, gives it the add-alert label and click, and
     * hands it to the adapter as a footer.
     */
    protected void prepareFooter(BaseRecyclerAdapter adapter) {
        LayoutInflater inflater = getLayoutInflater();
        View footerSection = inflater.inflate(R.layout.section_add_action_footer, null);
        prepareAddAlertView(footerSection);
        adapter.addFooter(footerSection);
    }

    /**
     * The view must contain a TextView with id footerLabel; otherwise setText throws a
     * NullPointerException. The whole row, not just the label, opens MarketSearchActivity with
     * addPriceAlert set to true.
     */
    private void prepareAddAlertView(View addAlertLayoutView) {

        TextView footerTextView = (TextView) addAlertLayoutView.findViewById(R.id.footerLabel);
        footerTextView.setText(R.string.alert_add_price);

        addAlertLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                		/*	- onClick 'Add Alert': proceed to
                		 *	Price Alert Instrument Selection
                		 */
                Intent intent = new Intent(v.getContext(), MarketSearchActivity.class);
                intent.putExtra("addPriceAlert", true);
                startActivity(intent);
            }
        });
    }

    /**
     * The loading indicator shown here is hidden again in updateAlerts once the reload requested
     * at the end delivers its result.
     */
    @Override
    public void onResume() {
        super.onResume();

        setLoadingIndicatorVisible(true);
        getController().addMarketStreamingListener(this);
        getController().addMarketInformationListener(this);
        getController().addAlertsListListener(this);
        getController().requestMarketStreamingCache(this);
        requestAlerts(getSessionSettings().getCurrentAccountId());
    }

    /**
     * Menu items depend on the mode and on whether the list is empty after loading has finished.
     * Example: in EDIT with 0 items and the indicator hidden, the mode drops to VIEW, Edit and
     * Done are both hidden, the header padding goes, and the adapter then receives VIEW.
     */
    @Override
    protected void prepareOptionsMenu(Menu menu) {


        // The adapter set in buildLayout is dereferenced below without a null check.
        PriceAlertsAdapter listAdapter = getListAdapter();

        super.prepareOptionsMenu(menu);

        // The email item is hidden in every mode.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);

        switch (priceAlertsListMode) {
            case VIEW:
                if ((listAdapter.getItemCount() == 0) && !isLoadingIndicatorVisible()) {
                    /*
					 * When the list is completely empty and no remediation is
					 * possible menu mode is not possible.
					 */
                    ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
                    ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
                } else {
                    ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
                    ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, true);
                }
                // The padding view above the table header is visible only in EDIT mode with rows.
                emptyPaddingViewTableHeader.setVisibility(View.GONE);
                break;

            case EDIT:
                if ((listAdapter.getItemCount() == 0) && !isLoadingIndicatorVisible()) {
                    priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.VIEW;
                    ActivityHelper.showMenuItem(R.id.menu_done, menu, false);
                    ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
                    emptyPaddingViewTableHeader.setVisibility(View.GONE);
                } else {
                    ActivityHelper.showMenuItem(R.id.menu_done, menu, true);
                    ActivityHelper.showMenuItem(R.id.menu_alert_edit, menu, false);
                    emptyPaddingViewTableHeader.setVisibility(View.VISIBLE);
                }
                break;
        }

        // The mode is pushed into the adapter on every pass, so a mode forced back to VIEW above
        // also reaches the rows.
        listAdapter.setListMode(priceAlertsListMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done and Edit only change the mode, pass it to the adapter and invalidate the menu, so
        // prepareOptionsMenu swaps which item is visible. Other ids go to the base class.
        switch(item.getItemId()) {
            case R.id.menu_done:
                priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.VIEW;
                getListAdapter().setListMode(priceAlertsListMode);
                invalidateOptionsMenu();
                return true;
            case R.id.menu_alert_edit:
				/*	- onClick 'Edit': enable list mode editing.
				 * 	Refresh action panel.
				 */
                AppAnalyzer.start(AppAnalyzer.KEY_EDIT_ALERTS_LOAD);
                priceAlertsListMode = PriceAlertsAdapter.PriceAlertsListMode.EDIT;
                getListAdapter().setListMode(priceAlertsListMode);
                invalidateOptionsMenu();
                AppAnalyzer.stop(AppAnalyzer.KEY_EDIT_ALERTS_LOAD);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes the three listener registrations made in onResume, so their callbacks stop while the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getController().removeMarketStreamingListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeAlertsListListener(this);
    }


    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    /**
     * Taps are ignored while loading. A row opens the deal ticket only after the adapter holds
     * market information for its market; until then the tap does nothing.
     */
    @Override
    public void onItemClick(View v, PriceAlertAdapterDTO bean, int position) {
        if (!isLoadingIndicatorVisible()) {
            final ApiMarketInformationDTO marketInfo = getListAdapter().getMarketInfo(bean.getMarketId());
            if (marketInfo == null) {
                return;
            }
            /*- onSelect price alert : proceed to
             * Price Alert Dealing Ticket with the details of the selected instrument
             */
            AppAnalyzer.start(AppAnalyzer.KEY_ALERT_LOAD);
            Intent intent = new Intent(this, PriceAlertDealTicketActivity.class);
            intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
            intent.putExtra("com.garvatix.ifx.intent_extra.alert_bean", bean);
            startActivity(intent);
        }
    }


    @Override
    public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField newChangeField) {
        // Only the distance-away and good-until fields relabel the header. Any other field id
        // leaves the previous text.
        if (changeColumnHeader != null) {
            switch (newChangeField.id()){
                case R.id.ChangeField_distance_away:
                    changeColumnHeader.setText(R.string.distance_away);
                    break;
                case R.id.ChangeField_good_until:
                    changeColumnHeader.setText(R.string.good_till);
                    break;
            }
        }
    }

    @Override
    public void handleException(ApiException ex, byte exceptionType) {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
        deletingPriceAlertId = -1;
        super.handleException(ex, exceptionType);
    }

    /**
     * Uses an empty name in the question when no market info is known. Records alertId as pending
     * before showing the dialog. A touch outside the dialog does not close it, and only the
     * positive button starts deleteAlert.
     */
    public void onDeleteAlertClick(ApiMarketInformationDTO marketInfo, final int alertId) {
        String question = String.format(getResources().getString(R.string.alert_delete_dialog_confimation), marketInfo != null ? marketInfo.getName() : "");
        deletingPriceAlertId = alertId;

        deletingDialog = new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(R.string.alert_delete_dialog_confirmation_title)
                .setMessage(question)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAlert(alertId);
                    }


                })
                .setPositiveButtonText(R.string.delete)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * Shows a cancelable processing dialog, sends the delete with this screen as callback, and
     * starts timing. onDeleteAlert or handleException later closes the dialog.
     */
    public void deleteAlert(int alertId){
        dialog = new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();
        getController().requestDeleteAlert(alertId, this);
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_DELETE);
    }

    /**
     * The adapter needs this market info before onItemClick will open a row. Afterwards, cached
     * prices are requested for every listed market id.
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInfo) {
        super.updateMarketInformation(marketInfo);
        getListAdapter().updateMarkets(marketInfo);
        // after market updated, chasing the streaming.
        Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
    }

    /**
     * Neither updateAlert overload does anything here; only the full list in updateAlerts is used.
     */
    @Override
    public void updateAlert(Integer clicked) {
    }

    @Override
    public void updateAlert(AlertDTO bean) {

    }

    /**
     * getMarketIds reflects the adapter's contents at each call. Streaming for the old set's ids
     * is therefore turned off before updateAlerts replaces the alerts, and market info plus
     * streaming are requested for the new ids afterwards.
     */
    @Override
    public void updateAlerts(AlertDTO[] beans) {
        //need to resubscribe
        if (getListAdapter() != null) {

            Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);
        }

        //update adapter state
        getListAdapter().updateAlerts(beans);

        Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
        Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);

        // Ends the load started by onResume or requestAlerts: hides the indicator, stops timing,
        // updates the placeholder, and rebuilds the menu for the new item count.
        setLoadingIndicatorVisible(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERTS_LOAD);
        /*
         * If the list is now empty display the "no alerts" view.
         */
        updateSearchPlaceholder();
        invalidateOptionsMenu();
    }

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        getListAdapter().updatePrice(bean);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceBeans) {
        this.getListAdapter().updatePrices(priceBeans);
    }

    /**
     * A true claim shows the success title and message with dialog reason 0; false shows the error
     * title and message with reason 1. The processing dialog set by deleteAlert is then cancelled,
     * timing stops, and the pending id resets.
     */
    @Override
    public void onDeleteAlert(boolean claim) {
        TradeDialogBuilder builder = new TradeDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok);
        String message;
        boolean isError = !claim;
        if (isError) {
            message = getResources().getString(R.string.alert_delete_failed);
            builder.setDialogReason(1);
        } else {
            message = getResources().getString(R.string.alert_delete_success);
            builder.setDialogReason(0);
        }
        builder.setTitle(isError ? R.string.error : R.string.success)
                .setMessage(message)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
        dialog.cancel();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_DELETE);
        deletingPriceAlertId = -1;
    }

    @Override
    public void priceAlertUpdated(PriceAlertDTO priceAlertBean) {

        if (priceAlertBean == null)
            return;
        if ("Triggered".equalsIgnoreCase(priceAlertBean.getAlertState())
                && priceAlertBean.getAlertId() == deletingPriceAlertId) {
            if (deletingDialog != null && deletingDialog.isShowing()){
                deletingDialog.cancel();
            }
        }
        super.priceAlertUpdated(priceAlertBean);
        getController().requestAlerts(this);
    }

    @Override
    public void tradingAccountSwitched(String newTradingAccountId) {
        super.tradingAccountSwitched(newTradingAccountId);
        if (getController().isMultipleAccount()) {
            requestAlerts(newTradingAccountId);
        }
    }

    @Override
    public void clientAccountSwitched(String newClientAccountCode) {
        super.clientAccountSwitched(newClientAccountCode);
        if (!getController().isMultipleAccount()) {
            requestAlerts(getSessionSettings().getCurrentAccountId());
        }
    }

    @Override
    public void connectionStatusChanged(byte former, byte current) {
        // The dialog goes once the app is no longer logged in
        if (dialog != null && current != CommonController.STATE_CONNECTION_LOGGED_IN) {
            dialog.dismiss();
        }

        // The base class handles the status change after the processing dialog has been dismissed.
        super.connectionStatusChanged(former, current);
    }

    /**
     * Sets the account code before reloading so the reload targets the given account. The result
     * arrives in updateAlerts, which hides the indicator.
     */
    private void requestAlerts(final String accountId) {

        setLoadingIndicatorVisible(true);
        setAccountCode(accountId);
        getController().reloadAlerts(this);
    }

    private void updateSearchPlaceholder() {

        // The placeholder follows the adapter's origin count, not the getItemCount used for the
        // menu.
        if (getListAdapter().getOriginCount() == 0) {
            noAlertsPlaceholder.setVisibility(View.VISIBLE);
        } else {
            noAlertsPlaceholder.setVisibility(View.GONE);
        }
    }

}
