/*
 * Keeps a local cache of price alerts, newest first. The full list comes from
 * Controller.listAlerts and streamed state changes patch it. requestPriceAlerts marks the cache
 * unloaded and posts a task on the main looper. When the list arrives in updateAlerts, the cache
 * is replaced, marked loaded, and each queued waiter is answered once through Controller before
 * the queues are cleared. priceAlertUpdated applies Added, Deleted, Triggered and Updated states
 * to the cache. Getters hand out clones, and every method that touches the cache synchronizes on
 * the instance.
 */
package com.garvatix.ifx.controller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PriceAlertsManager implements AlertsListListener,
                                   PriceAlertStreamingListener {
    
    protected static final String TAG = "PriceAlertsManager";
    
    /**
     * Inner class for simplify handling of many concrete listeners.
     */
    private class ListenerRef {
        /**
         * For single-alert waiters this is the alert id to look up; list waiters are queued with
         * an empty string.
         */
        private final String id;
        private final BaseListener listener;
        
        public ListenerRef(String id, BaseListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
    
    private class RequestPriceAlertTask implements Runnable {
        
        @Override
        public void run() {
            // Runs on the main thread through mHandler and asks Controller for a fresh alert list.
            Controller controller = Controller.getInstance();
            controller.listAlerts();
        }
        
    }
    
    /**
     * Compared by alertsLimitReached: with 20 or more cached alerts it reports the limit reached.
     */
    protected final int ALERTS_LIMIT = 20;
    
    /**
     * Re-sorted after every change so the newest creation date comes first; accessed only under
     * this instance's lock.
     */
    private final List<AlertDTO> priceAlerts = new ArrayList<AlertDTO>();
    
    /**
     * Waiters queued until the next full load or stream change. Each is answered at most once and
     * then dropped.
     */
    private final List<ListenerRef> priceAlertsListListeners = new CopyOnWriteArrayList<ListenerRef>();
    private final List<ListenerRef> priceAlertListeners = new CopyOnWriteArrayList<ListenerRef>();
    
    private final RequestPriceAlertTask requestPriceAlertTask = new RequestPriceAlertTask();
    private final Handler mHandler;
    private final PriceAlertsComparator priceAlertsComparator = new PriceAlertsComparator();
    
    /**
     * False after construction, requestPriceAlerts and clear until updateAlerts runs. While it is
     * false the getters return null rather than an empty result.
     */
    private boolean loaded = false;
    
    /* Initialization */
    
    public PriceAlertsManager() {
        super();
        // Bound to the main looper so the request task runs on the UI thread; getHandler returns
        // this same handler.
        mHandler = new Handler(Looper.getMainLooper());
    }
    
    public synchronized void requestPriceAlerts() {
        loaded = false;
        // Removing before posting merges calls made before the task runs into a single listAlerts
        // call.
        mHandler.removeCallbacks(requestPriceAlertTask);
        mHandler.post(requestPriceAlertTask);
    }
    
    public synchronized AlertDTO[] getPriceAlerts() {
        // Null means not loaded yet, while an empty array means loaded with no alerts.
        if (!loaded) {
            return null;
        }
        
        List<AlertDTO> clonedAlerts = new ArrayList<>(priceAlerts.size());
        for (AlertDTO apiAlertDTO : priceAlerts) {
            if (apiAlertDTO != null) {
                try {
                    // Callers get clones so they cannot change the cache. An alert whose clone
                    // fails is logged and left out, so the array can be shorter than the cache.
                    clonedAlerts.add(apiAlertDTO.clone());
                } catch (CloneNotSupportedException ex) {
                    Log.controller(TAG, "Can't clone ApiAlertDTO object");
                }
            }
        }
        
        AlertDTO[] managersAlerts = new AlertDTO[clonedAlerts.size()];
        clonedAlerts.toArray(managersAlerts);
        
        return managersAlerts;
    }
    
    public synchronized AlertDTO getPriceAlert(String priceAlertId) {
        if (!loaded) {
            return null;
        }
        
        for (AlertDTO apiAlertDTO : priceAlerts) {
            // The id is matched case-insensitively against the alert id as text, so "42" matches
            // alert id 42. A null or empty id never matches, and the method returns null.
            if (apiAlertDTO != null
                    && !TextUtils.isEmpty(priceAlertId)
                    && priceAlertId.equalsIgnoreCase(apiAlertDTO.getAlertId() + "")) {
                try {
                    return apiAlertDTO.clone();
                } catch (CloneNotSupportedException ex) {
                    Log.controller(TAG, "Can't clone ApiAlertDTO object");
                }
            }
        }
        return null;
    }
    
    
    /* AlertsListListener implementation */
    @Override
    public Handler getHandler() {
        return mHandler;
    }
    
    @Override
    public synchronized void updateAlerts(AlertDTO[] alerts) {
        // Set before the waiters are served so that getPriceAlerts and getPriceAlert inside the
        // loops return data instead of null.
        loaded = true;
        priceAlerts.clear();
        priceAlerts.addAll(Arrays.asList(alerts));
        // removeAll drops every null entry, not just the first.
        priceAlerts.removeAll(Collections.singleton(null));
        
        Collections.sort(priceAlerts, priceAlertsComparator);
        
        for (ListenerRef ref : priceAlertsListListeners) {
            AlertsListListener alertsListListener = (AlertsListListener) ref.listener;
            // Each waiter gets its own freshly cloned array.
            Controller.getInstance().updatePriceAlertsList(getPriceAlerts(), alertsListListener);
        }
        // Cleared after serving so no waiter is answered twice.
        priceAlertsListListeners.clear();
        
        for (ListenerRef ref : priceAlertListeners) {
            AlertsListListener alertsListListener = (AlertsListListener) ref.listener;
            // A waiter whose id is absent from the new list is passed null.
            Controller.getInstance().updatePriceAlert(getPriceAlert(ref.id), alertsListListener);
        }
        priceAlertListeners.clear();
    }
    
    @Override
    public synchronized void updateAlert(Integer alertId) {

    }
 
    @Override
    public synchronized void updateAlert(AlertDTO alert) {
    }
    
    @Override
    public void handleException(ApiException exc, byte taskID) {
        
    }
    
    @Override
    public void logIn(int loginResultCode, String exception) {
        
    }
    
    @Override
    public void onDeleteAlert(boolean resultSuccess) {
        
    }
    
    @Override
    public void showLatencyWarning() {
    }
    
    @Override
    public void onError(Throwable throwable) {
    }
    
    /* Public methods */
    
    public synchronized void requestPriceAlertsList(AlertsListListener listener) {
        // Answers at once when loaded; otherwise queues the waiter and triggers a load. Repeated
        // calls during a load each queue a waiter but still lead to a single listAlerts call.
        if (loaded) {
            Controller.getInstance().updatePriceAlertsList(getPriceAlerts(), listener);
        } else {
            ListenerRef listenerRef = new ListenerRef("", listener);
            priceAlertsListListeners.add(listenerRef);
            requestPriceAlerts();
        }
    }
    
    public synchronized void reloadAlerts(AlertsListListener listener) {
        // Reloads even when the cache is loaded, so the getters return null until the new list
        // arrives.
        priceAlertsListListeners.add(new ListenerRef("", listener));
        requestPriceAlerts();
    }
    
    public synchronized boolean alertsLimitReached() {
        return priceAlerts.size() >= ALERTS_LIMIT;
    }
    
    public synchronized void clear() {
        // Queued waiters are dropped without being answered.
        priceAlertsListListeners.clear();
        priceAlertListeners.clear();
        loaded = false;
        priceAlerts.clear();
    }
    
    
    /* PriceAlertStreamingListener */
    
    @Override
    public synchronized void priceAlertUpdated(PriceAlertDTO bean) {
        // Runs under the instance lock, which updatePriceAlert relies on because it has no lock of
        // its own.
        updatePriceAlert(bean);
    }
    
    private void updatePriceAlert(PriceAlertDTO priceAlert) {
        if (priceAlert == null) {
            return;
        }
        String newAlertState = priceAlert.getAlertState();
        // Added replaces any cached alert with the same id and appends the new one. This also
        // happens before the first load, although loaded stays false.
        if ("Added".equalsIgnoreCase(newAlertState)) {
            AlertDTO beanToDelete = null;
            for (AlertDTO oldAlert : priceAlerts) {
                if (oldAlert == null) {
                    continue;
                }
                if (priceAlert.getAlertId() == oldAlert.getAlertId()) {
                    beanToDelete = oldAlert;
                    break;
                }
            }
            if (beanToDelete != null) {
                priceAlerts.remove(beanToDelete);
            }
            // The streamed PriceAlertDTO itself is stored in the AlertDTO list.
            priceAlerts.add(priceAlert);
            
            Collections.sort(priceAlerts, priceAlertsComparator);
            
            // Queued single-alert waiters receive the whole cloned list here.
            for (ListenerRef ref : priceAlertListeners) {
                AlertsListListener alertsListListener = (AlertsListListener) ref.listener;
                Controller.getInstance().updatePriceAlertsList(getPriceAlerts(),
                                                               alertsListListener);
            }
            priceAlertListeners.clear();
            
        } else {
            // Other states act only on an alert that is already cached; unknown ids and
            // unrecognised states change nothing.
            for (AlertDTO oldAlert : priceAlerts) {
                if (oldAlert == null) {
                    continue;
                }
                if (priceAlert.getAlertId() == oldAlert.getAlertId()) {
                    
                    if ("Deleted".equalsIgnoreCase(newAlertState)
                            || "Triggered".equalsIgnoreCase(newAlertState)) {
                        // Removing during the for-each loop is followed by break, because
                        // continuing to iterate the modified ArrayList would throw
                        // ConcurrentModificationException.
                        priceAlerts.remove(oldAlert);
                        
                        Collections.sort(priceAlerts, priceAlertsComparator);
                        
                        for (ListenerRef ref : priceAlertListeners) {
                            AlertsListListener alertsListListener = (AlertsListListener) ref.listener;
                            Controller.getInstance().updatePriceAlertsList(getPriceAlerts(),
                                                                           alertsListListener);
                        }
                        priceAlertListeners.clear();
                        
                        break;
                        
                    } else if ("Updated".equalsIgnoreCase(newAlertState)) {
                        // Swaps in the new bean at the old position, then re-sorts because its
                        // creation date may differ.
                        priceAlerts.set(priceAlerts.indexOf(oldAlert), priceAlert);
                        
                        Collections.sort(priceAlerts, priceAlertsComparator);
                        
                        for (ListenerRef ref : priceAlertListeners) {
                            AlertsListListener alertsListListener = (AlertsListListener) ref.listener;
                            // The waiter receives the streamed bean directly, not a clone.
                            Controller.getInstance().updatePriceAlert(priceAlert, alertsListListener);
                        }
                        priceAlertListeners.clear();

                        break;
                    }
                }
            }
        }
        
    }
    
    private class PriceAlertsComparator implements Comparator<AlertDTO> {

        @Override
        public int compare(AlertDTO first, AlertDTO second) {
            
            // Comparing the times explicitly, rather than casting their long difference to int,
            // keeps large gaps from overflowing into the wrong sign.
            if (second.getCreateDate().getTime() == first.getCreateDate().getTime()) {
                return 0;
            } else if (second.getCreateDate().getTime() > first.getCreateDate().getTime()) {
                return 1;
            } else {
                return -1;
            }
        }
        
    }
    
}
