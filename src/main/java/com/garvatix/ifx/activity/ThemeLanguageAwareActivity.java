/*
 * Provides a shared base for the app's trading screens. It applies the application's theme, colour
 * scheme and locale, and rebuilds the layout when any of them has changed since the screen was
 * built. It also wires up the toolbar, the navigation drawer and the connection-state indicators.
 * onResume registers this activity and its inner CountHandler with the Controller singleton, and
 * onPause removes them again, so the registrations must stay mirrored. Controller errors are
 * routed either to a return to the login screen or to an error dialog. Push-notification targets
 * stored in SessionSettings are dispatched once the session is authenticated and any needed market
 * data is available.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ActivityStateHelper;
import com.garvatix.ifx.activity.helper.CFODialogBuilder;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.AccountsListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.dialogs.UpdateDialogCreator;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PreLoginHelper;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.markets.MarketHelper;
import com.garvatix.signals.ui.list.SignalsActivity;
import com.garvatix.tour.activities.TourActivity;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity with auto localization
 */
public abstract class ThemeLanguageAwareActivity extends
        AppCompatActivity implements BaseListener, OnDismissListener,
        AccountSummaryListener, ConnectionStateListener, AccountsListener,
        PriceAlertStreamingListener, MarketInformationListener,
        BannerUpdateListener {

    /**
     * Bundle key for the Controller session id written in onSaveInstanceState. onCreate uses it to
     * detect a restored activity whose process has lost its session.
     */
    private static final String STATE_KEY_SESSION = "saved_session";

    /**
     * Field snapshot taken by ActivityStateHelper in onPause. onResume restores it only when the
     * layout was rebuilt for a new locale, theme or scheme.
     */
    private Bundle state;

    /**
     * Static, so it is shared by every screen that extends this class. handleException uses it to
     * drop a repeated error code 9 that arrives from any screen.
     */
    protected static byte lastError = -1;

    public static final int REQ_CODE_LOGIN = 9000;
    public static final int REQ_CODE_PROCESS_LOGIN = 9001;
    /**
     * Resolved per instance from the concrete subclass, so log lines name the actual screen rather
     * than this base class.
     */
    public final String TAG = getClass().getSimpleName();
    private String language;
    private int themeId;
    private int schemeId;
    /**
     * Bound to the main looper, so runnables posted here, such as the animation-end callbacks in
     * applyConnectionState, run on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set true in onPause and false in onResume. logIn reads it to decide whether to leave for the
     * login screen now or defer until the next onResume.
     */
    protected boolean paused = false;
    protected boolean isStopped = false;
    /**
     * Set when onResume has rebuilt resources for a changed locale, theme or scheme. Later in the
     * same onResume it triggers a full onConfigurationChanged replay so the views are recreated
     * with the new values.
     */
    private boolean isForceRebuildRequired;
    /**
     * While true, logIn returns without doing anything, so an error raised during logout does not
     * open the login screen a second time.
     */
    private boolean loggingOut = false;
    /**
     * Marks a logIn that arrived while the activity was paused. The next onResume then performs
     * the deferred jump to CityIndexActivity and finishes this screen.
     */
    protected boolean wasLogInException = false;
    /**
     * Holds the error code and message from the most recent logIn call. startCityIndexActivity
     * forwards both as intent extras.
     */
    private int errorCode = -1;
    private String exceptionMessage;
    /**
     * Maps a TextView id to the string resource last set through setText(TextView, int).
     * onPostResume re-applies each entry so texts follow a locale change without rebuilding those
     * views.
     */
    private final Map<Integer, Integer> textIds = new HashMap<Integer, Integer>();
    private AlertDialog latencyAlertDialog;
    protected CheckableProgressDialog accountDialog;
    /**
     * Alert dialogs registered through storeDialog. onDismiss prunes the ones no longer showing,
     * and closeAllAlertDialogs dismisses the rest in onDestroy.
     */
    private final List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
    private DialogFragment upgradeDialog;
    protected CFODialogBuilder mCFODialog;
    protected CheckableProgressDialog marketInformationDialog;

    /**
     * Set while {@link #onConfigurationChanged} replays the activity
     * lifecycle; the request queue is not cleared in that case.
     */
    private boolean isOnConfigurationChange;
    protected boolean useAutoGATracking = true;
    protected boolean useExtNavigation = true;
    protected boolean enableActionBar = true;
    protected boolean shouldShowDrawerToggle = true;
    /**
     * Inner listener that mirrors the activity's error callbacks and keeps the navigation drawer's
     * count badges for orders, positions and alerts up to date.
     */
    private final CountHandler countHandler = new CountHandler();
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    /**
     * Posted with a delay on handler by code that shows marketInformationDialog.
     * dismissMarketInformationDialog removes it, so a dialog closed early never receives a stale
     * timeout.
     */
    protected final Runnable marketInformationDialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissMarketInformationDialog();
        }
    };
    /**
     * Constant false, so isDoNothing returns false and onConfigurationChanged always takes the
     * full lifecycle-replay path unless a subclass overrides isDoNothing.
     */
    private final boolean doNothing = false;
    private Toolbar mToolbar;

    /* Connection aware controls */
    ImageView actionConnectionStateIcon;
    ImageView connectionStateIcon;
    TextView connectionStateText;

    ImageView popUpConnectionStateIcon;
    TextView popUpConnectionStateText;

    MenuItem menu_connection_state;

    private String accountId;

    private String accountCode;

    /**
     * Created lazily on first use by showConnectionPopUp and reused afterwards.
     * applyConnectionState hides it once the connection is restored.
     */
    protected PopupWindow mConnectionPopUp;

    // broadcast

    public static final String PUSH_NOTIFICATION_RECEIVED = "PUSH_NOTIFICATION_RECEIVED";

    private View connectionStateContainer;

    /**
     * Loaded from the current theme in initResources, which runs again after a theme change, so
     * the connection indicators pick up the new theme's assets.
     */
    Drawable connectedDrawable, disconnectedDrawable, smallConnectedDrawable,
            smallDisconnectedDrawable, connectedBGColor, disconnectedBGColor;

    /**
     * Receives PUSH_NOTIFICATION_RECEIVED broadcasts through LocalBroadcastManager. It is
     * registered in onCreate and unregistered in onDestroy, so only live activities react.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both extras are read by these exact key strings, which must match what the
            // broadcasting side puts into the intent.
            String action = intent.getStringExtra("actionName");

            String message = intent.getStringExtra("notificaitonMessage");

            // Position and trade-history pushes carry an order id, passed on as positionId. It
            // defaults to -1 when the extra is absent.
            if (action.equals("actionShowPosition")
                    || action.equals("actionTradeHistory")) {

                int positionId = intent
                        .getIntExtra("notificaitonOrderId", -1);
                ActivityHelper.onOrderExecutedPushReceived(
                        ThemeLanguageAwareActivity.this, action, message,
                        positionId);
            }

            if (action.equals("actionSignal")) {

                ActivityHelper.onSignalPushReceived(
                        ThemeLanguageAwareActivity.this, message);
            }
        }
    };

    /**
     * Implemented by each screen to inflate and wire its content. It is called from onCreate and
     * again from onConfigurationChanged when fullRebuildRequired is true, so it must tolerate
     * being run more than once.
     */
    protected abstract void buildLayout(Bundle savedInstanceState);

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void setLoggingOut(boolean loggingOut) {

        this.loggingOut = loggingOut;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * Each touch or key press restarts the application-wide inactivity timer with a fresh
     * InactivityTask bound to this activity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        final TradingApplication ap = (TradingApplication) getApplication();
        ap.restartInactivityTimer(new InactivityTask(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        prepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // ActivityHelper inflates the shared menu. The connection-status item is kept so
        // prepareOptionsMenu and applyConnectionState can reach its action view later.
        ActivityHelper.createMenu(this, menu);

        menu_connection_state = menu.findItem(R.id.action_connection_status);

        MenuItem loginItem = menu.findItem(R.id.menu_login);

        // Login entry is shown only when the session came in via pre-login, that is, when the user
        // is browsing without a full login.
        if (loginItem != null) {
            loginItem.setVisible(getSessionSettings().isViaPrelogin());
        }

        return true;
    }

    /**
     * Rebinds the connection icon from the item's action view on every menu preparation, because
     * the action view can be recreated when the menu is invalidated. It then re-applies the
     * current connection state without animation.
     */
    protected void prepareOptionsMenu(Menu menu) {

        if (menu_connection_state != null) {
            View view = menu_connection_state.getActionView();

            actionConnectionStateIcon = (ImageView) view
                    .findViewById(R.id.action_connection_state_icon);

            // Tapping the connection indicator toggles the popup: it is shown when it has not been
            // created yet or is hidden, and dismissed otherwise.
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mConnectionPopUp == null
                            || !mConnectionPopUp.isShowing()) {

                        showConnectionPopUp(v);

                    } else {

                        hideConnectionPopUp();
                    }

                }
            });
        }

        // Keeps the menu checkbox in step with the same preference that applyCFOPanel reads. Both
        // default to true when the preference has never been set.
        MenuItem menuItem = menu.findItem(R.id.menu_show_finances);

        if (menuItem != null) {
            boolean isFinancesVisible = PreferenceManager
                    .getDefaultSharedPreferences(this).getBoolean(
                            "preference_show_finances", true);
            menuItem.setChecked(isFinancesVisible);
        }

        applyConnectionState(getController().getCurrConnectionState(), false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_connection_status) {

            return true;
        } else if (item.getItemId() == Integer.MIN_VALUE) {

            // An item whose id is Integer.MIN_VALUE is consumed without any action.
            return true;
        } else if (item.getItemId() == R.id.menu_login) {

            CityIndexActivity.startForResult(this);

            return true;

        } else {

            boolean isOpened = false;

            // Any other item goes to ActivityHelper first. Only when it is not handled there does
            // the drawer toggle between open and closed, and in that case the method returns
            // false.
            isOpened = ActivityHelper.onOptionsItemSelected(this, item);

            if (!isOpened) {

                if (mDrawerLayout != null) {

                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {

                        mDrawerLayout.closeDrawer(GravityCompat.START);

                    } else {

                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            }

            return isOpened;

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // syncState aligns the toggle's indicator with the drawer's restored open or closed state
        // once the activity's own restore has finished.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

    }

    @Override
    public void onError(Throwable error) {
        Log.e(TAG, Log.getStackTraceString(error));
    }

    /**
     * Records the error for startCityIndexActivity. When the activity is in front, it leaves for
     * the login screen at once and finishes. When paused, it only sets wasLogInException, so the
     * move happens in onResume where starting an activity is allowed.
     */
    @Override
    public void logIn(int errorCode, String exceptionMessage) {
        if (loggingOut) {
            return;
        }

        this.errorCode = errorCode;
        this.exceptionMessage = exceptionMessage;

        if (!isPaused()) {
            startCityIndexActivity();
            wasLogInException = false;
            finish();
        } else {
            wasLogInException = true;
        }
    }

    /**
     * Chooses the message text and decides between returning to login and showing an error dialog.
     * For example, two consecutive calls with code 9 from any screens trigger logIn only once,
     * because lastError is static.
     */
    @Override
    public void handleException(ApiException exception, final byte errorCode) {

        String dialogMessage;

        // An exception without a server error code is shown as a lost-connection message.
        // Otherwise the server's own error message is preferred, with the exception message as a
        // fallback.
        if (exception.getErrorCode() == ApiException.NO_ERROR_CODE) {
            dialogMessage = getString(R.string.sorry_your_connection_has_been_lost);
        } else {
            if (exception.getErrorMessage() != null) {
                dialogMessage = exception.getErrorMessage();
            } else {
                dialogMessage = exception.getMessage();
            }
        }

        // Only a repeated 9 is suppressed. Any other code overwrites lastError, so a later 9 is
        // handled again.
        if (errorCode == 9 && lastError == errorCode) {
            return;
        } else
            lastError = errorCode;

        // Codes 1, 2, 3, 7 and 9 send the user back to login with the chosen message. All other
        // codes stay on this screen and show a dialog.
        if (errorCode == 1 || errorCode == 2 || errorCode == 7
                || errorCode == 3 || errorCode == 9) {
            logIn(errorCode, dialogMessage);
        } else {
            showExceptionDialog(exception, dialogMessage);
        }
    }

    /**
     * Builds a one-button alert. The title is the generic error string when the exception has no
     * error code and the server-error string otherwise. The message is trimmed, and the cancel and
     * OK handlers only close the dialog.
     */
    public void showExceptionDialog(ApiException exception, String dialogMessage) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);

        int title = 0;
        if (exception.getErrorCode() == ApiException.NO_ERROR_CODE) {
            title = R.string.error;
        } else {
            title = R.string.server_error;
        }

        builder.setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(title)
                .setMessage(dialogMessage.trim()).setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
        builder.show();

    }

    public Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Clears isStopped so that onConfigurationChanged can tell whether it must call onStop again
     * after its replay. Automatic screen tracking is skipped for subclasses that turn
     * useAutoGATracking off.
     */
    protected void onStart() {
        super.onStart();
        isStopped = false;
        if (useAutoGATracking)
            TrackingUtils.sendScreen(this);
    }

    /**
     * The order matters. The account dialog exists before anything can call
     * clientAccountSwitching. Theme and scheme are set before buildLayout inflates views. Language
     * and theme are recorded so layoutRebuildNeeded can detect later changes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        accountDialog = new CheckableProgressDialog(this);
        accountDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        accountDialog.setMessage(getString(R.string.please_wait));
        accountDialog.setCancelable(false);

        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so push broadcasts reach the activity for
        // its whole lifetime, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter(PUSH_NOTIFICATION_RECEIVED));

        getOverflowMenu();

        accountId = getSessionSettings().getCurrentAccountId();

        // A saved session id combined with an empty current session means the process was
        // recreated after the session was lost. The app is restarted through FakeStartupActivity
        // and this screen finishes.
        if ((savedInstanceState != null)
                && (savedInstanceState.getString(STATE_KEY_SESSION) != null)
                && TextUtils.isEmpty(getController().getSessionId())) {

            startActivity(new Intent(this, FakeStartupActivity.class));
            finish();
        }

        TradingApplication app = (TradingApplication) getApplication();
        int themeId = app.getThemeId();

        setTheme(themeId);

        int schemeId = Common.getCurrentColourSchemeId(this);

        setColourScheme(schemeId);

        // The application locale becomes the JVM default. This language and theme id are what
        // layoutRebuildNeeded later compares against.
        Locale locale = app.getApplicationLocale();
        if (locale != null) {
            Locale.setDefault(locale);
            this.language = locale.getLanguage();
            this.themeId = app.getThemeId();
        }

        // Content is built first. initNavigationDrawer looks up views that buildLayout inflates,
        // and initResources then loads the drawables that applyConnectionState applies to them.
        buildLayout(savedInstanceState);
        initNavigationDrawer();
        initResources();
        PreLoginHelper.addTrackingActivity(this);

    }

    @Override
    protected void onDestroy() {
        // Dismisses the stored dialogs before the window goes away, and unregisters the push
        // receiver that onCreate registered.
        closeAllAlertDialogs();
        super.onDestroy();

        PreLoginHelper.removeTrackingActivity(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                messageReceiver);
    }

    /**
     * Reads the connection icons and backgrounds from the NavigationDrawerAttr styleable of the
     * current theme. It then passes the WhiteLabel attributes to the Controller. Each TypedArray
     * is recycled once it has been read.
     */
    void initResources() {

        TypedArray attrs = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);

        // connected / disconnected icons
        connectedDrawable = attrs
                .getDrawable(9);
        disconnectedDrawable = attrs
                .getDrawable(12);

        // small connected / disconnected icons
        smallConnectedDrawable = AppCompatResources.getDrawable(this, attrs
                .getResourceId(
                        41,
                        -1));
        smallDisconnectedDrawable = AppCompatResources.getDrawable(this,
                attrs.getResourceId(
                        42,
                        -1));

        // connected / disconnected backgrounds
        connectedBGColor = attrs
                .getDrawable(22);
        disconnectedBGColor = attrs
                .getDrawable(23);

        attrs.recycle();

        TypedArray whiteLabeledAttrs = obtainStyledAttributes(R.styleable.WhiteLabel);

        getController().setWhitelabeledParameters(whiteLabeledAttrs);

        whiteLabeledAttrs.recycle();

    }

    /**
     * The scheme id is always stored, so layoutRebuildNeeded can compare it. A negative id means
     * there is no scheme style, and the theme is then left unchanged.
     */
    protected void setColourScheme(int schemeId) {

        this.schemeId = schemeId;

        if (schemeId < 0) {
            return;
        }

        setTheme(schemeId);
    }

    /**
     * With extended navigation, this attaches the drawer, the toggle and the account header to
     * views from buildLayout. Without it, the support action bar is hidden when enableActionBar is
     * set. Both paths end by refreshing the PII warning indicator.
     */
    protected void initNavigationDrawer() {

        if (useExtNavigation) {

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            ScrollView mDrawerList = (ScrollView) findViewById(R.id.left_drawer);

            // A layout without drawer views skips all drawer setup but still updates the warning
            // icon.
            if ((mDrawerLayout == null) || (mDrawerList == null)) {
                updatePiiWarningState();
                return;
            }

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                    GravityCompat.START);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            // The toggle hides the keyboard when the drawer opens and calls
            // onNavigationDrawerClosed when it closes. Its default indicator is turned off because
            // updatePiiWarningState supplies a custom home-as-up icon.
            if (shouldShowDrawerToggle) {

                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                        R.string.open, R.string.close) {

                    @Override
                    public void onDrawerOpened(View drawerView) {

                        Common.hideKeyboard(ThemeLanguageAwareActivity.this);
                    }

                    @Override
                    public void onDrawerClosed(View view) {

                        super.onDrawerClosed(view);
                        onNavigationDrawerClosed();
                    }

                };

                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerLayout.setDrawerListener(mDrawerToggle);
            }

            mDrawerLayout.setFocusableInTouchMode(false);

            // In pre-login mode there is no account to show, so the name and number rows are
            // hidden. Otherwise they show the log-on name and the current account display name.
            if (Controller.getInstance().isPreloginMode()) {

                findViewById(R.id.accountName).setVisibility(View.GONE);
                findViewById(R.id.accountNo).setVisibility(View.GONE);

            } else {

                ActivityHelper.setText(this, R.id.accountName,
                        Controller.getInstance().getPersonalLogOnName());
                ActivityHelper.setText(this, R.id.accountNo,
                        getSessionSettings().getCurrentAccountDisplayName());
            }

            connectionStateIcon = (ImageView) findViewById(R.id.navi_connection_state_icon);

            connectionStateText = (TextView) findViewById(R.id.navi_connection_state_text);

            connectionStateContainer = findViewById(R.id.menu_connection_status);

        } else {

            ActionBar actionBar = null;

            // Any exception from getSupportActionBar is treated as having no action bar.
            try {

                actionBar = getSupportActionBar();

            } catch (Exception exc) {
                actionBar = null;
            }

            if ((actionBar != null) && enableActionBar) {
                actionBar.hide();
            }
        }

        updatePiiWarningState();

    }

    /**
     * The warning shows when the PII message is needed and has not yet been acted on for this
     * client account, or when the banners warning is needed. With drawer views absent, only the
     * toggle icon is affected.
     */
    protected void updatePiiWarningState() {

        View piiWarningView = findViewById(R.id.pii_warning_navi_icon);

        // Evaluates as (PII needed and not executed) or banners warning, collapsed to 1 or 0. For
        // example, PII needed, already executed and no banner warning gives 0.
        int showPiiWarning = (getController().needShownPIIMessage() && !getSessionSettings()
                .isPiiMessageExecuted("" + getController().getClientAccountId()))
                || getController().needShowBannersWarning() ? 1 : 0;

        if (piiWarningView != null) {
            piiWarningView.setVisibility(showPiiWarning == 1 ? View.VISIBLE
                    : View.GONE);
        }

        if (mDrawerToggle != null) {

            TypedArray attrs = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);

            // drawer toggle icon: with warning / plain
            Drawable drawerToggleIcon = attrs
                    .getDrawable(showPiiWarning == 1 ? 14
                            : 13);

            attrs.recycle();

            mDrawerToggle.setHomeAsUpIndicator(drawerToggleIcon);
        }
    }

    /**
     * Drawer item handler. The account row toggles the account section using the persisted shown
     * flag. Live chat closes the drawer when already on the chat screen. Everything else goes to
     * ActivityHelper by view id.
     */
    public void onNavigationItemClick(View view) {

        if (view.getId() == R.id.my_account) {

            showAccountSection(!getSessionSettings()
                    .getNaviAccountSectionShown());

            return;
        }

        if (this instanceof LiveChatWebActivity
                && view.getId() == R.id.menu_live_chat) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        ActivityHelper.onOptionsItemSelected(this, view.getId());

    }

    /**
     * Shows or hides the account table and swaps the arrow icon from the theme, with built-in
     * arrows as fallback. The choice is persisted so onResume reopens the section in the same
     * state.
     */
    protected void showAccountSection(boolean show) {

        View accountTable = findViewById(R.id.account_table);
        ImageView accountSelector = (ImageView) findViewById(R.id.my_account_selector);

        if (accountTable == null || accountSelector == null) {
            return;
        }

        TypedArray attrs = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);

        if (show) {

            AppAnalyzer.start(AppAnalyzer.KEY_ACCOOUNT_INFO_LOAD);
            accountTable.setVisibility(View.VISIBLE);

            // arrow up icon
            accountSelector.setImageResource(attrs.getResourceId(
                    5,
                    R.drawable.ic_navi_arrow_up));
            AppAnalyzer.stop(AppAnalyzer.KEY_ACCOOUNT_INFO_LOAD);

        } else {

            accountTable.setVisibility(View.GONE);

            // arrow down icon
            accountSelector.setImageResource(attrs.getResourceId(
                    4,
                    R.drawable.ic_navi_arrow_down));
        }

        attrs.recycle();

        getSessionSettings().setNaviAccountSectionShown(show);
    }

    /**
     * Uses reflection to set ViewConfiguration's private permanent-menu-key flag to false, so the
     * action bar shows an overflow button even on devices with a hardware menu key. Any failure,
     * such as a missing field, is ignored.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Titles go to the custom action-bar view when it is a TextView, which onContentSet installs.
     * Otherwise they go to the standard action-bar title. With the action bar disabled, the
     * framework title is used.
     */
    @Override
    public void setTitle(int resId) {

        if (enableActionBar) {

            ActionBar sActionBar = getSupportActionBar();

            if (sActionBar != null) {
                View view = sActionBar.getCustomView();
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setText(resId);
                } else {
                    sActionBar.setTitle(resId);
                }
            }
        } else {
            super.setTitle(resId);
        }

    }

    /**
     * Unlike the resource-id overload, any non-null custom view is cast to TextView before its
     * text is set.
     */
    @Override
    public void setTitle(CharSequence title) {

        if (enableActionBar) {

            ActionBar sActionBar = getSupportActionBar();

            if (sActionBar != null) {
                View view = sActionBar.getCustomView();
                if (view != null) {
                    ((TextView) view).setText(title);
                } else {
                    sActionBar.setTitle(title);
                }
            }
        } else {
            super.setTitle(title);
        }

    }

    /**
     * Clears the selection on every child of the navigation item container except the last, then
     * marks the view with the given id as selected, if it exists.
     */
    public void setActionSelected(int id) {

        ViewGroup menu = (ViewGroup) findViewById(R.id.naviItemsContainer);

        if (menu != null) {

            // the last child is left unchanged
            for (int i = 0; i < menu.getChildCount() - 1; i++) {

                menu.getChildAt(i).setSelected(false);

            }
        }

        View selectedView = findViewById(id);

        if (selectedView != null) {

            selectedView.setSelected(true);
        }
    }

    /**
     * Checks whether the navigation drawer is opened
     *
     * @return whether the navigation drawer is opened
     */
    public boolean isNavigationDrawerOpened() {

        if (useExtNavigation && (mDrawerLayout != null)
                && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            return true;
        }

        return false;
    }

    /**
     * Reports true while the drawer is at least partly on screen, for example mid-slide.
     * isNavigationDrawerOpened needs it to be fully open.
     */
    public boolean isNavigationDrawerVisible() {

        if (useExtNavigation && (mDrawerLayout != null)
                && mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            return true;
        }

        return false;
    }

    public void openNavigationDrawer() {

        if (useExtNavigation && (mDrawerLayout != null)) {

            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeNavigationDrawer() {

        if (useExtNavigation && (mDrawerLayout != null)) {

            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Hook for subclasses, called from the drawer toggle each time the drawer finishes closing.
     */
    protected void onNavigationDrawerClosed() {
        // do nothing
    }

    protected void enableAccountButton(boolean enable) {

        View accountSelector = findViewById(R.id.accountSelector);

        if (accountSelector != null) {

            accountSelector.setEnabled(enable);
        }

    }

    /**
     * Despite its name, this replaces accountId, the account used for order and position requests,
     * not accountCode.
     */
    protected void setAccountCode(String accountValue) {

        accountId = accountValue;

    }

    /**
     * Mirror of onResume: every listener added there is removed here under the same conditions, so
     * a paused screen receives no controller callbacks. The field state is saved first so a
     * rebuild in onResume can restore it.
     */
    protected void onPause() {

        /* Save fields state */
        state = new Bundle();
        ActivityStateHelper.saveState(this, state);
        paused = true;

        super.onPause();

        // The request queue is kept during the pause that onConfigurationChanged simulates, so
        // in-flight requests survive the replay.
        if (shouldClearQueueInOnPause()) {
            getController().clearRequestQueue();
        }
        getController().unsubscribeFromAllMarkets();

        final TradingApplication ap = (TradingApplication) getApplication();
        ap.restartInactivityTimer(new InactivityTask(this));
        getController().removeOrderStreamingListener(countHandler);
        getController().removeOpenPositionsListener(countHandler);
        getController().removeOrderListListener(countHandler);

        // DMA and alert listeners are removed under the same isDmaUser and showAlerts checks used
        // when they were added.
        if (getController().isDmaUser) {
            getController().removeDmaOrderStreamingListener(countHandler);
        }

        if (getController().showAlerts()) {
            getController().removePriceAlertStreamingListener(countHandler);
            getController().removeAlertsListListener(countHandler);
            getController().removePriceAlertStreamingListener(this);
        }

        getController().removeConnectionStateListener(this);
        getController().setAccountListener(null);
        getController().removeMarketInformationListener(this);

        if (useExtNavigation) {
            getController().removeAccountSummaryListener(this);
        }

    }

    /**
     * Subclasses can override this to keep the queue across normal pauses too.
     */
    protected boolean shouldClearQueueInOnPause() {
        return !isOnConfigurationChange;
    }

    /**
     * Handles, in this order, a deferred login redirect, startup dialogs and overlays, and pending
     * push actions. It then re-applies the locale, rebuilds theme resources if anything changed,
     * and registers listeners. It finally refreshes counts, the connection state and the
     * cash/margin panel.
     */
    @Override
    protected void onResume() {

        // A logIn received while paused is completed here. The framework's onResume still has to
        // be called before the activity can finish.
        if (wasLogInException) {
            super.onResume();
            startCityIndexActivity();
            wasLogInException = false;
            finish();
            return;
        }

        // The update dialog shows on any logged-in screen other than FakeStartupActivity when no
        // password change is pending. It also shows on CityIndexActivity outside auto-resume mode
        // when version information needs no refresh. Both cases need the preference flag.
        final boolean showUpdateDialog =
                (shouldShowUpdateDialog() && getController().isUserLoggedIn() && !getController().getPasswordChangeRequired() && !(this instanceof FakeStartupActivity))
                        || (!Common.isAutoResumeMode(getBaseContext()) && shouldShowUpdateDialog() && (this instanceof CityIndexActivity) && !getController().shouldUpdateVersionInformation());

        showDemoExpiresDialog();


        showOrDismissUpdateDialog(showUpdateDialog);

        showIntroDialog();

        showMarketSearchOverlay();

        checkPushNotificationInfo();

        // The locale is pushed into the base context's resources on every resume, so strings
        // loaded afterwards use the application language even if another screen changed it.
        paused = false;
        TradingApplication app = (TradingApplication) getApplication();
        Locale locale = app.getApplicationLocale();
        if (locale != null) {
            Locale.setDefault(locale);
        }
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // When language, theme or scheme differ from what this screen was built with, the theme,
        // drawables and action-bar colours are reloaded. isForceRebuildRequired then schedules a
        // full layout replay later in this method.
        boolean needRebuildLayout = layoutRebuildNeeded();
        if (needRebuildLayout) {
            if (locale != null) {
                this.language = locale.getLanguage();
            }
            this.themeId = app.getThemeId();
            setTheme(app.getThemeId());

            initResources();

            int schemeId = Common.getCurrentColourSchemeId(this);
            if (schemeId >= 0) {

                setColourScheme(schemeId);

                if (enableActionBar) {
                    ActionBar sActionBar = getSupportActionBar();

                    if (sActionBar != null) {

                        View view = sActionBar.getCustomView();
                        if (view != null && view instanceof TextView) {

                            // Title colour comes from the theme, with white when the attribute is
                            // missing. Without a TextView custom view, the platform's own
                            // action_bar_title view is looked up by name instead.
                            TypedArray attrs = obtainStyledAttributes(R.styleable.TradeStyledAttrs);

                            // bar main text colour
                            ((TextView) view).setTextColor(attrs.getColor(
                                    26,
                                    Color.WHITE));
                            attrs.recycle();

                        } else {

                            TextView actionBarTitleTextView = (TextView) findViewById(getResources()
                                    .getIdentifier("action_bar_title", "id",
                                            "android"));

                            if (actionBarTitleTextView != null) {

                                TypedArray attrs = obtainStyledAttributes(R.styleable.TradeStyledAttrs);

                                actionBarTitleTextView.setTextColor(attrs.getColor(
                                        26,
                                        Color.WHITE));
                                attrs.recycle();
                            }
                        }

                        TypedArray attributes = obtainStyledAttributes(R.styleable.ActionBarAttrs);

                        sActionBar.setBackgroundDrawable(attributes.getDrawable(0));

                        attributes.recycle();
                    }

                }
            }

            isForceRebuildRequired = true;
        }

        // Called only after setTheme on the rebuild path, so the resumed window already uses the
        // new theme.
        super.onResume();

        // Restores only after a rebuild, because an unchanged layout still holds its field values.
        if ((state != null) && needRebuildLayout) {
            ActivityStateHelper.restoreState(this, state);
        }

        final TradingApplication ap = (TradingApplication) getApplication();
        ap.restartInactivityTimer(new InactivityTask(this));

        // Re-registers the controller listeners removed in onPause. The base listener makes this
        // screen the target for controller errors and login redirects.
        getController().setBaseListener(this);
        getController().addOrderStreamingListener(countHandler);
        getController().addOpenPositionsListener(countHandler);
        getController().addOrderListListener(countHandler);

        if (getController().isDmaUser) {
            getController().addDmaOrderStreamingListener(countHandler);
        }

        if (getController().showAlerts()) {
            getController().addPriceAlertStreamingListener(countHandler);
            getController().addAlertsListListener(countHandler);

            getController().addPriceAlertStreamingListener(this);
        }

        getController().addConnectionStateListener(this);
        getController().setAccountListener(this);

        if (useExtNavigation) {
            getController().setAccountSummaryListener(this);

            showAccountSection(getSessionSettings().getNaviAccountSectionShown());
        }

        WidgetController.getInstance().updateWidgets(this);

        Log.d(TAG, "Widget updated on activity resume");

        // Login, startup and logout screens skip count requests. Elsewhere, an unchanged account
        // only needs fresh counts, while a different display name is treated as an account switch.
        if (!(this instanceof LoggingInActivity
                || this instanceof CityIndexActivity
                || this instanceof FakeStartupActivity || this instanceof LoggingOutActivity)) {

            if ((accountCode != null)
                    && accountCode.equalsIgnoreCase(getSessionSettings()
                    .getCurrentAccountDisplayName())) {

                countHandler.requestOrders(accountId);

            } else {

                tradingAccountSwitched(getSessionSettings().getCurrentAccountId());
            }

        }
        // Hides a spinner left open from an account switch that has since completed.
        Dialog dialog = accountDialog;
        if (!getController().isAccountSwitching() && dialog != null
                && dialog.isShowing()) {
            dialog.dismiss();
        }
        applyConnectionState(getController().getCurrConnectionState(), false);

        // The flag is cleared before the replay starts, because onConfigurationChanged calls
        // onResume again.
        if (isForceRebuildRequired) {
            isForceRebuildRequired = false;
            onConfigurationChanged(getResources().getConfiguration());
        }

        // The detail screen inside the CFO dialog is available only after a full login, not via
        // pre-login.
        applyCFOPanel(!getSessionSettings().isViaPrelogin());

        switchTradingAccount();

    }

    /* cash / margin overlay panel */
    protected void applyCFOPanel(final boolean isContainDetailsScreen) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean isFinancesVisible = preferences.getBoolean(
                "preference_show_finances", true);

        final LinearLayout mCfoLayoutParent = (LinearLayout) findViewById(R.id.cash_margin_stats_box_parent);

        // Setup runs when the panel exists and its tag is either missing or Boolean false. A panel
        // tagged true is left untouched. The outer panel and the header both toggle the finances
        // overlay when tapped.
        if (mCfoLayoutParent != null
                && (mCfoLayoutParent.getTag() == null || mCfoLayoutParent
                .getTag() != null
                && !((Boolean) mCfoLayoutParent.getTag()).booleanValue())) {

            mCfoLayoutParent.setVisibility(isFinancesVisible ? View.VISIBLE
                    : View.GONE);
            mCfoLayoutParent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper
                            .changeFinancesOverlayVisibility(ThemeLanguageAwareActivity.this);
                }
            });

            // The header has its own visibility preference, separate from the panel's, and it also
            // defaults to visible.
            LinearLayout headerCFO = (LinearLayout) findViewById(R.id.headerCFO);

            isFinancesVisible = preferences.getBoolean(
                    "preference_overlay_finances_header", true);

            if (headerCFO != null) {
                headerCFO.setVisibility(isFinancesVisible ? View.VISIBLE
                        : View.GONE);
                headerCFO.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.changeFinancesOverlayVisibility(ThemeLanguageAwareActivity.this);
                    }
                });
            }

            // The expand button logs a view event and opens a new CFO dialog. mCFODialog keeps it
            // so onConfigurationChanged can refresh it.
            ViewGroup expandBtn = (ViewGroup) findViewById(R.id.hideDialogBtn);

            expandBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    LocalyticsUtils.tagPageViewedSourceEvent(
                            "CFO expand viewed",
                            LocalyticsUtils
                                    .getScreenNameForLocalytics(ThemeLanguageAwareActivity.this));

                    mCFODialog = new CFODialogBuilder(
                            ThemeLanguageAwareActivity.this,
                            isContainDetailsScreen);
                    mCFODialog.setLayout(R.layout.section_alert_dialog_cfo)
                            .show();
                }
            });
        }

    }

    /**
     * Clears the task back to FakeStartupActivity, passing false for its kill-app extra.
     */
    public void quitApplication() {

        Intent i = new Intent(this, FakeStartupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("com.garvatix.ifx.intent_extra.kill_app", false);
        startActivity(i);
    }

    /**
     * The process is ended only when the kill_application string resource is exactly "true", so
     * builds can enable it through resources alone.
     */
    public void killApplicationIfNeeded() {

        String stringToKill = getResources().getString(R.string.kill_application);

        if ("true".equals(stringToKill)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    /**
     * Unless isDoNothing is true, this simulates a full stop and restart in place. It saves state,
     * pauses, stops, applies the locale, rebuilds the layout when fullRebuildRequired, restores,
     * then starts and resumes. Finally it returns to the paused or stopped state the activity had
     * before.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        if (!isDoNothing()) {

            // While set, shouldClearQueueInOnPause returns false, so the simulated onPause keeps
            // queued requests.
            isOnConfigurationChange = true;
            Bundle bundle = new Bundle();
            // Captured before the simulated onPause and onStop overwrite them. A screen already
            // paused before the replay is paused again afterwards.
            boolean wasPaused = paused;
            boolean wasStopped = isStopped;
            // The bundle captures view state before buildLayout replaces the views.
            // onRestoreInstanceState then applies it to the new views, and any failure there is
            // only logged.
            onSaveInstanceState(bundle);
            onPause();
            onStop();
            TradingApplication app = (TradingApplication) getApplication();

            Locale locale = app.getApplicationLocale();

            if (locale != null) {
                Locale.setDefault(locale);
            }
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

            if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                hideSoftKeyboard();
            }
            super.onConfigurationChanged(config);

            if (fullRebuildRequired()) {
                buildLayout(bundle);
                initNavigationDrawer();
            }
            try {
                onRestoreInstanceState(bundle);
            } catch (Exception e) {
                Log.e(TAG, "Can't restore activity state", e);
            }

            // The menu is invalidated so the connection item and its action view are recreated
            // against the rebuilt layout.
            invalidateOptionsMenu();
            onStart();
            onResume();
            onPostResume();
            if (wasPaused) {
                onPause();
            }
            if (wasStopped) {
                onStop();
            }

            if (mDrawerToggle != null) {

                mDrawerToggle.onConfigurationChanged(newConfig);
                mDrawerToggle.syncState();

            }
            // Cleared last, after the mirrored onPause and onStop, so those also keep the request
            // queue.
            isOnConfigurationChange = false;

        } else {

            super.onConfigurationChanged(newConfig);
        }

        // Runs on both paths, so an open CFO dialog re-renders after any configuration change.
        if (mCFODialog != null) {
            mCFODialog.refresh();
        }

    }

    /**
     * Shows at most one latency dialog at a time. onDismiss clears the reference when that dialog
     * closes, allowing the next warning to appear.
     */
    @Override
    public void showLatencyWarning() {
        if ((latencyAlertDialog == null) || !latencyAlertDialog.isShowing()) {

            latencyAlertDialog = new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setTitle(R.string.latency_warning)
                    .setMessage(R.string.latency_warning_message)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    }).show();

        }
    }

    public void hideSoftKeyboard() {
        if (getWindow().getCurrentFocus() != null) {
            final InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager
                    .hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
        }
    }

    /**
     * Re-applies each string resource recorded by setText, resolving it in the current locale, and
     * refreshes accountId from the session after the resume logic has run.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        for (int idView : textIds.keySet()) {
            View view = findViewById(idView);
            if ((view != null) && (view instanceof TextView)) {
                ((TextView) view).setText(textIds.get(idView));
            }
        }

        accountId = getSessionSettings().getCurrentAccountId();
    }

    /**
     * Returns true if the default language, the application theme or the current colour scheme
     * differs from the values stored at build time. For example, stored language "en" with a
     * default of "de" returns true even when the theme and scheme match.
     */
    protected boolean layoutRebuildNeeded() {
        return !(Locale.getDefault().getLanguage().equals(language)
                && (themeId == ((TradingApplication) getApplication())
                .getThemeId()) && schemeId == Common
                .getCurrentColourSchemeId(this));
    }

    protected void stopInactivityTimer() {
        TradingApplication app = (TradingApplication) getApplication();
        app.stopInactivityTimer();
    }

    /**
     * Unlike a direct setText, this records the view id and resource id in textIds, so
     * onPostResume can localise the text again. A null view is ignored.
     */
    protected void setText(TextView textView, int resId) {
        if (textView != null) {
            textView.setText(resId);
            textIds.put(textView.getId(), resId);
        }
    }

    public SessionSettings getSessionSettings() {
        TradingApplication tradingApplication = (TradingApplication) getApplication();
        return tradingApplication.getSessionSettings();
    }

    @Override
    public void updateAccountSummary(ClientAccountMarginDTO bean) {
        ActivityHelper.updateAccountSummary(this, bean);
        LocalyticsUtils.setCustomerMargin(bean);
    }

    /**
     * Sets up the toolbar once the content view is set
     */
    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        onContentSet();

    }

    @Override
    public void setContentView(View view) {

        super.setContentView(view);

        onContentSet();

    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {

        super.setContentView(view, params);

        onContentSet();

    }

    /**
     * Finds or inserts the toolbar and makes it the support action bar. A toolbar already in the
     * layout is used as is. Otherwise, with an R.id.root container, the previous toolbar is moved
     * or a new one inflated, and placed first in root.
     */
    final void onContentSet() {

        final ViewGroup root = findViewById(R.id.root);
        Toolbar toolbar = (Toolbar) getWindow().findViewById(R.id.toolbar);

        // Without either a toolbar or a root container there is nowhere to place an action bar, so
        // only an error is logged.
        if (toolbar == null && root == null && enableActionBar) {
            Log.e(TAG, "If you want to use actionbar, you should add ViewGroup with @+id/root (in " + getClass().getSimpleName() + ") or include toolbar.xml");

        } else if (toolbar == null && enableActionBar) {
            // Reusing mToolbar keeps the same instance across layout rebuilds. It must first be
            // detached from its old parent, because a view cannot have two parents.
            toolbar = mToolbar;
            if (toolbar == null) {
                toolbar = (Toolbar) View.inflate(this, R.layout.toolbar, null);

            } else {
                ViewGroup parent = (ViewGroup) toolbar.getParent();
                if (parent != null) {
                    parent.removeView(toolbar);
                }
            }
            root.addView(toolbar, 0);
        }

        // setSupportActionBar runs only for a toolbar not yet installed, so repeated
        // setContentView calls with the same toolbar do not reset the action bar. The custom title
        // view installed here is the TextView that setTitle writes to.
        if (toolbar != null && !toolbar.equals(mToolbar)) { // new toolbar
            mToolbar = toolbar;
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(R.layout.action_bar_title);
            }

        }
    }

    /**
     * Elevation exists only on Lollipop and later, hence the version check. The toolbar and
     * cash/margin panel are flattened so a screen can draw its own separation.
     */
    @SuppressLint("NewApi")
    public void removeAdditionalElevations() {
        if (mToolbar != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                mToolbar.setElevation(0);
                View mLLPanel = findViewById(R.id.cash_margin_stats_box_parent);
                if (mLLPanel != null) {
                    mLLPanel.setElevation(0);
                }
            }
        }
    }

    /**
     * Always true here. Subclasses can return false to keep their views during
     * onConfigurationChanged and rely on state restore alone.
     */
    public boolean fullRebuildRequired() {

        return true;
    }

    /**
     * Round-trips the current instance state through a fresh bundle, so buildLayout receives state
     * as if restoring.
     */
    public void rebuildLayout() {
        Bundle savedState = new Bundle();
        onSaveInstanceState(savedState);
        buildLayout(savedState);
    }

    public boolean isDoNothing() {
        return doNothing;
    }

    public void setForceRebuildRequired(boolean forceRebuildRequired) {
        this.isForceRebuildRequired = forceRebuildRequired;
    }

    public boolean isPaused() {

        return paused;
    }

    /**
     * Registered dialogs are dismissed automatically in onDestroy. For the list to be pruned when
     * they close, this activity must also be set as their dismiss listener.
     */
    public void storeDialog(AlertDialog dialog) {
        dialogs.add(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog.equals(latencyAlertDialog)) {
            latencyAlertDialog = null;
        }
        // Removes every stored dialog that is null or no longer showing, not only the one that was
        // dismissed.
        for (Iterator<AlertDialog> iterator = dialogs.iterator(); iterator
                .hasNext(); ) {
            AlertDialog dialog1 = iterator.next();
            if (dialog1 == null || !dialog1.isShowing()) {
                iterator.remove();
            }
        }

    }

    private void closeAllAlertDialogs() {
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        latencyAlertDialog = null;
    }

    /**
     * Widgets are refreshed on stop as well as on resume, so home-screen data matches what the
     * user last saw.
     */
    protected void onStop() {
        super.onStop();
        isStopped = true;
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity stop");
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the login screen, started with REQ_CODE_LOGIN, notifies
        // the pre-login helper of an account change.
        if ((requestCode == REQ_CODE_LOGIN) && (resultCode == RESULT_OK)) {

            PreLoginHelper.notifyAccountChange(this);
        }
    }

    /**
     * Stores the Controller's session id, which may be null. onCreate compares it against the live
     * session when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_KEY_SESSION, getController().getSessionId());
    }

    /**
     * Dialog id 2 is the only one handled. Any other id yields null from onCreateDialog and is
     * ignored by onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        // account dialog
        if (id == 2) {
            return ActivityHelper.createAccountDialog(this);
        }
        return null;
    }

    protected void onPrepareDialog(int id, final Dialog dialog) {
        // account dialog
        if (id == 2) {
            ActivityHelper.prepareAccountDialog(dialog, this);
        }

    }

    /**
     * Clears the task down to the login screen and passes on the error code and message recorded
     * by the last logIn.
     */
    protected void startCityIndexActivity() {
        Intent intent = new Intent(ThemeLanguageAwareActivity.this,
                CityIndexActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.login_error_code",
                errorCode);
        intent.putExtra("com.garvatix.ifx.intent_extra.login_exception_message",
                exceptionMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A pending market-search mode from the session opens the search overlay once. The parameter
     * is reset to an empty string first, so it does not reopen on the next resume.
     */
    protected void showMarketSearchOverlay() {

        String marketSearchMode = getSessionSettings()
                .getTradeMarketSearchParam();

        if (!TextUtils.isEmpty(marketSearchMode)) {

            super.onResume();
            getSessionSettings().setTradeMarketSearchParam("");

            Intent i = new Intent(this, MarketSearchOverlayActivity.class);
            i.putExtra("trade", marketSearchMode);

            startActivity(i);
        }

    }

    /**
     * Market-data callback registered by checkPushNotificationInfo. Once information for the
     * pending push market is cached, dispatch of the stored notification is retried.
     */
    public void updateMarketInformation(ApiMarketInformationDTO[] bean) {

        SessionSettings ss = getSessionSettings();

        int pushNotificationMarketId = ss.getPushNotificationMarketId();

        if (pushNotificationMarketId > -1
                && getController().getMarketInfo(pushNotificationMarketId,
                getSessionSettings().getCurrentAccountId()) != null) {

            checkPushNotificationInfo();
        }

    }

    /**
     * Acts on a stored push notification only when the session is authenticated. Market pushes
     * need cached market information, order pushes need an order id, and signal pushes need
     * neither.
     */
    protected void checkPushNotificationInfo() {

        if (!getController().isAuthenticated()) {
            return;
        }

        SessionSettings ss = getSessionSettings();

        String pushNotificationAction = ss.getPushNotificationAction();

        int pushNotificationMarketId = ss.getPushNotificationMarketId();

        int pushNotificationOrderId = ss.getPushNotificationOrderId();

        // Market pushes are checked first. Without cached data the market is requested with this
        // activity as listener, and updateMarketInformation resumes dispatch when it arrives.
        if (!TextUtils.isEmpty(pushNotificationAction)
                && pushNotificationMarketId > -1) {

            ApiMarketInformationDTO marketInfo = getController()
                    .getMarketInfo(pushNotificationMarketId,
                            getSessionSettings().getCurrentAccountId());

            if (marketInfo == null) {

                // LoggingInActivity neither waits for nor requests the market, leaving the push
                // for a later screen.
                if (this instanceof LoggingInActivity) {
                    return;
                }

                if (MarketHelper.INSTANCE.isMarketApiSetup()) {

                    getController().addMarketInformationListener(this);

                    MarketHelper.INSTANCE.requestMarketInfo(pushNotificationMarketId, this);
                }

                return;
            }

            // A disabled market cannot be opened, so the stored push is discarded.
            if (marketInfo.isDisabled()) {

                ss.resetPushNotificationInfo();

                return;
            }

            showPushNotificationActionScreen();

        } else if (!TextUtils.isEmpty(pushNotificationAction)
                && pushNotificationOrderId > -1) {

            showPushNotificationActionScreen();

        } else if (!TextUtils.isEmpty(pushNotificationAction)
                && pushNotificationAction.equalsIgnoreCase("actionSignal")) {
            showPushNotificationActionScreen();
        }

    }

    /**
     * Dispatches the stored action to its screen. Each branch first resets the push data in
     * SessionSettings, so resuming again does not repeat the navigation. An unrecognised action
     * leaves the data in place.
     */
    protected void showPushNotificationActionScreen() {

        if (!getController().isAuthenticated()) {
            return;
        }

        SessionSettings ss = getSessionSettings();

        String pushNotificationAction = ss.getPushNotificationAction();
        int pushNotificationMarketId = ss.getPushNotificationMarketId();
        int pushNotificationOrderId = ss.getPushNotificationOrderId();

        if (!TextUtils.isEmpty(pushNotificationAction)) {

            // When only an order id is present, the market id is -1, so the lookup is not required
            // to succeed and marketInfo may be null for order-based actions.
            if (pushNotificationMarketId > -1
                    || pushNotificationOrderId > -1) {

                ApiMarketInformationDTO marketInfo = getController()
                        .getMarketInfo(pushNotificationMarketId,
                                getSessionSettings().getCurrentAccountId());

                if (pushNotificationMarketId > -1 && marketInfo == null) {
                    return;
                }

                if (pushNotificationAction
                        .equalsIgnoreCase("actionViewMarket")) {

                    ss.resetPushNotificationInfo();

                    ss.setFirstIndirectTradeAfterNotification(true);

                    // The market id is passed both as the single-entry list of markets and as the
                    // market to show.
                    DetailedViewActivity.intentActivity(this,
                            new int[]{pushNotificationMarketId},
                            pushNotificationMarketId);

                } else if (pushNotificationAction.equalsIgnoreCase("actionTrade")) {

                    ss.resetPushNotificationInfo();

                    ss.setFirtsDirectTradeAfterNotification(true);

                    Common.requestTradeActivity(this, marketInfo, null, 0.0,
                            pushNotificationAction);

                } else if (pushNotificationAction
                        .equalsIgnoreCase("actionShowPosition")) {

                    ss.resetPushNotificationInfo();

                    ss.setFirtsDirectTradeAfterNotification(true);

                    Intent dealsListInfo = new Intent(this,
                            DealsListsActivity.class);
                    dealsListInfo.putExtra("afterTradeScreenFlag", true);
                    dealsListInfo.putExtra(
                            "extra_show_opened_position_for_id",
                            pushNotificationOrderId);
                    startActivity(dealsListInfo);

                } else if (pushNotificationAction
                        .equalsIgnoreCase("actionShowChart")) {

                    ss.resetPushNotificationInfo();

                    ss.setFirtsDirectTradeAfterNotification(true);
                    Intent i = new Intent(this, TradingViewActivity.class);
                    i.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                    i.putExtra(
                            "com.garvatix.ifx.intent_extra.position_close_button_visible",
                            true);
                    startActivity(i);

                } else if (pushNotificationAction
                        .equalsIgnoreCase("actionTradeHistory")) {

                    ss.resetPushNotificationInfo();

                    ss.setFirtsDirectTradeAfterNotification(true);
                    Intent i = new Intent(this, TradeHistoryActivity.class);

                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                }

            } else if (pushNotificationAction.equalsIgnoreCase("actionSignal")) {

                ss.resetPushNotificationInfo();

                ss.setFirtsDirectTradeAfterNotification(true);

                Intent i = new Intent(this, SignalsActivity.class);

                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.putExtra("actionName", "actionSignal");

                startActivity(i);
            }
        }

    }

    /**
     * Removes the pending timeout first, so it cannot fire after a manual dismissal, then closes
     * the dialog if one exists.
     */
    private void dismissMarketInformationDialog() {
        getHandler().removeCallbacks(marketInformationDialogTimeoutRunnable);
        final Dialog dialog = marketInformationDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Opens the tour once: the session flag is cleared after launch, and the controller is told
     * the intro is showing. Returns whether the tour was started.
     */
    protected boolean showIntroDialog() {
        if (shouldShowIntroDialog()) {
            getController().introDialogIsShowing = true;
            TourActivity.start(this, getSessionSettings().getWalkthroughType());

            overridePendingTransition(R.anim.tip_slide_up, R.anim.empty);
            getSessionSettings().setShowIntroDialog(false);
            return true;
        }
        return false;
    }

    private boolean shouldShowIntroDialog() {
        return (getController().isUserLoggedIn() || getController()
                .isPreloginMode())
                && getSessionSettings().showIntroDialog();
    }

    /**
     * Shows the demo-expiry dialog once per flag, using controller-supplied texts. MessageFormat
     * fills {0} with the days left, so a template "{0} days" with 5 days gives "5 days". The
     * positive button opens the apply page in a web view.
     */
    protected boolean showDemoExpiresDialog() {
        final Controller controller = getController();

        if (controller.isUserLoggedIn()
                && getSessionSettings().showDemoExpiresDialog()
                && controller.isExpiryDialogDataValid()) {
            getSessionSettings().setShowDemoExpiresDialog(false);
            new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_two_active_buttons)
                    .setTitle(controller.getDemoAccountExpiryTitle())
                    .setMessage(
                            MessageFormat.format(
                                    controller.getDemoAccountExpiryMessage(),
                                    String.valueOf(controller
                                            .getClientAccountDaysUntilExpitityForDemo())))
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonCancel,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                    .setNeutralButtonText(
                            controller.getDemoAccountExpiryButtonLater())
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityHelper.startWebViewActivity(
                                    ThemeLanguageAwareActivity.this,
                                    controller.getDemoAccountExpiryButtonText(),
                                    controller.getDemoAccountExpiryApply());
                        }
                    })
                    .setPositiveButtonText(
                            controller.getDemoAccountExpiryButtonText()).show();
            return true;
        }
        return false;
    }

    /**
     * Controller callback; the change is animated, unlike the silent re-applies from onResume and
     * menu preparation.
     */
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {

        applyConnectionState(newStatus, true);
    }

    /**
     * Updates every connection indicator present: the drawer icon and text, the action-bar icon
     * and the popup. Only the menu item's visibility is animated. Views not yet created are
     * skipped by setIcon and setText.
     */
    protected void applyConnectionState(byte newStatus, boolean animate) {

        final Drawable icon = getConnectionStateIcon(newStatus);

        final Drawable smIcon = getSmallConnectionStateIcon(newStatus);

        final int textId = getConnectionStateTextId(newStatus);

        setIcon(this.connectionStateIcon, smIcon);

        setIcon(actionConnectionStateIcon, icon);

        setIcon(popUpConnectionStateIcon, icon);

        setText(connectionStateText, textId);

        setText(popUpConnectionStateText, textId);

        // Background drawables come from initResources, and the logged-in state selects the
        // connected variant.
        if (connectionStateContainer != null) {

            connectionStateContainer
                    .setBackground(getConnectionStateBGDrawable(newStatus));
        }

        if (menu_connection_state != null) {

            Animation showAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.connection_state_anim_show);

            Animation hideAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.connection_state_anim_hide);

            // Hiding finishes on a handler post after the animation ends, making the item
            // invisible, dismissing the popup and invalidating the menu outside the animation
            // callback.
            hideAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {

                            if (menu_connection_state != null) {

                                menu_connection_state.setVisible(false);

                                hideConnectionPopUp();
                            }

                            invalidateOptionsMenu();
                        }
                    });

                }
            });

            showAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {

                            invalidateOptionsMenu();
                        }
                    });
                }
            });

            // The item is hidden when logged in, or on the password-change screen while a change
            // is required. In every other state it is shown and titled disconnected.
            synchronized (this) {

                if (newStatus == CommonController.STATE_CONNECTION_LOGGED_IN
                        || (newStatus == CommonController.STATE_CONNECTION_NOT_LOGGED_IN
                        && (this instanceof ChangePasswordActivity) && getController()
                        .getPasswordChangeRequired())) {

                    // The previous animation is detached before the new one starts, so its end
                    // callback cannot hide or show the item in conflict with this state.
                    clearAnimation(menu_connection_state.getActionView());

                    if (animate) {

                        menu_connection_state.getActionView().startAnimation(
                                hideAnimation);

                    } else {

                        menu_connection_state.setVisible(false);

                        hideConnectionPopUp();

                    }

                } else {

                    menu_connection_state.setTitle(R.string.disconnected);
                    menu_connection_state.setVisible(true);

                    clearAnimation(menu_connection_state.getActionView());

                    if (animate) {

                        menu_connection_state.getActionView().startAnimation(
                                showAnimation);
                    }
                }
            }

        }

    }

    /**
     * Null-tolerant helper, because the drawer, menu and popup views exist only on some screens or
     * after first use.
     */
    protected void setIcon(ImageView iconView, Drawable icon) {
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }
    }

    /**
     * Replays the show animation on the indicator to draw attention while disconnected. It does
     * nothing when logged in or when the menu item was never created.
     */
    public void flashConnectionState() {

        if (menu_connection_state == null) {
            return;
        }

        // -2: connected
        if (getController().getCurrConnectionState() == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.connection_state_anim_show);
        synchronized (this) {

            menu_connection_state.getActionView().clearAnimation();
            menu_connection_state.getActionView().startAnimation(anim);
        }

    }

    /**
     * Removing the listener before clearAnimation matters: clearing a running animation fires its
     * end callback, which would otherwise post a hide or an invalidate.
     */
    private void clearAnimation(View view) {

        Animation animation = view.getAnimation();

        if (animation != null) {
            animation.setAnimationListener(null);
        }

        view.clearAnimation();
    }

    // -2: connected
    private int getConnectionStateTextId(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return R.string.connected;
        } else {
            return R.string.disconnected;
        }
    }

    private Drawable getConnectionStateBGDrawable(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return connectedBGColor;
        } else {
            return disconnectedBGColor;
        }
    }

    private Drawable getConnectionStateIcon(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return connectedDrawable;
        } else {
            return disconnectedDrawable;
        }
    }

    private Drawable getSmallConnectionStateIcon(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return smallConnectedDrawable;
        } else {
            return smallDisconnectedDrawable;
        }
    }

    public void beforeActivityStopped() {
    }

    /**
     * Builds the popup on first use with the current state's icon and text, then shows it below
     * the tapped view. The non-null background lets PopupWindow close on an outside touch.
     */
    protected void showConnectionPopUp(View view) {

        if (mConnectionPopUp == null) {

            View mView = getLayoutInflater().inflate(
                    R.layout.section_connection_state_popup, null);

            popUpConnectionStateIcon = (ImageView) mView
                    .findViewById(R.id.popup_connection_state_icon);

            setIcon(popUpConnectionStateIcon,
                    getConnectionStateIcon(getController().getCurrConnectionState()));

            popUpConnectionStateText = (TextView) mView
                    .findViewById(R.id.popup_connection_state_text);

            setText(popUpConnectionStateText,
                    getConnectionStateTextId(getController().getCurrConnectionState()));

            mConnectionPopUp = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            mConnectionPopUp.setBackgroundDrawable(new BitmapDrawable(null,
                    (Bitmap) null));
            mConnectionPopUp.setOutsideTouchable(true);
            mConnectionPopUp.setFocusable(true);

        }

        mConnectionPopUp.showAsDropDown(view);

    }

    protected void hideConnectionPopUp() {

        if (mConnectionPopUp != null && mConnectionPopUp.isShowing()) {
            mConnectionPopUp.dismiss();
        }

    }

    /**
     * Reads the update-dialog flag from default preferences, and it is false when unset.
     */
    protected boolean shouldShowUpdateDialog() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("preference_show_update_dialog", false);
    }

    /**
     * Any previously shown update dialog is removed by tag before a new one is created and shown.
     * Commits allow state loss, because this runs from onResume where state may already be saved.
     */
    protected void showOrDismissUpdateDialog(boolean show) {
        if (show) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            Fragment previousDialog = fragmentManager
                    .findFragmentByTag(UpdateDialogCreator.DIALOG_TAG);
            if (previousDialog != null) {
                fragmentTransaction.remove(previousDialog);
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
            // The creator may return null, in which case nothing is shown. The reference is kept
            // so a later call with show false can dismiss it.
            upgradeDialog = UpdateDialogCreator.createDialog(this);
            if (upgradeDialog != null && !upgradeDialog.isVisible()
                    && !upgradeDialog.isAdded()) {
                upgradeDialog.show(getSupportFragmentManager(),
                        UpdateDialogCreator.DIALOG_TAG);
            }
        } else {
            if (upgradeDialog != null) {
                upgradeDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The spinner shows while the controller switches client accounts. clientAccountSwitched or
     * onResume dismisses it.
     */
    @Override
    public void clientAccountSwitching(String newAccountName) {
        if (accountDialog != null) {
            ActivityHelper.showDialogWithUIFlags(accountDialog, this);
        }
    }

    /**
     * After a client switch, pending pushes are retried and the PII indicator is refreshed. Counts
     * are requested here only for single-account clients, because multi-account clients get them
     * from tradingAccountSwitched.
     */
    public void clientAccountSwitched(String newAccountName) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        checkPushNotificationInfo();

        if (!getController().isMultipleAccount()) {
            countHandler.requestOrders(accountId);
        }

        updatePiiWarningState();
    }

    /**
     * The first call, when accountCode is still empty, always requests counts, as do multi-account
     * clients. The display name is then stored, so onResume can tell an unchanged account from a
     * switch.
     */
    @Override
    public void tradingAccountSwitched(String newAccountId) {
        accountId = getSessionSettings().getCurrentAccountId();

        if (getController().isMultipleAccount()
                || TextUtils.isEmpty(accountCode)) {
            countHandler.requestOrders(accountId);
        }

        accountCode = getSessionSettings().getCurrentAccountDisplayName();

        ActivityHelper.setText(this, R.id.accountNo,
                getSessionSettings().getCurrentAccountDisplayName());

        requestBanners();

    }

    /**
     * A streamed alert triggers the app-level alert handling only for an authenticated session
     * with the price-alert push preference enabled, which defaults to off.
     */
    public void priceAlertUpdated(PriceAlertDTO bean) {
        if (getController().isAuthenticated()) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());

            if (preferences.getBoolean("preference_price_alerts_push",
                    false)) {
                ActivityHelper.onPriceAlertUpdated(this, bean);
            }
        }
    }

    /**
     * Forces the activity's display density to the application's, so dimensions resolve the same
     * even if the activity's metrics have been changed. This mutates the shared metrics object in
     * place before returning it.
     */
    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final TradingApplication application =
                getController().getApplication();
        metrics.density =
                application.getResources().getDisplayMetrics().density;
        return resources;
    }

    public boolean isOnConfigurationChange() {
        return isOnConfigurationChange;
    }

    /**
     * Pops the fragment back stack when it has entries, and otherwise finishes directly. An
     * IllegalStateException from popping after state was saved also just finishes the activity.
     */
    public void onBackPressed() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                finish();
            }
        } catch (IllegalStateException exception) {
            finish();
        }
    }

    /**
     * Returns whether the activity is currently in landscape orientation.
     *
     * @return true if the display is wider than it is tall
     */
    protected boolean isLandscape() {
        // Compares the default display's pixel size, so a square display counts as portrait.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        return point.x > point.y;
    }

    /**
     * Asks the controller for banners only when they are to be shown. updateBanners receives the
     * result.
     */
    public void requestBanners() {
        if (getController().needShowBanners()) {
            getController().getBanners();
        }
    }

    /**
     * A non-null list, even an empty one, refreshes the warning icon, because
     * needShowBannersWarning may now give a different answer.
     */
    @Override
    public void updateBanners(ArrayList<ApiBannerDTO> bannersList) {
        if (bannersList != null) {
            updatePiiWarningState();
        }

    }

    /**
     * Handles a launch intent naming a trading account. If it differs from the active one, every
     * opened account with that code is switched to and the extra is removed. If none matches and
     * the code is non-empty, the user is logged out and sent to the login screen.
     */
    private void switchTradingAccount() {

        if (getIntent().hasExtra("extra_navigate_to_trading_account_code")) {

            String activeTradingAccountCode =
                    Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountDisplayName();

            String requestedTradingAccountCode =
                    getIntent().getStringExtra("extra_navigate_to_trading_account_code");

            if (!activeTradingAccountCode.equals(requestedTradingAccountCode)) {

                // Starts true and becomes false once a match is found. Only a true value with a
                // non-empty requested code leads to logout.
                boolean foundIt = true;

                List<ApiTradingAccountDTO> allOpenedTradingAccounts = Controller.getInstance().getAllOpenedTradingAccounts();

                for (ApiTradingAccountDTO nextOpenedTradingAccount : allOpenedTradingAccounts) {

                    if (nextOpenedTradingAccount.getTradingAccountCode().equals(requestedTradingAccountCode)) {

                        Controller.getInstance().switchToAccount(nextOpenedTradingAccount);

                        getIntent().removeExtra("extra_navigate_to_trading_account_code");

                        foundIt = false;
                    }
                }

                if (!TextUtils.isEmpty(requestedTradingAccountCode) && foundIt) {

                    Controller.getInstance().logOut();

                    Intent i = new Intent(this, CityIndexActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                    finish();
                }
            }
        }
    }

    /**
     * Forwards the base error callbacks to the enclosing activity, so controller errors from count
     * requests are handled the same way. The list callbacks write the counts into the navigation
     * drawer badges.
     */
    private class CountHandler implements OrderStreamingListener,
            OpenPositionsListener, OrdersListListener, PriceAlertStreamingListener, AlertsListListener {

        @Override
        public Handler getHandler() {
            return ThemeLanguageAwareActivity.this.getHandler();
        }

        @Override
        public void onError(Throwable error) {
            ThemeLanguageAwareActivity.this.onError(error);
        }

        @Override
        public void handleException(ApiException exception, byte errorCode) {
            ThemeLanguageAwareActivity.this.handleException(exception,
                    errorCode);
        }

        @Override
        public void logIn(int errorCode, String exceptionMessage) {
            ThemeLanguageAwareActivity.this.logIn(errorCode, exceptionMessage);
        }

        @Override
        public void showLatencyWarning() {
            ThemeLanguageAwareActivity.this.showLatencyWarning();
        }

        /**
         * Any order or DMA order change triggers a full refresh of positions, orders and, if
         * enabled, alerts for the current accountId.
         */
        @Override
        public void orderUpdated(OrderDTO bean, DmaOrderDTO dmaBean) {
            requestOrders(accountId);
        }

        @Override
        public void updateOrders(ApiStopLimitOrderDTO[] orders) {
            TextView ordersCountNavi = (TextView) findViewById(R.id.ordersCountNavi);
            if (ordersCountNavi != null) {
                // The badge is cleared for a null or empty array and otherwise shows the count, so
                // three orders show "3".
                ordersCountNavi.setText((orders == null || orders.length == 0) ? "" : (orders.length + ""));
            }

        }

        @Override
        public void updateOpenPositions(ApiTradeOrderDTO[] positions) {

            TextView positionsCountNavi = (TextView) findViewById(R.id.positionsCountNavi);
            if (positionsCountNavi != null) {
                positionsCountNavi.setText((positions == null || positions.length == 0) ? "" : (positions.length + ""));
            }
        }

        @Override
        public void updateOpenPosition(ApiTradeOrderDTO position) {

        }

        @Override
        public void updateOrder(ApiStopLimitOrderDTO order) {

        }

        /**
         * Requests counts only while logged in. Each response comes back to this handler's update
         * methods, which fill the drawer badges.
         */
        public void requestOrders(String accountId) {
            if (getController().isUserLoggedIn()) {
                Controller.getInstance().requestOpenPositions(accountId, this);
                Controller.getInstance().requestActiveOrders(this, accountId);

                if (getController().showAlerts()) {
                    Controller.getInstance().requestAlerts(this);
                }
            }
        }

        /**
         * A streamed price alert change reloads the whole alert list, so the alerts badge shows
         * the new total.
         */
        @Override
        public void priceAlertUpdated(PriceAlertDTO bean) {
            getController().requestAlerts(this);
        }

        @Override
        public void onDeleteAlert(boolean alertHasBeenDeleted) {

        }

        @Override
        public void updateAlert(Integer alertPriceId) {

        }

        @Override
        public void updateAlert(AlertDTO mAlertDTO) {

        }

        /**
         * Same badge rule as orders and positions: blank when there are no alerts, otherwise the
         * number of alerts.
         */
        @Override
        public void updateAlerts(AlertDTO[] alertDTOs) {

            TextView alertsCountNavi = (TextView) findViewById(R.id.alertsCountNavi);

            if (alertsCountNavi != null) {
                alertsCountNavi.setText((alertDTOs == null || alertDTOs.length == 0) ? "" : (alertDTOs.length
                        + ""));
            }
        }
    }

}
