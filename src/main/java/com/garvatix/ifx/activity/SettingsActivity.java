/*
 * Builds the settings screen from a preferences XML resource and shows or removes entries
 * according to the build's debuggable flag, prelogin mode, Controller feature flags and the
 * WhiteLabel theme attributes. One dispatch method, onPreferenceChange, handles every registered
 * preference: most branches update the summary and push the value to the Controller, Log, the
 * application or SharedPreferences, and report analytics. Alert toggles and SSO auto-resume are
 * asynchronous. Their requests go out through the Controller, and the answers come back through
 * the listener callbacks, which are registered in onResume and cleared in onPause. Fields keep the
 * last confirmed alert states and a re-entered SSO password so that failures can roll back or
 * re-prompt.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ChangePasswordListener;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;

import java.util.Arrays;

/**
 * Settings activity that listens to its own preferences and receives the Controller's
 * client-preference and change-password results. Alert checkboxes are changed optimistically and
 * reverted from the actual* fields when the server rejects or fails. The SSO password flow loops
 * between the re-enter dialog and the change-password callbacks until the password is confirmed or
 * the dialog is cancelled.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, SaveClientPreferenceListener, ChangePasswordListener {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread; it is handed out
     * through getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last alert states the server has accepted (or the initial checkbox states);
     * restoreActualRiskWarning resets the checkboxes to these after a failed save. They stay false
     * when the matching preference is removed in preparePriceAlertsSettings.
     */
    private boolean actualAlertsEmailSettings;
    private boolean actualAlertsPushSettings;
    private boolean actualOrderAlertsPushSettings;

    /**
     * The three custom-server URL editors, kept as fields because the custom-servers toggle
     * enables them and rewrites their summaries; they are only assigned in debuggable builds.
     */
    private EditTextPreference ciapiUrl;
    private EditTextPreference streamingUrl;
    private EditTextPreference gcmRegisterUrl;
    /**
     * Spinner shown while an alert save or SSO password check is in flight; every callback path
     * dismisses it.
     */
    private CheckableProgressDialog progressDialog;
    /**
     * Set while the density-scale restart warning is on screen, so repeated changes don't stack
     * more dialogs.
     */
    private boolean isDensityAlertDisplayed;

    /**
     * Runs once per creation. It inflates the preferences, then registers listeners, fills
     * summaries and removes preferences that don't apply, category by category; empty categories
     * are removed afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new CheckableProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getText(R.string.please_wait));
        progressDialog.setCancelable(true);

        // Must come before any findPreference call, since every lookup below reads this hierarchy.
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen root = (PreferenceScreen) findPreference("preference_root");

        // Debug-only preferences are wired only when the app is debuggable. Otherwise the whole
        // development category is removed, and its preferences are never looked up.
        boolean isDebugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebugBuild) {
            Preference whiteLabelPreference = findPreference("preference_white_label");
            whiteLabelPreference.setOnPreferenceChangeListener(this);
            // The summary shows the stored value, or the default white-label resource string when
            // nothing is stored yet.
            whiteLabelPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString("preference_white_label", getResources().getString(R.string.whitelabel)));

            Preference languagePreference = findPreference("preference_language");
            languagePreference.setOnPreferenceChangeListener(this);
            languagePreference.setSummary(getLanguageName(getPreferenceScreen().getSharedPreferences().getString("preference_language", getResources().getString(R.string.default_locale))));

            ListPreference densityScalePreference = (ListPreference) findPreference("preference_density_scale");
            densityScalePreference.setOnPreferenceChangeListener(this);
            // getEntry is the label of the current value, so a stored entry label of "120" shows
            // as "120%".
            densityScalePreference.setSummary(densityScalePreference.getEntry() + "%");

            CheckBoxPreference analyzePerformancePreference = (CheckBoxPreference) findPreference("preference_analyze_performance");
            analyzePerformancePreference.setOnPreferenceChangeListener(this);

            Preference logStreamingPreference = findPreference("preference_log_streaming");
            logStreamingPreference.setOnPreferenceChangeListener(this);

            Preference logHttpPreference = findPreference("preference_log_http");
            logHttpPreference.setOnPreferenceChangeListener(this);

            Preference logChartPreference = findPreference("preference_log_chart");
            logChartPreference.setOnPreferenceChangeListener(this);

            Preference logControllerPreference = findPreference("preference_log_controller");
            logControllerPreference.setOnPreferenceChangeListener(this);

            Preference logPingPreference = findPreference("preference_log_ping");
            logPingPreference.setOnPreferenceChangeListener(this);

            CheckBoxPreference enableCustomServersPreference = (CheckBoxPreference) findPreference("preference_enable_custom_servers");
            enableCustomServersPreference.setOnPreferenceChangeListener(this);
            ciapiUrl = (EditTextPreference) findPreference("preference_ciapi_url");
            ciapiUrl.setOnPreferenceChangeListener(this);
            // The URL editors start enabled only when custom servers are already switched on;
            // onPreferenceChange toggles them afterwards.
            ciapiUrl.setEnabled(enableCustomServersPreference.isChecked());
            ciapiUrl.setSummary(ciapiUrl.getText());
            streamingUrl = (EditTextPreference) findPreference("preference_streaming_url");
            streamingUrl.setOnPreferenceChangeListener(this);
            streamingUrl.setEnabled(enableCustomServersPreference.isChecked());
            streamingUrl.setSummary(streamingUrl.getText());
            gcmRegisterUrl = (EditTextPreference) findPreference("preference_gcm_backend_url");
            gcmRegisterUrl.setOnPreferenceChangeListener(this);
            gcmRegisterUrl.setEnabled(enableCustomServersPreference.isChecked());
            gcmRegisterUrl.setSummary(gcmRegisterUrl.getText());

            // Builds a three-step version picker around the current version so minimal and latest
            // versions can be set one step below or above it. currentVersion must parse as an int,
            // or Integer.valueOf throws and creation fails.
            CommonController.UpdateInfo info = Controller.getInstance().getUpdateInfo();
            String currentVersion = info.getCurrentVersion();
            String versionString = info.getCurrentVersionString();
            String prev = "";
            // prev joins every dot-separated part except the last, so "3.1.42" gives "3.1"; a
            // version with no dot gives an empty prev.
            String[] prefixes = versionString.split("\\.");
            for (int i = 0; i < prefixes.length - 1; i++) {
                prev += (i == 0 ? "" : ".") + prefixes[i];
            }
            // With currentVersion "42", the stored values are "41", "42" and "43".
            String[] values = new String[]{String.valueOf(Integer.valueOf(currentVersion).intValue() - 1), currentVersion, String
                    .valueOf(Integer.valueOf(currentVersion).intValue() + 1)};
            String[] entries = new String[]{prev + String.valueOf(Integer.valueOf(currentVersion).intValue() - 1), versionString, prev + String
                    .valueOf(Integer.valueOf(currentVersion).intValue() + 1)};
            // These stored strings are only fallbacks: getValueOrDefault keeps the list's own
            // value when it is already set.
            String latestVersionValue = getPreferenceScreen().getSharedPreferences().getString("key_latest_version", currentVersion);
            String minimalVersionValue = getPreferenceScreen().getSharedPreferences().getString("key_minimal_version", currentVersion);

            ListPreference minimalVersionPreference = (ListPreference) findPreference("key_minimal_version");
            minimalVersionPreference.setEntryValues(values);
            minimalVersionPreference.setEntries(entries);
            // setEntryValues comes before setValue so the value is chosen from the new list.
            minimalVersionPreference.setValue(getValueOrDefault(minimalVersionPreference, minimalVersionValue));
            minimalVersionPreference.setSummary(minimalVersionPreference.getValue());
            minimalVersionPreference.setOnPreferenceChangeListener(this);

            ListPreference latestVersionPreference = (ListPreference) findPreference("key_latest_version");
            latestVersionPreference.setEntryValues(values);
            latestVersionPreference.setEntries(entries);
            latestVersionPreference.setValue(getValueOrDefault(latestVersionPreference, latestVersionValue));
            latestVersionPreference.setSummary(latestVersionPreference.getValue());
            latestVersionPreference.setOnPreferenceChangeListener(this);

            EditTextPreference preLoginUserNamePreference = (EditTextPreference) findPreference("preference_prelogin_user_name");
            preLoginUserNamePreference.setSummary(preLoginUserNamePreference.getText());
            preLoginUserNamePreference.setOnPreferenceChangeListener(this);
            EditTextPreference preLoginUserPasswordPreference = (EditTextPreference) findPreference("preference_prelogin_user_password");
            preLoginUserPasswordPreference.setSummary(preLoginUserPasswordPreference.getText());
            preLoginUserPasswordPreference.setOnPreferenceChangeListener(this);

            Preference keyValuePairChenge = findPreference("kvp_manual_change");
            // Returning false leaves any further click handling to the framework after the
            // developer key/value screen is started.
            keyValuePairChenge.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent kvpChangeDeveloperPreferenceIntent = new Intent(SettingsActivity.this,
                            KVPChangeDeveloperPreferenceActivity.class);
                    startActivity(kvpChangeDeveloperPreferenceIntent);
                    return false;
                }
            });

        } else {
            // The development category goes away as a whole, so none of its preferences can be
            // reached in release builds.
            root.removePreference(findPreference("preference_development_settings"));

            // Release builds hide the first inactivity timeout option
            ListPreference inactivityTimeoutPreference = (ListPreference) findPreference("preference_inactivity_timeout");
            // Entry values and entries are trimmed the same way so their indices stay aligned.
            // With values [a, b, c], release shows [b, c]. Both arrays must be non-empty, or
            // subList(1, 0) throws.
            CharSequence[] original = inactivityTimeoutPreference.getEntryValues();
            inactivityTimeoutPreference.setEntryValues(Arrays.asList(original).subList(1, original.length).toArray(new CharSequence[]{}));

            original = inactivityTimeoutPreference.getEntries();
            inactivityTimeoutPreference.setEntries(Arrays.asList(original).subList(1, original.length).toArray(new CharSequence[]{}));
        }

        // The account category collects change-password, update-details and mobile-contact; it is
        // removed below once its first two entries have been removed.
        PreferenceCategory accountSettings = (PreferenceCategory) root.findPreference("preference_account_settings");
        Preference changePassword = findPreference("preference_change_password");
        // Prelogin sessions have no account whose password can be changed, so the entry is removed
        // instead of wired.
        if (Controller.getInstance().isPreloginMode()) {
            accountSettings.removePreference(changePassword);
        } else {
            changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LocalyticsUtils.tagPageViewedEvent("Change Password");
                    // The page-view and user event are sent before the change-password screen
                    // opens, tagged with the legal party reference.
                    TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Change Password", Controller.getInstance().getLegalPartyUniqueReference());

                    Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
                    SettingsActivity.this.startActivity(intent);

                    return true;
                }
            });
        }

        Preference updateDetails = findPreference("preference_update_details");
        // Update Details is offered only when the Controller has an account page link, the session
        // is not prelogin, and personal details are allowed; if any check fails, the entry is
        // removed.
        if (!TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink())
                && !Controller.getInstance().isPreloginMode()
                && Controller.getInstance().showPersonalDetails()) {
            updateDetails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LocalyticsUtils.tagPageViewedEvent("Update Details");
                    TrackingUtils.sendUserEvent("Trading Platform", "My Account", "Update Details", Controller.getInstance().getLegalPartyUniqueReference());
                    SettingsActivity.this.startActivity(HTMLAccountPageActivity.makeIntent(SettingsActivity.this, "personal_details"));
                    AppAnalyzer.start(AppAnalyzer.KEY_UPDATE_DETAILS);
                    return true;
                }
            });
        } else {
            accountSettings.removePreference(updateDetails);
        }

        // A category with no children would show as a bare header, so it is dropped.
        if (accountSettings.getPreferenceCount() == 0) {
            root.removePreference(accountSettings);
        }

        Preference initialScreenPreference = findPreference("preference_initial_screen");
        initialScreenPreference.setOnPreferenceChangeListener(this);
        initialScreenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                LocalyticsUtils.tagPageViewedEvent("Initial Screen");
                return true;
            }
        });
        // A missing stored value (null) makes getInitialScreenName fall back to the default
        // screen, and that fallback also writes the default into the list.
        initialScreenPreference.setSummary(getInitialScreenName(getPreferenceScreen().getSharedPreferences().getString("preference_initial_screen", null)));

        // Runs here so the time-zone preference is wired before the inactivity timeout below.
        prepareDefaultSettings();

        Preference inactivityTimeoutPreference = findPreference("preference_inactivity_timeout");
        inactivityTimeoutPreference.setOnPreferenceChangeListener(this);
        inactivityTimeoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                LocalyticsUtils.tagPageViewedEvent("Inactivity Timeout");
                return true;
            }
        });
        // A null or unknown stored timeout gives an empty summary, because
        // getInactivityTimeoutName has no fallback.
        inactivityTimeoutPreference.setSummary(getInactivityTimeoutName(getPreferenceScreen().getSharedPreferences().getString("preference_inactivity_timeout", null)));

        Preference mobileContact = findPreference("preference_mobile_contact");

        // With no contact URL the entry is removed; otherwise the click fills the URL template
        // before opening the web view.
        if (TextUtils.isEmpty(Controller.getInstance().contactURL)) {
            accountSettings.removePreference(mobileContact);
        } else {
            mobileContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getBaseContext(), WebViewActivity.class);

                    // Prefers the current trading account and falls back to the default account;
                    // if both are missing, {2} becomes empty.
                    String traderCode = Controller.getInstance().getCurrentTradingAccountCode();
                    if (TextUtils.isEmpty(traderCode)) {
                        ApiTradingAccountDTO defaultTradingAccount = Controller.getInstance().getDefaultTradingAccout();
                        if (defaultTradingAccount != null) {
                            traderCode = defaultTradingAccount.getTradingAccountCode();
                        }
                    }

                    // Placeholders are replaced in order: {0} with the session id, {1} with the
                    // client user name, {2} with the trader code. For example,
                    // "…?s={0}&u={1}&t={2}" with session S, user U and code T gives
                    // "…?s=S&u=U&t=T".
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", Controller.getInstance().contactURL
                            .replace("{0}", Controller.getInstance().getSessionId())
                            .replace("{1}", Controller.getInstance().getClientAccountUserName())
                            .replace("{2}", traderCode != null ? traderCode : ""));
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.SHOW_BACK_BUTTON", true);
                    startActivity(intent);
                    LocalyticsUtils.tagPageViewedEvent("Contact Preferences");
                    return false;
                }
            });
        }

        // Auto-resume needs the change listener because turning it on may first require an SSO
        // password check.
        Preference autoResumeLoginPreference = findPreference("preference_auto_resume_login");
        autoResumeLoginPreference.setOnPreferenceChangeListener(this);

        // Reads the theme's WhiteLabel attributes; the array must be recycled, which happens after
        // both branches.
        TypedArray a = obtainStyledAttributes(R.styleable.WhiteLabel);

        // When either of these two attributes is empty, the colour scheme choice is removed, along
        // with its category if that leaves it empty.
        if (TextUtils.isEmpty(a.getString(1)) || TextUtils.isEmpty(a.getString(11))) {
            ListPreference colourSchemePreference = (ListPreference) findPreference("preference_colour_scheme");
            PreferenceCategory displaySettings = (PreferenceCategory) root.findPreference("preference_display_settings");
            displaySettings.removePreference(colourSchemePreference);
            if (displaySettings.getPreferenceCount() == 0) {
                root.removePreference(displaySettings);
            }
        } else {
            ListPreference colourSchemePreference = (ListPreference) findPreference("preference_colour_scheme");
            colourSchemePreference.setOnPreferenceChangeListener(this);
            // The entry labels come from the array resource at attribute 28, the same one
            // getColourSchemeName reads, so summaries match the list.
            colourSchemePreference.setEntries(a.getResourceId(28, 0));
            colourSchemePreference.setSummary(getColourSchemeName(getPreferenceScreen().getSharedPreferences().getString("preference_colour_scheme",
                    "default")));
        }
        a.recycle();

        PreferenceCategory loginSettings = (PreferenceCategory) root.findPreference("preference_login_settings");

        Preference twoFactorAuthentication = findPreference("preference_two_factor_authentication");
        final Controller controller = Controller.getInstance();
        // Two-factor settings appear only outside prelogin, when the trading account has 2FA
        // enabled and a settings URL exists.
        if (controller.isPreloginMode() || !controller.is2FAEnabledForTradingAccount() || TextUtils.isEmpty(controller.get2FASettingsURL())) {
            loginSettings.removePreference(twoFactorAuthentication);
        } else {
            twoFactorAuthentication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    // The URL is built at click time, so it carries the session id that is current
                    // when the user taps.
                    String url = controller.get2FASettingsURL()
                            .replace("{0}", controller.getSessionId())
                            .replace("{1}", controller.getClientAccountUserName());
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.TITLE", getString(R.string.two_factor_authentication));
                    intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
                    SettingsActivity.this.startActivity(intent);
                    return true;
                }
            });
        }

        // Alert preferences are prepared last; this may remove the alert categories from root
        // entirely.
        preparePriceAlertsSettings(root);

        LocalyticsUtils.tagPageViewedEvent("Settings");
    }

    /**
     * Pauses the app's inactivity timer while settings are open and registers this activity for
     * the results of client-preference saves and password changes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TradingApplication application = (TradingApplication) getApplication();
        application.stopInactivityTimer();

        // The registrations here are matched by the null registrations in onPause, so callbacks
        // only arrive while the activity is in the foreground.
        Controller.getInstance().setClientPreferenceListener(this);
        Controller.getInstance().setChangePasswordListener(this);

        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity resume");
    }

    /**
     * Dispatches on the preference key. Returning true lets the framework persist newValue and
     * update the widget; returning false rejects the change. Keys not listed here return false.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref.getKey().equals("preference_density_scale")) {
            ListPreference densityListPreference = (ListPreference) pref;
            // newValue comes from this list's own entry values, so findIndexOfValue finds its
            // label; "150" with label "150" shows "150%".
            pref.setSummary(densityListPreference.getEntries()[densityListPreference.findIndexOfValue((String) newValue)] + "%");

            TradingApplication application = (TradingApplication) getApplication();
            // The new scale is applied to the application at once, but the warning says a restart
            // is needed for it to take full effect.
            application.setDensityScale(Float.valueOf((String) newValue));

            // If the warning is already showing, the value is still accepted, but no second dialog
            // opens.
            if (isDensityAlertDisplayed) {
                return true;
            }

            isDensityAlertDisplayed = true;

            new AlertDialog.Builder(this)
                    .setTitle("Warning!")
                    .setMessage("It is developers setting, application has to be restarted to apply the changes correctly!")
                    .setPositiveButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isDensityAlertDisplayed = false;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Restart now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // restart the application.

                            Intent i = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());

                            // NEW_TASK is needed because the launch intent starts from the
                            // application context, not from an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            getApplication().startActivity(i);
                        }
                    }).show();

            return true;
        } else if (pref.getKey().equals("preference_prelogin_user_name") || pref.getKey().equals("preference_prelogin_user_password")) {

            pref.setSummary((String) newValue);

            return true;
        } else if (pref.getKey().equals("preference_default_chat_time_period")) {
            // A new default period invalidates per-chart period choices, so the "charts" store and
            // the helper's cache are cleared first.
            SharedPreferences preferences = getSharedPreferences("charts", Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
            MiniChartPeriodHelper.getInstance().clear();

            // The value is written explicitly before returning true, so it is stored even before
            // the framework persists it.
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("preference_default_chat_time_period", newValue.toString()).apply();

            // newValue is an index into the chart period entries; "2" gives the third label.
            CharSequence chartPeriod = getChartPeriod(newValue.toString());
            pref.setSummary(chartPeriod);

            LocalyticsUtils.tagMiniChartTimeFrameEvent(chartPeriod.toString());

            return true;
        } else if (pref.getKey().equals("preference_analyze_performance")) {
            AppAnalyzer.setEnable((Boolean) newValue);
            return true;
        } else if (pref.getKey().equals("preference_initial_screen")) {
            CharSequence initialScreenName = getInitialScreenName((String) newValue);
            pref.setSummary(initialScreenName);

            LocalyticsUtils.tagInitialScreenEvent(initialScreenName.toString());
            return true;
        } else if (pref.getKey().equals("preference_time_zone")) {
            LocalyticsUtils.tagTimeZoneUsedEvent((String) newValue);
            // The analytics event is sent first; the summary update is delegated and always
            // accepts.
            return onTimeZonePreferenceChange(pref, newValue);
        } else if (pref.getKey().equals("preference_inactivity_timeout")) {
            CharSequence inactivityTimeoutName = getInactivityTimeoutName((String) newValue);
            pref.setSummary(inactivityTimeoutName);

            LocalyticsUtils.tagInactivityTimeoutEvent(inactivityTimeoutName.toString());
            return true;
        } else if (pref.getKey().equals("preference_white_label")) {
            pref.setSummary((String) newValue);
            Common.setApplicationTheme(this, (String) newValue);

            return true;
        } else if (pref.getKey().equals("preference_language")) {
            String localeCode = (String) newValue;
            Common.setApplicationLocale(this, localeCode);
            pref.setSummary(getLanguageName(localeCode));

            return true;
        } else if (pref.getKey().equals("preference_auto_resume_login")) {
            boolean enableAutoResume = (boolean) newValue;
            // Turning auto-resume off, or turning it on for users who don't need an SSO check, is
            // accepted at once. Otherwise the change is rejected here, and
            // reenterSSOPasswordSuccessful checks the box later, after the password has been
            // verified.
            if (!enableAutoResume || !shouldShowSSOReenterPasswordDialog()) {
                LocalyticsUtils.tagAutoResumeLoginEvent(enableAutoResume);
                return true;
            } else {
                handleSSOReenterPasswordDialog();
                return false;
            }
        } else if (pref.getKey().equals("preference_log_streaming")) {
            Log.setLogStreaming((Boolean) newValue);

            return true;
        } else if (pref.getKey().equals("preference_log_http")) {
            Log.setLogHttp((Boolean) newValue);

            return true;
        } else if (pref.getKey().equals("preference_log_chart")) {
            Log.setLogChart((Boolean) newValue);

            return true;
        } else if (pref.getKey().equals("preference_log_controller")) {
            Log.setLogController((Boolean) newValue);

            return true;
        } else if (pref.getKey().equals("preference_log_ping")) {
            Log.setLogPing((Boolean) newValue);

            return true;
        } else if (pref.getKey().equals("preference_enable_custom_servers")) {
            // Each toggle stores a full connection and hands it to the Controller: the custom URLs
            // when enabling, the Controller's current connection when disabling.
            boolean enable = (Boolean) newValue;
            ciapiUrl.setEnabled(enable);
            streamingUrl.setEnabled(enable);
            gcmRegisterUrl.setEnabled(enable);

            ConnectionManager.Connection connection;
            if (enable) {
                connection = ConnectionManager.createCustomConnection(ciapiUrl.getText(),
                        streamingUrl.getText(), gcmRegisterUrl.getText());
                // Summaries are taken from the built connection rather than the raw fields, so
                // they show the URLs actually in use.
                ciapiUrl.setSummary(connection.getTradingUrl());
                streamingUrl.setSummary(connection.getStreamingUrl());
                gcmRegisterUrl.setSummary(connection.getGCMRegisterUrl());
            } else {
                connection = Controller.getInstance().getConnection();
            }

            storeServerConnection(connection);
            return true;
        } else if (pref.getKey().equals("preference_ciapi_url")) {
            // commit is synchronous, so the new trading URL is on disk before the Controller's
            // connection is rebuilt below.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("preference_tradingAPI", (String) newValue);
            editor.commit();
            ciapiUrl.setSummary((String) newValue);

            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            // Only the trading URL changes; streaming and push-registration URLs are copied from
            // the current connection.
            controller.setConnection(ConnectionManager.createCustomConnection((String) newValue, connection.getStreamingUrl(),
                    connection.getGCMRegisterUrl()));
            return true;
        } else if (pref.getKey().equals("preference_streaming_url")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("preference_streamingAPI", (String) newValue);
            editor.commit();
            streamingUrl.setSummary((String) newValue);

            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            // Same rebuild as above, but with only the streaming URL replaced.
            controller.setConnection(ConnectionManager.createCustomConnection(connection.getTradingUrl(), (String) newValue,
                    connection.getGCMRegisterUrl()));
            return true;
        } else if (pref.getKey().equals("preference_gcm_backend_url")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("preference_GCMRegister", (String) newValue);
            editor.commit();
            gcmRegisterUrl.setSummary((String) newValue);

            Controller controller = Controller.getInstance();
            ConnectionManager.Connection connection = controller.getConnection();
            // Same rebuild again, with only the push-registration URL replaced.
            controller.setConnection(ConnectionManager.createCustomConnection(connection.getTradingUrl(),
                    connection.getStreamingUrl(), (String) newValue));
            return true;
        } else if (pref.getKey().equals("key_minimal_version")) {
            // The version lists show the raw value, not the entry label, as their summary.
            pref.setSummary((String) newValue);

            return true;
        } else if (pref.getKey().equals("key_latest_version")) {
            pref.setSummary((String) newValue);

            return true;
        } else if (pref.getKey().equals("preference_colour_scheme")) {
            pref.setSummary(getColourSchemeName((String) newValue));

            return true;
        } else if (pref.getKey().equals("preference_price_alerts_email")) {
            // The analytics event is sent before the save; the save decides whether the checkbox
            // change is accepted.
            LocalyticsUtils.tagEmailPriceAlertEvent(((Boolean) newValue));

            return onAlertsEmailSettingsPreferenceChange(newValue);
        } else if (pref.getKey().equals("preference_price_alerts_push")) {
            LocalyticsUtils.tagPriceAlertsEvent((Boolean) newValue);

            // The price and order push toggles share one handler, which picks the server key from
            // pref's key.
            return onAlertsPushSettingsPreferenceChange(pref, newValue);
        } else if (pref.getKey().equals("preference_order_alerts_push")) {
            LocalyticsUtils.tagOrdersExecutedEvent((Boolean) newValue);

            return onAlertsPushSettingsPreferenceChange(pref, newValue);
        }
        return false;
    }

    /**
     * Maps a stored screen value to its label by matching index in two parallel arrays. An unknown
     * or null value falls back to the default screen, which is also written into the list; if even
     * that isn't found, it returns "".
     */
    private CharSequence getInitialScreenName(String value) {
        CharSequence[] initialScreens = getResources().getTextArray(R.array.initial_screens);
        CharSequence[] initialScreensValues = getResources().getTextArray(R.array.initial_screen_values);

        for (int i = 0; i < initialScreensValues.length; i++) {
            if (initialScreensValues[i].equals(value)) {
                return initialScreens[i];
            }
        }

        value = getDefaultInitialScreenValue();

        for (int i = 0; i < initialScreensValues.length; i++) {
            if (initialScreensValues[i].equals(value)) {
                return initialScreens[i];
            }
        }

        return "";
    }

    /**
     * Any parse or index failure, such as "x" or an index past the array's end, is logged and
     * gives an empty label.
     */
    private CharSequence getChartPeriod(String value) {
        try {
            return getResources().getStringArray(R.array.chart_history_period_entries)[Integer.valueOf(value)];
        } catch (Exception e) {
            Log.e(TAG, String.format("Can't parse idex of chart period value, due reason: %s", e.getMessage()));
            return "";
        }
    }

    /**
     * Besides returning the default, this sets it as the list's value, so the stored preference
     * changes too.
     */
    private String getDefaultInitialScreenValue() {
        String initialScreenValue = getResources().getString(R.string.default_initial_screen);
        ListPreference initialScreenPreference = (ListPreference) findPreference("preference_initial_screen");
        initialScreenPreference.setValue(initialScreenValue);
        return initialScreenValue;
    }

    /**
     * Parallel-array lookup; null or unknown values give "".
     */
    private CharSequence getTimeZone(String value) {

        CharSequence[] timeZone = getResources().getTextArray(R.array.time_zone);
        CharSequence[] timeZoneValues = getResources().getTextArray(R.array.time_zone_values);

        for (int i = 0; i < timeZoneValues.length; i++) {
            if (timeZoneValues[i].equals(value)) {
                return timeZone[i];
            }
        }
        return "";
    }

    /**
     * Same parallel-array lookup for timeouts, with no default fallback.
     */
    private CharSequence getInactivityTimeoutName(String value) {

        CharSequence[] inactivityTimeouts = getResources().getTextArray(R.array.inactivity_timeouts);
        CharSequence[] inactivityTimeoutValues = getResources().getTextArray(R.array.inactivity_timeout_values);

        for (int i = 0; i < inactivityTimeoutValues.length; i++) {
            if (inactivityTimeoutValues[i].equals(value)) {
                return inactivityTimeouts[i];
            }
        }
        return "";
    }

    /**
     * The labels come from the theme's colour scheme array and the values from scheme_values,
     * matched by index. A missing resource id (0) makes getTextArray throw, which is caught and
     * gives "".
     */
    private CharSequence getColourSchemeName(String value) {
        try {
            TypedArray t = obtainStyledAttributes(R.styleable.WhiteLabel);
            int colourSchemeNamesId = t.getResourceId(28, 0);
            // Recycled as soon as the id has been read, before the lookups that can throw.
            t.recycle();
            CharSequence[] colourSchemeName = getResources().getTextArray(colourSchemeNamesId);
            CharSequence[] colourSchemeValues = getResources().getTextArray(R.array.scheme_values);

            for (int i = 0; i < colourSchemeValues.length; i++) {
                if (colourSchemeValues[i].equals(value)) {
                    return colourSchemeName[i];
                }
            }
        } catch (Exception ex) {
            // Missing colour scheme resources leave the summary empty
        }
        return "";
    }

    /**
     * Maps a locale code to its display name by index; unknown codes give "".
     */
    private CharSequence getLanguageName(String locale) {

        CharSequence[] languages = getResources().getTextArray(R.array.languages);
        CharSequence[] localeCodes = getResources().getTextArray(R.array.language_values);

        for (int i = 0; i < localeCodes.length; i++) {
            if (localeCodes[i].equals(locale)) {
                return languages[i];
            }
        }
        return "";
    }

    /**
     * Persists all three URLs in one commit, then makes the connection current in the Controller,
     * so storage and the live connection match.
     */
    private void storeServerConnection(ConnectionManager.Connection connection) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("preference_tradingAPI", connection.getTradingUrl());
        editor.putString("preference_streamingAPI", connection.getStreamingUrl());
        editor.putString("preference_GCMRegister", connection.getGCMRegisterUrl());
        editor.commit();
        Controller.getInstance().setConnection(connection);
    }

    /**
     * Wires the time-zone preference and removes the default settings category when it has no
     * children.
     */
    private void prepareDefaultSettings() {
        PreferenceCategory defaultSettings = (PreferenceCategory) findPreference("preference_category_default_settings");

        Preference timeZone = findPreference("preference_time_zone");
        timeZone.setOnPreferenceChangeListener(this);
        timeZone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                LocalyticsUtils.tagPageViewedEvent("Time Zone used");
                return true;
            }
        });
        // A null stored time zone gives an empty summary.
        timeZone.setSummary(getTimeZone(getPreferenceScreen().getSharedPreferences().getString("preference_time_zone", null)));

        if (defaultSettings.getPreferenceCount() == 0) {
            PreferenceScreen root = (PreferenceScreen) findPreference("preference_root");
            root.removePreference(defaultSettings);
        }
    }

    /**
     * Always accepts; only the summary label changes.
     */
    private boolean onTimeZonePreferenceChange(Preference pref, Object newValue) {
        pref.setSummary(getTimeZone((String) newValue));
        return true;
    }

    /**
     * Removes the whole alert category when alerts are off. Otherwise it wires each remaining
     * alert checkbox and records its current state as the confirmed state used for rollback.
     */
    private void preparePriceAlertsSettings(PreferenceScreen root) {
        PreferenceCategory alertsSettings = (PreferenceCategory) findPreference("preference_category_alert_settings");

        if (!Controller.getInstance().showAlerts()) {
            root.removePreference(alertsSettings);
            return;
        }

        CheckBoxPreference pricePushAlertsSettings = (CheckBoxPreference) findPreference("preference_price_alerts_push");
        pricePushAlertsSettings.setOnPreferenceChangeListener(this);
        actualAlertsPushSettings = pricePushAlertsSettings.isChecked();

        CheckBoxPreference orderPushAlertsSettings = (CheckBoxPreference) findPreference("preference_order_alerts_push");
        // Order alerts can be hidden on their own, while price push alerts stay.
        if (!Controller.getInstance().isShowOrderAlerts()) {
            alertsSettings.removePreference(orderPushAlertsSettings);
        } else {
            orderPushAlertsSettings.setOnPreferenceChangeListener(this);
            actualOrderAlertsPushSettings = orderPushAlertsSettings.isChecked();
        }

        PreferenceCategory alertEmailSettings = (PreferenceCategory) findPreference("preference_category_alert_email_settings");
        CheckBoxPreference priceEmailAlertsSettings = (CheckBoxPreference) findPreference("preference_price_alerts_email");
        // The email category hangs off root, so it is removed there rather than from the alert
        // category.
        if (!Controller.getInstance().isEmailPriceAlertsOptionEnabled()) {
            root.removePreference(alertEmailSettings);
        } else {
            priceEmailAlertsSettings.setOnPreferenceChangeListener(this);
            actualAlertsEmailSettings = priceEmailAlertsSettings.isChecked();
        }
    }

    /**
     * Rejects the change while offline, so the checkbox stays as it was. Online, it accepts the
     * change at once and sends it to the server; updateClientPreference or the error callbacks
     * later confirm it or revert it.
     */
    private boolean onAlertsEmailSettingsPreferenceChange(Object newValue) {
        // The connection state is refreshed first so that isNetworkAvailable reflects the current
        // network.
        RetrofitManager.INSTANCE.updateCurrentConnectionState();
        if (!Controller.getInstance().isNetworkAvailable()) {
            flashConnectionState();
            return false;
        }

        progressDialog.show();

        ClientPreferenceKeyDTO clientPreference = new ClientPreferenceKeyDTO();
        clientPreference.setKey("Alerts_Email");
        // The email key takes lowercase "on"/"off", unlike the push keys below.
        if (((Boolean) newValue).booleanValue()) {
            clientPreference.setValue("on");
        } else {
            clientPreference.setValue("off");
        }
        SaveClientPreferenceRequestDTO body = new SaveClientPreferenceRequestDTO();
        body.setClientPreference(clientPreference);
        Controller.getInstance().requestSaveClientPreference(body);
        return true;
    }

    /**
     * Same flow as the email handler, for the two push keys; the server value is "On" or "Off".
     */
    private boolean onAlertsPushSettingsPreferenceChange(Preference pref, Object newValue) {
        RetrofitManager.INSTANCE.updateCurrentConnectionState();
        if (!Controller.getInstance().isNetworkAvailable()) {
            flashConnectionState();
            return false;
        }

        progressDialog.show();

        ClientPreferenceKeyDTO clientPreference = new ClientPreferenceKeyDTO();

        if (pref.getKey().equals("preference_price_alerts_push")) {
            clientPreference.setKey("Alerts_Push");
        } else if (pref.getKey().equals("preference_order_alerts_push")) {
            clientPreference.setKey("Alerts_Order_Push");
        }

        if (((Boolean) newValue).booleanValue()) {
            clientPreference.setValue("On");
        } else {
            clientPreference.setValue("Off");
        }
        SaveClientPreferenceRequestDTO body = new SaveClientPreferenceRequestDTO();
        body.setClientPreference(clientPreference);
        Controller.getInstance().requestSaveClientPreference(body);
        return true;
    }

    /**
     * Hands the listener callbacks the main-thread handler.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Any failure of the asynchronous save reverts the alert checkboxes and dismisses the spinner.
     */
    @Override
    public void onError(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
        restoreActualRiskWarning();
    }

    @Override
    public void handleException(final ApiException exception, final byte progressStatus) {
        Log.e(TAG, Log.getStackTraceString(exception));
        restoreActualRiskWarning();
    }

    /**
     * Dismisses the spinner and puts each alert checkbox back to its last confirmed state. Null
     * checks cover preferences removed from the hierarchy during creation.
     */
    public void restoreActualRiskWarning() {
        progressDialog.dismiss();

        CheckBoxPreference alertsEmailSettings = (CheckBoxPreference) findPreference("preference_price_alerts_email");
        if (alertsEmailSettings != null) {
            alertsEmailSettings.setChecked(actualAlertsEmailSettings);
        }

        CheckBoxPreference alertsPushSettings = (CheckBoxPreference) findPreference("preference_price_alerts_push");
        if (alertsPushSettings != null) {
            alertsPushSettings.setChecked(actualAlertsPushSettings);
        }

        CheckBoxPreference orderPushAlertsSettings = (CheckBoxPreference) findPreference("preference_order_alerts_push");
        if (orderPushAlertsSettings != null) {
            orderPushAlertsSettings.setChecked(actualOrderAlertsPushSettings);
        }
    }

    /**
     * Only logs; this screen does not handle login results.
     */
    @Override
    public void logIn(int errorCode, String message) {
        Log.e(TAG, "Tried to login. ErrorCode: " + errorCode + "; Message: " + message);
    }

    /**
     * Only logs; latency warnings are not shown here.
     */
    @Override
    public void showLatencyWarning() {
        Log.e(TAG, "Tried to showLatencyWarning.");
    }

    @Override
    protected void onPause() {
        // Clears the registrations made in onResume.
        super.onPause();
        Controller.getInstance().setClientPreferenceListener(null);
        Controller.getInstance().setChangePasswordListener(null);
    }

    @Override
    protected void onStop() {
        // Widgets are refreshed again on stop, so settings changed while the screen was open reach
        // them.
        super.onStop();
        WidgetController.getInstance().updateWidgets(this);
        Log.d(TAG, "Widget updated on activity stop");
    }

    /**
     * Ignores keys this screen didn't send, without touching the spinner. For the alert keys,
     * success copies the checkbox's current state into the confirmed field, and failure reverts
     * all alert checkboxes. HEDGE_PREFERENCE only dismisses the spinner.
     */
    @Override
    public void updateClientPreference(String key, UpdateDeleteClientPreferenceResponseDTO updateDeleteClientPreference) {

        if (!"HEDGE_PREFERENCE".equals(key)
                && !"Alerts_Email".equals(key)
                && !"Alerts_Push".equals(key)
                && !"Alerts_Order_Push".equals(key)) {
            return;
        }
        progressDialog.dismiss();

        if (updateDeleteClientPreference.isSuccessful()) {
            if ("Alerts_Email".equals(key)) {
                actualAlertsEmailSettings = ((CheckBoxPreference) findPreference("preference_price_alerts_email")).isChecked();
            } else if ("Alerts_Push".equals(key)) {
                actualAlertsPushSettings = ((CheckBoxPreference) findPreference("preference_price_alerts_push")).isChecked();
            } else if ("Alerts_Order_Push".equals(key)) {
                actualOrderAlertsPushSettings = ((CheckBoxPreference) findPreference("preference_order_alerts_push")).isChecked();
            }
        } else {
            restoreActualRiskWarning();
        }
    }

    /**
     * Reports the screen view each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.sendScreen(this);
    }

    /**
     * Keeps the list's current value when there is one; an empty or null value falls back to the
     * given one.
     */
    private String getValueOrDefault(ListPreference pref, String value) {
        return !TextUtils.isEmpty(pref.getValue()) ? pref.getValue() : value;
    }

    /**
     * Password the user re-entered, held until the change-password answer arrives and cleared on
     * both outcomes.
     */
    private String cacheSSOPassword;
    /**
     * Created on the first prompt and shown again on later prompts.
     */
    private AlertDialog ssoReenterPasswordDialog;
    /**
     * An SSO user with no password in the session settings must verify a password before
     * auto-resume can be enabled.
     */
    private boolean shouldShowSSOReenterPasswordDialog() {
        return Controller.getInstance().isSSOUser()
                && TextUtils.isEmpty(Controller.getInstance().getApplication().getSessionSettings().getPassword());
    }

    /**
     * A cached password skips the dialog and is verified directly; otherwise the dialog is shown,
     * and creating it shows it too, because Builder.show displays what it returns.
     */
    private void handleSSOReenterPasswordDialog() {

        if (cacheSSOPassword != null && !cacheSSOPassword.isEmpty()) {
            progressDialog.show();
            // The same password is sent as old and new, so the call only checks that it is
            // correct.
            Controller.getInstance().requestChangePassword(cacheSSOPassword, cacheSSOPassword);
        } else {
            if (ssoReenterPasswordDialog != null) {
                ssoReenterPasswordDialog.show();
            } else {
                ssoReenterPasswordDialog = createSSOReenterPasswordDialog();
            }
        }
    }

    /**
     * Builds the re-enter dialog and shows it at once. OK with blank input shows a toast and opens
     * a fresh dialog; OK with text starts verification; Cancel just closes it, leaving auto-resume
     * off.
     */
    private AlertDialog createSSOReenterPasswordDialog() {
        final View view = getLayoutInflater().inflate(R.layout.section_sso_reenter_password, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.verify_password)
                .setMessage(R.string.reenter_password_message)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText reenterView = (EditText) view.findViewById(R.id.reenter_password);
                        // Trimmed, so input of only spaces counts as empty.
                        cacheSSOPassword = reenterView.getText().toString().trim();

                        if (TextUtils.isEmpty(cacheSSOPassword)) {
                            Toast.makeText(SettingsActivity.this, R.string.change_password_incorrect_password, Toast.LENGTH_SHORT).show();
                            ssoReenterPasswordDialog = createSSOReenterPasswordDialog();
                        } else {
                            progressDialog.show();
                            Controller.getInstance().requestChangePassword(cacheSSOPassword, cacheSSOPassword);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A reply where the password was not changed counts as a failed check: the cache is cleared
     * and the user is prompted again.
     */
    @Override
    public void onSuccessfulChangePassword(ApiChangePasswordResponseDTO changePasswordResponse) {
        progressDialog.dismiss();
        if (changePasswordResponse.getIsPasswordChanged()) {
            reenterSSOPasswordSuccessful();
        } else {
            cacheSSOPassword = null;
            handleSSOReenterPasswordDialog();
        }
    }

    /**
     * Every failure re-prompts, but the incorrect-password toast appears only for invalid
     * credentials.
     */
    @Override
    public void onFailureChangePassword(ApiException exp) {
        progressDialog.dismiss();
        if (exp.getErrorCode() == ApiException.INVALID_CREDENTIALS_CODE) {
            Toast.makeText(this, R.string.change_password_incorrect_password, Toast.LENGTH_SHORT).show();
        }

        cacheSSOPassword = null;
        handleSSOReenterPasswordDialog();
    }

    /**
     * Checks auto-resume and writes the verified password into the session and the default
     * preferences, together with the remember flags. setChecked does not go through
     * onPreferenceChange, so this does not re-enter the SSO check. The cache is cleared last,
     * after both stores have read it.
     */
    private void reenterSSOPasswordSuccessful() {
        ((CheckBoxPreference) findPreference("preference_auto_resume_login")).setChecked(true);
        Controller.getInstance().getApplication().getSessionSettings().setPassword(cacheSSOPassword);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putString("preference_login", Controller.getInstance().getApplication().getSessionSettings().getUsername());
        editor.putString("preference_password", cacheSSOPassword);
        editor.putBoolean("preference_auto_resume_login", true);
        editor.putBoolean("preference_remember_pass", true);
        editor.putBoolean("preference_remember_me", true);
        editor.apply();

        cacheSSOPassword = null;
    }
}
