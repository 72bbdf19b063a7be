/*
 * Schedules repeated requests for historical price bars, timing each poll to the bar interval and
 * retrying quickly when a response is missing or repeats the last bar. A caller registers a
 * listener and passes every response to onUpdateHistoricalPrices, which records the latest bar
 * time and then calls startTimer, startTimerForReusedHistoricalPrices or updateTimer. Each
 * scheduling method first cancels the current Timer, so an instance has at most one live timer.
 * Timer tasks post the listener call to the main looper, so the listener runs on the UI thread.
 * The retry counter is static and shared by every instance.
 */
package com.garvatix.ifx.activity.helper;

import android.os.Handler;
import android.os.Looper;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.Timer;
import java.util.TimerTask;

public class HistoricalPricesTimerHelper {
    private final String TAG = getClass().getSimpleName();
    /**
     * Shared main-thread handler: TimerTask.run executes on the Timer's own thread, so the
     * listener call is posted through this handler.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Timer timer;
    private IRequestHistoricalPricesListener requestHistoricalPricesListener;
    /**
     * Epoch milliseconds of the latest bar received; 0 means no bar is known, which makes
     * startTimer request at once instead of scheduling.
     */
    private long lastUpdateTime = 0;

    private PriceBarsInterval interval;

    // Retry mechanism: while COUNTER is not exceeded, the latest historical candles are requested
    // again after DELAY. Once COUNTER is exceeded, the historical candles are polled according to the interval.
    private static final int DELAY_IN_SECONDS_FOR_RETRY = 2; // 2 seconds delay between retries
    private static final int COUNTER_FOR_RETRY = 5; // retry attempts limit for updating latest historical candles
    /**
     * Static, so all helpers share one count. Values 0 to 5 allow another short retry, and
     * updateTimer increments it, so six quick retries happen before interval polling takes over.
     */
    private static int updatingHistoricalPricesCounter = 0; // internal counter for updating historical candles

    public interface IRequestHistoricalPricesListener {
        void requestHistoricalPrices();
    }

    public HistoricalPricesTimerHelper(PriceBarsInterval interval) {
        this.interval = interval;
        resetUpdatingHistoricalPricesCounter();
    }

    public void setRequestHistoricalPricesListener(IRequestHistoricalPricesListener listener) {
        this.requestHistoricalPricesListener = listener;
    }

    /**
     * With a known bar time and the next bar not yet due, schedules periodic polls whose first one
     * lands when the next bar is due; otherwise requests immediately. Example: interval 60000 ms
     * and bar time (plus correction delta) 45000 ms ago gives delta 45000 < 60000, so the first
     * poll comes in 15000 ms and then every 60000 ms.
     */
    public void startTimer() {
        cancelTask();
        if (lastUpdateTime > 0) {
            final long INTERVAL_MILLIS = interval.getIntervalMillisec();
            long deltaUpdateCache = System.currentTimeMillis() - (lastUpdateTime + Controller.getInstance().getCorrectionDeltaForPhoneTime());
            if (deltaUpdateCache < INTERVAL_MILLIS) {
                long delayMillis = INTERVAL_MILLIS - deltaUpdateCache;
                // A delay at or above the interval only arises when delta is zero or negative,
                // i.e. the corrected bar time is not behind the phone clock; it is capped at one
                // interval.
                if (delayMillis >= INTERVAL_MILLIS) {
                    delayMillis = INTERVAL_MILLIS;
                }
                Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + delayMillis + " periodMillisec=" + INTERVAL_MILLIS);
                timer = new Timer("HistoricalPricesPollTimer");
                HistoricalPricePollTask histoPollTask = new HistoricalPricePollTask();
                timer.schedule(histoPollTask, delayMillis, INTERVAL_MILLIS);
                return;
            }
        }
        requestHistoricalPrices();
    }

    /**
     * Aligns to the next interval boundary after the last bar even when that bar is several
     * intervals old, by using the remainder of the elapsed time. Example: interval 60000 and
     * elapsed 130000 give 130000 % 60000 = 10000, so the delay is 50000. An exact multiple gives
     * remainder 0 and a delay of one full interval. A zero interval would make % throw
     * ArithmeticException.
     */
    public void startTimerForReusedHistoricalPrices() {
        cancelTask();
        long intervalMillis = interval.getIntervalMillisec();
        long currentTimeMillis = System.currentTimeMillis();
        long delayMillis =
                intervalMillis - ((currentTimeMillis - (lastUpdateTime + Controller.getInstance().getCorrectionDeltaForPhoneTime())) % intervalMillis);
        if (delayMillis >= intervalMillis) {
            delayMillis = intervalMillis;
        }
        Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + delayMillis + " periodMillisec=" + intervalMillis);
        timer = new Timer("HistoricalPricesPollTimer");
        HistoricalPricePollTask histoPollTask = new HistoricalPricePollTask();
        timer.schedule(histoPollTask, delayMillis, intervalMillis);
    }

    /**
     * Handles a missing or repeated response. While the shared counter is at most
     * COUNTER_FOR_RETRY it schedules one poll after the retry delay and asks the controller to
     * refresh its phone-time correction. Past the limit it polls every interval starting one
     * interval from now and resets the counter, so later failures retry quickly again.
     */
    public void updateTimer() {
        cancelTask();
        long INTERVAL_MILLIS = interval.getIntervalMillisec();
        long delay;
        timer = new Timer("HistoricalPricesPollTimer");
        if (updatingHistoricalPricesCounter <= COUNTER_FOR_RETRY) {
            Controller.getInstance().shouldUpdateCorrectionDeltaForPhoneTime(true);
            // 2 seconds times 1000 gives a 2000 ms one-shot delay.
            delay = 1000 * DELAY_IN_SECONDS_FOR_RETRY;

            // Logging for troubleshooting
            Log.chart(TAG, "Scheduling historicalPricesPollTask: time of waiting = " + delay);

            timer.schedule(new HistoricalPricePollTask(), delay);
            updatingHistoricalPricesCounter++;
        } else {
            delay = INTERVAL_MILLIS;

            // Logging for troubleshooting
            Log.chart(TAG, "Scheduling historicalPricesPollTask: delay " + delay + " periodMillisec=" + INTERVAL_MILLIS);

            // Clearing the bar time makes the next non-null response count as a first bar in
            // onUpdateHistoricalPrices.
            lastUpdateTime = 0;
            timer.schedule(new HistoricalPricePollTask(), delay, INTERVAL_MILLIS);
            resetUpdatingHistoricalPricesCounter();
        }
    }

    /**
     * A cancelled Timer cannot accept new tasks, so the reference is nulled and each scheduling
     * method builds a fresh Timer.
     */
    public void cancelTask() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Returns whether the caller should reset its scroller. It returns false only when a bar with
     * the same time as the last one arrives and no correction reset is requested; a retry is
     * scheduled in that case. A null response also schedules a retry but returns true.
     */
    public boolean onUpdateHistoricalPrices(PriceBarDTO rawHistoricalPrices,
                                            boolean shouldResetCorrectionDeltaForPhoneTime) {
        boolean shouldResetScroller;
        if (rawHistoricalPrices == null) {
            updateTimer();
            shouldResetScroller = true;
        } else {
            // First bar since a reset: store its time. When a correction reset is requested, align
            // to the interval boundary; otherwise startTimer either schedules polling or requests
            // at once if the bar is already an interval old.
            if (lastUpdateTime <= 0) {
                lastUpdateTime = rawHistoricalPrices.getBarDate().getTime();
                if (shouldResetCorrectionDeltaForPhoneTime) {
                    startTimerForReusedHistoricalPrices();
                } else {
                    startTimer();
                }
                resetUpdatingHistoricalPricesCounter();
                shouldResetScroller = true;
            } else {
                long newDate = rawHistoricalPrices.getBarDate().getTime();
                // An unchanged bar time means no new bar has closed yet.
                if (lastUpdateTime == newDate) {
                    if (!shouldResetCorrectionDeltaForPhoneTime) {
                        updateTimer();
                        return false;
                    } else {
                        startTimerForReusedHistoricalPrices();
                        resetUpdatingHistoricalPricesCounter();
                    }
                } else {
                    // A newer bar: store its time and schedule from it.
                    lastUpdateTime = rawHistoricalPrices.getBarDate().getTime();
                    startTimer();
                    resetUpdatingHistoricalPricesCounter();
                }
                shouldResetScroller = true;
            }
        }
        return shouldResetScroller;
    }

    /**
     * Forgets the last bar and the retry count, so startTimer requests immediately.
     */
    public void restartTimer() {
        resetLastUpdateTime();
        resetUpdatingHistoricalPricesCounter();
        startTimer();
    }

    /**
     * setInterval resets only when the length changes; the explicit resets here also cover an
     * interval of the same length.
     */
    public void restartTimer(PriceBarsInterval priceBarsInterval) {
        setInterval(priceBarsInterval);
        resetLastUpdateTime();
        resetUpdatingHistoricalPricesCounter();
        startTimer();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void resetLastUpdateTime() {
        lastUpdateTime = 0;
    }

    public void resetUpdatingHistoricalPricesCounter() {
        updatingHistoricalPricesCounter = 0;
    }

    public void setInterval(PriceBarsInterval interval) {
    	// Compares durations, so replacing the interval with one of equal length keeps the stored
    	// bar time and counter. Needs a non-null current and new interval.
    	if (this.interval.getIntervalMillisec() != interval.getIntervalMillisec()) {
            resetLastUpdateTime();
            resetUpdatingHistoricalPricesCounter();
        }
        this.interval = interval;
    }

    public static boolean shouldTryToUpdateHistoricalPrices() {
        // True while another short retry is allowed; reads the shared static counter, so any
        // instance's retries count.
        return updatingHistoricalPricesCounter <= COUNTER_FOR_RETRY;
    }

    private void requestHistoricalPrices() {
        if (requestHistoricalPricesListener != null) {
            requestHistoricalPricesListener.requestHistoricalPrices();
        }
    }

    /**
     * Only posts to the main looper; the listener field is read when the posted runnable runs, so
     * clearing it stops calls that are already pending.
     */
    private class HistoricalPricePollTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                public void run() {
                    if (requestHistoricalPricesListener != null) {
                        requestHistoricalPricesListener.requestHistoricalPrices();
                    }
                }
            });
        }
    }
}
