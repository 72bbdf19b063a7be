/*
 * Runs the home-screen widget that lists open trading positions, acting as a Controller listener
 * for open positions, trade margins, streaming prices and market information from onCreate until
 * onDestroy. Each widget has its own list adapter, either plain or amalgamated depending on a
 * shared preference, and switching mode rebuilds the adapter while carrying its rows over.
 * updateOpenPositions replaces the rows and then asks for cached prices, cached margins and
 * streaming for those markets, while the price, margin and information callbacks are fed into
 * every widget's adapter. Button intents come back through handleIntent to toggle the mode or to
 * open an account dialog whose items switch the current account and reload positions. The button
 * drawable ids are read from the theme in onThemeApply and stay 0 until it runs.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.widget.adapter.WAmalgamatedPositionAdapter;
import com.garvatix.ifx.widget.adapter.WPositionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PositionService extends ThemeAwareListService implements
        OpenPositionsListener, TradeMarginListener,
        MarketStreamingListener, MarketInformationListener {

    /**
     * Preference key read by applyAmalgamatedMode, setAmalgamatedImage and onThemeApply and
     * written by toggleAmalgamatedMode; a missing key reads as false, meaning the plain list.
     */
    public static final String PREFERENCE_AMALGAMATED_MODE = "widget_preference_amalgamated_mode";
    /**
     * Action set on each intent that opens DealsListsActivity from this widget, both for the
     * widget action and for list item clicks.
     */
    public static final String ACTION_PICK_ACTIVITY_POSITION = "android.intent.action.PICKACTIVITY.POSITION";
    /**
     * handleIntent matches this action exactly and then toggles the mode on every widget of the
     * service.
     */
    public static final String ACTION_POSITIONS_AMALGAMATED = "android.appwidget.action.APPWIDGET_UPDATE.POSITIONS_AMALGAMATED";
    /**
     * In-memory copy of the preference, re-read at several points; toggleAmalgamatedMode flips
     * this copy, so it must hold the last value read.
     */
    private boolean amalgamated_mode;
    /**
     * Drawable resource ids taken from the theme attributes in onThemeApply; they remain 0 until a
     * theme has been applied.
     */
    private int notAmalgamatedDrawableId;
    private int amalgamatedDrawableId;
    /**
     * Drawable id currently chosen for the mode button, always one of the two ids above.
     */
    protected int mode;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is place where we must apply amalgamated mode after
        // widget creation.
        int[] widgetsIds = getWidgetsIds();
        if (widgetsIds.length > 0) {
            for (int widgetId : widgetsIds)
                applyAmalgamatedMode(widgetId);
        }
        // These registrations pair one for one with the removals in onDestroy, and each callback
        // walks the adapters created above.
        Controller controller = getController();
        controller.addTradeMarginListener(this);
        controller.addOpenPositionsListener(this);
        controller.addMarketStreamingListener(this);
        controller.addMarketInformationListener(this);
    }

    @Override
    public void onDestroy() {
        Controller controller = getController();
        controller.removeTradeMarginListener(this);
        controller.removeOpenPositionsListener(this);
        controller.removeMarketStreamingListener(this);
        controller.removeMarketInformationListener(this);
        super.onDestroy();
        // Market subscriptions on the Controller singleton are cancelled only after the listeners
        // are gone and the base teardown has run.
        Controller.getInstance().unsubscribeFromAllMarkets();
    }

    /**
     * This method is used for deciding which adapter for positions will be
     * applied to widget.
     */
    private void applyAmalgamatedMode(int id) {
        // read the application settings from the preferences
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Boolean amalgamatedDefault = false;
        // The preference decides the mode, not the field, so every widget id ends up with the same
        // adapter type.
        amalgamated_mode = prefs.getBoolean(PREFERENCE_AMALGAMATED_MODE,
                amalgamatedDefault);

        // Null the first time a widget id is seen, and in that case no rows are carried over.
        WPositionAdapter originalAdapter = (WPositionAdapter) getListAdapter(id);
        WPositionAdapter currentAdapter;
        if (!amalgamated_mode) {
            Log.widget(TAG, "Not amalgamated applied");
            mode = notAmalgamatedDrawableId;
            currentAdapter = new WPositionAdapter(getThemedContext());
        } else {
            Log.widget(TAG, "Amalgamated applied");
            mode = amalgamatedDrawableId;
            currentAdapter = new WAmalgamatedPositionAdapter(getThemedContext());
        }
        if (originalAdapter != null) {
            // Notifications stay off while copying, so that the batch causes a single refresh at
            // the end of the method.
            currentAdapter.setNotifyOnChange(false);
            // The list of data from old adapter will be transferred to
            // current adapter
            // for preventing of cleaning of images that came from streaming.
            List<OpenPositionsAdapterDTO> positions = originalAdapter
                    .getPositionList();
            currentAdapter.addAll(positions);
            currentAdapter.setNotifyOnChange(true);
            Log.widget(TAG, "Positions extracted from old adapter " + positions.size());
        }

        setListAdapter(id, currentAdapter);
        // The new adapter holds no market information yet, so it is requested again for the
        // carried-over markets and arrives through updateMarketInformation; null or empty ids skip
        // the request.
        int[] marketIds = currentAdapter.getMarketIds();
        if (marketIds != null && marketIds.length > 0) {
            getController().requestMarketInformation(marketIds);
        }
        Log.d(TAG, "Set adapters to " + id);
        currentAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        // A null intent or a missing action is rejected before the base class sees it.
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        // Handle intents with another base actions
        if (super.handleIntent(intent))
            return true;
        // Listener for working with amalgamated mode
        if (ACTION_POSITIONS_AMALGAMATED.equals(intent.getAction())) {
            // Toggles every widget known to the service rather than only the ids carried in the
            // intent extra.
            toggleAmalgamatedMode(getWidgetsIds());
            return true;
        }

        // Listener for showing the account selection dialog
        if ("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW".equals(intent.getAction())) {
            ThemeAwareService.Dialog dialog = new ThemeAwareService.Dialog();
            int[] ids = getWidgetIds(intent.getExtras());

            List<ApiTradingAccountDTO> tradingAccounts =
                    Controller.getInstance().getOpenedTradingAccountsForCurrentClientAccount();
            // The account codes keep the Controller's order and serve both as dialog labels and as
            // keys for the selection actions.
            List<String> orderdOpendTradingAccounts = new ArrayList<String>(tradingAccounts.size());
            for (ApiTradingAccountDTO taDTO : tradingAccounts) {
                orderdOpendTradingAccounts.add(taDTO.getTradingAccountCode());
            }

            dialog.setHeader(getResources().getString(R.string.please_select_account));
            dialog.addItems(orderdOpendTradingAccounts);
            for (int i = 0; i < orderdOpendTradingAccounts.size(); i++) {
                Intent dialogIntent = new Intent(this.getApplicationContext(), PositionService.class);
                // The account code is appended to the action so that each PendingIntent is
                // distinct: they share request code 0 and FLAG_UPDATE_CURRENT, and intents that
                // differ only in extras compare equal, so each one would overwrite the previous
                // one.
                dialogIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED." + orderdOpendTradingAccounts.get(i));
                dialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                // The selection branch reads the account code from this extra rather than parsing
                // it from the action.
                dialogIntent.putExtra("customInfo", orderdOpendTradingAccounts.get(i));

                PendingIntent pi = PendingIntent.getService(
                        this.getApplicationContext(), 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                dialog.setAction(orderdOpendTradingAccounts.get(i), pi);
            }
            showDialog(dialog);

            return true;
        }
        // Listener for account selection
        if (intent.getAction() != null && intent.getAction().contains("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED")) {
            String selectedAccount = intent.getExtras().getString("customInfo");
            ApiTradingAccountDTO ta = Controller.getInstance().findTradingAccountByCode(selectedAccount);
            SessionSettings sessionSettings = Controller.getInstance().getApplication().getSessionSettings();

            // An unknown code gives null, and the dialog is then only dismissed.
            if (ta != null) {
                String taId = "" + ta.getTradingAccountId();
                Controller c = Controller.getInstance();
                // Ids are compared as strings; choosing the account that is already current
                // changes nothing and skips the streaming reset.
                if (!taId.equals(sessionSettings.getCurrentAccountId())) {
                    sessionSettings.setCurrentAccountId(taId);
                    sessionSettings.setCurrentAccountDisplayName(ta.getTradingAccountCode());
                    // Order matters: streaming is reset and the cache swapped before positions are
                    // requested for the id stored just above.
                    c.resetAccountStreaming();
                    c.swapAccountStreamingCache();
                    requestPositions(getController().getApplication().getSessionSettings().getCurrentAccountId());
                }
            }
            // The dialog is dismissed in every case, including an unknown or unchanged account.
            dismissDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewWidgetInit(int[] ids) {
        super.onNewWidgetInit(ids);
        // This is place where we must apply amalgamated mode if was
        // added new widget.
        if (ids.length > 0) {
            for (int widgetId : ids)
                applyAmalgamatedMode(widgetId);
        }
        requestData(true);
    }

    /**
     * Reverse amalgamated mode for positions sets new image for this widget and
     * set preference what amalgamated mode was selected. If amalgamated mode
     * was pressed then images for all widgets must be applied so, first
     * parameter is array.
     *
     * @param appWidgetId - array of ids of widgets.
     */
    public void toggleAmalgamatedMode(int[] appWidgetId) {
        // Flips the last value read; it is written to the preference before the loop because
        // applyAmalgamatedMode reads the preference, not this field.
        amalgamated_mode = !amalgamated_mode;

        // save the application settings in the preference
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean(PREFERENCE_AMALGAMATED_MODE, amalgamated_mode)
                .commit();

        for (final int widgetId : appWidgetId) {
            applyAmalgamatedMode(widgetId);
            // Rebuilding swaps the adapter, so each widget is marked as changed.
            dataSetChange(widgetId);
        }
        // Cached prices and margins are requested with this service as receiver, so the rebuilt
        // adapters get them through the listener callbacks.
        getController().requestMarketStreamingCache(this);
        getController().requestTradeMarginCache(this);
    }

    @Override
    RemoteViews getDefaultView(int appWidgetId) {
        RemoteViews rView = super.getDefaultView(appWidgetId);
        // Position widget has amalgamated mode button
        Intent amalgamatedIntent = new Intent(this, PositionService.class);
        amalgamatedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        amalgamatedIntent
                .setAction(ACTION_POSITIONS_AMALGAMATED);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        // Both button intents carry all widget ids of this provider.
        int[] allWidgetIndexes = appWidgetManager
                .getAppWidgetIds(getProvider());
        amalgamatedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                allWidgetIndexes);
        // Both buttons use request code 0 but different actions, so their PendingIntents stay
        // separate.
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, amalgamatedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.WidgetAmalgamatedMode,
                pendingIntent);
        //Account button
        Intent accountIntent = new Intent(this, PositionService.class);
        accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        accountIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW");
        accountIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                allWidgetIndexes);
        pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, accountIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.accountButton,
                pendingIntent);

        // If we displaying default values we need loading indicator also for better experience.
        rView.setInt(com.dralevan.investforex.R.id.indicator, "setVisibility", View.VISIBLE);
        return rView;
    }

    @Override
    RemoteViews onWidgetViewUpdate(int appWidgetId, RemoteViews rView) {
        rView = super.onWidgetViewUpdate(appWidgetId, rView);
        // Account controls are rebuilt on every update because the current account or its display
        // name may have changed.
        enableAccountsIfPossible(rView, appWidgetId);

        // These flags are set in updateOpenPositions, and the empty view and the list are always
        // shown in opposite states.
        rView.setInt(com.dralevan.investforex.R.id.indicator, "setVisibility", isLoadingIndicatorVisible() ? View.VISIBLE : View.GONE);
        // Show empty view instead of navigation panel and list view depending on mode
        rView.setInt(R.id.WidgetRefreshButton, "setVisibility", isNavPanelVisible() ? View.VISIBLE : View.GONE);
        rView.setInt(android.R.id.empty, "setVisibility", isEmptyView() ? View.VISIBLE : View.GONE);
        rView.setInt(R.id.list, "setVisibility", isEmptyView() ? View.GONE : View.VISIBLE);

        enableNavPanelIfPossible(rView);
        return setAmalgamatedImage(rView);
    }

    /**
     * Sets the image of the amalgamated mode button according to the mode
     * stored in the preferences.
     */
    private RemoteViews setAmalgamatedImage(RemoteViews rView) {
        // Update the state of amalgamated button
        // read the application settings from the preferences
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Boolean amalgamatedDefault = false;
        amalgamated_mode = prefs.getBoolean(PREFERENCE_AMALGAMATED_MODE,
                amalgamatedDefault);
        // For example, a stored true selects amalgamatedDrawableId, and a false or missing value
        // selects notAmalgamatedDrawableId.
        mode = amalgamated_mode ? amalgamatedDrawableId
                : notAmalgamatedDrawableId;
        rView.setInt(R.id.WidgetAmalgamatedMode, "setImageResource",
                mode);
        return rView;
    }

    /**
     * Three cases can happen: - account is multiple and has more than one
     * opened trading account: the account button is shown and opens the
     * account selection dialog; - account has linked accounts: a text view
     * with the selected account is shown; - else neither the button nor the
     * text view is shown.
     */
    private void enableAccountsIfPossible(RemoteViews rView, int appWidgetId) {
        // Both conditions are needed: a multiple account with only one opened trading account
        // falls through to the linked-account check or has both views hidden.
        if (Controller.getInstance().isMultipleAccount() &&
                Controller.getInstance().getOpenedTradingAccountsForCurrentClientAccount().size() > 1) {
            // show button
            rView.setInt(R.id.accountButton, "setVisibility", View.VISIBLE);
            rView.setInt(R.id.accountName, "setVisibility", View.GONE);
            setAccountCode(R.id.accountButton, rView);
            Intent dialogIntent = new Intent(this, PositionService.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW");
            dialogIntent.putExtra("appWidgetId", appWidgetId);
            // Make the pending intent unique so the pending intent is updated.
            PendingIntent pendingIntent = PendingIntent
                    .getService(getApplicationContext(), appWidgetId,
                            dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.accountButton,
                    pendingIntent);
        } else if (Controller.getInstance().hasLinkedAccounts()) {
            // not multiple we must display just code for user
            rView.setInt(R.id.accountButton, "setVisibility", View.GONE);
            rView.setInt(R.id.accountName, "setVisibility", View.VISIBLE);
            setAccountCode(R.id.accountName, rView);
        } else {
            rView.setInt(R.id.accountButton, "setVisibility", View.GONE);
            rView.setInt(R.id.accountName, "setVisibility", View.GONE);
        }
    }

    private void setAccountCode(int viewId, RemoteViews rView) {
        String displayName = getSessionSettings()
                .getCurrentAccountDisplayName();
        // A null or empty display name falls back to the generic account string.
        if (displayName != null && displayName.length() > 0)
            rView.setTextViewText(viewId, displayName);
        else
            rView.setTextViewText(viewId, getString(R.string.account));
    }

    @Override
    public PendingIntent getDefaultWidgetAction(int id) {
        Intent intent = new Intent(this, DealsListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(ACTION_PICK_ACTIVITY_POSITION);
        // The request code is the widget id, so each widget keeps its own PendingIntent.
        return PendingIntent.getActivity(getApplicationContext(), id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Class getProxyServiceClass() {
        // List rows for this widget are served through PositionsListProxyService.
        return PositionsListProxyService.class;
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] apiOP) {
        // Any reply, even an empty one, ends the loading state.
        setLoadingIndicatorVisible(false);
        int[] ids = getWidgetsIds();
        // if we have empty array so, show empty view in widget
        if (apiOP == null || apiOP.length == 0) {
            setEmptyView(true);
            setNavPanelVisible(true);
            invalidate(ids);
            return;
        } else {
            setEmptyView(false);
        }

        Log.widget(TAG, "Open positions updated, size:" + apiOP.length
                + " for widgets " + Arrays.toString(ids));
        for (int widgetId : ids) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + widgetId
                        + ", impossible to update open positions");
                continue;
            }

            adapter.setNotifyOnChange(false);

            // Fresh row objects are built for each widget, so no two adapters share the same row
            // instances.
            ArrayList<OpenPositionsAdapterDTO> position = new ArrayList();
            for (ApiTradeOrderDTO oDto : apiOP) {
                position.add(new OpenPositionsAdapterDTO(oDto));
            }

            // Clearing and then adding replaces the rows, and with notifications off this costs a
            // single refresh at the notify call below.
            adapter.clear();
            adapter.addAll(position);
            setNavPanelVisible(true);
            // Send requests for uploading data
            getController().requestMarketStreamingCache(this);
            getController().requestTradeMarginCache(this);
            getController().streamMarket(adapter.getMarketIds(), true);
            adapter.notifyDataSetChanged();
            // Mark widget as updated.
            dataSetChange(widgetId);
        }
        // Views are invalidated once, after every adapter has been updated.
        invalidate(ids);
    }

    /* (non-Javadoc)
     * @see com.garvatix.ifx.controller.listener.MarketInformationListener#updateMarketInformation(com.garvatix.ciapi.core.dto.ApiMarketInformationDTO[])
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInfo) {
        // An empty array leaves the adapters untouched.
        if (marketInfo.length == 0)
            return;
        for (int widgetId : getWidgetsIds()) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + widgetId
                        + ", impossible to update markets information");
                continue;
            }

            adapter.setNotifyOnChange(false);
            Log.widget(TAG, "Markets information updated size:"
                    + marketInfo.length);
            // Refreshes only when addMarketInfo reports that something changed.
            if (adapter.addMarketInfo(marketInfo)) {
                adapter.notifyDataSetChanged();
                dataSetChange(widgetId);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.garvatix.ifx.controller.listener.MarketStreamingListener#marketUpdated(com.garvatix.ifx.bean.StreamingPriceDTO)
     */
    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        if (price == null) {
            return;
        }
        Log.streaming(TAG, "Market updated name:" + price.getMarketName()
                                  + " id:" + price.getMarketId());
        int[] ids = getWidgetsIds();
        for (int widgetId : ids) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + widgetId
                        + ", impossible to update markets");
                continue;
            }
            // Price ticks only notify the adapter and do not mark the widget through
            // dataSetChange.
            adapter.setNotifyOnChange(false);
            adapter.marketUpdated(price);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> prices) {
        if (prices == null || prices.size() == 0)
            return;
        Log.streaming(TAG, "Markets updated size:" + prices.size());
        for (int i = 0; i < prices.size(); i++) {
            // Each price is dispatched on its own, so every price walks all widgets.
            marketUpdated(prices.get(i));
        }
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMargin) {
        if (tradeMargin == null)
            return;
        Log.streaming(TAG, "Trade margin updated for market id:"
                + tradeMargin.getMarketId());
        updateAdapter(tradeMargin);
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMargins) {
        if (tradeMargins.size() == 0)
            return;
        Log.widget(TAG, "Trade margin bulk update size - " + tradeMargins.size());
        for (TradeMarginDTO tradeMargin : tradeMargins) {
            updateAdapter(tradeMargin);
        }
    }

    /**
     * A single margin is applied to every widget's adapter, and any widget without an adapter is
     * skipped.
     */
    private void updateAdapter(TradeMarginDTO tradeMargin) {
        int[] ids = getWidgetsIds();
        for (int widgetId : ids) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + widgetId
                        + ", impossible to update trade margin");
                continue;
            }
            adapter.updateTradeMargin(tradeMargin);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO tradePosition) {
        // Any change to a single position triggers a full reload of positions rather than an
        // update of one row.
        requestData(true);
    }

    @Override
    protected void requestData(boolean reload) {
        // Positions are requested only on reload, through requestPositions, for the current
        // account.
        super.requestData(reload);
        if (reload)
            requestPositions(getController().getApplication()
                    .getSessionSettings().getCurrentAccountId());
        // Stream trade margin unless it is calculated locally and the margin is not shown
        if (!Controller.calculateStreamingData || Controller.getInstance().showMargin())
            getController().streamTradeMargin(reload);
    }
    private void requestPositions(String accountId) {
        Log.widget(TAG, "Request positions");
        // The reply arrives in updateOpenPositions because this service is passed as the listener.
        getController().requestOpenPositions(accountId, this);
    }

    @Override
    protected void onThemeApply() {
        Context context = getThemedContext();
        // Index 0 holds the amalgamated drawable and index 1 the plain one, and a missing
        // attribute yields 0.
        TypedArray arr = context.obtainStyledAttributes(R.styleable.AmalgamatedPositionsAttrs);
        amalgamatedDrawableId = arr.getResourceId(0, 0);
        notAmalgamatedDrawableId = arr.getResourceId(1, 0);
        // A TypedArray must be recycled once its values have been read.
        arr.recycle();
        //  After theme applying we must reset image for amalgamated mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean amalgamatedDefault = false;
        amalgamated_mode = prefs.getBoolean(PREFERENCE_AMALGAMATED_MODE, amalgamatedDefault);
        // Only the field changes here, and the button image follows on the next
        // onWidgetViewUpdate.
        mode = amalgamated_mode ? amalgamatedDrawableId : notAmalgamatedDrawableId;
    }

    @Override
    public PendingIntent getWidgetAction(int id) {
        Intent intent = new Intent(this, DealsListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(ACTION_PICK_ACTIVITY_POSITION);

        return PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(int widgetId) {
        // List item clicks use the same activity intent as the widget action.
        return getWidgetAction(widgetId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Queued work is passed on to onHandleIntent.
        onHandleIntent(intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // Work for this service is queued under one fixed job id.
        enqueueWork(context, PositionService.class, 51, work);
    }

    private void onHandleIntent(Intent intent) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_positions;
    }

    @Override
    public int getServiceMode() {
        return 1;
    }
}
