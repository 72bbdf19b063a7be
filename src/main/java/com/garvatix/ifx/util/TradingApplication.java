/*
 * Sets up process-wide services when the app starts and keeps a few pieces of shared state for the
 * rest of the app. onCreate runs once and in order: it wires AppsFlyer, ACRA, Localytics, the
 * connection manager, the theme, a chained uncaught-exception logger, widgets, the news database,
 * lifecycle callbacks and mini-chart periods. The instance also holds the lazily built session
 * settings, the chosen locale, the theme id and one inactivity timer. getResources is overridden
 * so every resource lookup rescales the display density by a user preference.
 */
package com.garvatix.ifx.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.activity.helper.InfoHelper;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.widget.WidgetController;
import com.localytics.androidx.Localytics;
import com.localytics.androidx.MessagingListenerV2Adapter;
import com.localytics.androidx.PushCampaign;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Class TradingApplication application context to be kept throughout the
 * life of the application
 */
@ReportsCrashes(// will not be used
        formKey = "",
        mode = ReportingInteractionMode.DIALOG,
        // works with ACRA library
        reportType = HttpSender.Type.JSON,
        //will send this data in json
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_NAME,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.STACK_TRACE,
                ReportField.INITIAL_CONFIGURATION,
                ReportField.CRASH_CONFIGURATION,
                ReportField.APP_VERSION_CODE,
                ReportField.PACKAGE_NAME,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.CUSTOM_DATA,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.INSTALLATION_ID
        },
        // resource code for alert dialog
        resDialogTitle = R.string.crash_dialog_title, // needs to be DEFINED IN /res/values/strings.xml file
        resDialogText = R.string.crash_dialog_text,
        // passwords should not be sent
        excludeMatchingSharedPreferencesKeys = {
                "preference_password"
        }
)
public class TradingApplication extends MultiDexApplication {

    static {
        // Runs once when the class loads, before onCreate, so AppCompat can inflate vector
        // drawables from resources everywhere.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Static so the device's real density is captured only once per process; -1 means it has not
    // been read yet, and later rescaling always starts from this base.
    private static float defaultDensity = -1;
    private final String TAG = getClass().getSimpleName();
    private SessionSettings sessionSettings;
    private int themeId;
    private CountDownTimer timer;
    // 0f means the scale preference has not been read yet; getDensityScale loads it on first use.
    private float mDensityScale = 0f;
    private Locale defaultLocale;
    // Stays null until it is set or getApplicationLocale first resolves it.
    private Locale applicationLocale;

    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize AppsFlyer
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> stringStringMap) {
                //Do nothing
            }

            @Override
            public void onInstallConversionFailure(String s) {
                //Do nothing
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> stringStringMap) {
                //Do nothing
            }

            @Override
            public void onAttributionFailure(String s) {
                //Do nothing
            }
        };
        // The listener's callbacks are empty, so attribution and conversion results are received
        // but ignored.
        AppsFlyerLib appsFlyerInstance = AppsFlyerLib.getInstance();
        appsFlyerInstance.init(getResources().getString(R.string.appsflyer_dev_key), conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        // Initialize ACRA
        ACRA.init(this);
        // Must follow ACRA.init, because it replaces the sender on the reporter that init creates.
        ACRA.getErrorReporter().setReportSender(new CrashReportSender(this));

        // Init App Analyzer
        AppAnalyzer.initialize(this);

        // Initialize Localytics and use the alert icon for push notifications
        Localytics.autoIntegrate(this);
        Localytics.setMessagingListener(new MessagingListenerV2Adapter() {
            @Override
            public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign pushCampaign) {
                // Every Localytics push gets the alert icon before the adapter's default handling
                // builds the notification.
                builder.setSmallIcon(R.drawable.ic_alert_notification_icon);

                return super.localyticsWillShowPushNotification(builder, pushCampaign);
            }
        });

        // Captures the system locale once, before anything here can change it;
        // getApplicationLocale falls back to it.
        defaultLocale = Locale.getDefault();

        // A failed XML parse or read only logs the stack trace, so startup goes on without a
        // configured connection manager.
        try {
            ConnectionManager.getInstance().init(this);
        } catch (XmlPullParserException | IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The stored white-label choice wins; with no preference the build's whitelabel string is
        // used.
        String theme = sp.getString("preference_white_label",
                getResources().getString(R.string.whitelabel));

        // Set main thread to have high priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Set app theme based on whitelabel value
        Common.setApplicationTheme(this, theme);
        // Apply theme to the app
        setTheme(getThemeId());

        // set main app context
        Controller.getInstance().setApplication(this);
        // Set context into Log class
        Log.setContext(this);
        // Set context into TrackingUtils class
        TrackingUtils.initialize(this);

        // Exception manager to log uncaught exceptions
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs device info and the stack trace, then passes the crash to the handler that was the
        // default before this point, so its own processing still runs.
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                InfoHelper helper = new InfoHelper(TradingApplication.this);
                helper.dumpToLog();
                Log.d(TAG, Log.getStackTraceString(paramThrowable));
                oldHandler.uncaughtException(paramThread, paramThrowable);
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Set main app context into WidgetController class to update all widgets
        WidgetController.getInstance().updateWidgets(this);
        // Init local database with news events
        NewsDatabase.obtain(this);
        // Initialize lifecycle callbacks
        LifeCycleCallback lifeCycleCallback = new LifeCycleCallback(this);
        // The same object serves as activity lifecycle and component callbacks, and it reports
        // dispatches to the AppAnalyzer listener.
        lifeCycleCallback.addOnDispatchListener(AppAnalyzer.getDispatchListener());
        registerActivityLifecycleCallbacks(lifeCycleCallback);
        registerComponentCallbacks(lifeCycleCallback);
        // Enable WebView debugging in debug builds
        if (Common.isDebug(this)) {
            // Remote inspection of WebView contents is turned on only when Common.isDebug says
            // this is a debug build.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Init mini-chart periods
        MiniChartPeriodHelper.getInstance().initialize(this);
    }

    // Builds the settings on first request, with trade history on by default; later calls return
    // the same object.
    public SessionSettings getSessionSettings() {
        if (sessionSettings == null) {
            initSessionSettings();
        }
        return sessionSettings;
    }

    // On first use this runs the system locale through the supported-language filter in
    // setApplicationLocale.
    public Locale getApplicationLocale() {
        if (applicationLocale == null) {
            setApplicationLocale(getDefaultLocale());
        }
        return applicationLocale;
    }

    // Compares only the language code against language_values. For example, fr_FR becomes en_GB
    // when "fr" is not listed, while de_AT is kept as is when "de" is listed.
    public void setApplicationLocale(Locale applicationLocale) {
        String[] applicationLanguages = getResources().getStringArray(R.array.language_values);

        //Check if language user locale is not exists in application list of supported languages, use "en-gb" as default
        this.applicationLocale = !Arrays.asList(applicationLanguages).contains(applicationLocale.getLanguage())
                                 ? new Locale("en", "gb")
                                 : applicationLocale;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    // The timer is null until restartInactivityTimer first creates it.
    public void stopInactivityTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    // When the task shows its own dialog, the running timer is left untouched. Otherwise the old
    // timer is cancelled before the timeout preference is read, so at most one countdown is
    // active.
    public void restartInactivityTimer(final InactivityTask taskToExecute) {
        if (taskToExecute.showDialogIfNeed())
            return;

        stopInactivityTimer();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String defaultTimeout = "-1";
        String timeout = sp.getString("preference_inactivity_timeout", defaultTimeout);

        // "-1", which is also the value when the preference is unset, disables the timer after the
        // cancel above.
        if (defaultTimeout.equals(timeout))
            return;

        // "0" means a 10 second timeout, other values are minutes
        long timeoutMillis = "0".equals(timeout) ? 10000L : Integer.valueOf(timeout) * 60000;

        // Counts down in one-second ticks that do nothing; only onFinish acts, running the task
        // once. For example, a preference of "5" gives 300000 ms.
        timer = new CountDownTimer(timeoutMillis, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                taskToExecute.run();
            }
        };

        timer.start();
    }

    private void initSessionSettings() {
        SessionSettings ss = new SessionSettings();
        ss.setTradeHistoryDefault(true);
        this.sessionSettings = ss;
    }

    //In order to adjust app font size and icon density
    //system scale settings need to be modified before any Activities are started
    @Override
    public Resources getResources() {
        // Every call rewrites the shared DisplayMetrics density, so the scale applies to all
        // lookups.
        return fixDeviceDensity(super.getResources());
    }

    // The new value is always computed from the captured base, so repeated calls don't compound.
    // With a base of 2.0 and a scale of 1.25 the result is 2.5 on each call, not 3.125.
    private Resources fixDeviceDensity(Resources res) {
        if (defaultDensity < 0) {
            defaultDensity = res.getDisplayMetrics().density;
        }
        res.getDisplayMetrics().density = defaultDensity * getDensityScale(res);
        return res;
    }

    // Parses the preference string, or the default_scale resource when it is unset. The result is
    // cached until setDensityScale replaces it.
    public float getDensityScale(Resources resources) {
        if (mDensityScale == 0f) {
            mDensityScale = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                                                           .getString("preference_density_scale", resources.getString(R.string.default_scale)));
        }
        return mDensityScale;
    }

    // Only changes the cached value; it takes effect on the next getResources call.
    public void setDensityScale(float densityScale) {
        mDensityScale = densityScale;
    }

}
