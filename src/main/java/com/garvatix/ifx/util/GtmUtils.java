/*
 * Sets up Google Tag Manager and Google Analytics for the app, then pushes screen, login, generic
 * and trade events to the Tag Manager data layer. initialize reads brand-specific ids from the
 * WhiteLabel theme attributes and starts an asynchronous container load with a bundled default. It
 * also stores the Analytics client id in a static field that every send method attaches. Each send
 * method pushes event maps and calls purgeDL after each one, overwriting the known keys with null
 * so no value carries into the next push. initialize must run before any send call, or the client
 * id stays null.
 */
package com.garvatix.ifx.util;

import android.app.Application;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GtmUtils {

    private static final String TAG = "GtmUtils";

    // DEFAULT_CONTAINER_ID added in case we have any problem with GTM
    // during initialization of GTM whitelabel values
    private static final String DEFAULT_CONTAINER_ID = "GTM-XXXXXXX";
    /**
     * Fallback Analytics id, kept when the theme value is empty, when lookup fails, or for the
     * debug "CI" brand.
     */
    private static final String DEFAULT_GA_ID = "UA-00000000-0";
    /**
     * Bundled container resource, used as the default when the theme gives no resource id.
     */
    private static final int DEFAULT_CONTAINER_CONFIG = R.raw.gtm_nqx3gfv;

    /**
     * Fixed strings for the eventLbl, eventAct, eventCat and screenName values that the send
     * methods push.
     */
    public static final String LABEl_FAILING = "Failed";
    public static final String LABEl_MESSAGE = "Messages";
    public static final String LABEl_OPENING = "Opening";
    public static final String LABEl_CLOSING = "Closing";
    public static final String LABEl_HISTORY = "History";
    public static final String LABEl_SETTINGS = "Settings";
    public static final String LABEl_ORDERS = "Orders";
    public static final String LABEl_POSITIONS = "Positions";
    public static final String LABEl_ALERTS = "Alerts";
    public static final String LABEl_WATCHLISTS = "Watchlists";
    public static final String LABEl_STANDART_GRID = "Standard Grid";
    public static final String LABEl_COMPRESSED_GRID = "Compressed Grid";
    public static final String LABEl_CHART_VIEW = "Chart View";
    public static final String LABEl_DETAILED_VIEW = "Detailed View";
    public static final String LABEl_DEMO_ACCOUNT = "Demo";
    public static final String LABEl_LIVE_ACCOUNT = "Live";
    public static final String LABEl_AMALGAMATED_POSITIONS = "Amalgamated Positions";
    public static final String LABEl_SINGLE_POSITIONS = "Single Positions";
    public static final String LABEl_GETTING_STARTED = "Getting Started";
    public static final String LABEl_NEW_FEATURES = "New Features";
    public static final String LABEl_ECONOMIC_CALENDAR = "Economic Calendar";
    public static final String LABEl_HELP = "Help";
    public static final String LABEl_NEWS = "News";
    public static final String LABEl_WITHDRAW_FUNDS = "Withdraw Funds";
    public static final String LABEl_ADD_FUNDS = "Add Funds";
    public static final String LABEl_VIEW_STATEMENTS = "View Statements";
    public static final String LABEl_UPDATE_DETAILS = "Update Details";
    public static final String LABEl_CHANGE_PASSWORD = "Change Password";
    public static final String LABEl_ACCOUNT_FUNDING = "Account Funding";
    public static final String LABEl_TRY_OUR_APP = "Try Our App";
    public static final String LABEl_FEEDBACK = "Feedback";
    public static final String ACTION_WORKSPACE_CONFIGURATION = "Workspace Configuration";
    public static final String ACTION_MY_ACCOUNT = "My Account";
    public static final String ACTION_APP_DEMO = "App Demo";
    public static final String ACTION_OPEN_DEMO_ACCOUNT = "Open a demo account";
    public static final String ACTION_APPLY_FOR_ACCOUNT = "Apply for Account";
    public static final String ACTION_SUPPORT = "Support";
    public static final String ACTION_VIEW_CHANGES = "View Changes";
    public static final String CATEGORY_TRADING_PLATFORM = "Trading Platform";
    public static final String CATEGORY_LOGIN_SCREEN = "Login Screen";
    public static final String CATEGORY_TRADES = "Trades";
    public static final String ACTION_SABMITED = "Submitted";
    public static final String ACTION_EXECUTED = "Executed";
    public static final String CATEGORY_ORDERS = "Orders";
    public static final String SCREEN_TRADES_SCREEN = "Trades Screen";
    public static final String SCREEN_WORKSPACE = "Workspace Screen";

    /**
     * Analytics client id; set only in initialize and read by every send method.
     */
    private static String clientID;

    public static void initialize(Application app) {

        // Debug builds get verbose Tag Manager logging and, for the "CI" brand, keep all default
        // ids.
        final boolean isDebugBuild = Common.isDebug(app);

        final TagManager tm = TagManager.getInstance(app);
        tm.setVerboseLoggingEnabled(isDebugBuild);

        String currentBrandName = null;
        TypedArray a = app.obtainStyledAttributes(R.styleable.WhiteLabel);
        try {
            // Index 9 of the WhiteLabel styleable is read as the brand name; any exception leaves
            // it empty, so the "CI" check below fails.
            currentBrandName = a.getString(9);
        } catch (Exception ex) {
            currentBrandName = "";
        } finally {
            // Recycled in finally so the array is released even when reading throws; a fresh array
            // is obtained later because a recycled one cannot be read again.
            a.recycle();
        }
        // Only a debug build whose brand equals "CI" skips the attribute lookup.
        boolean isCITradingDevBuild = "CI".equals(currentBrandName) && isDebugBuild;
        String container_id = DEFAULT_CONTAINER_ID;
        int container_config = DEFAULT_CONTAINER_CONFIG;
        String ga_id = DEFAULT_GA_ID;
        // no need to lookup attributes for default debug container
        // we have special handling in case of not found
        if (!isCITradingDevBuild) {
            a = app.obtainStyledAttributes(R.styleable.WhiteLabel);
            try {
                // Empty values keep the defaults: if index 12 is empty, ga_id stays DEFAULT_GA_ID,
                // while a non-empty index 13 replaces the container id.
                String temp = a.getString(12);
                if (!TextUtils.isEmpty(temp)) {
                    ga_id = temp;
                }
                temp = a.getString(13);
                if (!TextUtils.isEmpty(temp)) {
                    container_id = temp;
                }
                // getResourceId falls back to DEFAULT_CONTAINER_CONFIG when index 14 holds no
                // resource.
                container_config = a.getResourceId(14, DEFAULT_CONTAINER_CONFIG);
            } catch (Exception ex) {
                // A failure partway keeps whatever was set before it, so theme and default ids may
                // end up mixed.
                Log.d(TAG, "Can't init gtm instance, using default values", ex);
            } finally {
                a.recycle();
            }
        }
        Log.d(TAG, String.format("GTM initialized with values: GTM: %s, GTM_CONFIG: %s, GA: %s", container_id, container_config, ga_id));
        // The load is asynchronous; the bundled container_config serves as the default until a
        // fresh container arrives.
        final PendingResult<ContainerHolder> pendingContainer = tm.loadContainerPreferFresh(
                container_id,
                container_config);
        // The callback runs once, with the load result or after the 2-second wait.
        pendingContainer.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before the status check, so it is kept even when loading
                // fails or times out.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();
                // If the 2-second wait runs out, the callback gets a non-success status, and no
                // callbacks are registered on this container.
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e(TAG, "failure loading container");
                    return;
                }
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                ContainerLoadedCallback.registerCallbacksForContainer(container);
                // Registration is repeated for each newly available container, because callbacks
                // are registered per container.
                containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
            }
        }, 2, TimeUnit.SECONDS);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(app);
        Tracker mTracker = googleAnalytics.newTracker(ga_id);
        // Reads the Analytics client id ("&cid") from a tracker created with the chosen Analytics
        // id.
        clientID = new StringBuffer(mTracker.get("&cid")).toString();
    }

    public static void sendScreen(String sep){
        // Each send method reaches the data layer through the controller's Application, so the
        // controller must already hold it.
        final DataLayer dataLayer = TagManager.getInstance(Controller.getInstance().getApplication()).getDataLayer();
        // purgeDL follows every push so the screen name does not linger into later events.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", sep));
        purgeDL(dataLayer);
    }

    public static void sendOnLoginEvent(String username, boolean successful, String accountType, String accountOperator) {
        final DataLayer dataLayer = TagManager.getInstance(Controller.getInstance().getApplication()).getDataLayer();
        // Every call counts as one login attempt; the success metric gets "1" for a successful
        // login and "0" otherwise.
        dataLayer.pushEvent("eventTracker", DataLayer.mapOf("eventCat", CATEGORY_LOGIN_SCREEN,
                "eventAct", "Submit Login",
                "eventLbl", successful ? "Success" : "Fail",
                "eventVal", 0,
                "screenName", CATEGORY_LOGIN_SCREEN,
                "CustId1_UserId", username,
                "CustId2_ClientId", clientID,
                "CustMet4_TotalLoginAttempts", "1"
        , "CustMet5_SuccessfulLogins", successful ? "1" : "0"));
        purgeDL(dataLayer);
        // A second event records account type and operator only on success; accountType "Demo"
        // with accountOperator "A" gives the label "Demo - A".
        if (successful) {
            dataLayer.pushEvent("eventTracker", DataLayer.mapOf("eventCat", "Custom Dimension",
                    "eventAct", "Account Type - Account Operator",
                    "eventLbl", String.format("%s - %s", accountType, accountOperator),
                    "eventVal", 0,
                    "screenName", CATEGORY_LOGIN_SCREEN,
                    "CustId1_UserId", username,
                    "CustId2_ClientId", clientID,
                    "CustId3_AccountType", accountType,
                    "CustId57_AccountOperator", accountOperator
            ));
            // Cleared again so the account type and operator keys set by this push do not carry
            // over.
            purgeDL(dataLayer);
        }
    }

    public static void sendEvent(String cat, String action, String label, String username, String screenName) {
        final DataLayer dataLayer = TagManager.getInstance(Controller.getInstance().getApplication()).getDataLayer();
        // eventVal is 0 here and in the login events; only sendTradeOrderEvent passes a caller
        // value.
        dataLayer.pushEvent("eventTracker", DataLayer.mapOf("eventCat", cat,
                "eventAct", action,
                "eventLbl", label,
                "eventVal", 0,
                "screenName", screenName,
                "CustId1_UserId", username,
                "CustId2_ClientId", clientID
        ));
        purgeDL(dataLayer);
    }

    private static String getDate() {
        // A 12-hour clock with no AM/PM marker: 14:05:09 local time gives "02:05:09". A new
        // formatter per call means no SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Pushes one deal-ticket event with every value as a string. The stop and limit fields take
     * stopPrice and buyPrice, and the partial stop and limit take linkedSL and linkedOperator.
     */
    public static void sendTradeOrderEvent(String username,
                                           String screenName,
                                           String cat,
                                           String action,
                                           String lbl,
                                           String val,
                                           String assetClass,
                                           String mk,
                                           String mkName,
                                           String product,
                                           String buyDir,
                                           String size,
                                           String stopPrice,
                                           String buyPrice,
                                           String orderType,
                                           String goodTill,
                                           String linkOptions,
                                           String linkedSL,
                                           String linkedOperator,
                                           String errorTitle,
                                           String totalSubmitted,
                                           String totalExecuted,
                                           String totalfailed,
                                           String pNL) {

        final DataLayer dataLayer = TagManager.getInstance(Controller.getInstance().getApplication()).getDataLayer();
        dataLayer.pushEvent("eventTracker", DataLayer.mapOf("eventCat", cat,
                "eventAct", action,
                "eventLbl", lbl,
                "eventVal", val,
                "screenName", screenName,
                "CustId1_UserId", username,
                "CustId2_ClientId", clientID,
                "CustId9_LocalTime", getDate(),
                "CustId10_DealTicketAssetClass", assetClass,
                "CustId11_DealTicketMarket", mk,
                "CustId12_DealTicketTradingInstrument", mkName,
                "CustId14_DealTicketProduct", product,
                "CustId21_DealTicketBuySell", buyDir,
                "CustId22_DealTicketQty", size,
                "CustId23_DealTicketStop", stopPrice,
                "CustId24_DealTicketLimit", buyPrice,
                "CustId25_DealTicketTypeOrder", orderType,
                "CustId27_DealTicketGoodUntil", goodTill,
                "CustId28_DealTicketStopOptions", linkOptions,
                "CustId30_DealTicketPartialStop", linkedSL,
                "CustId31_DealTicketPartialLimit", linkedOperator,
                "CustId32_FailureReason", errorTitle,
                "CustMet6_SubmittedTrade", totalSubmitted,
                "CustMet7_ExecutedTrades", totalExecuted,
                "CustMet10_FailedTrades", totalfailed,
                "CustMet1_TransactionPL", pNL
        ));
        purgeDL(dataLayer);
    }

    /**
     * The data layer keeps pushed values until they are overwritten, so this map sets each known
     * key to null. Any key added to an event must also be listed here, or it persists into later
     * events.
     */
    public static void purgeDL(DataLayer d) {
        d.push(DataLayer.mapOf("eventCat", null,
                "eventAct", null,
                "eventLbl", null,
                "eventVal", null,
                "screenName", null,
                "CustId1_UserId", null,
                "CustId2_ClientId", null,
                "CustId3_AccountType", null,
                "CustId57_AccountOperator", null,
                "CustId9_LocalTime", null,
                "CustId10_DealTicketAssetClass", null,
                "CustId11_DealTicketMarket", null,
                "CustId12_DealTicketTradingInstrument", null,
                "CustId13_DealTicketSubInstrument", null,
                "CustId14_DealTicketProduct", null,
                "CustId15_Author", null,
                "CustId16_Title", null,
                "CustId17_Topic", null,
                "CustId18_FocusArea", null,
                "CustId19_PublishDate", null,
                "CustId21_DealTicketBuySell", null,
                "CustId22_DealTicketQty", null,
                "CustId23_DealTicketStop", null,
                "CustId24_DealTicketLimit", null,
                "CustId25_DealTicketTypeOrder", null,
                "CustId27_DealTicketGoodUntil", null,
                "CustId28_DealTicketStopOptions", null,
                "CustId30_DealTicketPartialStop", null,
                "CustId31_DealTicketPartialLimit", null,
                "CustId32_FailureReason", null,
                "CustId34_ChartMarket", null,
                "CustId35_ChartTimeInterval", null,
                "CustId36_ChartChartType", null,
                "CustId37_ChartAddtoChartOptions", null,
                "CustId38_NewsHeadlinesSearchField", null,
                "CustMet1_TransactionPL", null,
                "CustMet4_TotalLoginAttempts", null,
                "CustMet5_SuccessfulLogins", null,
                "CustMet6_SubmittedTrade", null,
                "CustMet7_ExecutedTrades", null,
                "CustMet8_SubmittedOrders", null,
                "CustMet9_ExecutedOrders", null,
                "CustMet10_FailedTrades", null,
                "CustMet11_FailedOrders", null,
                "CustMet12_TotalPasswordRetrievalAttempts", null,
                "CustMet13_SuccessfulPasswordRetrievals", null,
                "CustMet15_WelcomeScreens", null));
    }

    /**
     * This function is for creating google tag manager macro callbacks , example here has two
     * macro callback ids 'increment' and 'mod' .
     */
    private static class CustomMacroCallback implements Container.FunctionCallMacroCallback {
        /**
         * Counts "increment" calls for this instance only.
         */
        private int numCalls;

        /**
         * "increment" returns this instance's call count starting at 1; each registration creates
         * a new instance, so the count restarts whenever callbacks are registered again. "mod"
         * needs key1 as a Long and key2 as a numeric string: 10 and "3" give 1. Any other name
         * throws IllegalArgumentException.
         */
        @Override
        public Object getValue(String name, Map<String, Object> parameters) {
            if ("increment".equals(name)) {
                return ++numCalls;
            } else if ("mod".equals(name)) {
                return (Long) parameters.get("key1") % Integer.valueOf((String) parameters.get("key2"));
            } else {
                throw new IllegalArgumentException("Custom macro name: " + name + " is not supported.");
            }
        }
    }

    /**
     * This function is for creating google tag manager tag callbacks , example here has one callback
     * by id 'custom_tag'. This tag will be fired when 'custom_tag' is encountered.
     */
    private static class CustomTagCallback implements Container.FunctionCallTagCallback {

        @Override
        public void execute(String tagName, Map<String, Object> parameters) {
            // The tag name itself serves as the log tag.
            Log.d(tagName, "Custom function call tag :" + tagName + " is fired.");
        }
    }

    private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String s) {
            ContainerLoadedCallback.registerCallbacksForContainer(containerHolder.getContainer());
        }

        /**
         * Registers both macro names and the tag name on the given container, with a separate
         * CustomMacroCallback instance for each macro.
         */
        public static void registerCallbacksForContainer(Container container) {
            container.registerFunctionCallMacroCallback("increment", new CustomMacroCallback());
            container.registerFunctionCallMacroCallback("mod", new CustomMacroCallback());
            container.registerFunctionCallTagCallback("custom_tag", new CustomTagCallback());
        }
    }
}
