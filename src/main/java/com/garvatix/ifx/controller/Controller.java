/*
 * Acts as the process-wide singleton that turns the application's white-label attributes and saved
 * preferences into a server connection, JSON API clients, request queues and a started streaming
 * controller, then sits between those back ends and the screens. Screens register listeners here;
 * each registration goes to the inherited switcher, and streaming registrations also install a
 * forwarding wrapper on streamingController that feeds updates back through switcher. Result
 * callbacks from the request side arrive as overrides and are likewise handed to switcher.
 * setApplication must run before the rest, since the APIs, processors and connection are built
 * there. A login ends in loggedIn, which starts a repeating timer that logs out when
 * authentication is lost, while handleException pauses both queues on some failures and
 * connectionEstablished resumes them.
 */
package com.garvatix.ifx.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.chart.ChartSettings;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.impl.ServiceMethodsImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.knockout.data.ClientPreferencesRepositoryImpl;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.AccountsListener;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.ChangePasswordListener;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.EmptyBaseListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.LoginListener;
import com.garvatix.ifx.controller.listener.LoginProgressListener;
import com.garvatix.ifx.controller.listener.LogoutListener;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderHistoryListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.garvatix.ifx.controller.listener.ReutersInsiderListener;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;
import com.garvatix.ifx.controller.listener.SignalListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.controller.listener.TradeHistoryListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.TwoFAVerificationCodeSendListener;
import com.garvatix.ifx.controller.listener.VersionInformationListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO;
import com.garvatix.signals.utils.SignalsMarketHelper;
import com.garvatix.signals.utils.StudyTextHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most of the state this class reads and writes, such as api, switcher, streamingController, the
 * two queue processors and the caches, is inherited rather than declared here; this class fills
 * that state in and reacts to the inherited callbacks.
 */
public class Controller extends CommonController {
    /**
     * Period in milliseconds of the session watchdog timer; the first run fires at once, then
     * every 2 seconds.
     */
    private static final int GENERAL_TIMER_RATE = 2000;
    /**
     * Minimum gap between two routine recalculations of the clock correction, 30 seconds; a forced
     * update through shouldUpdateCorrectionDeltaForPhoneTime ignores it.
     */
    private static final long CORRECTION_DELTA_UPDATE_PERIOD_IN_MILLIS = 30000;

    /**
     * Device time of the last correction update; starting at 0 makes the first streamed price
     * trigger an update, since any real clock reading is far more than 30000 ms past 0.
     */
    private long lastUpdateTimeOfCorrectionDelta = 0;
    /**
     * Device time minus server tick time, in milliseconds, as last measured; positive when the
     * device clock is ahead of the tick timestamp.
     */
    private long correctionDeltaForPhoneTime = 0;
    /**
     * One-shot flag that forces the next price tick to recompute the correction regardless of the
     * 30-second gap; cleared once it has been used.
     */
    private boolean shouldUpdateCorrectionDeltaForPhoneTime = false;

    /**
     * Watchdog timer; replaced on each login and cancelled by stopTimers, so through these paths
     * at most one instance is scheduled at a time.
     */
    private Timer generalTimer;

    private TradingApplication application;

    /**
     * Created lazily by getInstance; the idle handler also reaches the controller through it.
     */
    private static Controller INSTANCE;
    /**
     * Guards against registering the same idle handler twice on the queue.
     */
    private boolean isIdleHandlerAdded = false;

    /**
     * Protected so the singleton is normally obtained through getInstance; the superclass
     * constructor runs first.
     */
    protected Controller() {
        super();
    }

    /**
     * Add idle handler to the current thread's message queue.
     */
    private void addIdleHandler() {
        // Uses the queue of the calling thread, so this must run on a thread that has a Looper,
        // and removeIdleHandler must later be called on that same thread to undo it.
        if (isIdleHandlerAdded) {
            return;
        }
        isIdleHandlerAdded = true;
        final MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(iddleHandler);
    }

    /**
     * Clears the flag before removal so that a following addIdleHandler registers again instead of
     * returning early.
     */
    private void removeIdleHandler() {
        isIdleHandlerAdded = false;
        Looper.myQueue().removeIdleHandler(iddleHandler);
    }

    /**
     * IdleHandler that run when UI free.
     * Requests streaming market updates; re-registers itself on failure.
     */
    private final MessageQueue.IdleHandler iddleHandler = new MessageQueue.IdleHandler() {
        // Returning true keeps the handler installed, so it runs every time the queue drains. On
        // an exception it is removed and added back through INSTANCE, which leaves exactly one
        // registration in place with the flag set.
        @Override
        public boolean queueIdle() {
            try {
                extraUiUpdate();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                INSTANCE.removeIdleHandler();
                INSTANCE.addIdleHandler();
            }
            return true;
        }
    };

    /**
     * Update extra UI like Streaming price updating.
     */
    public void extraUiUpdate() {
        // Asks the streaming controller to push pending market updates; because the idle handler
        // calls it, it runs whenever the UI thread has nothing else queued.
        requestMarketStreamingUpdate();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; no application
     * is attached until setApplication is called.
     */
    public static Controller getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Controller();
        }
        return INSTANCE;
    }

    @Override
    public TradingApplication getApplication() {
        return application;
    }

    /**
     * Reads through the application field, so calling it before setApplication fails with a
     * NullPointerException.
     */
    @Override
    protected Locale getApplicationLocale() {
        return application.getApplicationLocale();
    }

    /**
     * Switches servers at runtime: repoints the trading and DMA JSON clients and both streaming
     * URLs to the new connection. It only sets URLs; streaming is not restarted here.
     */
    public void setConnection(ConnectionManager.Connection connection) {
        this.connection = connection;
        api.setBaseUrl(connection.getTradingUrl());
        dmaApi.setBaseUrl(connection.getTradingDmaUrl());
        streamingController.setStreamingUrl(connection.getStreamingUrl());
        streamingController.setStreamingDmaUrl(connection.getStreamingDmaUrl());
    }

    public void setWhitelabeledParameters(TypedArray atts) {
        setAllowedMarkets(atts);
    }

    /**
     * Builds the whole back-end stack from the application and must run before login. Order
     * matters: the connection is chosen first because every URL comes from it, the queues exist
     * before streamingController gets its processor, and streaming URLs are set before
     * startStreaming. Repeat calls rebuild the APIs but keep the existing queue processors.
     */
    public void setApplication(final TradingApplication application) {
        this.application = application;
        // Thread count for the REST request queue comes from an integer resource; the subscription
        // queue below always uses a single thread.
        final int streamRequestProcessorCount = application.getResources().getInteger(
                R.integer.request_processor_threads);
        methods = new ServiceMethodsImpl();

        final TypedArray a = application.obtainStyledAttributes(R.styleable.WhiteLabel);
        // Name of the build's default connection; used either directly or as the source of
        // fallback URLs for custom servers.
        final String connectionType = a.getString(R.styleable.WhiteLabel_ConnectionType);
        a.recycle();

        final SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(application);
        // With custom servers enabled, each of the three URLs comes from its own preference,
        // falling back to the matching URL of the build's default connection when that preference
        // is missing.
        if (pr.getBoolean("preference_enable_custom_servers", false)) {
            ConnectionManager.Connection e = ConnectionManager.getInstance().getConnection(connectionType);
            this.connection = ConnectionManager.createCustomConnection(
                    pr.getString("preference_tradingAPI", e.getTradingUrl()),
                    pr.getString("preference_streamingAPI", e.getStreamingUrl()),
                    pr.getString("preference_GCMRegister", e.getGCMRegisterUrl())
            );
        } else {
            // Otherwise a saved server name overrides the build default, and whichever name
            // results is looked up in ConnectionManager.
            final String connectionTypeName = pr.getString("preference_server",
                    connectionType);
            this.connection = ConnectionManager.getInstance().getConnection(connectionTypeName);
        }

        // The resource value is in minutes and is stored in milliseconds: a value of "5" gives 5 *
        // 1000 * 60 = 300000. A non-numeric resource makes Integer.valueOf throw
        // NumberFormatException.
        this.marketInfoCacheRenewInterval = Integer.valueOf(
                application.getString(R.string.default_market_cache_renew_interval)) * 1000 * 60;

        // Each client takes its base URL from its own connection getter, so trading, DMA and
        // Kaltura requests can go to different hosts.
        api = new JsonApi(connection.getTradingUrl(), createJsonClient(application));
        dmaApi = new JsonApi(connection.getTradingDmaUrl(), createJsonClient(application));
        kalturaApi = new JsonApi(connection.getKalturaUrl(), createJsonClient(application));
        // Queue processors are created only once, so a second setApplication keeps the running
        // queues and whatever paused state they have.
        if (requestProcessor == null) {
            requestProcessor = new QueueProcessor(streamRequestProcessorCount, "RESTQueueProcessor");
        }
        if (subscriptionProcessor == null) {
            subscriptionProcessor = new QueueProcessor(1, "LSQueueProcessor");
        }

        streamingController.setProcessor(subscriptionProcessor);
        streamingController.setStreamingUrl(connection.getStreamingUrl());
        streamingController.setStreamingDmaUrl(connection.getStreamingDmaUrl());
        // Streaming is started here, before any login; credentials reach streamingController only
        // later, in requestLogin.
        streamingController.startStreaming();
        cultureIdValues = application.getResources().getStringArray(R.array.culture_id_values);
        cultureIdLocales = application.getResources().getStringArray(R.array.culture_id_locales);
        loadAllLanguagesLookups = application.getResources().getBoolean(R.bool.load_all_languages_lookups);
        // A second styled-attribute read supplies the CFD and spread flags; each TypedArray is
        // recycled right after use.
        final TypedArray atn =
                getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);
        setWhitelabeledParameters(atn);
        atn.recycle();
        // Fills appKey, appVersion and deviceInfo from the white-label attributes and string
        // resources.
        fillApplicationCredentials(application);
    }

    public void setNewsCategory(String category) {
        getApplication().getSessionSettings().setNewsCategory(category);
    }

    /**
     * Settles the news category lazily: the session value if set, else the news region, else the
     * default resource string. The chosen value is written back to the session, so later calls
     * return it even if the region changes afterwards.
     */
    public String getNewsCategory() {
        String category = getApplication().getSessionSettings().getNewsCategory();
        if (category == null) {
            //set default category
            if (getNewsRegion() != null) {
                category = getNewsRegion();
            } else {
                category = application.getResources().getString(R.string.defaultNewsCategory);
            }
            setNewsCategory(category);
        }
        return category;
    }

    /**
     * appKey ends up null when the ApplicationKey attribute is not defined, since
     * TypedArray.getString returns null in that case.
     */
    private void fillApplicationCredentials(TradingApplication application) {
        final TypedArray a = application.obtainStyledAttributes(R.styleable.WhiteLabel);
        String applicationKey = a.getString(R.styleable.WhiteLabel_ApplicationKey);

        appKey = applicationKey;
        a.recycle();
        appVersion = application.getResources().getString(
                R.string.version);
        // device_info is a format string filled with the model, OS name, release string and SDK
        // level, in that order.
        deviceInfo = application.getResources().getString(R.string.device_info, Build.MODEL, getOsName(application),
                Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Maps the running SDK level to the name of the Build.VERSION_CODES constant with that value,
     * for example 28 gives "P". If no constant matches, the result stays as the
     * application_os_name string followed by the SDK number; if several match, the last one in
     * reflection order wins.
     */
    private String getOsName(Context context) {
        String osName = context.getString(R.string.application_os_name) + Build.VERSION.SDK_INT;
        for (Field f : Build.VERSION_CODES.class.getFields()) {
            String name = f.getName();
            try {
                // The constants are static, so the object passed to getInt is ignored; a field
                // that is not an int raises IllegalArgumentException, which is logged and skipped.
                int field = f.getInt(new Object());
                if (field == Build.VERSION.SDK_INT) {
                    osName = name;
                }
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException iae) {

                Log.e(TAG, "Exception while getting OS name", iae);

            }
        }
        return osName;
    }

    /**
     * Reads the CFD and spread flags, keeping the current value of each when the attribute is not
     * defined in the theme.
     */
    private void setAllowedMarkets(TypedArray atn) {
        cfdAllowed = atn.getBoolean(R.styleable.WhiteLabel_CFDAllowed, cfdAllowed);
        spreadAllowed = atn.getBoolean(R.styleable.WhiteLabel_SpreadAllowed, spreadAllowed);
    }

    /**
     * Picks the trading account to start with: the first opened account, unless an opened
     * account's code equals the login name ignoring case, which then wins at once. Example:
     * accounts [A closed, B opened, C opened with code equal to userName] give C; [A closed, B
     * opened] give B. With no opened account or no client account loaded, nothing changes.
     */
    @Override
    protected void assignDefaultMarketTypeAndAccout() {
        if (currentClientAccount == null || currentClientAccount.getTradingAccounts() == null
                ) {
            return;
        }
        final ApiTradingAccountDTO[] accounts = currentClientAccount.getTradingAccounts();
        ApiTradingAccountDTO defaultAccount = null;
        for (ApiTradingAccountDTO account : accounts) {
            if (isTradingAccountOpened(account)) {
                if (defaultAccount == null) {
                    defaultAccount = account;
                }
                if (!TextUtils.isEmpty(userName) && userName.equalsIgnoreCase(
                        account.getTradingAccountCode())) {
                    defaultAccount = account;
                    break;
                }
            }
        }

        if (defaultAccount != null) {
            setTradingAccount(defaultAccount);
            Log.controller(TAG, "Trading account id is " + defaultAccount.getTradingAccountId());
        }
    }

    /**
     * Adds the listener to switcher and installs a fresh forwarding wrapper on
     * streamingController; the wrapper is the same for every listener, so repeated calls replace
     * it with an equivalent one. Every forwarded tick first feeds the clock correction.
     */
    public void addMarketStreamingListener(MarketStreamingListener marketStreamingListener) {
        switcher.addMarketStreamingListener(marketStreamingListener);

        streamingController.setMarketStreamingListener(new SwitchingMarketStreamingListener() {
            @Override
            public void marketUpdated(StreamingPriceDTO bean) {
                updateCorrectionDeltaForPhoneTime(bean, System.currentTimeMillis());
                switcher.updateMarketStreaming(bean);
            }

            @Override
            public void marketUpdated(List<StreamingPriceDTO> beanList) {
                // For a batch only the last price is used for the correction; an empty batch skips
                // the correction but is still forwarded.
                if (beanList.size() > 0) {
                    updateCorrectionDeltaForPhoneTime(beanList.get(beanList.size() - 1), System.currentTimeMillis());
                }
                switcher.updateMarketStreaming(beanList);
            }
        });
    }

    public void removeMarketStreamingListener(MarketStreamingListener marketStreamingListener) {
        switcher.removeMarketStreamingListener(marketStreamingListener);
    }

    public void requestMarketStreamingCache(MarketStreamingListener marketStreamingListener) {
        streamingController.requestMarketStreamingCache(marketStreamingListener);
    }

    public void requestMarketStreamingCache(MarketStreamingListener marketStreamingListener,
                                            int[] marketIds) {
        streamingController.requestMarketStreamingCache(marketStreamingListener, marketIds);
    }

    public void requestMarketStreamingUpdate() {
        streamingController.requestMarketStreamingUpdate();
    }

    public void requestTradeMarginCache() {
        streamingController.requestTradeMarginCache();
    }

    public void requestTradeMarginCache(TradeMarginListener marketStreamingListener) {
        streamingController.requestTradeMarginCache(marketStreamingListener);
    }

    /**
     * Reads from marketInformationCache, keyed by the market id together with the trading account
     * id.
     */
    public ApiMarketInformationDTO getMarketInfo(int marketId, String accountTradingId) {
        return marketInformationCache.get(marketId, accountTradingId);
    }

    /**
     * Plain registration methods like this one only pass the listener to switcher; the ones that
     * also install a streaming forwarder are noted separately.
     */
    public void addWatchlistsListener(WatchlistsListener watchlistsListener) {
        switcher.addWatchlistsListener(watchlistsListener);
    }

    public void removeWatchlistsListener(WatchlistsListener watchlistsListener) {
        switcher.removeWatchlistsListener(watchlistsListener);
    }

    public void setBaseListener(BaseListener baseListener) {
        switcher.setBaseListener(baseListener);
    }

    public void setLoginListener(LoginListener loginListener) {
        switcher.setLoginListener(loginListener);
    }

    public void setVersionInformationListerner(VersionInformationListener versionInformationListener) {
        switcher.setVersionInformationListener(versionInformationListener);
    }

    public void set2FAVerificationCodeListener(final TwoFAVerificationCodeSendListener listener) {
        switcher.set2FAVerificationCodeListener(listener);
    }

    public void setChangePasswordListener(ChangePasswordListener changePasswordListener) {
        switcher.setChangePasswordListener(changePasswordListener);
    }

    public void setLoginProgressListener(LoginProgressListener loginProgressListener) {
        switcher.setLoginProgressListener(loginProgressListener);
    }

    public void removeAccountSummaryListener(AccountSummaryListener accountSummaryListener) {
        switcher.removeAccountSummaryListener(accountSummaryListener);
    }

    /**
     * Replaces the account streaming forwarder, which hands each margin snapshot to switcher;
     * removeAccountSummaryListener later only touches switcher and leaves the forwarder installed.
     */
    public void setAccountSummaryListener(AccountSummaryListener accountSummaryListener) {
        switcher.setAccountSummaryListener(accountSummaryListener);
        streamingController.setAccountStreamingListener(new SwitchingAccountSummaryListener() {
            @Override
            public void updateAccountSummary(ClientAccountMarginDTO bean) {
                switcher.updateAccountSummary(bean);
            }
        });
    }

    /**
     * Same wiring as account summaries: switcher keeps the listener, and streamingController gets
     * a wrapper that routes signal transitions back through switcher.
     */
    public void setSignalListener(SignalListener signalListener) {
        switcher.setSignalListener(signalListener);
        streamingController.setSignalStreamingListener(new SwitchingSignalListener() {
            @Override
            public void updateSignal(SignalStateTransitionLightstreamerDTO signal) {
                switcher.updateSignal(signal);
            }
        });
    }

    public void removeSignalListener(SignalListener signalListener) {
        switcher.removeSignalListener(signalListener);
    }

    public void setAccountListener(AccountsListener accountsListener) {
        switcher.setAccountListener(accountsListener);
    }

    public void setBannerListener(BannerUpdateListener bannerUpdateListener) {
        switcher.setBannerListener(bannerUpdateListener);
    }


    public ClientAccountMarginDTO getAccountSummary(String tradingAccountId) {
        return streamingController.getAccountSummary(tradingAccountId);
    }

    public SignalStateTransitionLightstreamerDTO getSignal(Integer signalId) {
        return streamingController.getSignal(signalId);
    }


    public void resetAccountStreaming() {
        streamingController.resetAccountStreaming();
    }

    public void swapAccountStreamingCache() {
        streamingController.swapAccountStreamingCache();
    }

    /**
     * Installs a wrapper forwarding both single and batched margin updates to switcher; unlike
     * price updates, these do not touch the clock correction.
     */
    public void addTradeMarginListener(final TradeMarginListener tradeMarginListener) {
        switcher.addTradeMarginListener(tradeMarginListener);

        streamingController
                .setTradeMarginStreamingListener(new SwitchingTradeMarginListener() {

                    @Override
                    public void updateTradeMargin(TradeMarginDTO bean) {
                        switcher.updateTradeMargin(bean);
                    }

                    @Override
                    public void updateTradeMargin(List<TradeMarginDTO> beanList) {
                        switcher.updateTradeMargin(beanList);
                    }
                });
    }

    public void removeTradeMarginListener(final TradeMarginListener tradeMarginListener) {
        switcher.removeTradeMarginListener(tradeMarginListener);
    }


    /**
     * Order and DMA order streams each get their own wrapper on streamingController, but both
     * wrappers call the same switcher.updateOrderStreaming, so one path downstream carries both
     * DTO types.
     */
    public void addOrderStreamingListener(OrderStreamingListener orderStreamingListener) {
        switcher.addOrderStreamingListener(orderStreamingListener);

        streamingController.setOrderStreamingListener(new SwitchingOrderStreamingListener() {
            @Override
            public void orderUpdated(OrderDTO orderStreamingBean, DmaOrderDTO dmaOrderStreamingBean) {
                switcher.updateOrderStreaming(orderStreamingBean, dmaOrderStreamingBean);
            }
        });
    }

    public void removeOrderStreamingListener(OrderStreamingListener orderStreamingListener) {
        switcher.removeOrderStreamingListener(orderStreamingListener);
    }

    /**
     * Registers with switcher's DMA listener set, while the updates still arrive through the
     * shared updateOrderStreaming path.
     */
    public void addDmaOrderStreamingListener(
            OrderStreamingListener dmaOrderStreamingListener) {
        switcher.addDmaOrderStreamingListener(dmaOrderStreamingListener);

        streamingController
                .setDmaOrderStreamingListener(new SwitchingOrderStreamingListener() {
                    @Override
                    public void orderUpdated(OrderDTO orderStreamingBean, DmaOrderDTO dmaOrderStreamingBean) {
                        switcher.updateOrderStreaming(orderStreamingBean,
                                dmaOrderStreamingBean);
                    }
                });
    }

    public void removeDmaOrderStreamingListener(
            OrderStreamingListener dmaOrderStreamingListener) {
        switcher.removeDmaOrderStreamingListener(dmaOrderStreamingListener);
    }

    /**
     * Price alert pushes from streaming go to switcher one alert at a time through this wrapper.
     */
    public void addPriceAlertStreamingListener(
            final PriceAlertStreamingListener priceAlertStreamingListener) {
        switcher.addPriceAlertStreamingListener(priceAlertStreamingListener);
        streamingController
                .setPriceAlertStreamingListener(new SwitchingPriceAlertStreamingListener() {
                    @Override
                    public void priceAlertUpdated(PriceAlertDTO priceAlert) {
                        switcher.updatePriceAlertStreaming(priceAlert);
                    }
                });
    }

    public void removePriceAlertStreamingListener(
            final PriceAlertStreamingListener priceAlertStreamingListener) {
        switcher.removePriceAlertStreamingListener(priceAlertStreamingListener);
    }

    /**
     * Quote updates follow the same forwarding pattern as the other streams.
     */
    public void setQuotesStreamingListener(QuotesStreamingListener quotesStreamingListener) {
        switcher.setQuotesStreamingListener(quotesStreamingListener);
        streamingController.setQuotesStreamingListener(new SwitchingQuotesStreamingListener() {
            @Override
            public void quoteUpdated(QuoteDTO quoteStreamingBean) {
                switcher.updateQuotesStreaming(quoteStreamingBean);
            }
        });
    }

    public void addNewsListListener(NewsListListener newsListListener) {
        switcher.addNewsListListener(newsListListener);
    }

    public void removeNewsListListener(NewsListListener newsListListener) {
        switcher.removeNewsListListener(newsListListener);
    }

    public void setNewsDetailListener(NewsDetailListener newsDetailListener) {
        switcher.setNewsDetailListener(newsDetailListener);
    }

    public void addMarketsListListener(MarketsListListener marketsListListener) {
        switcher.addMarketsListListener(marketsListListener);
    }

    public void removeMarketsListListener(MarketsListListener marketsListListener) {
        switcher.removeMarketsListListener(marketsListListener);
    }

    public void addTagsListListener(TagsListListener marketsListListener) {
        switcher.addTagsListListener(marketsListListener);
    }

    public void removeTagsListListener(TagsListListener listener) {
        switcher.removeTagsListListener(listener);
    }

    public void addMarketInformationListener(
            MarketInformationListener marketInformationListener) {
        switcher.addMarketInformationListener(marketInformationListener);
    }

    public void removeMarketInformationListener(
            MarketInformationListener marketInformationListener) {
        switcher.removeMarketInformationListener(marketInformationListener);
    }

    public void addHistoricalPricesListener(
            HistoricalPricesListener historicalPricesListener) {
        switcher.addHistoricalPricesListener(historicalPricesListener);
    }

    public void removeHistoricalPricesListener(
            HistoricalPricesListener historicalPricesListener) {
        switcher.removeHistoricalPricesListener(historicalPricesListener);
    }

    public void addOpenPositionsListener(OpenPositionsListener openPositionsListener) {
        switcher.addOpenPositionsListener(openPositionsListener);
    }

    public void removeOpenPositionsListener(OpenPositionsListener openPositionsListener) {
        switcher.removeOpenPositionsListener(openPositionsListener);
    }

    public void setTradeHistoryListener(TradeHistoryListener tradeHistoryListener) {
        switcher.setTradeHistoryListener(tradeHistoryListener);
    }

    public void setReutersInsiderListener(ReutersInsiderListener listener) {
        switcher.setReutersInsiderListener(listener);
    }

    public void setOrderHistoryListener(OrderHistoryListener orderHistoryListener) {
        switcher.setOrderHistoryListener(orderHistoryListener);
    }

    public void addOrderListListener(OrdersListListener orderListListener) {
        switcher.addOrderListListener(orderListListener);
    }

    public void removeOrderListListener(OrdersListListener orderListListener) {
        switcher.removeOrderListListener(orderListListener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        switcher.removeConnectionStateListener(listener);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        switcher.addConnectionStateListener(listener);
    }

    public void addOrderResultListener(final OrderResultListener orderResultListener) {
        switcher.addOrderResultListener(orderResultListener);
    }

    public void removeOrderResultListener(OrderResultListener listener) {
        switcher.removeOrderResultListener(listener);
    }

    public void addDmaOrderResultListener(DmaOrderResultListener orderResultListener) {
        switcher.addDmaOrderResultListener(orderResultListener);
    }


    public void addDmaNewOrderListener(DmaNewOrderResultListener dmaNewOrder) {
        switcher.addDmaNewOrderResultListener(dmaNewOrder);
    }

    public void removeDmaOrderResultListener(DmaOrderResultListener orderResultListener) {
        switcher.removeDmaOrderResultListener(orderResultListener);
    }


    public void removeDmaNewOrderResultListener(DmaNewOrderResultListener orderResultListener) {
        switcher.removeDmaNewOrderResultListener(orderResultListener);
    }

    public void addSimulateTradeResultListener(
            final SimulateTradeResultListener simulateTradeResultListener) {
        switcher.addSimulateTradeResultListener(simulateTradeResultListener);
    }

    public void removeSimulateTradeResultListener(
            final SimulateTradeResultListener simulateTradeResultListener) {
        switcher.removeSimulateTradeResultListener(simulateTradeResultListener);
    }

    public void addAlertsListListener(final AlertsListListener alertsListListener) {
        switcher.addAlertsListListener(alertsListListener);
    }

    public void removeAlertsListListener(final AlertsListListener alertsListListener) {
        switcher.removeAlertsListListener(alertsListListener);
    }

    public void setLogoutListener(LogoutListener logoutListener) {
        switcher.setLogoutListener(logoutListener);
    }

    public void setLookupListener(LookupListener lookupListener) {
        switcher.setLookupListener(lookupListener);
    }

    /**
     * Credentials are kept in inherited fields that assignDefaultMarketTypeAndAccout and the login
     * steps read later.
     */
    private void setUserName(String userName) {
        this.userName = userName;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    /**
     * Routes failures by failReason. Codes not taken by the early branches end in releaseNetwork
     * and switcher.handleException, with a generic exception made up when none is given. Code 8 is
     * also what requestProcessed sends, so a processed request reaches connectionEstablished
     * through here.
     */
    @Override
    public void handleException(ApiException exception,
                                byte failReason) {
        final String emptyMessage = "";
        // login-related failures are passed on to the login flow
        if (failReason == 1
                || failReason == 2
                || failReason == 10
                || failReason == 11) {
            // A null exception still reaches the login flow, with an empty message.
            String infoMessage =
                    exception != null ? exception.getCauseMessage() : emptyMessage;
            logIn(failReason, infoMessage);
            return;
        }
        // Code 6 is dropped without any effect.
        if (failReason == 6) {
            return;
        }
        // pause request processing until the connection is reported as established again
        if (failReason == 4
                || failReason == 5
                || failReason == 3) {
            // Pausing only happens while authenticated; otherwise these codes are ignored, so
            // failures during login leave the queues running.
            if (isAuthenticated()) {
                requestProcessor.setPaused(true);
                subscriptionProcessor.setPaused(true);
                setCurrConnectionState(STATE_CONNECTION_WAITING_FOR_NETWORK);
            }

            return;
        }
        // Code 8 resumes queues and streaming instead of reporting a failure.
        if (failReason == 8) {
            connectionEstablished();
            return;
        }

        if (exception == null) {
            exception = new ApiException("Connection failed.", "");
        }

        // The network is released before listeners hear of the failure, so the watchdog is already
        // stopped and tags cleared when they react.
        releaseNetwork();
        switcher.handleException(exception, failReason);
    }

    /**
     * errorCode -1 keeps the network up and only reaches switcher; any other code releases the
     * network first, which also stops the watchdog timer.
     */
    public void logIn(int errorCode, String message) {
        if ((errorCode != -1)) {
            releaseNetwork();
        }
        switcher.logIn(errorCode, message);
    }

    /**
     * The overrides from here are result callbacks from the request side and pass their data to
     * switcher unchanged, together with the listener that made the request where one is given.
     */
    @Override
    public void updateTradeHistoryList(ApiTradeHistoryDTO[] tradeHistoryDTOs) {
        switcher.updateTradeHistoryList(tradeHistoryDTOs);
    }

    @Override
    public void updateReutersInsider(KalturaListItemResponseDTO[] videosDTOs) {
        switcher.updateReutersInsider(videosDTOs);
    }

    @Override
    public void updateOrderList(ApiStopLimitOrderDTO[] apiOrder,
                                OrdersListListener ordersListListener) {
        switcher.updateOrderList(apiOrder, ordersListListener);
    }

    @Override
    public void updateOrder(final ApiStopLimitOrderDTO apiOrder, OrdersListListener orderListener) {
        switcher.updateOrder(apiOrder, orderListener);
    }

    /**
     * A finished login goes through loggedIn, which also sets the state and starts the watchdog; a
     * broken login process below only refreshes the screen.
     */
    @Override
    public void updateLoginScreen() {
        loggedIn();
    }

    @Override
    public void updateScreenAfterBreakLoginProcess() {
        switcher.updateLoginScreen();
    }

    @Override
    protected void updateLoginProgress(float progress) {
        switcher.updateLoginProgress(progress);
    }

    @Override
    protected void versionInformationWasLoaded() {
        switcher.versionInformationWasLoaded();
    }

    @Override
    public void updateMarketInformation(
            ApiMarketInformationDTO[] marketInformationDTO) {
        switcher.updateMarketInformation(marketInformationDTO);
    }

    @Override
    public void updateMarketListScreen(ApiMarketDTO[] marketDTO, MarketsListListener listener) {
        switcher.updateMarketsList(marketDTO, listener);
    }

    @Override
    public void updateSearchTagsScreen(BaseRequest requests, ApiMarketTagDTO[] marketTags) {
        switcher.updateTagsList(requests, marketTags);
    }

    @Override
    public void updateWatchlists(BaseRequest requests, final ApiClientAccountWatchlistDTO[] watchlists) {
        switcher.updateWatchlists(requests, watchlists);
    }

    @Override
    public void updateOpenPositionListWidthAccount(String accountId,
                                                   ApiTradeOrderDTO[] apiTradeOrderDTOs, OpenPositionsListener positionListener) {
        switcher.updateOpenPositionListWithAccount(accountId, apiTradeOrderDTOs, positionListener);
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO apiTradeOrderDTO, OpenPositionsListener positionListener) {
        switcher.updateOpenPosition(apiTradeOrderDTO, positionListener);
    }


    /**
     * Null arrays are dropped here, so listeners get no call rather than a null; the DMA order and
     * alert lists below do the same.
     */
    @Override
    public void updateActiveOrdersList(ApiActiveOrderDTO[] activeOrders, ActiveOrdersListListener activeOrdersBaseListener) {
        if (activeOrders == null) {
            return;
        }
        switcher.updateActiveOrdersList(activeOrders, activeOrdersBaseListener);
    }

    @Override
    public void updateActiveDmaOrdersList(ApiDmaOrderDTO[] activeDmaOrders, ActiveOrdersListListener activeOrdersBaseListener) {
        if (activeDmaOrders == null) {
            return;
        }
        switcher.updateActiveDmaOrdersList(activeDmaOrders, activeOrdersBaseListener);
    }

    @Override
    public void updatePriceAlertsList(AlertDTO[] alerts, AlertsListListener alertsBaseListener) {
        if (alerts == null) {
            return;
        }
        switcher.updateAlertsList(alerts, alertsBaseListener);
    }

    @Override
    public void updateOrderHistListScreen(
            ApiStopLimitOrderHistoryDTO[] apiStopLimitOrderHistoryDTOs) {
        switcher.updateOrderHistList(apiStopLimitOrderHistoryDTOs);
    }

    @Override
    public void updateHistoricalPrices(PriceBarDTO[] priceBars, PriceBarDTO partialBar, int marketId,
                                       PriceBarsInterval interval, String priceType, HistoricalPricesListener listener) {
        switcher.updateHistoricalPrices(priceBars, partialBar, marketId, interval, priceType, listener);
    }

    @Override
    public void updateHistoricalPrices(List<HistoricalPriceValue> result, final HistoricalPricesListener updateListener) {
        switcher.updateHistoricalPrices(result, updateListener);
    }

    @Override
    public void updateNewsList(NewsDTO[] newsDTO) {
        switcher.updateNewsList(newsDTO);
    }

    @Override
    public void updateNewsDetail(NewsDetailDTO newsDetailDTO, String producrCode) {
        switcher.updateNewsDetail(newsDetailDTO, producrCode);
    }

    @Override
    public void updateOrderStatusReasonLookup(String language) {
        switcher.updateOrderStatusReasonLookup(language);
    }

    @Override
    public void updateInstructionStatusReasonLookup(String language) {
        switcher.updateInstructionStatusReasonLookup(language);
    }

    @Override
    public void updateQuoteStatusReasonLookup(String language) {
        switcher.updateQuoteStatusReasonLookup(language);
    }

    @Override
    public void updateCurrencyLookup(String language) {
        switcher.updateCurrencyLookup(language);
    }

    /**
     * Clears only the in-memory code; the last saved preference_initial_watchlist stays as it was.
     */
    public void resetCurrentWatchlist() {
        currentWatchlistCode = "";
    }

    /**
     * Stores the code and persists it asynchronously through apply.
     */
    public void setCurrentWatchlist(String code) {
        currentWatchlistCode = code;
        saveCurrentWatchlist(currentWatchlistCode);
    }

    private void saveCurrentWatchlist(String currentWatchlistCode) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplication()).edit();
        editor.putString("preference_initial_watchlist", currentWatchlistCode);
        editor.apply();
    }

    /**
     * Credentials come from the session settings at call time and are given to streamingController
     * before the authentication thread starts.
     */
    private void requestLogin(boolean tryLoginLsService, boolean continueLogin, String tempToken) {
        setUserName(application.getSessionSettings().getUsername());
        setPassword(application.getSessionSettings().getPassword());
        streamingController.setCredentials(userName, password);
        startAuthenticationThread(tryLoginLsService, continueLogin, tempToken);
    }

    public void processLogin(boolean tryLoginLsService, boolean continueLogin) {
        processLogin(tryLoginLsService, continueLogin, null);
    }

    /**
     * The state is set to logging in before the thread starts, which keeps the watchdog from
     * treating the unauthenticated period as a lost session.
     */
    public void processLogin(boolean tryLoginLsService, boolean continueLogin, String tempToken) {
        setCurrConnectionState(STATE_CONNECTION_LOGGING_IN);
        requestLogin(tryLoginLsService, continueLogin, tempToken);
    }

    /**
     * Same steps as processLogin, but always without a temporary token.
     */
    public void continueLoginProcess(boolean tryLoginLsService, boolean continueLogin) {
        setCurrConnectionState(STATE_CONNECTION_LOGGING_IN);
        setUserName(application.getSessionSettings().getUsername());
        setPassword(application.getSessionSettings().getPassword());
        streamingController.setCredentials(userName, password);
        startAuthenticationThread(tryLoginLsService, continueLogin, null);
    }

    /**
     * Reached through updateLoginScreen; starting the timer here begins the session watchdog.
     */
    private void loggedIn() {
        setCurrConnectionState(STATE_CONNECTION_LOGGED_IN);
        switcher.updateLoginScreen();
        startTimer();
    }

    /**
     * Drops the cached tags before switcher tells listeners about the logout.
     */
    @Override
    public void loggedOut() {
        tags = null;
        switcher.loggedOut();
    }

    /**
     * Cancels any earlier timer first so only one watchdog runs; synchronized with stopTimers so a
     * start and a stop cannot interleave.
     */
    private synchronized void startTimer() {
        if (generalTimer != null) {
            generalTimer.cancel();
            generalTimer.purge();
        }
        generalTimer = new Timer("ControllerTimer");
        generalTimer.schedule(new GeneralTimerTask(), 0, GENERAL_TIMER_RATE);
        Log.controller(TAG, "Timers started");
    }

    /**
     * Each run checks the session: not authenticated while in none of the states logging in,
     * logging off or not logged in counts as a lost session. It then logs out and reports failure
     * code 3 straight to switcher, bypassing handleException, so the queues are not paused.
     */
    private final class GeneralTimerTask extends TimerTask {
        @Override
        public void run() {

            if (!isAuthenticated() && getCurrConnectionState() != STATE_CONNECTION_LOGGING_IN
                    && getCurrConnectionState() != STATE_CONNECTION_LOGGING_OFF
                    && getCurrConnectionState() != STATE_CONNECTION_NOT_LOGGED_IN) {
                // logOut cancels this timer from within its own task; the current run still goes
                // on to the report below.
                logOut();
                switcher.handleException(
                        new ApiException("Connection failed.", ""),
                        (byte) 3);
            }
        }
    }

    /**
     * Timers stop first so the watchdog cannot fire again during logout; caches are cleared last.
     */
    public void logOut() {
        stopTimers();
        requestLogoff();
        stopAuthenticating();
        clearCaches();
    }

    /**
     * Each cache is null-checked because it may not have been created yet; the chart, study text
     * and signals helpers are process-wide singletons and are cleared as well.
     */
    public void clearCaches() {
        streamingController.clearCaches();

        if (historicalPriceCache != null) {
            historicalPriceCache.clear();
        }

        if (marketInformationCache != null) {
            marketInformationCache.clear();
        }

        if (newsDetailsCache != null) {
            newsDetailsCache.clear();
        }

        if (mobileChartLayoutPrefs != null) {
            mobileChartLayoutPrefs.clear();
        }

        ChartSettings.getInstance().clearChartObjectsInfo();
        StudyTextHelper.INSTANCE.clearValues();
        SignalsMarketHelper.INSTANCE.cleanCaches();
    }

    /**
     * Only cancels; the field keeps the cancelled timer until startTimer replaces it.
     */
    private synchronized void stopTimers() {
        if (generalTimer != null) {
            generalTimer.cancel();
            generalTimer.purge();
            Log.controller(TAG, "General timer stopped");
        } else {
            Log.controller(TAG, "General timer is null");
        }
    }

    /**
     * Adds to the inherited release: drops cached tags and stops the watchdog.
     */
    @Override
    public void releaseNetwork() {
        super.releaseNetwork();
        tags = null;
        stopTimers();
    }

    @Override
    public void updateOrderResponse(ApiTradeOrderResponseDTO orderResponse, OrderResultListener listener) {
        switcher.updateOrderResponse(orderResponse, listener);
    }

    @Override
    public void updateDmaOrderResponse(ApiTradeDmaOrderResponseDTO orderResponse, DmaOrderResultListener listener) {
        switcher.updateDmaOrderResponse(orderResponse, listener);
    }

    @Override
    public void updateDmaNewOrderResponse(ApiDmaNewTradeOrderResponseDTO orderResponse, DmaNewOrderResultListener listener) {
        switcher.updateDmaNewOrderResponse(orderResponse, listener);
    }

    @Override
    public void updateSimulateTradeResponse(
            ApiSimulateTradeOrderResponseDTO order, SimulateTradeResultListener simulateTradeResultListener) {
        switcher.updateSimulateTradeResponse(order, simulateTradeResultListener);
    }

    @Override
    public void updatePriceAlert(Integer response, AlertsListListener l) {
        switcher.updatePriceAlert(response, l);
    }

    @Override
    public void updatePriceAlert(AlertDTO alert, AlertsListListener l) {
        switcher.updatePriceAlert(alert, l);
    }

    @Override
    public void onDeleteAlert(boolean success, AlertsListListener l) {
        switcher.onDeleteAlert(success, l);
    }

    @Override
    public void updateClientMessageSubmitResponce(ClientMessageSubmitResponseDTO submitResponseDTO) {
        switcher.updateClientMessageSubmitResponse(submitResponseDTO);
    }

    @Override
    public void updateClientBanners(ArrayList<ApiBannerDTO> apiBannerDTO) {
        switcher.updateClientBanners(apiBannerDTO);
    }

    /**
     * True only when the client has both CFD and spread products.
     */
    public boolean isMultipleProducts() {
        return hasCfd && hasSpread;
    }

    @Override
    public boolean isMultipleAccount() {
        return hasMultipleAccounts;
    }

    public void setClientPreferenceListener(
            SaveClientPreferenceListener saveClientPreferenceListener) {
        switcher.setClientPreferenceListener(saveClientPreferenceListener);
    }

    @Override
    public void updateClientPreference(String key, UpdateDeleteClientPreferenceResponseDTO response) {
        switcher.updateClientPreference(key, response);
    }

    public void setClientMessageSubmitResultListener(final ClientMessagesListener listener) {
        switcher.setClientMessageSubmitResultListener(listener);
    }

    /**
     * Any processed request counts as proof of connectivity and is fed in as code 8, which resumes
     * paused queues if authenticated.
     */
    public void requestProcessed(BaseRequest request) {
        handleException(null, (byte) 8);
    }

    /**
     * Maps the server string to the local preference: null, empty or "off" store false, "on"
     * stores true, and any other value removes the key. For example "ON" gives true and "auto"
     * removes it. commit writes synchronously.
     */
    @Override
    public void saveDefaultHedgeSettings(String defaultHedgeEnabled) {

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                application.getBaseContext()
        ).edit();
        boolean isBooleanValueNeeded = !TextUtils.isEmpty(defaultHedgeEnabled)
                && !"off".equalsIgnoreCase(defaultHedgeEnabled);


        if (!isBooleanValueNeeded) {
            prefs.putBoolean("preference_default_hedge_settings", false);
        } else if ("on".equalsIgnoreCase(defaultHedgeEnabled)) {
            prefs.putBoolean("preference_default_hedge_settings", true);
        } else {
            prefs.remove("preference_default_hedge_settings");
        }
        prefs.commit();
    }

    /**
     * Only "on", in any case, enables email alerts; every other value, null included, stores
     * false. The analytics flag is set to the same value as the stored preference.
     */
    @Override
    public void saveAlertsEmailSettings(String pushEnabled) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                application.getBaseContext()
        ).edit();
        if (!"on".equalsIgnoreCase(pushEnabled)) {
            prefs.putBoolean("preference_price_alerts_email", false);
            LocalyticsUtils.setEmailPriceAlerts(false);
        } else {
            prefs.putBoolean("preference_price_alerts_email", true);
            LocalyticsUtils.setEmailPriceAlerts(true);
        }
        prefs.commit();

    }

    /**
     * The mapping differs from the email setting: "off" stores false, "on" and also null or empty
     * store true, and any other string removes the key. Traces: null makes isBooleanValueNeeded
     * false and falls to the last branch, true; "maybe" makes it true and removes the key.
     */
    @Override
    public void savePriceAlertsPushSettings(String pushEnabled) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                application.getBaseContext()
        ).edit();
        boolean isBooleanValueNeeded = "off".equalsIgnoreCase(pushEnabled)
                || (!TextUtils.isEmpty(pushEnabled) && !"on".equalsIgnoreCase(pushEnabled));

        if ("off".equalsIgnoreCase(pushEnabled)) {
            prefs.putBoolean("preference_price_alerts_push", false);
            LocalyticsUtils.setPriceAlertNotification(false);
        } else if (isBooleanValueNeeded) {
            prefs.remove("preference_price_alerts_push");
        } else {
            prefs.putBoolean("preference_price_alerts_push", true);
            LocalyticsUtils.setPriceAlertNotification(true);
        }
        prefs.commit();
    }

    /**
     * Same three-way mapping as the price alert push setting, applied to the order executed
     * notification.
     */
    @Override
    public void saveOrderAlertsPushSettings(String pushEnabled) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                application.getBaseContext()
        ).edit();
        boolean isBooleanValueNeeded = "off".equalsIgnoreCase(pushEnabled)
                || (!TextUtils.isEmpty(pushEnabled) && !"on".equalsIgnoreCase(pushEnabled));

        if ("off".equalsIgnoreCase(pushEnabled)) {
            prefs.putBoolean("preference_order_alerts_push", false);
            LocalyticsUtils.setOrderExecutedNotification(false);
        } else if (isBooleanValueNeeded) {
            prefs.remove("preference_order_alerts_push");
        } else {
            prefs.putBoolean("preference_order_alerts_push", true);
            LocalyticsUtils.setOrderExecutedNotification(true);
        }
        prefs.commit();
    }

    /**
     * Stores true only for "True" in any case; anything else, null included, stores false. apply
     * writes asynchronously, unlike the commit used by the other save methods.
     */
    @Override
    public void saveSignalsTCSettings(String agreed) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
                application.getBaseContext()
        ).edit();
        preferencesEditor.putBoolean("preference_signals_terms_and_conditions",
                "True".equalsIgnoreCase(agreed));
        preferencesEditor.apply();
    }

    /**
     * The trading account id is turned into a string for switcher, for example 42 becomes "42".
     */
    @Override
    protected void notifyTradingAccountSwitched(int newTradingId) {
        switcher.notifyTradingAccountSwitched(newTradingId + "");
    }

    @Override
    protected void notifyClientAccountSwitching(String clientAccountId) {
        switcher.notifyClientAccountSwitching(clientAccountId);
    }

    @Override
    protected void notifyClientAccountSwitched(String newClientAccountName) {
        switcher.notifyClientAccountSwitched(newClientAccountName);
    }

    public long getCorrectionDeltaForPhoneTime() {
        return correctionDeltaForPhoneTime;
    }

    /**
     * Setting true forces the next streamed price to recompute the correction regardless of the
     * 30-second gap.
     */
    public void shouldUpdateCorrectionDeltaForPhoneTime(boolean updateCorrectionDeltaForPhoneTime) {
        this.shouldUpdateCorrectionDeltaForPhoneTime = updateCorrectionDeltaForPhoneTime;
    }

    /**
     * Recomputes the correction at most every 30 seconds, or at once when forced. Example: now
     * 1,000,000 ms and tick 999,200 ms give 800 ms; a tick 10 seconds later falls inside the
     * window and leaves 800 in place. The force flag is cleared after each recompute.
     */
    private void updateCorrectionDeltaForPhoneTime(StreamingPriceDTO bean, long currentTimeInMiliseconds) {
        if ((currentTimeInMiliseconds - lastUpdateTimeOfCorrectionDelta > CORRECTION_DELTA_UPDATE_PERIOD_IN_MILLIS)
                || shouldUpdateCorrectionDeltaForPhoneTime) {
            // The tick date must be non-null; a device clock behind the tick time makes the delta
            // negative.
            correctionDeltaForPhoneTime = currentTimeInMiliseconds - bean.getTickDate().getTime();
            lastUpdateTimeOfCorrectionDelta = currentTimeInMiliseconds;
            shouldUpdateCorrectionDeltaForPhoneTime = false;
        }
    }

    /**
     * All five demo-expiry texts must be present; a single null makes the dialog data invalid.
     */
    public boolean isExpiryDialogDataValid() {
        return
                getDemoAccountExpiryTitle() != null &&
                        getDemoAccountExpiryMessage() != null &&
                        getDemoAccountExpiryButtonText() != null &&
                        getDemoAccountExpiryButtonLater() != null &&
                        getDemoAccountExpiryApply() != null;
    }

    /**
     * Keyed by the market id as a decimal string, for example 123 gives "123".
     */
    public String getChartSettings(int marketId) {
        return mobileChartLayoutPrefs.get(Integer.toString(marketId));
    }

    /**
     * Layouts are cleaned by passThroughRegex before storing, so layouts stored here carry no
     * timezone entry whose value holds a slash.
     */
    public void setChartSettings(int marketId, String chartSettings) {
        chartSettings = passThroughRegex(chartSettings);
        mobileChartLayoutPrefs.put(Integer.toString(marketId), chartSettings);
    }

    /**
     * Only values containing a slash are removed, together with the comma on one side: in
     * {\"a\":1,\"timezone\":\"Europe/London\"} the leading comma and the entry go. The patterns
     * match backslash-escaped quotes, so they act on layouts that are JSON nested inside a string.
     */
    public String getRidOfTimezone(String chartSettings) {
        // strips the escaped "timezone" entry from the serialized chart layout
        chartSettings = chartSettings
                .replaceAll(",\\\\\"timezone\\\\\":\\\\\"[^\\\\\"]*/[^\\\\\"]*\\\\\"|\\\\\"timezone\\\\\":\\\\\"[^\\\\\"]*/[^\\\\\"]*\\\\\",", "");
        return chartSettings;
    }

    /**
     * Replaces the value of every backslash-escaped interval entry whose value is letters and
     * digits, for example \"interval\":\"1D\" gets intervalTo in place of 1D.
     */
    public String changeIntervalTo(String chartSettings, String intervalTo) {
        chartSettings = chartSettings.replaceAll("\\\\\"interval\\\\\":\\\\\"[a-zA-Z0-9]*\\\\\"", "\\\\\"interval\\\\\":\\\\\"" + intervalTo + "\\\\\"");
        return chartSettings;
    }

    /**
     * Cleaning step applied to layouts before storage; it consists of the timezone removal alone.
     */
    public String passThroughRegex(String chartSettings) {
        chartSettings = getRidOfTimezone(chartSettings);
        return chartSettings;
    }

    /**
     * Sends the whole layout map to the client preferences repository asynchronously; success and
     * failure are both ignored, so the local map stays as it is either way.
     */
    public void saveChartSettings() {
        ClientPreferencesRepositoryImpl.Companion.getInstance().saveMobileChartLayoutPrefs(mobileChartLayoutPrefs).enqueue(new Callback<Unit>() {
            @Override
            public void onResponse(Call<Unit> call, Response<Unit> response) {
            }

            @Override
            public void onFailure(Call<Unit> call, Throwable t) {
            }
        });
    }

    /**
     * Uses the configured host plus the simple path when both are non-empty; otherwise the
     * connection's TradingView URL plus the default simple parameter resource.
     */
    public String getSimpleTradingViewUrl() {
        if (tvChartUrlHost != null && !tvChartUrlHost.isEmpty() && tvChartUrlSimple != null && !tvChartUrlSimple.isEmpty()) {
            return tvChartUrlHost + tvChartUrlSimple;
        } else {
            return connection.getTradingViewUrl()
                    + getApplication().getString(R.string.trading_view_default_url_param_simple);
        }
    }

    /**
     * Same fallback as the simple URL, with the extended path and the extended parameter resource.
     */
    public String getDetailedTradingViewUrl() {
        if (tvChartUrlHost != null && !tvChartUrlHost.isEmpty() && tvChartUrlExtended != null && !tvChartUrlExtended.isEmpty())
            return tvChartUrlHost + tvChartUrlExtended;
        else
            return connection.getTradingViewUrl()
                    + getApplication().getString(R.string.trading_view_default_url_param_extended);
    }

    public boolean isSupportEmailSet() {
        return !TextUtils.isEmpty(supportEmail);
    }

    /**
     * Undoes the pause from handleException: resumes both queues, restarts streaming and reports
     * logged in, but only while authenticated.
     */
    public void connectionEstablished() {
        if (isAuthenticated()) {
            requestProcessor.setPaused(false);
            subscriptionProcessor.setPaused(false);

            streamingController.restartStreaming();
            setCurrConnectionState(STATE_CONNECTION_LOGGED_IN);
        }
    }

    /**
     * These abstract helpers join EmptyBaseListener with one listener interface, so the anonymous
     * forwarders above only implement the update callbacks and take the rest from
     * EmptyBaseListener.
     */
    private abstract class SwitchingMarketStreamingListener extends
            EmptyBaseListener implements MarketStreamingListener {
    }

    private abstract class SwitchingAccountSummaryListener extends
            EmptyBaseListener implements AccountSummaryListener {
    }

    private abstract class SwitchingSignalListener extends
            EmptyBaseListener implements SignalListener {
    }

    private abstract class SwitchingTradeMarginListener extends
            EmptyBaseListener implements TradeMarginListener {
    }

    private abstract class SwitchingOrderStreamingListener extends
            EmptyBaseListener implements OrderStreamingListener {
    }

    private abstract class SwitchingPriceAlertStreamingListener extends
            EmptyBaseListener implements PriceAlertStreamingListener {
    }

    private abstract class SwitchingQuotesStreamingListener extends
            EmptyBaseListener implements QuotesStreamingListener {
    }
}
