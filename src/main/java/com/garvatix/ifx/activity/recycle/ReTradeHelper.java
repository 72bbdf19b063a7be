/*
 * Decides whether an open position can be traded again and, if it can, either opens trading
 * straight away or first shows a confirmation dialog with a "do not show again" checkbox.
 * Tradability comes from the position's market status: normal markets qualify, and phone-only
 * markets qualify only when a support phone number exists. In both cases isTradeEnabled must also
 * pass. The checkbox state is stored in the default shared preferences under one boolean key. When
 * that key is true the dialog is skipped. Confirming leads either to a customer service call for
 * phone-only markets or to a buy trade screen for the market.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class ReTradeHelper {

    public static void openRetradeDialog(final Context context, final OpenPositionsAdapterDTO positionBean, final ApiMarketInformationDTO info, final ForceArray<OpenPositionsAdapterDTO> positionBeans) {
        // Without market information nothing happens.
        if (info == null) return;
        final boolean isTradable;

        // Status 2 is only tradable through customer service, so a support phone is required
        switch (positionBean.getMarketStatusSummary()) {
            // With a non-empty support phone this case falls through into the normal case and
            // shares its isTradeEnabled check.
            case Common.MARKET_STATUS_PHONE_ONLY:
                String supportPhone = Controller.getInstance().getSupportPhone();
                if (TextUtils.isEmpty(supportPhone)) {
                    isTradable = false;
                    break;
                }
            case Common.MARKET_STATUS_NORMAL:
                isTradable = isTradeEnabled(positionBean, positionBeans);
                break;
            default:
                isTradable = false;
        }

        if (!isTradable) return;

        if (shouldNotShowRetradeDialog(context)) {
            // The same origin is recorded here as on the dialog's confirm button, so both paths
            // report the action the same way.
            Controller.getInstance().setOrigin("origin271");
            if (positionBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
                ActivityHelper.requestCustomerServiceDialing(context);
            } else {
                Common.requestTradeActivity(context, info, "buy", 0, "Android Phone Re-Trade from OP");
            }
            return;
        }

        String message = Controller.getInstance().getApplication().getResources().getString(R.string.retrade_dialog_message);
        // A null name becomes an empty string so the formatted message does not include the text
        // "null".
        String instrumentName = info.getName() != null ? info.getName() : "";
        String finalMessage = message;

        View checkBoxView = LayoutInflater.from(context).inflate(R.layout.section_alert_dialog_two_btns_checkbox, null);
        final CheckBox doNotShowAgainOptionCheckBox = (CheckBox) checkBoxView.findViewById(R.id.doNotShowAgainCheckbox);
        checkBoxView.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).setEnabled(isTradable);

        new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)
                .setView(checkBoxView)
                .setMessage(String.format(finalMessage, instrumentName))
                .setPositiveButtonText(R.string.trade)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores whether the box was ticked, and only when the user confirms;
                        // cancelling leaves the stored choice unchanged.
                        saveDoNotShowAgainOption(doNotShowAgainOptionCheckBox.isChecked(), context);
                        Controller.getInstance().setOrigin("origin271");
                        if (positionBean.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY) {
                            ActivityHelper.requestCustomerServiceDialing(context);
                        } else {
                            Common.requestTradeActivity(context, info, "buy", 0, "Android Phone Re-Trade from OP");
                        }
                    }
                })
                .setNeutralButtonText(R.string.cancel)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    // An empty listener, so the cancel button only closes the dialog.
                    @Override
                    public void onClick(View view) {
                    }
                })
                .show();

    }

    /**
     * True means the user has ticked "do not show again", and the dialog is skipped; it defaults
     * to false, so the dialog shows until then.
     */
    private static boolean shouldNotShowRetradeDialog(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("preference_retrade_dialog_show_option", false);
    }

    private static void saveDoNotShowAgainOption(boolean showAgainOption, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("preference_retrade_dialog_show_option", showAgainOption);
        editor.apply();
    }

    /**
     * When associated orders are allowed, only the position with the lowest order id in its market
     * can be re-traded. For example, order ids 10 and 12 on one market leave only 10 enabled.
     * Otherwise every non-null position qualifies.
     */
    private static boolean isTradeEnabled(final OpenPositionsAdapterDTO item, final ForceArray<OpenPositionsAdapterDTO> items) {
        if (item == null)
            return false;

        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            for (int i = 0; i < items.size(); ++i) {
                final OpenPositionsAdapterDTO other = items.valueAtPosition(i);
                // Null slots in the array are skipped.
                if (other == null) continue;

                if (item.getMarketId() == other.getMarketId()) {
                    if (item.getOrderId() > other.getOrderId()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
