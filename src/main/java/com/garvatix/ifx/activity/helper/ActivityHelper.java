/*
 * Static helpers shared by the app's trading activities: they fill the account summary header from
 * a margin DTO, build the options menu and prune navigation drawer entries, turn menu or drawer
 * item ids into screen intents, pick the start screen from preferences, and show the app's dialogs
 * (quit, connection error, price alert, push notifications, signals terms, login prompt, account
 * switcher). No state is held here; every method reads or writes the Controller singleton, the
 * session settings and the default SharedPreferences. createMenu ends by calling ensureDrawer, so
 * drawer entries are pruned each time the menu is built. Both onOptionsItemSelected overloads
 * share one routing switch. createAccountDialog builds the account switcher and
 * prepareAccountDialog fills it, and the order they run in is up to the caller.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.AddWithdrawFunds;
import com.garvatix.ifx.activity.AnalyzeActivity;
import com.garvatix.ifx.activity.ApplyForAccountActivity;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.ClientMessagesActivity;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.EconomicCalendarActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.HTMLAccountPageActivity;
import com.garvatix.ifx.activity.HelpActivity;
import com.garvatix.ifx.activity.InfoActivity;
import com.garvatix.ifx.activity.LiveChatWebActivity;
import com.garvatix.ifx.activity.LoggingOutActivity;
import com.garvatix.ifx.activity.MarketCommentaryActivity;
import com.garvatix.ifx.activity.MarketSearchActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.SettingsActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.WatchListActivity;
import com.garvatix.ifx.activity.WebViewActivity;
import com.garvatix.ifx.activity.chasing_returns.ChasingReturnsActivity;
import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.dialogs.FeedbackDialog;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.ifx.view.StatsSwappingView;
import com.garvatix.markets.MarketHelper;
import com.garvatix.signals.data.entity.TermAndConditionDialogKVP;
import com.garvatix.signals.ui.info.ExplanatorySignalsActivity;
import com.garvatix.signals.ui.list.SignalsActivity;
import com.garvatix.signals.utils.SignalsHelper;
import com.garvatix.tour.activities.TourActivity;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no fields of its own, so the result of every method depends only on its arguments, the
 * Controller singleton, the session settings and the stored preferences.
 */
public class ActivityHelper {

    /**
     * Field codes 0 to 5 shared by getText, getCaption, getDescription and the StatsSwappingView
     * field index; any other value gives an empty text or the not_available string.
     */
    public static final int FIELD_TOTAL_MARGIN = 0;
    public static final int FIELD_CASH = 1;
    public static final int FIELD_PNL = 2;
    public static final int FIELD_RESOURCES = 3;
    public static final int FIELD_EQUITY = 4;
    public static final int FIELD_MARGIN_INDICATOR = 5;

    /**
     * Positions in R.array.initial_screen_values. getInitialScreenIndex returns one of these, and
     * getInitialScreen turns it into an activity class.
     */
    private static final int DASHBOARD_ACTIVITY = 0;
    private static final int WATCH_LIST_ACTIVITY = 1;
    private static final int DEALS_LISTS_ACTIVITY = 2;
    private static final int TRADE_HISTORY_ACTIVITY = 3;
    private static final int ORDER_ACTIVITY = 4;

    /**
     * Page keys accepted by getIntentByPageKey; an unknown, null or empty key opens the dashboard.
     */
    public static final String DASHBOARD_PAGE_KEY = "dashboard";
    private static final String WATCHLISTS_PAGE_KEY = "watchlists";
    private static final String SEARCH_PAGE_KEY = "search";
    private static final String POSITIONS_PAGE_KEY = "positions";
    private static final String ORDERS_PAGE_KEY = "orders";

    /**
     * MIME type for the ACTION_SEND intent in sendEmail, so the system offers apps that handle
     * email messages.
     */
    private static final String EMAIL_RFC = "message/rfc822";

    /**
     * Fills the summary stat views first, then the header labels. A null bean changes nothing. For
     * a TradeAccountMarginDTO the header labels show not_available when no account is linked, and
     * they keep their old text when the bean is for an account other than the session's current
     * one.
     */
    public static void updateAccountSummary(final ThemeLanguageAwareActivity activity,
                                            final ClientAccountMarginDTO accountSummaryBean) {
        if (accountSummaryBean == null) return;

        // The cash caption comes from getCaption, which puts the client account currency into the
        // string, so it is set again on each update.
        TextView cashLabel = (TextView) activity.findViewById(R.id.summaryBoxCashLabel);
        if (cashLabel != null) {
            cashLabel.setText(getCaption(activity, FIELD_CASH));
        }

        // A stat view missing from the layout is skipped inside initStatView, so one helper serves
        // screens that have only some of these boxes.
        initStatView(activity.findViewById(R.id.summaryBoxMargin), accountSummaryBean, FIELD_TOTAL_MARGIN,
                activity);
        initStatView(activity.findViewById(R.id.summaryBoxMarginIndicator), accountSummaryBean, FIELD_MARGIN_INDICATOR,
                activity);
        initStatView(activity.findViewById(R.id.summaryBoxCash), accountSummaryBean, FIELD_CASH, activity);
        initStatView(activity.findViewById(R.id.summaryBoxPnL), accountSummaryBean, FIELD_PNL, activity);
        initStatView(activity.findViewById(R.id.summaryBoxTradingResources), accountSummaryBean, FIELD_RESOURCES,
                activity);
        initStatView(activity.findViewById(R.id.summaryBoxNetEquity), accountSummaryBean, FIELD_EQUITY, activity);

        // Update the header labels
        if (accountSummaryBean instanceof TradeAccountMarginDTO) {
            TradeAccountMarginDTO tamdto = (TradeAccountMarginDTO) accountSummaryBean;
            // A negative trading account id means no linked account; the header then shows
            // not_available for all five labels and the method returns before the real values are
            // written.
            if (tamdto.getTradingAccountId() < 0) {// No linked account found
                String na = activity.getString(R.string.not_available);
                setText(activity, R.id.summaryBoxCashNavi, na);
                setText(activity, R.id.summaryBoxMarginNavi, na);
                setText(activity, R.id.summaryBoxPnLNavi, na);
                setText(activity, R.id.summaryBoxTradingResourcesNavi, na);
                setText(activity, R.id.summaryBoxNetEquityNavi, na);
                return;
            }

            // The id is turned into a String by concatenating it with "" so it can be compared
            // with the session's current account id, which is a String. For example, id 42 matches
            // only the string "42".
            if (!("" + tamdto.getTradingAccountId()).equals(activity.getSessionSettings().getCurrentAccountId())) {
                return;
            }
        }

        // Reached for a plain ClientAccountMarginDTO, or for a TradeAccountMarginDTO that belongs
        // to the current account.
        setText(activity, R.id.summaryBoxCashNavi, getText(accountSummaryBean, FIELD_CASH));
        setText(activity, R.id.summaryBoxMarginNavi, getText(accountSummaryBean, FIELD_TOTAL_MARGIN));
        setText(activity, R.id.summaryBoxPnLNavi, getText(accountSummaryBean, FIELD_PNL));
        setText(activity, R.id.summaryBoxTradingResourcesNavi, getText(accountSummaryBean, FIELD_RESOURCES));
        setText(activity, R.id.summaryBoxNetEquityNavi, getText(accountSummaryBean, FIELD_EQUITY));
    }

    /**
     * Toggles the headerCFO box and stores its new state. For example, a visible box becomes GONE
     * and false is written under preference_overlay_finances_header. Nothing is stored when the
     * layout has no such box.
     */
    public static void changeFinancesOverlayVisibility(ThemeLanguageAwareActivity activity) {
        LinearLayout financesBox = (LinearLayout) activity.findViewById(R.id.headerCFO);
        if (financesBox != null) {
            financesBox.setVisibility(financesBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("preference_overlay_finances_header",
                    financesBox.getVisibility() == View.VISIBLE);
            editor.apply();
        }
    }

    /**
     * Quietly does nothing when the id is not in the activity's layout, so callers can set labels
     * that only some screens have.
     */
    public static void setText(Activity activity, int resId, CharSequence text) {
        TextView tv = (TextView) activity.findViewById(resId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * A plain TextView always shows the field it was passed. A StatsSwappingView keeps that field
     * constant as its tag, but the field it displays comes from the session's getCFOField mapping,
     * so one slot can show a different field. Both click handlers cast the view's context to
     * ThemeLanguageAwareActivity, so these views must be inflated by such an activity.
     */
    private static void initStatView(View v, final ClientAccountMarginDTO accountSummaryBean, int field,
                                     final ThemeLanguageAwareActivity activity) {
        if (v == null) return;
        if (v instanceof TextView) {
            ((TextView) v).setText(getText(accountSummaryBean, field));
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeFinancesOverlayVisibility((ThemeLanguageAwareActivity) v.getContext());
                }

            });
        } else if (v instanceof StatsSwappingView) {
            StatsSwappingView csv = (StatsSwappingView) v;
            csv.setTag(field);
            // setFieldIndex has to run before applyStatView, because applyStatView reads both the
            // caption and the value back through getFieldIndex.
            csv.setFieldIndex(Controller.getInstance().getApplication().getSessionSettings().getCFOField(field));
            csv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeFinancesOverlayVisibility((ThemeLanguageAwareActivity) v.getContext());
                }

            });

            applyStatView(csv, accountSummaryBean);
        }
    }

    /**
     * Sets the caption before any check, so a view for another account gets a new caption but
     * keeps its old value. A negative account id shows not_available; an account id that is not
     * the current one returns without touching the value.
     */
    private static void applyStatView(StatsSwappingView v, ClientAccountMarginDTO accountSummaryBean) {
        Resources res = v.getResources();
        v.setCaption(getCaption(v.getContext(), v.getFieldIndex()));

        String notAvailable = res.getString(R.string.not_available);
        if (accountSummaryBean instanceof TradeAccountMarginDTO) {
            TradeAccountMarginDTO tamdto = (TradeAccountMarginDTO) accountSummaryBean;
            if (tamdto.getTradingAccountId() < 0) {// No linked account found
                v.setText(notAvailable);
                return;
            }
            if (!("" + tamdto.getTradingAccountId()).equals(Controller.getInstance().getApplication()
                    .getSessionSettings().getCurrentAccountId())) {
                return;
            }
        }

        v.setText(getText(accountSummaryBean, v.getFieldIndex()));
    }

    /**
     * The money fields go through Common.formatMoney. The margin indicator is rounded to a whole
     * percent with Math.round: 87.4 gives "87%" in red, 100.5 rounds to 101 and gives a plain
     * "101%", 250 gives ">200%", and -5 also gives ">200%" and is not red, because the red range
     * is only 0 to 100. Any other field code returns "".
     */
    public static CharSequence getText(ClientAccountMarginDTO accountSummaryBean, int field) {
        switch (field) {
            case FIELD_TOTAL_MARGIN:
                return Common.formatMoney(accountSummaryBean.getMargin());
            case FIELD_CASH:
                return Common.formatMoney(accountSummaryBean.getCash());
            case FIELD_PNL:
                return Common.formatMoney(accountSummaryBean.getOpenTradeEquity());
            case FIELD_RESOURCES:
                return Common.formatMoney(accountSummaryBean.getTradingResource());
            case FIELD_EQUITY:
                return Common.formatMoney(accountSummaryBean.getNetEquity());
            case FIELD_MARGIN_INDICATOR:
                long mi = Math.round(accountSummaryBean.getMarginIndicator());
                String result;
                if (mi < 0 || mi > 200) {
                    result = ">200%";
                } else {
                    result = mi + "%";
                }

                if (mi >= 0 && mi <= 100) {
                    // 0xFFFF0000 is opaque red in ARGB; the span covers the whole text, so the
                    // string is red from its first to its last character.
                    ForegroundColorSpan span = new ForegroundColorSpan(0xFFFF0000);
                    SpannableStringBuilder builder = new SpannableStringBuilder(result);
                    builder.setSpan(span, 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    return builder;
                } else {
                    return result;
                }
        }
        return "";
    }

    /**
     * The cash caption fills the client account currency into the cash_x format string; an unknown
     * field code returns the not_available string instead of throwing.
     */
    public static String getCaption(Context ctx, int field) {
        switch (field) {
            case FIELD_TOTAL_MARGIN:
                return ctx.getResources().getString(R.string.total_margin);
            case FIELD_CASH:
                return ctx.getResources().getString(R.string.cash_x, Controller.getInstance().getClientAccountCurrency());
            case FIELD_PNL:
                return ctx.getResources().getString(R.string.p_and_l);
            case FIELD_RESOURCES:
                return ctx.getResources().getString(R.string.trading_resources);
            case FIELD_EQUITY:
                return ctx.getResources().getString(R.string.net_equity);
            case FIELD_MARGIN_INDICATOR:
                return ctx.getResources().getString(R.string.margin_indicator);
        }
        return ctx.getString(R.string.not_available);
    }

    /**
     * Uses the same field codes as getCaption and returns the longer description string; an
     * unknown code also returns not_available.
     */
    public static String getDescription(Context ctx, int field) {
        switch (field) {
            case FIELD_TOTAL_MARGIN:
                return ctx.getResources().getString(R.string.total_margin_description);
            case FIELD_CASH:
                return ctx.getResources().getString(R.string.cash_description);
            case FIELD_PNL:
                return ctx.getResources().getString(R.string.p_and_l_description);
            case FIELD_RESOURCES:
                return ctx.getResources().getString(R.string.avl_to_trade_description);
            case FIELD_EQUITY:
                return ctx.getResources().getString(R.string.net_equity_description);
            case FIELD_MARGIN_INDICATOR:
                return ctx.getResources().getString(R.string.margin_indicator_description);
        }
        return ctx.getString(R.string.not_available);
    }

    /**
     * Treats the screen as one that has a navigation drawer.
     */
    public static void onMainScreenBackPressed(final ThemeLanguageAwareActivity activity) {
        onMainScreenBackPressed(activity, true);
    }

    public static void onMainScreenBackPressed(final ThemeLanguageAwareActivity activity,
                                               boolean usingNavigationDrawer) {
        // Without a drawer the check counts as passed, so Back always asks before quitting. With a
        // drawer, the first Back opens the drawer and a Back while it is open asks the question.
        boolean isDrawerOpened = !usingNavigationDrawer || activity.isNavigationDrawerOpened();
        if (isDrawerOpened) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The two-button layout is given to the builder through setView; the builder binds its
            // OK and Cancel views by id.
            View layout = inflater.inflate(R.layout.section_alert_dialog_two_buttons,
                    (ViewGroup) activity.findViewById(R.id.dialogRoot));

            new CustomAlertDialogBuilder(activity).setTitle(R.string.quit_confirmation)
                    .setMessage(R.string.do_you_really_want_to_exit)
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming starts LoggingOutActivity; this method does not finish
                            // the current activity itself.
                            Intent i = new Intent(activity, LoggingOutActivity.class);
                            activity.startActivity(i);
                        }
                    }).setPositiveButtonText(R.string.yes)
                    .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // no action
                        }
                    }).setNegativeButtonText(R.string.no).setView(layout).show();
        } else {
            activity.openNavigationDrawer();
        }
    }

    /**
     * Clears the menu before inflating, so calling this again on the same Menu does not add the
     * chat items twice.
     */
    public static void createLiveChatMenu(Activity activity, Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.chat_menu, menu);
    }

    public static void createLoginMenu(Activity activity, Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.login_options_menu, menu);

        // In non-debuggable builds the info and analyze-results items are removed; their cases in
        // onOptionsItemSelected can then only be reached from a debuggable build or from code that
        // passes those ids directly.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            menu.removeItem(R.id.menu_info);
            menu.removeItem(R.id.menu_performance_analyze_results);
        }
    }

    public static void createMenu(Activity activity, Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.options_menu, menu);

        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            menu.removeItem(R.id.menu_info);
            menu.removeItem(R.id.menu_performance_analyze_results);
        }
        // The show-finances check mark mirrors preference_show_finances, with true as the default;
        // onOptionsItemSelected toggles the same key. findItem must find this item in options_menu
        // or the call fails.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        menu.findItem(R.id.menu_show_finances).setChecked(
                pref.getBoolean("preference_show_finances", true));

        ensureDrawer(activity);
    }

    /**
     * Only hides drawer entries and never makes one visible again, so an entry hidden on this
     * activity's views stays hidden for its lifetime. Each entry is looked up by id and skipped
     * when absent, so screens without a drawer are unaffected.
     */
    public static void ensureDrawer(final Activity activity) {

        View accountSelector = activity.findViewById(R.id.accountSelector);
        if (accountSelector != null) {
            // The account selector is clickable only when the user has linked accounts or more
            // than one account; otherwise its listener, clickability and pressed background are
            // all removed, so it looks like a plain label.
            if (Controller.getInstance().hasLinkedAccounts() || Controller.getInstance().isMultipleAccount()) {
                accountSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the Activity.showDialog API, so the hosting activity's dialog
                        // callbacks must handle id 2.
                        activity.showDialog(2);
                    }
                });
            } else {
                accountSelector.setOnClickListener(null);
                accountSelector.setClickable(false);
                accountSelector.setBackgroundDrawable(null);
            }
        }

        if (!Controller.getInstance().showAlerts()) {
            hideView(activity, R.id.menu_alerts);
        }

        // Help is hidden when the help URL is null or empty.
        if ((Controller.getInstance().getHelpUrl() == null || Controller.getInstance().getHelpUrl().length() == 0)) {
            hideView(activity, R.id.menu_help);
        }

        // Feedback needs a URL that URLUtil accepts and a logged-in session.
        if (!URLUtil.isValidUrl(Controller.feedbackProcessUrl) || Controller.getInstance().isPreloginMode()) {
            hideView(activity, R.id.menu_feedback);
        }

        // Market commentary stays visible while at least one of the five sources is present, and
        // is hidden only when all five are missing.
        if (TextUtils.isEmpty(Controller.getInstance().getMarketAnalysisLink())
                && !Controller.getInstance().showReutersInsider()
                && !Controller.getInstance().getRecogniaTechnicalInsight().isAvailable()
                && !Controller.getInstance().getRecogniaAnalystViews().isAvailable()
                && !Controller.getInstance().getRecogniaFeaturedIdeas().isAvailable()) {
            hideView(activity, R.id.menu_market_commentary);
        }

        if (Controller.getInstance().isPreloginMode()) {
            hideView(activity, R.id.menu_news);
        }

        TextView logoutText = (TextView) activity.findViewById(R.id.navigation_logout_label);
        if (logoutText != null) {
            // In prelogin mode the logout entry doubles as the login entry; onOptionsItemSelected
            // handles menu_logout the same way.
            logoutText.setText(Controller.getInstance().isPreloginMode() ? R.string.login : R.string.menu_logoff);
        }

        // Statements are hidden when there is no account page link or when in prelogin mode;
        // otherwise they are hidden only if the controller turns them off.
        if (TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink())
                || Controller.getInstance().isPreloginMode()) hideView(activity, R.id.menu_view_statements);
        else if (!Controller.getInstance().showViewStatements())
            hideView(activity, R.id.menu_view_statements);

        if (!Controller.getInstance().getChasingReturnsDTO().isAvailable()
                || Controller.getInstance().isPreloginMode()) hideView(activity, R.id.menu_performance_analytics);

        // The calendar entry needs both a title and a URL. When both are set, the server-supplied
        // title replaces the entry's text; the title view has to exist inside the entry.
        if (TextUtils.isEmpty(CommonController.calendarTitle) || TextUtils.isEmpty(CommonController.calendarUrl)) {
            hideView(activity, R.id.menu_economic_calendar);
        } else {
            View economicCalendarView = activity.findViewById(R.id.menu_economic_calendar);
            if (economicCalendarView != null) {
                TextView title = (TextView) economicCalendarView.findViewById(R.id.economic_calendar_title);
                title.setText(CommonController.calendarTitle);
            }
        }

        if (TextUtils.isEmpty(CommonController.mobileChatUrl) || Controller.getInstance().isPreloginMode())
            hideView(activity, R.id.menu_live_chat);

        // The contact container is hidden in prelogin mode, or when neither live chat nor feedback
        // would be shown, which matches the two rules just above.
        if (Controller.getInstance().isPreloginMode()
                || (TextUtils.isEmpty(CommonController.mobileChatUrl)
                && !URLUtil.isValidUrl(Controller.feedbackProcessUrl)))
            hideView(activity, R.id.menu_contact_us_container);

        if (TextUtils.isEmpty(CommonController.getWithdrawFundsURL()) || Controller.getInstance().isPreloginMode()) {
            hideView(activity, R.id.menu_withdraw_funds);
        }

        if (TextUtils.isEmpty(CommonController.getAccountFundingURL()) || Controller.getInstance().isPreloginMode()) {
            hideView(activity, R.id.menu_add_funds);
        }

        // The signals screen and its intro tour are shown or hidden together.
        if (!Controller.getInstance().signalsEnabled() || Controller.getInstance().isPreloginMode()) {
            hideView(activity, R.id.menu_signals);
            hideView(activity, R.id.menu_getting_started_signals);
        }
    }

    /**
     * Sets GONE rather than INVISIBLE, so hidden entries take up no space in the drawer.
     */
    private static void hideView(Activity activity, int resId) {
        View v = activity.findViewById(resId);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The finances toggle works on cash_margin_stats_box_parent and preference_show_finances, a
     * different view and key from the headerCFO overlay. It returns true even when the box is
     * missing, so the menu event is consumed either way.
     */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.menu_show_finances) {
            LinearLayout financesBox = (LinearLayout) activity.findViewById(R.id.cash_margin_stats_box_parent);
            if (financesBox != null) {
                financesBox.setVisibility(financesBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                item.setChecked(financesBox.getVisibility() == View.VISIBLE);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("preference_show_finances",
                        financesBox.getVisibility() == View.VISIBLE);
                editor.apply();
            }

            return true;
        }
        // Every other item is routed by id, so drawer rows that are not MenuItems can share the
        // same switch.
        return onOptionsItemSelected(activity, item.getItemId());
    }

    /**
     * Each case either handles the click itself and returns, or leaves an intent in i for the
     * shared tail. When the target screen is already showing, most cases close the drawer and
     * leave i null, so the method returns false and nothing is started.
     */
    public static boolean onOptionsItemSelected(Activity activity, int itemId) {
        Intent i = null;

        switch (itemId) {
            case R.id.menu_settings:
                TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Settings",
                        Controller.getInstance().getLegalPartyUniqueReference());
                i = new Intent(activity, SettingsActivity.class);
                break;
            case R.id.menu_feedback:
                LocalyticsUtils.tagContactUsEvent("Feedback");
                TrackingUtils.sendUserEvent("Trading Platform", "Support", "Feedback",
                        Controller.getInstance().getLegalPartyUniqueReference());
                // The casts here and in the same-screen checks need the caller to be a
                // ThemeLanguageAwareActivity.
                showFeedback((ThemeLanguageAwareActivity) activity);
                return true;
            case R.id.menu_email:
                sendEmail(activity);
                return true;
            case R.id.menu_alerts:
                if (activity instanceof PriceAlertListActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Alerts",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_ALERTS_LOAD);
                i = new Intent(activity, PriceAlertListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_news:
                if (activity instanceof NewsListActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "News",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_NEWS_LOAD);
                i = new Intent(activity, NewsListActivity.class);
                // News opens in region mode. If the current screen was started as the initial
                // screen, that flag is passed on to the news screen.
                i.putExtra("modeType", "region");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (activity.getIntent().getBooleanExtra("initialScreenFlag", false)) {
                    i.putExtra("initialScreenFlag", true);
                }
                break;
            case R.id.menu_info:
                i = new Intent(activity, InfoActivity.class);
                break;
            case R.id.menu_help:
                if (activity instanceof HelpActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Support", "Help",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_HELP);
                i = new Intent(activity, HelpActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_logout:
                // In prelogin mode the logout entry starts the login screen for a result instead
                // of logging out.
                if (Controller.getInstance().isPreloginMode()) {
                    CityIndexActivity.startForResult(activity);
                    return true;
                }
                i = new Intent(activity, LoggingOutActivity.class);
                break;
            case R.id.menu_browse:
                // MarketSearchActivity holds both tabs: position 1 is browse and position 0 is
                // search, so each entry counts as the same screen only on its own tab.
                if ((activity instanceof MarketSearchActivity)
                        && ((MarketSearchActivity) activity).getCurrentPosition() == 1) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                i = new Intent(activity, MarketSearchActivity.class);
                // The browse extra asks MarketSearchActivity to open on the browse tab; the search
                // case sends no extra.
                i.putExtra("com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_BROWSE_MODE", true);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_search:
                if ((activity instanceof MarketSearchActivity)
                        && ((MarketSearchActivity) activity).getCurrentPosition() == 0) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                i = new Intent(activity, MarketSearchActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_dashboard:
                if (activity instanceof DashboardActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                i = new Intent(activity, DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_watchlist:
                if (activity instanceof WatchListActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Watchlists",
                        Controller.getInstance().getLegalPartyUniqueReference());
                i = new Intent(activity, WatchListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_positions:
                // DealsListsActivity holds positions at tab 0 and orders at tab 1; the orders case
                // adds the orders-mode extra so the screen opens on that tab.
                if ((activity instanceof DealsListsActivity)
                        && ((DealsListsActivity) activity).getCurrentPosition() == 0) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Positions",
                        Controller.getInstance().getLegalPartyUniqueReference());
                i = new Intent(activity, DealsListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppAnalyzer.start(AppAnalyzer.getPositionAndOrdersKey(activity));
                break;
            case R.id.menu_orders:
                if ((activity instanceof DealsListsActivity)
                        && ((DealsListsActivity) activity).getCurrentPosition() == 1) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Orders",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_ORDERS_LOAD);
                i = new Intent(activity, DealsListsActivity.class);
                i.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_history:
                if (activity instanceof TradeHistoryActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "History",
                        Controller.getInstance().getLegalPartyUniqueReference());
                // The history screen can open on either its trades or its orders view, so the
                // analyzer timer key follows the session's isTradeHistoryDefault setting.
                boolean isTradeHistory = ((TradingApplication) activity.getApplication()).getSessionSettings()
                        .isTradeHistoryDefault();
                i = new Intent(activity, TradeHistoryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppAnalyzer.start(isTradeHistory ? AppAnalyzer.KEY_HISTORY_TRADE_LOAD
                        : AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
                break;
            case R.id.menu_getting_started:
                TrackingUtils.sendUserEvent("Trading Platform", "Support", "Getting Started", Controller.getInstance()
                        .getLegalPartyUniqueReference());
                // The tour is started directly with its own preference key and i stays null, so
                // the shared tail does not start a second screen.
                TourActivity.start(activity, "preference_show_intro_key_new");
                break;
            case R.id.menu_getting_started_signals:
                TourActivity.start(activity, "preference_show_signals_intro_key_new");
                break;
            case R.id.menu_signals:
                if (activity instanceof SignalsActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                // Accepted terms open signals directly. Otherwise the explanatory screen opens
                // when its URL is valid; if not, the terms dialog is shown and i stays null. The
                // dialog's agree button starts SignalsActivity itself.
                if (isSignalsTCAgreed(activity)) {
                    i = new Intent(activity, SignalsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    if (Controller.getInstance().isExplanatorySignalURLValid()) {
                        i = new Intent(activity, ExplanatorySignalsActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        showDialogSignalsTC(activity);
                    }
                }
                break;
            case R.id.menu_performance_analytics:
                if (Controller.getInstance().isPreloginMode()) {
                    // In prelogin mode a login prompt is shown instead of the performance screen.
                    showLoginPrompt((ThemeLanguageAwareActivity) activity, R.string.login_prompt_preferences_analytics);
                    break;
                }

                if (activity instanceof ChasingReturnsActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }
                i = new Intent(activity, ChasingReturnsActivity.class);
                break;
            case R.id.menu_performance_analyze_results:
                i = new Intent(activity, AnalyzeActivity.class);
                break;
            case R.id.menu_market_commentary:
                i = new Intent(activity, MarketCommentaryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starts through startActivityIfAllow and returns its result, so this case skips
                // the tail: no web view is finished and no transition override is applied.
                return startActivityIfAllow(activity, i);
            case R.id.menu_economic_calendar:
                if (activity instanceof EconomicCalendarActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                TrackingUtils.sendUserEvent("Trading Platform", "Workspace Configuration", "Economic Calendar",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_ECONOMIC_CALENDAR);
                i = new Intent(activity, EconomicCalendarActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_messages:
                if (activity instanceof ClientMessagesActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                // The tracking event is sent before the prelogin check, so it is recorded even
                // when only the login prompt appears.
                TrackingUtils.sendUserEvent("Trading Platform", "Support", "Messages",
                        Controller.getInstance().getLegalPartyUniqueReference());

                if (!Controller.getInstance().isPreloginMode()) {
                    i = new Intent(activity, ClientMessagesActivity.class);
                    i.putExtra("stand_alone", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else //prelogin
                {
                    showLoginPrompt((ThemeLanguageAwareActivity) activity, R.string.login_prompt_messages);
                    return true;
                }
                break;
            case R.id.menu_live_chat:
                if (activity instanceof LiveChatWebActivity) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                LocalyticsUtils.tagContactUsEvent("Chat");

                AppAnalyzer.start(AppAnalyzer.KEY_LIVE_CHAT);
                i = new Intent(activity, LiveChatWebActivity.class);
                // Live chat uses SINGLE_TOP and NEW_TASK instead of CLEAR_TOP, so an existing chat
                // instance at the top is reused rather than recreated.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                String watsonLiveChatUrl = CommonController.mobileChatUrl;
                if (!TextUtils.isEmpty(watsonLiveChatUrl)) {
                    CommonController controller = Controller.getInstance();
                    String logOnName = controller.getPersonalLogOnName();
                    String emailAddress = controller.getClientAccountEmailAddress();
                    watsonLiveChatUrl = watsonLiveChatUrl.replace("{0}", Uri.encode(logOnName != null ? logOnName : "", "@"));
                    watsonLiveChatUrl = watsonLiveChatUrl.replace("{1}", Uri.encode(emailAddress != null ? emailAddress : "", "@"));
                }
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", watsonLiveChatUrl);
                break;
            case R.id.menu_withdraw_funds:
                // The ACTION extra defaults to this case's own id, so an AddWithdrawFunds screen
                // started without that extra also counts as the withdraw screen.
                if (activity instanceof AddWithdrawFunds
                        && activity.getIntent().getIntExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION",
                        R.id.menu_withdraw_funds) == R.id.menu_withdraw_funds) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Withdraw Funds",
                        Controller.getInstance().getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_ADD_FUNDS);
                i = new Intent(activity, AddWithdrawFunds.class);
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION", R.id.menu_withdraw_funds);
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", CommonController.getWithdrawFundsURL());
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE",
                        activity.getString(R.string.menu_withdraw_funds));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LocalyticsUtils.myAccountRoutesEvent("Withdraw Funds - Direct link / side Android");
                break;
            case R.id.menu_add_funds:
                // The same default-to-own-id rule as for withdraw funds, here with menu_add_funds.
                if (activity instanceof AddWithdrawFunds
                        && activity.getIntent().getIntExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION",
                        R.id.menu_add_funds) == R.id.menu_add_funds) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Add Funds", Controller.getInstance()
                        .getLegalPartyUniqueReference());
                AppAnalyzer.start(AppAnalyzer.KEY_ADD_FUNDS);
                i = new Intent(activity, AddWithdrawFunds.class);
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.ACTION", R.id.menu_add_funds);
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", CommonController.getAccountFundingURL());
                i.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE",
                        activity.getString(R.string.menu_add_funds));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LocalyticsUtils.myAccountRoutesEvent("Add Funds - Direct link / side Android");
                break;
            case R.id.menu_view_statements:
                // Only HTMLAccountPageActivity showing the statements page counts as the same
                // screen; other pages open a new statements intent.
                if (activity instanceof HTMLAccountPageActivity
                        && activity.getIntent().getStringExtra("page")
                        .equals("statements")) {
                    ((ThemeLanguageAwareActivity) activity).closeNavigationDrawer();
                    break;
                }

                TrackingUtils.sendUserEvent("Trading Platform", "My Account", "View Statements", Controller
                        .getInstance().getLegalPartyUniqueReference());
                i = HTMLAccountPageActivity.makeIntent(activity, "statements");
                AppAnalyzer.start(AppAnalyzer.KEY_VIEW_STATEMENT);
                break;
        }

        if (i == null) {
            return false;
        }
        // A WebViewActivity, except ApplyForAccountActivity, is finished before the new screen
        // starts, so moving between web-backed screens does not stack them.
        if (!(activity instanceof ApplyForAccountActivity) && activity instanceof WebViewActivity) {
            activity.finish();
        }
        activity.startActivity(i);
        // Passing 0 and 0 removes the transition animation, so drawer navigation swaps screens
        // without one.
        activity.overridePendingTransition(0, 0);

        return true;
    }

    /**
     * Opens the account page in funding mode and records the CFO banner route; unlike the menu
     * routes it does not check whether that page is already showing.
     */
    public static void openAccountFounding(Activity activity) {
        TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Account Funding", Controller.getInstance()
                .getLegalPartyUniqueReference());
        Intent i = HTMLAccountPageActivity.makeIntent(activity, "funding");
        LocalyticsUtils.myAccountRoutesEvent("CFO banner");
        AppAnalyzer.start(AppAnalyzer.KEY_ACCOUNT_FOUNDING);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Does nothing when CheckableDialog.canTouchWindow rejects the activity. On API 19 and up the
     * dialog is shown while its window is not focusable, the activity's system UI visibility flags
     * are copied to the dialog's decor view, and then the flag is cleared so the dialog takes
     * input. Without the first step the dialog could take focus before the flags are copied.
     */
    public static void showDialogWithUIFlags(Dialog dialog, Activity activity) {
        if (!CheckableDialog.canTouchWindow(activity)) return;

        if (Build.VERSION.SDK_INT >= 19) {
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            window.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } else {
            dialog.show();
        }
    }

    /**
     * Shown as a support fragment under FeedbackDialog.TAG, so it is managed by the activity's
     * fragment manager.
     */
    private static void showFeedback(ThemeLanguageAwareActivity activity) {
        FeedbackDialog fd = new FeedbackDialog();
        fd.show(activity.getSupportFragmentManager(), FeedbackDialog.TAG);
    }

    /**
     * Addresses the message to CommonController.supportEmail without a chooser; if no app can
     * handle it, the ActivityNotFoundException is swallowed and nothing appears.
     */
    private static void sendEmail(Context c) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { CommonController.supportEmail });
        emailIntent.setType(EMAIL_RFC);
        try {
            c.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Pending mandatory client messages always win over the stored choice. The orders entry maps
     * to DealsListsActivity, and the orders tab is selected by getIntentForInitialScreen. Any
     * other index falls to the watch list.
     */
    public static Class<? extends Activity> getInitialScreen(Context context) {
        if (Controller.getInstance().hasMandatoryMessages()) {
            return ClientMessagesActivity.class;
        }
        switch (getInitialScreenIndex(context)) {
            case DASHBOARD_ACTIVITY:
                return DashboardActivity.class;
            case DEALS_LISTS_ACTIVITY:
            case ORDER_ACTIVITY:
                return DealsListsActivity.class;
            case TRADE_HISTORY_ACTIVITY:
                return TradeHistoryActivity.class;
            case WATCH_LIST_ACTIVITY:
            default:
                return WatchListActivity.class;
        }
    }

    /**
     * Switches on the String, so a null key would throw; getIntentByPageKey replaces null or empty
     * keys with the dashboard key before calling.
     */
    private static Class<? extends Activity> getScreenByPageKey(String pageKey) {
        switch (pageKey) {
            case ORDERS_PAGE_KEY:
            case POSITIONS_PAGE_KEY:
                return DealsListsActivity.class;
            case SEARCH_PAGE_KEY:
                return MarketSearchActivity.class;
            case WATCHLISTS_PAGE_KEY:
                return WatchListActivity.class;
            default:
                return DashboardActivity.class;
        }
    }

    /**
     * On the first call the reset flag is unset, so the stored choice is overwritten with the
     * default and the flag is saved. commit writes this straight away, before the read below. The
     * stored value is then looked up in initial_screen_values; only positions 1 to 4 are returned,
     * and position 0 or a missing value (-1) gives the dashboard.
     */
    private static int getInitialScreenIndex(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("preference_initial_screen_reset", false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("preference_initial_screen_reset", true);
            editor.putString("preference_initial_screen",
                    context.getResources().getString(R.string.default_initial_screen));
            editor.commit();
        }
        int index = Arrays.asList(context.getResources().getStringArray(R.array.initial_screen_values))
                .indexOf(pref.getString("preference_initial_screen",
                        context.getResources().getString(R.string.default_initial_screen)));
        // Unknown values fall back to the dashboard
        if (index >= WATCH_LIST_ACTIVITY && index <= ORDER_ACTIVITY) {
            return index;
        }
        return DASHBOARD_ACTIVITY;
    }

    public static Intent getIntentForInitialScreen(Context context) {
        // initialScreenFlag marks the screen as the start screen; the news case in
        // onOptionsItemSelected passes it on.
        Intent intent = new Intent(context, getInitialScreen(context));
        intent.putExtra("initialScreenFlag", true);
        // The index is read again here. If mandatory messages redirect to ClientMessagesActivity
        // while the stored choice is orders, the orders-mode extra is still added.
        if (getInitialScreenIndex(context) == ORDER_ACTIVITY) {
            intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
        }
        return intent;
    }

    /**
     * Examples: "orders" gives DealsListsActivity with the orders-mode extra, "positions" gives
     * DealsListsActivity without it, "search" gives MarketSearchActivity, and null, "" or an
     * unknown key give DashboardActivity.
     */
    public static Intent getIntentByPageKey(Context context, String pageKey) {
        if (TextUtils.isEmpty(pageKey)) {
            pageKey = DASHBOARD_PAGE_KEY;
        }
        Intent intent = new Intent(context, getScreenByPageKey(pageKey));
        if (pageKey.equals(ORDERS_PAGE_KEY)) {
            intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
        }
        return intent;
    }

    public static void showConnectionError(ThemeLanguageAwareActivity activity, int errorCode) {
        String message;
        // Codes 1 and 3 share the unable-to-connect string, 2 selects login_failed, 11 selects
        // account_blocked, 9 takes its text from the login_exception_message intent extra, and
        // every other code selects the lost-connection string.
        switch (errorCode) {
            case 1:
            case 3:
                message = activity.getResources().getString(R.string.unable_to_establish_connection);
                break;
            case 2:
                message = activity.getResources().getString(R.string.login_failed);
                break;
            case 9:
                message = activity.getIntent()
                        .getStringExtra("com.garvatix.ifx.intent_extra.login_exception_message");
                break;
            case 11:
                message = activity.getResources().getString(R.string.account_blocked);
                break;
            default:
                message = activity.getResources().getString(R.string.sorry_your_connection_has_been_lost);
                break;
        }
        new CustomAlertDialogBuilder(activity).setLayout(R.layout.section_alert_dialog_ok).setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no action
                    }
                }).show();
    }

    /**
     * Started through startActivityIfAllow, so a missing activity produces a message instead of an
     * exception.
     */
    public static void startWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE", title);
        intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
        startActivityIfAllow(context, intent);
    }

    /**
     * The dialog has no title bar; prepareAccountDialog sets the content view again and fills in
     * the title, list and filter.
     */
    public static Dialog createAccountDialog(Context context) {
        CheckableDialog accountSelectDialog = new CheckableDialog(context);
        accountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountSelectDialog.setContentView(R.layout.section_account_selection_dialog);
        return accountSelectDialog;
    }

    /**
     * Moves the first account whose code equals the session username (ignoring case) to the front
     * and keeps the others in order; for example [A, B, C] with username "c" becomes [C, A, B].
     * The list is changed in place and must support remove; null, empty and one-item lists come
     * back untouched.
     */
    private static List<ApiTradingAccountDTO> sort(List<ApiTradingAccountDTO> objects) {
        if (objects != null && objects.size() > 1) {
            Iterator<ApiTradingAccountDTO> i = objects.iterator();
            String userAccCode = Controller.getInstance().getApplication().getSessionSettings().getUsername();
            if (!TextUtils.isEmpty(userAccCode)) {
                ApiTradingAccountDTO dto;
                while (i.hasNext()) {
                    dto = i.next();
                    if (userAccCode.equalsIgnoreCase(dto.getTradingAccountCode())) {
                        i.remove();
                        //The user's current account
                        objects.add(0, dto);
                        break;
                    }
                }
            }
        }
        return objects;
    }

    public static void prepareAccountDialog(final Dialog dialog, Context context) {
        // Setting the content view again means each prepare builds fresh views, so listeners and
        // adapters from an earlier showing are not reused.
        dialog.setContentView(R.layout.section_account_selection_dialog);
        TextView title = (TextView) dialog.findViewById(com.dralevan.investforex.R.id.dialogTitle);
        title.setText(R.string.please_select_account);

        final EditText filter = (EditText) dialog.findViewById(R.id.account_filter);
        List<ApiTradingAccountDTO> list = sort(Controller.getInstance().getAllOpenedTradingAccounts());
        // ArrayAdapter works on the list it is given, so adapter.clear() empties that list; the
        // filter rebuilds results from this separate copy of every account.
        final List<ApiTradingAccountDTO> cache = new ArrayList<ApiTradingAccountDTO>(list);
        final AccountAdapter adapter = new AccountAdapter(dialog, context, list);

        final ImageButton mClearButton = (ImageButton) dialog.findViewById(R.id.account_text_clear);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null text fires afterTextChanged with an empty value, which restores the
                // full list and hides this button.
                filter.setText(null);
            }
        });

        filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no action
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no action
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.clear();
                // The filter is a case-insensitive prefix match on the account code. For example,
                // typing "ab" keeps "ABC1" and "abx" but not "XAB". Accounts with an empty code
                // are dropped while a filter is active.
                String filterValue = s != null ? s.toString().toUpperCase() : "";
                if (TextUtils.isEmpty(filterValue)) {
                    adapter.addAll(cache);
                    mClearButton.setVisibility(View.GONE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    List<ApiTradingAccountDTO> accounts = new ArrayList<ApiTradingAccountDTO>(cache.size());
                    for (ApiTradingAccountDTO dto : cache) {
                        if (!TextUtils.isEmpty(dto.getTradingAccountCode())
                                && dto.getTradingAccountCode().toUpperCase().startsWith(filterValue)) {
                            accounts.add(dto);
                        }
                    }
                    adapter.addAll(accounts);
                }
            }
        });

        LinearListView listView = (LinearListView) dialog.findViewById(R.id.dialogList);
        // The empty label shows whenever the filter leaves no accounts.
        listView.setEmptyView(dialog.findViewById(R.id.emptyLabel));
        listView.setAdapter(adapter);
    }

    /**
     * The session counts as gone only when there is no session id and the user is also not logged
     * in; the app is then restarted through FakeStartupActivity in a cleared task, and this
     * activity finishes.
     */
    public static void checkIfSessionAlive(ThemeLanguageAwareActivity activity) {
        if (TextUtils.isEmpty(Controller.getInstance().getSessionId())
                && !Controller.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(activity.getApplicationContext(), FakeStartupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Returns the item, or null when the menu lacks the id, so the result can go straight into
     * enableMenuItem.
     */
    public static MenuItem showMenuItem(int id, Menu menu, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
        return item;
    }

    /**
     * Null items are skipped, so results of showMenuItem for missing ids can be passed as they
     * are.
     */
    public static void enableMenuItem(boolean enabled, MenuItem... items) {
        for (MenuItem mi : items) {
            if (mi != null) {
                mi.setEnabled(enabled);
            }
        }
    }

    /**
     * Request universally quantity for all IfDones. If some value has been updated - returns true.
     */
    public static boolean updateIfDonesQuantity(BigDecimal quantity, ApiIfDoneDTO[] ifdones) {
        // Only stop or limit orders with a positive quantity different from q are changed; a zero
        // quantity, which appears to mark an unused leg, stays as it is. For example, q = 5 with
        // stop 3 and limit 0 sets the stop to 5 and returns true. A null quantity or an empty
        // array returns false.
        boolean result = false;
        if (ifdones != null && ifdones.length > 0 && quantity != null) {
            double q = quantity.doubleValue();
            final int n = ifdones.length;
            for (int i = 0; i < n; i++) {
                ApiIfDoneDTO ifDone = ifdones[i];
                ApiStopLimitOrderDTO stop = ifDone.getStop();
                ApiStopLimitOrderDTO limit = ifDone.getLimit();
                if (stop != null) {
                    if ((stop.getQuantity() > q ||
                            stop.getQuantity() < q) &&
                            stop.getQuantity() > 0) {
                        stop.setQuantity(q);
                        result = true;
                    }
                }
                if (limit != null) {
                    if ((limit.getQuantity() > q ||
                            limit.getQuantity() < q) &&
                            limit.getQuantity() > 0) {
                        limit.setQuantity(q);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The codes combine by addition: email 1, mobile 4, both 5. Email counts only when the
     * controller enables the email option. For example, email on, push off and the option disabled
     * gives 0.
     */
    public static int getPriceAlertNotificationMethodCode(Activity activity) {
        final int NOTIFICATION_STATE_DISABLED = 0;
        final int NOTIFICATION_STATE_EMAIL = 1;
        final int NOTIFICATION_STATE_MOBILE = 4;
        final int NOTIFICATION_STATE_BOTH = NOTIFICATION_STATE_EMAIL + NOTIFICATION_STATE_MOBILE;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        boolean emailPriceAlerts = settings.getBoolean("preference_price_alerts_email", false);
        boolean mobilePriceAlerts = settings.getBoolean("preference_price_alerts_push", false);

        if (Controller.getInstance().isEmailPriceAlertsOptionEnabled()) {
            if (emailPriceAlerts) {
                if (mobilePriceAlerts) return NOTIFICATION_STATE_BOTH;
                else return NOTIFICATION_STATE_EMAIL;
            } else {
                if (mobilePriceAlerts) return NOTIFICATION_STATE_MOBILE;
            }
        } else {
            if (mobilePriceAlerts) return NOTIFICATION_STATE_MOBILE;
        }
        return NOTIFICATION_STATE_DISABLED;
    }

    /**
     * Builds lines like "Buy >= 1.2345" followed by a second line with the triggered date. An
     * unknown direction adds nothing, an unknown criterion omits the operator, and the fill rate
     * is always appended.
     */
    private static String getPriceAlertInfo(PriceAlertDTO bean, Context context) {
        StringBuilder builder = new StringBuilder();
        String direction = "";
        if (bean == null) return "";
        if (bean.getDirection() == Common.DIRECTION_BUY_CODE) {
            direction = context.getResources().getString(R.string.buy);
        } else if (bean.getDirection() == Common.DIRECTION_SELL_CODE) {
            direction = context.getResources().getString(R.string.sell);
        }
        builder.append(direction);

        if (bean.getCriterion() == Common.CRITERION_AT_OR_ABOVE) {
            builder.append(" >= "); // $NON-NLS$
        } else if (bean.getCriterion() == Common.CRITERION_AT_OR_BELOW) {
            builder.append(" =< "); // $NON-NLS$
        }
        builder.append(bean.getFillRate());
        Date date = bean.getTriggeredDate();
        if (date != null) {
            builder.append('\n');
            builder.append(String.format(context.getResources().getString(R.string.alert_triggered_date),
                    Common.formatDateTime(date, context)));
        }

        return builder.toString();
    }

    /**
     * Only alerts in the Triggered state (ignoring case) show a dialog, and only when market info
     * for the alert's market can be found for the current account. The dialog cannot be closed by
     * touching outside; its OK button cancels it, and a ThemeLanguageAwareActivity stores it
     * through storeDialog.
     */
    public static void onPriceAlertUpdated(final Activity context, PriceAlertDTO bean) {
        if (bean == null) return;
        final String alertState = bean.getAlertState();
        if ("Triggered".equalsIgnoreCase(alertState)) { //$NON-NLS-1$
            int marketId = bean.getMarketId();
            String accId = Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId();
            ApiMarketInformationDTO dto = Controller.getInstance().getMarketInfo(marketId, accId);
            if (dto == null) return;
            String marketName = dto.getName();
            String alertInfo = getPriceAlertInfo(bean, context);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = context.getLayoutInflater();
            View layout = inflater.inflate(R.layout.section_alert_dialog_ok, null);
            builder.setView(layout);

            if (CheckableDialog.canTouchWindow(context)) {
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);

                TextView title = (TextView) layout.findViewById(com.dralevan.investforex.R.id.dialogTitle);
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(context.getResources().getString(R.string.alert_screen_title));
                if (!TextUtils.isEmpty(marketName)) {
                    titleBuilder.append('\n');
                    titleBuilder.append(marketName);
                }
                title.setText(titleBuilder.toString());
                TextView text = (TextView) layout.findViewById(com.dralevan.investforex.R.id.dialogMessage);
                text.setText(alertInfo);
                Button ok = (Button) layout.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });

                if (context instanceof ThemeLanguageAwareActivity) {
                    ((ThemeLanguageAwareActivity) context).storeDialog(alertDialog);
                }
                alertDialog.show();
            }
        }
    }

    public static void onOrderExecutedPushReceived(final ThemeLanguageAwareActivity context,
                                                   final String buttonClickAction, String msg,
                                                   final int orderId) {
        String title;
        String message;
        try {
            // The text before the first hyphen becomes the title and the rest becomes the message;
            // for example "Order filled-EUR/USD 1 lot" gives "Order filled" and "EUR/USD 1 lot".
            // Without a hyphen both are the whole text, and a null msg leaves both empty through
            // the catch.
            title = msg.split("-")[0];
            message = msg.substring(msg.indexOf("-") + 1);
        } catch (Exception e) {
            title = message = "";
        }

        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.section_alert_dialog_ok, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        CustomAlertDialogBuilder customBuilder =
                new CustomAlertDialogBuilder(context).setLayout(R.layout.section_alert_dialog_two_buttons).setTitle(
                        title).setMessage(message);

        // The action label is set only for the two known actions; any other value keeps the
        // layout's default text for that button.
        if (buttonClickAction.equalsIgnoreCase("actionShowPosition")) {
            customBuilder.setNegativeButtonText(R.string.push_notification_action_show_position);
        } else if (buttonClickAction.equalsIgnoreCase("actionTradeHistory")) {
            customBuilder.setNegativeButtonText(R.string.push_notification_trade_history);
        }

        // The action is wired as the negative button on the dialogButtonOk view, and the plain OK
        // that only closes the dialog goes on the dialogButtonCancel view.
        customBuilder.setNegativeButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("actionShowPosition".equalsIgnoreCase(buttonClickAction)) {
                    Intent i = new Intent(context, DealsListsActivity.class);
                    i.putExtra("afterTradeScreenFlag", true);
                    // The order id is passed so the deals screen can show the matching open
                    // position.
                    i.putExtra("extra_show_opened_position_for_id", orderId);
                    context.startActivity(i);
                } else if ("actionTradeHistory".equalsIgnoreCase(buttonClickAction)) {
                    Intent i = new Intent(context, TradeHistoryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            }
        }).setPositiveButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //NOP
            }
        }).setPositiveButtonText(R.string.ok).setCanceledOnTouchOutside(false).show();
    }

    /**
     * The go-to-signals action uses the negative button on the dialogButtonOk view and passes
     * actionSignal to SignalsActivity; OK only closes the dialog, and touching outside does not.
     */
    public static void onSignalPushReceived(final ThemeLanguageAwareActivity context, String msg) {
        new CustomAlertDialogBuilder(context).setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(context.getResources().getString(R.string.menu_signals)).setMessage(msg)
                .setNegativeButtonText(R.string.tour_signal_my_title)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, SignalsActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("actionName", "actionSignal");
                        context.startActivity(i);
                    }
                }).setPositiveButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //NOP
            }
        }).setPositiveButtonText(R.string.ok).setCanceledOnTouchOutside(false).show();
    }

    /**
     * Displays Dialog with specified message.
     *
     * @param message - resource id of message to display.
     */
    public static void showAlertsLimitReachedDialog(final ThemeLanguageAwareActivity context,
                                                    final boolean shouldFinishActivity, int message) {
        // Does nothing when the activity's window cannot take a dialog.
        if (!CheckableDialog.canTouchWindow(context)) return;

        // The builder is held in a local variable so the OK listener can reach the dialog it built.
        // Each call has its own builder, so each OK button cancels its own alerts-limit dialog.
        final TradeDialogBuilder builder = new TradeDialogBuilder(context).setLayout(R.layout.section_alert_dialog_two_buttons);
        // The go button opens the price alert list; OK cancels through the builder's dialog. With
        // shouldFinishActivity set, cancelling finishes the activity, and a dismiss listener added
        // after show does the same.
        builder.setDialogReason(1)
                .setMessage(message)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppAnalyzer.start(AppAnalyzer.KEY_ALERTS_LOAD);
                        Intent i = new Intent(context, PriceAlertListActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                        context.overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButtonText(R.string.alert_limit_reached_dialog_go)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        builder.getDialog().cancel();
                    }
                })
                .setPositiveButtonText(R.string.ok).setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (shouldFinishActivity)
                    context.finish();
            }
        })
                .show();
        if (shouldFinishActivity)
            builder.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    context.finish();
                }
            });
    }


    /**
     * An empty support phone number does nothing. A ThemeLanguageAwareActivity asks for
     * confirmation before dialing; any other context opens the dialer straight away.
     */
    public static void requestCustomerServiceDialing(final Context ctx) {
        final String phoneNumber = Controller.getInstance().getSupportPhone();
        if (TextUtils.isEmpty(phoneNumber)) return;

        if (ctx instanceof ThemeLanguageAwareActivity) {
            new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) ctx).setLayout(R.layout.section_alert_dialog_dial_confirm).setTitle(R.string.notification)
                    .setMessage(phoneNumber)
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialingActivity(ctx, phoneNumber);
                        }
                    })
                    .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //NOP
                        }
                    })
                    .show();
        } else {
            showDialingActivity(ctx, phoneNumber);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it needs no call permission;
     * a device without a dialer gets a message instead.
     */
    private static void showDialingActivity(Context ctx, String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber)); //$NON-NLS-1$
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            showNotification(R.string.sorry_the_call_cannot_be_completed, ctx);
        }
    }

    private static void showNotification(final int resId, final Context context) {
        showNotification(context.getString(resId), context);
    }

    /**
     * Uses an app-styled dialog when the context is a ThemeLanguageAwareActivity, since the
     * builder needs one, and a long Toast for any other context.
     */
    private static void showNotification(final String message, final Context context) {
        if (context instanceof ThemeLanguageAwareActivity) {
            new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)
                    .setLayout(R.layout.section_alert_dialog_ok).setMessage(message)
                    .setNeutralButtonText(R.string.ok).setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Resolves the themeAppearance attribute of the current theme, following references, and
     * returns it as text.
     */
    public static CharSequence getTheme(Context context) {
        TypedValue typedvalueattr = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.themeAppearance, typedvalueattr, true);
        return typedvalueattr.coerceToString();
    }

    /**
     * Each view gets its own Animation instance and its own BlisterAnimationListener, so each
     * listener is called only for its own view's run.
     */
    public static void startBlisterAnimation(Activity mActivity, View blisterSell, View blisterBuy) {
        final Animation outGrow = AnimationUtils.loadAnimation(mActivity, R.anim.trade_alpha);
        BlisterAnimationListener outGrowListener = new BlisterAnimationListener(blisterSell);
        outGrow.setAnimationListener(outGrowListener);
        final Animation outGrow2 = AnimationUtils.loadAnimation(mActivity, R.anim.trade_alpha);
        BlisterAnimationListener outGrowListener2 = new BlisterAnimationListener(blisterBuy);
        outGrow2.setAnimationListener(outGrowListener2);

        blisterSell.startAnimation(outGrow);
        blisterBuy.startAnimation(outGrow2);
    }

    /**
     * Only the background alpha changes, so both views stay in the layout and keep their size.
     */
    public static void hideBlisterViews(View blisterSell, View blisterBuy) {
        blisterSell.getBackground().setAlpha(0);
        blisterBuy.getBackground().setAlpha(0);
    }

    /**
     * Returns false when no activity matches, after showing the exception's message: a dialog for
     * a ThemeLanguageAwareActivity, a short Toast otherwise.
     */
    public static boolean startActivityIfAllow(Context context, Intent intent) {
        boolean started = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            started = false;
            String message = e.getMessage();
            if (context instanceof ThemeLanguageAwareActivity) {
                new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)
                        .setLayout(R.layout.section_alert_dialog_ok).setTitle(null).setMessage(message)
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        })
                        .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
        return started;
    }

    public static void showLoginPrompt(ThemeLanguageAwareActivity context) {
        showLoginPrompt(context, R.string.login_prompt_trading_activity);
    }

    /**
     * The login button starts the login screen for a result; cancel only closes the prompt.
     */
    public static void showLoginPrompt(final ThemeLanguageAwareActivity context, int message) {
        new CustomAlertDialogBuilder(context)
                .setLayout(R.layout.section_alert_dialog_two_buttons).setMessage(message)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CityIndexActivity.startForResult(context);
                    }
                }).setPositiveButtonText(R.string.login)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no action
                    }
                }).show();
    }

    public static void openPrimaryLoginActivity(Context context) {
        Intent intent = new Intent(context, CityIndexActivity.class);
        // The network is released before the login screen starts, and CLEAR_TOP removes screens
        // above an existing login instance.
        Controller.getInstance().releaseNetwork();

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The colours come from the theme's Background and TextColor styleables, with transparent and
     * white as defaults. Any exception is swallowed, and the snackbar keeps whatever style was
     * already applied.
     */
    public static void applySnackbarStyle(Context ctx, Snackbar snackbar) {
        try {
            int[] attributesBackgroundColor = R.styleable.Background;
            TypedArray args = ctx.obtainStyledAttributes(attributesBackgroundColor);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(args.getColor(2, Color.TRANSPARENT));
            TextView snackText = (TextView) sbView.findViewById(R.id.snackbar_text);
            args.recycle();

            int[] attributesTextColor = R.styleable.TextColor;
            args = ctx.obtainStyledAttributes(attributesTextColor);
            snackbar.setActionTextColor(args.getColor(0, Color.WHITE));
            snackText.setTextColor(args.getColor(1, Color.WHITE));
            args.recycle();
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the Signals T&Cs popup. You can "Agree" or "Disagree" to Signals T&Cs.
     * You'll be able to use Signals only if you "Agree" to T&Cs
     */
    public static void showDialogSignalsTC(final Activity activity) {
        String title;
        String subHeading;
        String paragraph1;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.section_dialog_terms_and_conditions, null);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        TextView titleTv = (TextView) layout.findViewById(com.dralevan.investforex.R.id.dialogTitle);
        TextView subHeadingTv = (TextView) layout.findViewById(R.id.dialogSubheading);
        TextView textTv1 = (TextView) layout.findViewById(R.id.dialogParagraph1);
        TextView textTv2 = (TextView) layout.findViewById(R.id.dialogParagraph2);

        // en-US users get a separate bundled title string.
        int titleRes = isEnglishUsUser() ? R.string.signals_terms_title_us : R.string.signals_terms_title;

        TermAndConditionDialogKVP kvp = SignalsHelper.INSTANCE.getTerms();
        title = "";
        subHeading = "";
        paragraph1 = "";
        // Server-supplied terms win field by field; a null or empty field falls back to the
        // bundled strings below.
        if (kvp != null) {
            if (kvp.getTitle() != null && !kvp.getTitle().isEmpty())
                title = kvp.getTitle();
            if (kvp.getSubheading() != null && !kvp.getSubheading().isEmpty())
                subHeading = kvp.getSubheading();
            if (kvp.getText() != null && !kvp.getText().isEmpty())
                paragraph1 = kvp.getText();
        }

        // Server-provided texts take precedence over the bundled strings
        if (!title.isEmpty()) {
            titleTv.setText(MarketHelper.INSTANCE.fromHtml(title));
        } else {
            titleTv.setText(titleRes);
        }

        if (!subHeading.isEmpty()) {
            subHeadingTv.setText(MarketHelper.INSTANCE.fromHtml(subHeading));
        } else {
            subHeadingTv.setText(R.string.signals_terms_subheading);
        }

        // Server text replaces both bundled paragraphs, so the second paragraph view is cleared.
        if (!paragraph1.isEmpty()) {
            textTv1.setText(MarketHelper.INSTANCE.fromHtml(paragraph1));
            textTv2.setText(null);
        } else {
            textTv1.setText(R.string.signals_terms_paragraph1);
            textTv2.setText(R.string.signals_terms_paragraph2);
        }

        Button btnOk = (Button) layout.findViewById(com.dralevan.investforex.R.id.dialogButtonAgree);
        Button btnCancel = (Button) layout.findViewById(com.dralevan.investforex.R.id.dialogButtonDisagree);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Disagreeing only closes the dialog, except on ExplanatorySignalsActivity, which
                // is finished too.
                if (activity instanceof ExplanatorySignalsActivity)
                    activity.finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Agreement is stored in two places: ClientPreferencesHelper and the default
                // preference that isSignalsTCAgreed reads.
                ClientPreferencesHelper.INSTANCE.saveSignalTCPreferences("Signals_TCs", "True");

                // Uses the same rule as the routing tail: a web view screen other than the account
                // application is finished before signals opens.
                if (!(activity instanceof ApplyForAccountActivity) && activity instanceof WebViewActivity) {
                    activity.finish();
                }
                activity.startActivity(new Intent(activity, SignalsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                preferences.edit().putBoolean("preference_signals_terms_and_conditions", true).apply();
            }
        });
        dialog.show();
    }

    /**
     * The country comes from the default locale and the language from the application locale; a US
     * device with the app in Spanish gives false.
     */
    public static boolean isEnglishUsUser() {
        TradingApplication app = Controller.getInstance().getApplication();
        return app.getDefaultLocale().getCountry().equalsIgnoreCase("us")
                && app.getApplicationLocale().getLanguage().equalsIgnoreCase("en");
    }

    /**
     * Defaults to false, so signals count as not agreed until the agree button stores true.
     */
    public static boolean isSignalsTCAgreed(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getBoolean("preference_signals_terms_and_conditions", false);
    }

    /**
     * Shows each account as a radio button row; tapping a row dismisses the dialog and asks the
     * Controller to switch to that account.
     */
    private static class AccountAdapter extends ArrayAdapter<ApiTradingAccountDTO> {

        private final Dialog dialog;
        private final int mBackgroundResource;

        public AccountAdapter(Dialog dialog, Context context, List<ApiTradingAccountDTO> objects) {
            super(context, R.layout.menu_item_radio_button, objects);
            this.dialog = dialog;

            TypedValue v = new TypedValue();
            // The theme's list choice background is resolved once here and applied to every row in
            // Holder.
            context.getTheme().resolveAttribute(android.R.attr.listChoiceBackgroundIndicator, v, true);
            mBackgroundResource = v.resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            Holder holder;
            // New rows get a Holder stored in the view tag; recycled rows read it back from there.
            if (convertView == null) {
                result = View.inflate(getContext(), R.layout.menu_item_radio_button, null);
                holder = new Holder(result);
            } else {
                result = convertView;
                holder = (Holder) result.getTag();
            }
            final ApiTradingAccountDTO dto = getItem(position);
            holder.apply(dto);

            // A new listener is set each time the row is bound, so a recycled row switches to the
            // account it now shows.
            result.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Controller.getInstance().switchToAccount(dto);
                }
            });
            return result;
        }

        class Holder {

            final RadioButton Radio;

            Holder(View view) {
                Radio = (RadioButton) view.findViewById(R.id.radio_button);

                view.setBackgroundResource(mBackgroundResource);
                view.setTag(this);
            }

            /**
             * The check mark compares the session's current account display name with the code,
             * ignoring case; sort in this class matches on getUsername instead.
             */
            void apply(final ApiTradingAccountDTO dto) {
                String userAccCode = Controller.getInstance().getApplication().getSessionSettings()
                        .getCurrentAccountDisplayName();
                boolean isUserAccount =
                        !TextUtils.isEmpty(userAccCode) && userAccCode.equalsIgnoreCase(dto.getTradingAccountCode());
                Radio.setChecked(isUserAccount);
                Radio.setText(dto.getTradingAccountCode());
            }
        }
    }
}
