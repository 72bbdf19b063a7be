/*
 * Screen of switches for order ticket defaults, opened through launch with optional market info.
 * The advanced orders and close-all-positions switches write straight to default shared
 * preferences on each toggle and tag an analytics event. The hedge switch is saved on the server
 * instead: a toggle shows a progress dialog and sends a client preference request, then
 * updateClientPreference or the error callbacks either commit the new value locally or put back
 * the last confirmed one. The activity is the controller's client preference listener only between
 * onResume and onPause, and a knockout market disables hedging and hides advanced orders.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;

import java.io.Serializable;

public class TradeSettingsActivity extends ThemeLanguageAwareActivity implements SaveClientPreferenceListener {

    SwitchCompat hedge;
    SwitchCompat advancedOrders;
    SwitchCompat closeAllPosition;
    View hedgeSection;
    /**
     * Shown while a hedge save is pending; it is cancelable, so the user can dismiss it before the
     * reply comes.
     */
    private CheckableProgressDialog progressDialog;
    /**
     * Last hedge value confirmed by the server or loaded from preferences; failures put the switch
     * back to it.
     */
    private boolean actualHedgeSettings;

    public static void launch(Context ctx, ApiMarketInformationDTO info) {
        Intent intent = new Intent(ctx, TradeSettingsActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.market_info", info);
        ctx.startActivity(intent);
    }

    /**
     * Returns null when the extra is missing or of another type, which buildLayout treats as no
     * market.
     */
    private static ApiMarketInformationDTO unpack(Intent args) {
        Serializable source = args.getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        if (source instanceof ApiMarketInformationDTO) {
            return (ApiMarketInformationDTO) source;
        }
        return null;
    }

    @Override
    protected void buildLayout(Bundle inState) {
        setContentView(R.layout.screen_trade_settings);
        progressDialog = new CheckableProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getText(R.string.please_wait));
        progressDialog.setCancelable(true);

        hedgeSection = findViewById(R.id.hedge_section);
        hedge = (SwitchCompat) findViewById(R.id.hedge);
        final ApiMarketInformationDTO origin = unpack(getIntent());
        // For a knockout market hedge is forced off and disabled with no listeners attached, so
        // nothing is saved; the section keeps its layout visibility.
        if (origin != null && origin.isKnockout()) {
            hedge.setEnabled(false);
            hedge.setChecked(false);
        } else if (Controller.getInstance().allowAOP() && Controller.getInstance().allowHedge()) {
            hedgeSection.setVisibility(View.VISIBLE);
            actualHedgeSettings = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_default_hedge_settings", false);
            hedge.setChecked(actualHedgeSettings);
            hedge.setOnCheckedChangeListener(hedgeCheckListener);
            hedge.setOnTouchListener(hedgeOnTouchListener);
        } else {
            hedgeSection.setVisibility(View.GONE);
        }

        advancedOrders = (SwitchCompat) findViewById(R.id.advanced_orders);
        if (origin != null && origin.isKnockout()) {
            advancedOrders.setVisibility(View.GONE);
        } else {
            advancedOrders.setVisibility(View.VISIBLE);
            // init sets the stored value before attaching its listener, so loading neither writes
            // back nor tags an event.
            init(advancedOrders, "preference_default_advanced_stops_limits_enabled", false);
        }

        closeAllPosition = (SwitchCompat) findViewById(R.id.close_all_positions);
        // Resource default used for close-all-positions until the user has stored a value.
        boolean isCloseAllPositionButtonEnabled = getResources().getBoolean(R.bool.default_enable_close_all_position);
        init(closeAllPosition, "preference_enable_close_all_position", isCloseAllPositionButtonEnabled);

        setTitle(R.string.ticket_settings);
        enableAccountButton(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void init(final SwitchCompat sw, final String key, boolean defaultValue) {
        applySettings(sw, key, defaultValue);

        // Every change is written with apply, which saves asynchronously; only the two known keys
        // tag analytics.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(TradeSettingsActivity.this)
                        .edit().putBoolean(key, isChecked).apply();
                if (key.equals("preference_enable_close_all_position")) {
                    LocalyticsUtils.tagEnableCloseAllPositionsEvent(isChecked);
                } else if (key.equals("preference_default_advanced_stops_limits_enabled")) {
                    LocalyticsUtils.tagAdvancedOrdersEvent(isChecked);
                }
            }
        });
    }

    private void applySettings(SwitchCompat sw, String pref, boolean def) {
        boolean preference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(pref, def);
        sw.setChecked(preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
    }

    /**
     * Each user toggle sends one save request, and the switch already shows the new value while
     * the dialog waits.
     */
    private CompoundButton.OnCheckedChangeListener hedgeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            progressDialog.show();

            ClientPreferenceKeyDTO dto = new ClientPreferenceKeyDTO();
            dto.setKey("HEDGE_PREFERENCE");
            // hedging preference is stored as on/off, not as true/false.
            if (isChecked) {
                dto.setValue("on");
            } else {
                dto.setValue("off");
            }

            SaveClientPreferenceRequestDTO requestDto = new SaveClientPreferenceRequestDTO();
            requestDto.setClientPreference(dto);

            // The reply comes back through updateClientPreference, onError or handleException.
            Controller.getInstance().requestSaveClientPreference(requestDto);
        }
    };

    @Override
    public void onError(final Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
        restoreActualHedge();
    }

    @Override
    public void handleException(ApiException e, byte errorCode) {
        Log.e(TAG, Log.getStackTraceString(e));
        restoreActualHedge();
    }

    private void restoreActualHedge() {
        progressDialog.dismiss();
        // Detaching the listener first stops the revert from firing hedgeCheckListener and sending
        // another save request.
        hedge.setOnCheckedChangeListener(null);
        hedge.setChecked(actualHedgeSettings);
        hedge.setOnCheckedChangeListener(hedgeCheckListener);
    }

    @Override
    public void updateClientPreference(String key, UpdateDeleteClientPreferenceResponseDTO response) {
        // Replies for other preference keys are ignored and leave the dialog showing.
        if (!"HEDGE_PREFERENCE".equals(key)) {
            return;
        }
        progressDialog.dismiss();
        if (response.isSuccessful() && "HEDGE_PREFERENCE".equals(key)) {
            // The switch state becomes the confirmed value and is stored locally, so the screen
            // opens with it next time.
            actualHedgeSettings = hedge.isChecked();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("preference_default_hedge_settings", actualHedgeSettings)
                    .apply();
            LocalyticsUtils.tagDefaultHedgeSettingsEvent(actualHedgeSettings);
        } else {
            restoreActualHedge();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground; onPause clears it again.
        Controller.getInstance().setClientPreferenceListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Controller.getInstance().setClientPreferenceListener(null);
    }

    private final View.OnTouchListener hedgeOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Connection state is refreshed on each hedge touch. When offline, the touch is
            // consumed so the switch does not toggle and nothing is sent, and the connection state
            // is flashed instead.
            RetrofitManager.INSTANCE.updateCurrentConnectionState();
            if (!Controller.getInstance().isNetworkAvailable()) {
                flashConnectionState();
                return true;
            }
            return false;
        }
    };
}
