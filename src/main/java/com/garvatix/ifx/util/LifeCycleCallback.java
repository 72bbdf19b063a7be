/*
 * Watches activity lifecycle and memory-trim callbacks and keeps a timing record for each
 * activity. For activities on the configured monitor list, it sends each event to registered
 * listeners, can log the event with timing deltas, and records a one-time app start delay with
 * AppAnalyzer. Each Activity callback goes through dispatchEvent, which holds mLock while it finds
 * or creates the LifeRecord keyed by class name and identity hash, stamps the event time, notifies
 * a snapshot of the listeners, then logs and runs analytics. Resume and pause also set a paused
 * flag on the Controller, and records are dropped on destroy.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LifeCycleCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public static final String TAG = "LifeCycleCallback";
    /**
     * Upper bound in milliseconds (60,000) on a start delay that is still reported; a longer gap
     * between setApplicationStartMonitorClasses and the first matching create is dropped.
     */
    private static final long MAX_START_DELAY = 60 * 1000;

    /**
     * Serialises dispatchEvent, so record lookup, time stamping and listener calls for one event
     * do not interleave with those of another.
     */
    private final Object mLock = new Object();
    private String mTag = null;
    private String[] mClasses = null;
    /**
     * Keyed by makeKey, so two live instances of the same activity class get separate records; an
     * entry is created on the first dispatched event and removed in onActivityDestroyed.
     */
    private final HashMap<String, LifeRecord> mRecords = new HashMap<String, LifeRecord>();
    /**
     * Guarded by its own monitor rather than mLock, and that monitor is released before listeners
     * run, so listeners can be added or removed from inside a callback.
     */
    private final ArrayList<OnDispatchListener> mListeners = new ArrayList<OnDispatchListener>();
    /**
     * Must be one of the android.util.Log priority constants; log throws for any other value.
     */
    private int mLogLevel = Log.INFO;

    /**
     * Chooses between the delta format (timeDiffOutPattern) and the absolute-time format
     * (timeOutPattern).
     */
    private boolean isShowTimeDiff = true;
    private boolean isLogEnable = false;
    private boolean isAnalyticsEnable = true;

    private String[] mApplicationStartClasses;
    /**
     * Wall-clock time stamped when the start classes are set; it stays -1 until then.
     */
    private long mApplicationStartTime = -1;

    private static final String outPattern = "Event: %s :In %s";
    private static final String timeOutPattern = outPattern + " at: %d";
    /**
     * Td is the gap since this record's previous event and Cc is the time since its CREATE event,
     * both in milliseconds.
     */
    private static final String timeDiffOutPattern = outPattern + " Td: %d Cc: %d";

    public LifeCycleCallback() {

    }

    /**
     * Reads both class lists from string-array resources; because
     * setApplicationStartMonitorClasses stamps the start time, building this early sets the
     * baseline for the start delay.
     */
    public LifeCycleCallback(Context context) {
        Resources resources = context.getResources();
        setMonitorClass(resources.getStringArray(R.array.activityMonitorClasses));
        setApplicationStartMonitorClasses(resources.getStringArray(R.array.applicationStartMonitorClasses));
    }

    public LifeCycleCallback setMonitorClass(String... monitorClass) {
        mClasses = monitorClass;
        return this;
    }

    /**
     * Also records the current time as the app start time, so call it once at startup; calling it
     * again moves the baseline that start delays are measured from.
     */
    public LifeCycleCallback setApplicationStartMonitorClasses(String... applicationStartMonitorClasses) {
        mApplicationStartClasses = applicationStartMonitorClasses;
        mApplicationStartTime = System.currentTimeMillis();
        return this;
    }

    public LifeCycleCallback setLogLevel(int logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    public LifeCycleCallback setTag(String tag) {
        mTag = tag;
        return this;
    }

    public LifeCycleCallback setLogEnable(boolean isLogEnable) {
        this.isLogEnable = isLogEnable;
        return this;
    }

    public LifeCycleCallback setAnalyticsEnable(boolean isAnalyticsEnable) {
        this.isAnalyticsEnable = isAnalyticsEnable;
        return this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        dispatchEvent(activity, EVENT.CREATE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchEvent(activity, EVENT.START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The Controller flag is updated before dispatch and even when dispatchEvent returns
        // early, so it tracks every activity, monitored or not.
        Controller.getInstance().setApplicationOnPause(false);
        dispatchEvent(activity, EVENT.RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set on every activity pause; the next resume of any activity clears it again.
        Controller.getInstance().setApplicationOnPause(true);
        dispatchEvent(activity, EVENT.PAUSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchEvent(activity, EVENT.STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        dispatchEvent(activity, EVENT.SAVE_INSTANCE);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchEvent(activity, EVENT.DESTROY);
        // Removed after DESTROY is dispatched, so listeners and the log still see the final
        // record; a later instance with the same key starts with a fresh record.
        mRecords.remove(makeKey(activity));
    }

    /**
     * Returns null and does nothing when Common.isDebug rejects the activity, when logging and
     * analytics are both off, or when the activity is not on the monitor list; otherwise it
     * returns the updated record.
     */
    private LifeRecord dispatchEvent(final Activity activity, final EVENT event) {
        synchronized (mLock) {
            if (!Common.isDebug(activity) || !isAnyLogEnable() || !haveClass(activity)) {
                return null;
            } else {
                final LifeRecord record = getRecord(activity);
                // setLastEvent moves the old time into the previous slot first, so getDiff below
                // measures from this same activity's previous event.
                record.setLastEvent(System.currentTimeMillis());
                final String activityName = activity.getLocalClassName();
                if (event == EVENT.CREATE) {
                    // The create time reuses the event time just stamped, so for a CREATE event
                    // the Cc value logged below is 0.
                    record.setCreateTime(record.getLastEvent());
                }
                final OnDispatchListener[] listeners;
                synchronized (mListeners) {
                    // Copied under the list lock so callbacks iterate a fixed snapshot; a listener
                    // that adds or removes listeners affects the next event, not this one.
                    listeners = mListeners.toArray(new OnDispatchListener[mListeners.size()]);
                }
                for (OnDispatchListener listener : listeners) {
                    listener.dispatchEvent(activity, record, event);
                }
                if (isLogEnable) {
                    if (isShowTimeDiff) {
                        // Example: with a CREATE at 900 and events stamped at 1,000 and then
                        // 1,250, the second event logs Td 250 and Cc 350.
                        log(record.getTag(), String.format(Locale.ENGLISH,
                                timeDiffOutPattern,
                                event,
                                activityName,
                                record.getDiff(),
                                record.getLastEvent() - record.getCreateTime()));
                    } else {
                        log(record.getTag(), String.format(Locale.ENGLISH,
                                timeOutPattern,
                                event,
                                activityName,
                                record.getLastEvent()));
                    }
                }
                if (isAnalyticsEnable) {
                    // isCreated becomes true on the first RESUME and stays true for the life of
                    // the record.
                    if (!record.isCreated() && event == EVENT.RESUME) {
                        record.setIsCreated(true);
                    }
                    // Only a CREATE of a start class counts; mApplicationStartClasses is cleared
                    // right after, so the delay is reported at most once per
                    // setApplicationStartMonitorClasses call.
                    if (event == EVENT.CREATE && haveApplicationStartClass(activity) && record.getLastEvent() > 0) {
                        long startDelay = record.getCreateTime() - mApplicationStartTime;

                        // Example: a start time of 10,000 and a create at 12,500 give 2,500, which
                        // is inserted; a 75,000 ms gap is over MAX_START_DELAY and is skipped, but
                        // the start classes are still cleared.
                        if (startDelay <= MAX_START_DELAY) {
                            AppAnalyzer.insert(AppAnalyzer.KEY_APP_CREATE, startDelay);
                        }
                        mApplicationStartClasses = null;
                    }
                }
                return record;
            }
        }
    }

    private void log(String tag, String msg) {
        // A tag set through setTag overrides the per-record class@hash tag for every message.
        if (mTag != null) {
            tag = mTag;
        }
        switch (mLogLevel) {
            case Log.VERBOSE:
                android.util.Log.v(tag, msg);
                break;
            case Log.DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case Log.INFO:
                android.util.Log.i(tag, msg);
                break;
            case Log.WARN:
                android.util.Log.w(tag, msg);
                break;
            case Log.ERROR:
                android.util.Log.e(tag, msg);
                break;
            case Log.ASSERT:
                android.util.Log.wtf(tag, msg);
                break;
            default:
                // Thrown inside dispatchEvent, so an unsupported level ends that dispatch after
                // the listeners have already run.
                throw new UnsupportedOperationException("Log level is unknown :(");
        }
    }

    private LifeRecord getRecord(Activity activity) {
        String key = makeKey(activity);
        LifeRecord record = mRecords.get(key);
        if (record == null) {
            // The tag parts are the simple class name and the hex hash; for example, a
            // MainActivity with hash 0x1a2b gets the tag MainActivity@1a2b.
            record = new LifeRecord(activity.getClass().getSimpleName(), Integer.toHexString(activity.hashCode()));
            mRecords.put(key, record);
        }
        return record;
    }

    private String makeKey(Activity activity) {
        // Full class name with the hex hash appended, for example com.example.MainActivity1a2b;
        // hashCode is the identity hash unless the activity overrides it.
        return String.format("%s%s", activity.getClass().getName(), Integer.toHexString(activity.hashCode()));
    }

    private boolean haveClass(Activity activity) {
        // Matches when the fully qualified name, the simple name or the local class name is on the
        // monitor list, so the resource list may use any of these forms.
        return haveClass(activity.getClass().getName()) || haveClass(activity.getClass().getSimpleName()) || haveClass(activity.getLocalClassName());
    }

    private boolean haveApplicationStartClass(Activity activity) {
        return haveApplicationStartClass(activity.getClass().getName())
                || haveApplicationStartClass(activity.getClass().getSimpleName())
                || haveApplicationStartClass(activity.getLocalClassName());
    }

    private boolean haveApplicationStartClass(final String className) {
        return Common.contains(mApplicationStartClasses, className, false);
    }

    private boolean haveClass(String fqn) {
        return Common.contains(mClasses, fqn, true);
    }

    /**
     * Dispatch is skipped entirely when this is false, so listeners receive nothing while logging
     * and analytics are both off.
     */
    public final boolean isAnyLogEnable() {
        return isLogEnable || isAnalyticsEnable;
    }

    /**
     * Called on the dispatching thread while mLock is held, after the record's times have been
     * updated for the event.
     */
    interface OnDispatchListener {
        void dispatchEvent(final Activity activity, final LifeRecord record, final EVENT event);
    }

    /**
     * Add specified listener to listeners list.
     *
     * @param listener added listener.
     */
    public final void addOnDispatchListener(final OnDispatchListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove specified listener.
     *
     * @param listener listener to remove.
     */
    public final void removeOnDispatchListener(final OnDispatchListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible; other trim levels
        // are ignored.
        if (onApplicationBackgrounded(level)) {
            Controller.getInstance().setReloadOrdersState(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    private boolean onApplicationBackgrounded(final int level) {
        return level == TRIM_MEMORY_UI_HIDDEN;
    }

    /**
     * Enumeration of events. Uses in OnDispatchListener interface.
     */
    enum EVENT {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY, SAVE_INSTANCE
    }

    /**
     * Wrap the activity and himself state.
     */
    final static class LifeRecord {
        private final String mClassName;
        private final String mHash;
        private boolean isCreated;
        private long mCreateTime = -1;
        /**
         * Both event times start at -1, which getDiff treats as not yet set.
         */
        private long mPrevEvent = -1;
        private long mLastEvent = -1;

        LifeRecord(final String className, final String hash) {
            mClassName = className;
            mHash = hash;
        }

        void setCreateTime(final long createTime) {
            mCreateTime = createTime;
        }

        /**
         * Update the inner state of the life cycle event. Call only from the dispatch impl.
         *
         * @param time the current time in milliseconds.
         */
        public void setLastEvent(final long time) {
            mPrevEvent = mLastEvent;
            mLastEvent = time;
        }

        /**
         * Get the delta time from the previous life cycle event.
         *
         * @return the delta time of the current and latest life cycle events.
         */
        public long getDiff() {
            // Returns 0 until two events have been stamped; for example, a previous event at 1,000
            // and a last event at 1,250 give 250.
            return mPrevEvent != -1L && mLastEvent != -1L ? mLastEvent - mPrevEvent : 0L;
        }

        public long getLastEvent() {
            return mLastEvent;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        public boolean isCreated() {
            return isCreated;
        }

        public void setIsCreated(final boolean isCreated) {
            this.isCreated = isCreated;
        }

        /**
         * Same value as the Cc figure in the log; a create time of -1 means no CREATE was seen for
         * this record.
         */
        public long getCreateDiff() {
            return mLastEvent - mCreateTime;
        }

        /**
         * @return the simple class name.
         * @see java.lang.Class#getSimpleName()
         */
        public String getClassName() {
            return mClassName;
        }

        public String getTag() {
            return String.format("%s@%s", mClassName, mHash);
        }
    }
}
