/*
 * Chart settings screen built from two or three XML preference resources, the display settings
 * group being added only when the controller does not hide it. The chart type, time period and
 * price type lists, and the display checkboxes when present, all report to this activity as change
 * listener and are disabled in prelogin sessions. Any accepted change sets the result
 * USER_SETTING_CHANGED for the calling screen, and a chart type change also reloads the mini
 * charts with the new value. A provided-by entry opens a website whose address comes from a string
 * resource.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

public class TradingViewPreferencesActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Result code set after any preference change, so the caller can tell that settings were
     * changed.
     */
    public static final int USER_SETTING_CHANGED = 2;
    public static final String TRADING_VIEW_CHART_TYPE_PREFERENCE = "trading_view_chart_type_preference";
    public static final String TRADING_VIEW_PRICE_TYPE_PREFERENCE = "trading_view_price_type_preference";
    /**
     * Key of an entry used only as a link: its click opens the website and it gets no change
     * listener.
     */
    private static final String PROVIDED_BY_TRADING_VIEW_FAKE_PREFERENCE = "provided_by_trading_view_fake_preference";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setTitle(R.string.menu_settings);
        // Themes are set before super.onCreate so the views built there use them; a non-negative
        // persisted colour scheme id overrides the application theme.
        setTheme(((TradingApplication) getApplication()).getThemeId());

        // apply the persisted colour scheme, if any
        int persistedThemeId = Common.getCurrentColourSchemeId(this);
        if (persistedThemeId >= 0) {
            setTheme(persistedThemeId);
        }

        super.onCreate(savedInstanceState);
        // Prelogin sessions can see these settings but cannot change them.
        boolean enabled = !((TradingApplication) getApplication()).getSessionSettings().isViaPrelogin();

        // add default setting preferences
        PreferenceManager.setDefaultValues(this, R.xml.trading_view_category_default_settings, false);
        addPreferencesFromResource(R.xml.trading_view_category_default_settings);

        // show display settings unless they are hidden by the controller
        boolean displaySettingsVisible = !Controller.getInstance().isHideChartDisplaySettings();
        if (displaySettingsVisible) {
            // add display settings preferences
            PreferenceManager.setDefaultValues(this, R.xml.trading_view_category_display_settings, false);
            addPreferencesFromResource(R.xml.trading_view_category_display_settings);
        }
        // add provided charts preferences
        PreferenceManager.setDefaultValues(this, R.xml.trading_view_preference_provided_charts, false);
        addPreferencesFromResource(R.xml.trading_view_preference_provided_charts);

        // attach listeners
        ListPreference cpre = (ListPreference) findPreference(TRADING_VIEW_CHART_TYPE_PREFERENCE);
        cpre.setOnPreferenceChangeListener(this);
        cpre.setEnabled(enabled);

        ListPreference tpre = (ListPreference) findPreference("preference_default_chat_time_period");
        tpre.setOnPreferenceChangeListener(this);
        tpre.setEnabled(enabled);

        ListPreference ptpre = (ListPreference) findPreference(TRADING_VIEW_PRICE_TYPE_PREFERENCE);
        ptpre.setOnPreferenceChangeListener(this);
        ptpre.setEnabled(enabled);

        // The checkboxes exist only when their group was added; otherwise findPreference would
        // return null.
        if (displaySettingsVisible) {
            CheckBoxPreference dpre = (CheckBoxPreference) findPreference("chart_display_positions_preference");
            dpre.setOnPreferenceChangeListener(this);
            dpre.setEnabled(enabled);
            CheckBoxPreference dpre2 = (CheckBoxPreference) findPreference("chart_display_orders_preference");
            dpre2.setOnPreferenceChangeListener(this);
            dpre2.setEnabled(enabled);

            CheckBoxPreference dpre3 = (CheckBoxPreference) findPreference("chart_display_amalgamated_position_preference");
            dpre3.setOnPreferenceChangeListener(this);
            dpre3.setEnabled(enabled);
        }

        // open the trading view website for provided charts
        Preference pref = findPreference(PROVIDED_BY_TRADING_VIEW_FAKE_PREFERENCE);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoTradingViewWebsite();
                return true;
            }
        });
    }

    // on alert image clicked
    public void onAlertImageClicked(View view) {
        // Information dialog with a single OK button; setCancelable(false) stops back presses from
        // closing it, so only the button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.trading_view_chart_type))
               .setMessage(getString(R.string.trading_view_alert_watchlist_charts_limited))
               .setCancelable(false)
               .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        builder.create().show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Maps each listened key to an event code from 0 to 5, or -1 for any other key; only code
        // 0 triggers extra work.
        int eventType = -1;
        switch (preference.getKey()) {
            case TRADING_VIEW_CHART_TYPE_PREFERENCE:
                eventType = 0; break;
            case "preference_default_chat_time_period":
                eventType = 1; break;
            case TRADING_VIEW_PRICE_TYPE_PREFERENCE:
                eventType = 2; break;
            case "chart_display_positions_preference":
                eventType = 3; break;
            case "chart_display_orders_preference":
                eventType = 4; break;
            case "chart_display_amalgamated_position_preference":
                eventType = 5; break;
            default: break;
        }

        switch (eventType) {
            case 0: //trading chart preference
                // if the trading chart changed, reload trading chart
                TradingViewChartHelper.INSTANCE.updateMiniCharts(newValue.toString());
                break;
        }

        // The result is set for every key, and returning true lets the new value be saved.
        setResult(USER_SETTING_CHANGED);
        return true;
    }

    private void gotoTradingViewWebsite()  {
        // The address is opened in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if no app can handle it.
        String url = getString(R.string.trading_view_website);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
