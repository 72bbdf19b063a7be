/*
 * Tracks live activities in two static lists and re-checks them after an account change. Plain
 * activities are rebuilt for theme and language. Activities that depend on a market are listed by
 * their market ids, and a blocking spinner stays up while market information is requested. A
 * one-shot listener delivers each result to its matching activity, finishing it or rebuilding it
 * where needed. It closes the spinner once every tracked listener is handled. Any error closes the
 * spinner and opens the login screen. Activities must be added and removed in pairs, or stale ones
 * stay in the lists.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;

import java.util.ArrayList;

public class PreLoginHelper {

    public final static String TAG = "PreLoginHelper";

    public interface OnMarketInformationCheckedListener {
        public int getMarketId();

        public void setMarketInformation(ApiMarketInformationDTO infoDto);
    }

    /**
     * Shared with PreLoginMarketInformationListener, and every access to it is guarded by locking
     * this list.
     */
    private final static ArrayList<OnMarketInformationCheckedListener> mListeners = new ArrayList<OnMarketInformationCheckedListener>();

    private final static ArrayList<ThemeLanguageAwareActivity> mActivities = new ArrayList<ThemeLanguageAwareActivity>();

    /**
     * Each activity goes into exactly one list, chosen by whether it implements the listener
     * interface. Adding it twice stores it twice.
     */
    public static void addTrackingActivity(ThemeLanguageAwareActivity activity) {
        Log.i(TAG, "addTrackingActivity: " + activity.getClass().getSimpleName());
        if (activity instanceof OnMarketInformationCheckedListener) {
            synchronized (mListeners) {
                mListeners.add((OnMarketInformationCheckedListener) activity);
            }
        } else {
            synchronized (mActivities) {
                mActivities.add(activity);
            }
        }
    }

    public static void removeTrackingActivity(ThemeLanguageAwareActivity activity) {
        Log.i(TAG, "removeTrackingActivity: " + activity.getClass().getSimpleName());
        if (activity instanceof OnMarketInformationCheckedListener) {
            synchronized (mListeners) {
                mListeners.remove((OnMarketInformationCheckedListener) activity);
            }
        } else {
            synchronized (mActivities) {
                mActivities.remove(activity);
            }
        }
    }

    /**
     * Plain activities only need a theme and language rebuild. Market-dependent ones are handled
     * afterwards by checkMarketAvailability.
     */
    public static void notifyAccountChange(Activity act) {
        synchronized (mActivities) {
            // recheck all activities not for market availability but for theme and i18n
            for (ThemeLanguageAwareActivity activity : mActivities) {
                notifyActivityRebuild(activity);
            }
        }
        // recheck all other for market availability
        checkMarketAvailability(act);
    }

    public static void checkMarketAvailability(Activity act) {
        // With no market-dependent activity, no dialog is shown and no request is sent.
        if (mListeners.size() == 0) {
            Log.i(TAG, "Skip checkMarketAvailability...");
            return; // no listener? nothing to check
        }
        // The dialog cannot be cancelled. Only the listener closes it, on completion or on error.
        CheckableProgressDialog mProgressDialog = new CheckableProgressDialog(act);
        mProgressDialog.setMessage(act.getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
        // Registering before the request is sent means the listener is already in place when a
        // response comes back.
        Controller.getInstance().addMarketInformationListener(new PreLoginMarketInformationListener(act,
                mProgressDialog));
        synchronized (mListeners) {
            // The array has one slot per listener. When Common.contains reports an id already
            // present, that slot keeps the default 0. Example: listener ids 5, 5 and 7 give [5, 0,
            // 7].
            int[] marketIds = new int[mListeners.size()];
            for (int i = 0; i < marketIds.length; i++) {
                if (!Common.contains(marketIds, mListeners.get(i).getMarketId())) {
                    marketIds[i] = mListeners.get(i).getMarketId();
                }
            }
            Controller.getInstance().requestMarketInformation(marketIds);
        }
    }

    /**
     * A new instance is made for each check. mCheckedListeners records which tracked listeners
     * this round has already handled.
     */
    private static class PreLoginMarketInformationListener implements MarketInformationListener {

        private final static Handler uiHandler =
                new Handler(Looper.getMainLooper());
        private final ArrayList<OnMarketInformationCheckedListener> mCheckedListeners =
                new ArrayList<OnMarketInformationCheckedListener>();
        private final Activity mActivity;
        private final Dialog mDialog;

        public PreLoginMarketInformationListener(Activity activity, Dialog dialog) {
            mActivity = activity;
            mDialog = dialog;
        }

        /**
         * Null or empty results are ignored, and the dialog stays open. A listener is marked
         * handled before its activity checks, so the finishing, disabled and rebuild paths also
         * count toward completion.
         */
        public void updateMarketInformation(ApiMarketInformationDTO[] infoDtos) {
            if (infoDtos == null || infoDtos.length == 0) {
                return;
            }
            synchronized (mListeners) {
                for (ApiMarketInformationDTO dto : infoDtos) {
                    for (OnMarketInformationCheckedListener listener : mListeners) {
                        int marketId = dto.getMarketId();
                        if (listener.getMarketId() == marketId && !mCheckedListeners.contains(listener)) {
                            mCheckedListeners.add(listener);
                            if (listener instanceof ThemeLanguageAwareActivity) {
                                ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) listener;
                                if (activity.isFinishing()) {
                                    continue;
                                }
                                if (dto.isDisabled()) {
                                    activity.finish(); // close if required market is disabled
                                    continue;
                                }
                                // update intent if contains extra data
                                Intent intent = activity.getIntent();
                                // Activities started with market info in their intent get the
                                // fresh DTO stored there and are rebuilt instead of receiving
                                // setMarketInformation.
                                if (intent != null &&
                                        intent.hasExtra("com.garvatix.ifx.intent_extra.market_info")) {
                                    activity.getIntent().putExtra("com.garvatix.ifx.intent_extra.market_info", dto);
                                    notifyActivityRebuild(activity);
                                    continue;
                                }
                            }
                            listener.setMarketInformation(dto);
                        }
                    }
                }
                // A response covering only some markets leaves the dialog up for later calls.
                // Completion is judged against the listeners tracked at this moment.
                if (mCheckedListeners.containsAll(mListeners)) {
                    mDialog.dismiss();
                    Controller.getInstance().removeMarketInformationListener(this);
                }
            }
        }

        public Handler getHandler() {
            return uiHandler;
        }

        public void logIn(int reason, String str) {

        }

        public void showLatencyWarning() {

        }

        /**
         * Errors and API exceptions both end the check and send the user to the login activity
         * from the activity that started it.
         */
        @Override
        public void onError(Throwable t) {
            mDialog.dismiss();
            Controller.getInstance().removeMarketInformationListener(this);
            ActivityHelper.openPrimaryLoginActivity(mActivity);
        }

        @Override
        public void handleException(ApiException exception, byte requestCode) {
            mDialog.dismiss();
            Controller.getInstance().removeMarketInformationListener(this);
            ActivityHelper.openPrimaryLoginActivity(mActivity);
        }
    }

    /**
     * Paused activities are only flagged for a later rebuild. Visible ones are rebuilt now through
     * onConfigurationChanged with the application's current configuration.
     */
    private static void notifyActivityRebuild(final ThemeLanguageAwareActivity activity) {
        if (activity.isPaused()) {
            activity.setForceRebuildRequired(true);
        } else {
            activity.onConfigurationChanged(
                    Controller.getInstance().getApplication().getResources().getConfiguration());
        }
    }
}
