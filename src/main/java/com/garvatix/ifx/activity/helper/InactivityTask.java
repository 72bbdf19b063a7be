/*
 * Logs the user out after inactivity and sends them to CityIndexActivity with an extra that
 * requests the timeout dialog. A static isTimedOut flag is shared by every instance: run sets it
 * and exit clears it after logout, so one timeout is handled once. When handleTimeout returns
 * early the flag stays set, and showDialogIfNeed lets an activity finish that pending timeout
 * later.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;

import java.util.TimerTask;

public class InactivityTask extends TimerTask {
    private final String TAG = getClass().getSimpleName();
    public static final String SHOW_TIMEOUT_DIALOG = "showTimeoutDialog";
    private final ThemeLanguageAwareActivity activity;

    /**
     * Stays true when handleTimeout returns early (logging out, startup activity or paused), so
     * the timeout is still pending.
     */
    private static boolean isTimedOut = false;

    public InactivityTask(ThemeLanguageAwareActivity activity) {
        this.activity = activity;
    }

    public static boolean isTimedOut() {
        return isTimedOut;
    }

    public static void setTimedOut(boolean isTimedOut) {
        InactivityTask.isTimedOut = isTimedOut;
    }

    /**
     * Clears queued requests and stops streaming before the activity's stop hook and logout run.
     */
    public static void handleTimeout(final ThemeLanguageAwareActivity activity) {
        if (activity.isLoggingOut() || activity instanceof FakeStartupActivity) {
            return;
        }
        if (activity.isPaused()) {
            return;
        }
        Controller.getInstance().clearRequestQueue();
        Controller.getInstance().stopStreamings();

        activity.beforeActivityStopped();
        exit(activity);
    }

    /**
     * Both OK and cancel remove the extra from the intent, so the dialog is not shown again for
     * that intent.
     */
    public static AlertDialog showTimeoutDialog(final ThemeLanguageAwareActivity activity, final Intent intent) {
        View layout = activity.getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, null);
        return new CustomAlertDialogBuilder(activity)
                        .setMessage(R.string.you_have_exceeded_inactivity_period)
                        .setTitle(R.string.warning)
                        .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                intent.removeExtra(InactivityTask.SHOW_TIMEOUT_DIALOG);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                intent.removeExtra(InactivityTask.SHOW_TIMEOUT_DIALOG);
                            }
                        })
                        .setView(layout)
                        .show();
    }

    @Override
    public void run() {
        // No timeout while WidgetController reports active widget ids; the flag is left unset.
        if (WidgetController.getActiveWidgetIds(this.activity).size() > 0) {
            return;
        }
        if (!isTimedOut) {
            isTimedOut = true;
            handleTimeout(this.activity);
            WidgetController.getInstance().updateWidgets(this.activity);
            Log.d(TAG, "Broadcast widget on timeout");
        }
    }

    /**
     * Stops the app inactivity timer and clears the flag before logging out.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing CityIndexActivity, and the
     * extra asks it to show the dialog.
     */
    private static void exit(ThemeLanguageAwareActivity activity) {
        ((TradingApplication)activity.getApplication()).stopInactivityTimer();
        isTimedOut = false;
        // connection state for inactivity timeout
        Controller.getInstance().setCurrConnectionState(CommonController.STATE_CONNECTION_LOGGING_OFF);
        Controller.getInstance().logOut();
        activity.setLoggingOut(true);
        Intent openMainActivity = new Intent(activity, CityIndexActivity.class);
        openMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openMainActivity.putExtra(SHOW_TIMEOUT_DIALOG, true);
        activity.startActivity(openMainActivity);
        activity.finish();
    }

    /**
     * Returns false after a completed timeout, because exit clears the flag. Returns true when
     * handling returned early and the timeout is still pending.
     */
    public boolean showDialogIfNeed() {
        if (isTimedOut) {
            handleTimeout(this.activity);
        }
        return isTimedOut;
    }
}
