/*
 * Keeps a set of widgets, each showing one picked position, in step with the trading controller. A
 * pick arrives as JSON in an intent and is stored in shared preferences under its widget id before
 * the base class sees the intent. Each stored pick gets its own adapter, single or amalgamated,
 * set on that widget. requestData asks once for the open positions of each picked account, and
 * each reply is filtered per widget through WidgetInfo.matches. Prices, market information and
 * margin then flow into every widget's adapter, between listener registration in onCreate and
 * removal in onDestroy.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListenerWithAccount;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.widget.adapter.WAmalgamatedPositionAdapter;
import com.garvatix.ifx.widget.adapter.WPositionAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Widget service showing one position per widget: the position picked for that widget in
 * WidgetChoosePositionsActivity, which starts this service with ACTION_SINGLE_POSITION and the
 * pick as EXTRA_SINGLE_POSITION_INFO. Picks are kept per widget id in shared preferences, so they
 * outlive the service. A pick is a single position (by order id) or an amalgamated position (by
 * KnockoutUtil.widgetCreatePositionKey) of one trading account.
 */
public class SinglePositionService extends ThemeAwareListService implements
        OpenPositionsListenerWithAccount, TradeMarginListener,
        MarketStreamingListener, MarketInformationListener {

    /**
     * handleIntent gives this action to the base class first, and applies picks to widgets itself
     * only when the base returns false.
     */
    public static final String ACTION_SINGLE_POSITION = ACTION_UPDATE + ".SINGLE_POSITION";
    /**
     * Carries WidgetInfo JSON; getItemAction also puts it on the intent of a row tap.
     */
    public static final String EXTRA_SINGLE_POSITION_INFO = "single_position_info";

    /**
     * The keys are widget ids as decimal text, and the values are WidgetInfo JSON.
     */
    private static final String PREFERENCES_NAME = "widget_single_positions";

    /**
     * The position picked for one widget. toString gives the form passed in the intent extra and
     * kept in the preferences, fromString reads it back.
     */
    public static class WidgetInfo {
        private int widgetId = -1;
        private boolean amalgamated;
        /**
         * Held as text; matches compares it with the position's numeric account id turned into a
         * string, so account "123" matches getTradingAccountId() 123.
         */
        private String account;
        /**
         * This is an order id, or the amalgamation key when amalgamated is true.
         */
        private int positionId;

        public int getWidgetId() {
            return widgetId;
        }

        public void setWidgetId(int widgetId) {
            this.widgetId = widgetId;
        }

        public boolean isAmalgamated() {
            return amalgamated;
        }

        public void setAmalgamated(boolean amalgamated) {
            this.amalgamated = amalgamated;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public int getPositionId() {
            return positionId;
        }

        public void setPositionId(int positionId) {
            this.positionId = positionId;
        }

        /**
         * Whether the position is the one picked: same trading account and same order id, or same
         * amalgamation key for an amalgamated pick.
         */
        boolean matches(OpenPositionsAdapterDTO position) {
            // With amalgamated false and positionId 42, the position's order id must be 42; with
            // amalgamated true, the key from widgetCreatePositionKey must equal 42 instead.
            int id = amalgamated ? KnockoutUtil.INSTANCE.widgetCreatePositionKey(position) : position.getOrderId();
            // Both the id and the account must agree; a right id in another account is no match.
            return id == positionId && ("" + position.getTradingAccountId()).equals(account);
        }

        @Override
        public String toString() {
            // Gson writes the fields by name; a null account is left out of the JSON.
            return new Gson().toJson(this);
        }

        /**
         * Null for a missing text.
         */
        public static WidgetInfo fromString(String info) {
            // Text that is not valid JSON makes Gson throw rather than return null.
            return info != null ? new Gson().fromJson(info, WidgetInfo.class) : null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each existing widget gets an adapter back from its stored pick; widgets without a pick
        // are skipped inside applyWidgetInfo.
        for (int widgetId : getWidgetsIds()) {
            applyWidgetInfo(widgetId);
        }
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
        // Drops all market subscriptions, including the ones streamMarket opened for the widget
        // rows in updateOpenPositions.
        Controller.getInstance().unsubscribeFromAllMarkets();
    }

    /**
     * Every read and write of picks goes through this one private preferences file.
     */
    private SharedPreferences getPicks() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    WidgetInfo getWidgetInfo(int widgetId) {
        // A missing key gives null text, and so a null WidgetInfo.
        return WidgetInfo.fromString(getPicks().getString("" + widgetId, null));
    }

    /**
     * Gives the widget a new adapter for its pick: amalgamated rows or single position rows, in
     * the single position row layout. A widget without a pick gets none and stays empty.
     */
    private void applyWidgetInfo(int widgetId) {
        final WidgetInfo info = getWidgetInfo(widgetId);
        if (info == null) {
            Log.w(TAG, "No position picked for widget id:" + widgetId);
            return;
        }
        // A new adapter is built on every call, so it has no rows until the next positions reply
        // fills it.
        WPositionAdapter adapter = info.isAmalgamated()
                ? new SingleAmalgamatedPositionAdapter(getThemedContext(), info)
                : new SinglePositionAdapter(getThemedContext(), info);
        setListAdapter(widgetId, adapter);
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        // An intent with no action is not handled by either this class or the base.
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        // The pick is stored first, so a widget seen here for the first time is set up with it.
        if (ACTION_SINGLE_POSITION.equals(intent.getAction())) {
            // An intent without the extra yields null, and then nothing is stored.
            WidgetInfo info = WidgetInfo.fromString(intent.getStringExtra(EXTRA_SINGLE_POSITION_INFO));
            if (info != null) {
                // apply updates the in-memory preferences at once, so the applyWidgetInfo calls
                // below read the new pick even before it reaches disk.
                getPicks().edit().putString("" + info.getWidgetId(), info.toString()).apply();
            }
        }
        // When the base class consumes the intent, the widget-specific steps below are skipped.
        if (super.handleIntent(intent)) {
            return true;
        }
        if (ACTION_SINGLE_POSITION.equals(intent.getAction())) {
            // Without widget ids in the extras, the pick is stored but no adapter changes; data is
            // still reloaded.
            int[] ids = getWidgetIds(intent.getExtras());
            if (ids != null) {
                for (int widgetId : ids) {
                    applyWidgetInfo(widgetId);
                }
            }
            // reload true sends one open positions request per picked account.
            requestData(true);
            return true;
        }
        // The picks of deleted widgets are removed in a single editor apply, and the intent is
        // still reported as not handled.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            int[] ids = getWidgetIds(intent.getExtras());
            if (ids != null) {
                SharedPreferences.Editor editor = getPicks().edit();
                for (int widgetId : ids) {
                    editor.remove("" + widgetId);
                }
                editor.apply();
            }
        }
        return false;
    }

    @Override
    protected void onNewWidgetInit(int[] ids) {
        super.onNewWidgetInit(ids);
        for (int widgetId : ids) {
            // New widgets get adapters from picks that may already be stored, then all picked
            // accounts are reloaded.
            applyWidgetInfo(widgetId);
        }
        requestData(true);
    }

    @Override
    RemoteViews getDefaultView(int appWidgetId) {
        RemoteViews rView = super.getDefaultView(appWidgetId);
        // In this service the default view always shows the loading indicator.
        rView.setInt(com.dralevan.investforex.R.id.indicator, "setVisibility", View.VISIBLE);
        return rView;
    }

    @Override
    RemoteViews onWidgetViewUpdate(int appWidgetId, RemoteViews rView) {
        rView = super.onWidgetViewUpdate(appWidgetId, rView);
        // The positions screen layout is shared with the positions widget: its amalgamated mode
        // and account controls have no use for a single position.
        rView.setInt(R.id.WidgetAmalgamatedMode, "setVisibility", View.GONE);
        rView.setInt(R.id.accountButton, "setVisibility", View.GONE);
        rView.setInt(R.id.accountName, "setVisibility", View.GONE);

        // These follow the flags set in updateOpenPositions: after a reply the indicator is hidden
        // and the refresh button shown, and when no widget has rows the empty view replaces the
        // list.
        rView.setInt(com.dralevan.investforex.R.id.indicator, "setVisibility", isLoadingIndicatorVisible() ? View.VISIBLE : View.GONE);
        rView.setInt(R.id.WidgetRefreshButton, "setVisibility", isNavPanelVisible() ? View.VISIBLE : View.GONE);
        rView.setInt(android.R.id.empty, "setVisibility", isEmptyView() ? View.VISIBLE : View.GONE);
        // The list is always shown exactly when the empty view is hidden, and hidden when it is
        // shown.
        rView.setInt(R.id.list, "setVisibility", isEmptyView() ? View.GONE : View.VISIBLE);
        enableNavPanelIfPossible(rView);
        return rView;
    }

    @Override
    protected void requestData(boolean reload) {
        super.requestData(reload);
        if (reload) {
            // One request per trading account picked in any widget.
            Set<String> accounts = new LinkedHashSet<String>();
            for (int widgetId : getWidgetsIds()) {
                WidgetInfo info = getWidgetInfo(widgetId);
                if (info != null) {
                    accounts.add(info.getAccount());
                }
            }
            for (String account : accounts) {
                Log.widget(TAG, "Request positions of account " + account);
                // Each reply comes back to updateOpenPositions(String, ApiTradeOrderDTO[]) on this
                // listener.
                getController().requestOpenPositions(account, this);
            }
        }
        // Margin is streamed on every call, reload or not, except when streaming data is
        // calculated locally and margin is not shown.
        if (!Controller.calculateStreamingData || Controller.getInstance().showMargin())
            getController().streamTradeMargin(reload);
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] apiOP) {
        // With no account given, a widget is updated only if some position in the array carries
        // its account.
        updateOpenPositions(null, apiOP);
    }

    /**
     * The reply to requestOpenPositions for one trading account: only the widgets picked in that
     * account are updated, so an empty reply clears none of another account's widgets.
     */
    @Override
    public void updateOpenPositions(String tradingAccountId, ApiTradeOrderDTO[] apiOP) {
        // Any reply, even an empty one, hides the loading indicator and shows the nav panel.
        setLoadingIndicatorVisible(false);
        setNavPanelVisible(true);
        int[] ids = getWidgetsIds();
        boolean anyShown = false;
        for (int widgetId : ids) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            WidgetInfo info = getWidgetInfo(widgetId);
            // Widgets without an adapter or a pick are skipped and do not count toward anyShown.
            if (adapter == null || info == null) {
                continue;
            }
            List<OpenPositionsAdapterDTO> picked = new ArrayList<OpenPositionsAdapterDTO>();
            // This stays false only if the reply is for another account and none of its positions
            // carry the widget's account.
            boolean ofAccount = tradingAccountId != null && tradingAccountId.equals(info.getAccount());
            for (int i = 0; apiOP != null && i < apiOP.length; i++) {
                // For example, a widget with account "5" and order 42 gets a reply for "5" holding
                // orders 41 and 42, so picked holds 42. After 42 is closed, the reply holds only
                // 41, and picked is empty, which clears the widget.
                OpenPositionsAdapterDTO position = new OpenPositionsAdapterDTO(apiOP[i]);
                ofAccount |= ("" + position.getTradingAccountId()).equals(info.getAccount());
                if (info.matches(position)) {
                    picked.add(position);
                }
            }
            // The positions of another account leave this widget as it is.
            if (!ofAccount) {
                // An untouched widget still counts as shown when its adapter holds rows.
                anyShown |= adapter.getCount() > 0;
                continue;
            }
            // Change notices are off while the rows are cleared and refilled, so that one
            // notifyDataSetChanged follows.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(picked);
            anyShown |= !picked.isEmpty();
            // This streams the markets of the rows just put in the adapter.
            getController().streamMarket(adapter.getMarketIds(), true);
            adapter.notifyDataSetChanged();
            dataSetChange(widgetId);
        }
        // A closed position leaves its widget empty.
        setEmptyView(!anyShown);
        // Cached prices and margin are requested with this service as listener, so the newly
        // filled adapters can be updated from them.
        getController().requestMarketStreamingCache(this);
        getController().requestTradeMarginCache(this);
        // Market information is requested per widget for its rows' markets; a widget with no
        // market ids makes no request.
        for (int widgetId : ids) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            int[] marketIds = adapter != null ? adapter.getMarketIds() : null;
            if (marketIds != null && marketIds.length > 0) {
                getController().requestMarketInformation(marketIds);
            }
        }
        // Every widget id is invalidated, including the ones left untouched above.
        invalidate(ids);
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO tradePosition) {
        // One changed position reloads the positions of every picked account instead of updating
        // one row.
        requestData(true);
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInfo) {
        // An empty array changes nothing.
        if (marketInfo.length == 0)
            return;
        for (int widgetId : getWidgetsIds()) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                continue;
            }
            adapter.setNotifyOnChange(false);
            // Only widgets whose adapter reports a change from addMarketInfo are notified and get
            // dataSetChange.
            if (adapter.addMarketInfo(marketInfo)) {
                adapter.notifyDataSetChanged();
                dataSetChange(widgetId);
            }
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        if (price == null) {
            return;
        }
        for (int widgetId : getWidgetsIds()) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                continue;
            }
            adapter.setNotifyOnChange(false);
            // Each price goes to every adapter; no dataSetChange follows here, unlike in
            // updateMarketInformation.
            adapter.marketUpdated(price);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> prices) {
        if (prices == null)
            return;
        // Prices go one by one, in list order, through the single-price overload, which skips null
        // entries.
        for (int i = 0; i < prices.size(); i++) {
            marketUpdated(prices.get(i));
        }
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMargin) {
        // A null margin is ignored; otherwise every adapter receives it.
        if (tradeMargin == null)
            return;
        for (int widgetId : getWidgetsIds()) {
            WPositionAdapter adapter = (WPositionAdapter) getListAdapter(widgetId);
            if (adapter == null) {
                continue;
            }
            adapter.updateTradeMargin(tradeMargin);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMargins) {
        // Each entry goes through the single overload, which ignores null entries.
        for (TradeMarginDTO tradeMargin : tradeMargins) {
            updateTradeMargin(tradeMargin);
        }
    }

    @Override
    public PendingIntent getDefaultWidgetAction(int id) {
        // The default action and the row template both equal this one, so every tap opens
        // DealsListsActivity with the pick-position action.
        return getWidgetAction(id);
    }

    @Override
    public PendingIntent getWidgetAction(int id) {
        Intent intent = new Intent(this, DealsListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(PositionService.ACTION_PICK_ACTIVITY_POSITION);
        // The widget id serves as request code, so each widget gets its own PendingIntent instead
        // of sharing one.
        return PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(int widgetId) {
        return getWidgetAction(widgetId);
    }

    @Override
    protected Class getProxyServiceClass() {
        return SinglePositionProxyService.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_positions;
    }

    @Override
    public int getServiceMode() {
        return 1;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // The same job id is used on every call for this service class.
        enqueueWork(context, SinglePositionService.class, 53, work);
    }

    private void onHandleIntent(Intent intent) {
    }

    /**
     * Tapping the row opens the position screen for it (PositionsListFragment reads these extras
     * with the PICKACTIVITY.POSITION action of the click template).
     */
    static Intent getItemAction(Context context, WidgetInfo info, OpenPositionsAdapterDTO position, ApiMarketInformationDTO market) {
        Intent intent = new Intent(context, DealsListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a position the intent opens DealsListsActivity with no extras.
        if (position == null) {
            return intent;
        }
        intent.putExtra(EXTRA_SINGLE_POSITION_INFO, info.toString());
        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", market);
        intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", position);
        // The position screen is told to disable closing for multidirection positions and for
        // positions where trading is not enabled.
        if (position.isMultidirection() || !Controller.getInstance().isTradeEnabled(position)) {
            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
        }
        return intent;
    }

    private static class SinglePositionAdapter extends WPositionAdapter {
        private final WidgetInfo info;

        /**
         * The adapter keeps the pick so each row's tap intent can carry it.
         */
        SinglePositionAdapter(Context context, WidgetInfo info) {
            super(context);
            this.info = info;
        }

        @Override
        protected int getItemLayoutId() {
            // Both adapters use the single position row layout, so a pick looks the same either
            // way.
            return R.layout.widget_single_position_row;
        }

        @Override
        protected Intent getItemAction(int position) {
            OpenPositionsAdapterDTO item = getItem(position);
            // A missing row gives a null item and null market info, and getItemAction then returns
            // the bare intent.
            return SinglePositionService.getItemAction(getContext(), info, item,
                    item != null ? getMarketInfo(item.getMarketId()) : null);
        }
    }

    private static class SingleAmalgamatedPositionAdapter extends WAmalgamatedPositionAdapter {
        private final WidgetInfo info;

        SingleAmalgamatedPositionAdapter(Context context, WidgetInfo info) {
            super(context);
            this.info = info;
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.widget_single_position_row;
        }

        @Override
        protected Intent getItemAction(int position) {
            OpenPositionsAdapterDTO item = getItem(position);
            return SinglePositionService.getItemAction(getContext(), info, item,
                    item != null ? getMarketInfo(item.getMarketId()) : null);
        }
    }
}
