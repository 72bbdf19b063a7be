package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.listener.LogoutListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shown to the user while logging out; the application quits once logged out
 * or after a timeout.
 */
public class LoggingOutActivity extends ThemeLanguageAwareActivity implements LogoutListener {

    /**
     * Fallback in ms: the application quits after 5 s even if loggedOut is never called.
     */
    private final static int TIMER_DURATION = 5000;
    private final static String TIMER_NAME = "LoggingOutActivityTimer";
    private Timer timer = new Timer(TIMER_NAME);
    // guarded by this; set once the application starts quitting
    private boolean quitting;
    // single instance so the posted callback can be removed again
    private final Runnable quitApplicationRunnable = this::quitApplication;

    @Override
    protected boolean showIntroDialog() {
        // do not show intro dialog ever
        return false;
    }

    @Override
    protected void showMarketSearchOverlay() {
        // overlay should not be shown ever on this page.
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // there is nothing to navigate to from this screen. activity is designed for logging out.
        return false;
    }

    @Override
    public void onBackPressed() {
        // does nothing.
        // activity is designed for logging out. back button could not exit from it.
    }

    @Override
    public void quitApplication() {
        synchronized (this) {
            if (quitting) {
                return;
            }
            quitting = true;
        }
        LocalyticsUtils.tagCustomerLoggedOut();

        // quitApplication can be called twice, once from the timer and once from the handler.
        // Only the first call proceeds, and the timer is nulled under the lock.
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        super.quitApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getController().setCurrConnectionState(CommonController.STATE_CONNECTION_LOGGING_OFF);
        getController().setLogoutListener(this);
        getController().logOut();

        TimerTask exitApplicationTask = new TimerTask() {
            @Override
            public void run() {
                quitApplication();
            }
        };
        // The task runs on the Timer thread.
        timer.schedule(exitApplicationTask, TIMER_DURATION);

    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // extended navigation is prohibited on this screen
        useExtNavigation = false;
        setContentView(R.layout.screen_logging_out);
    }

    @Override
    protected void onDestroy() {
        getController().setLogoutListener(null);
        // Removes a quit that is still pending from loggedOut so it does not run after
        // destruction.
        getHandler().removeCallbacks(quitApplicationRunnable);
        synchronized (this) {
            quitting = true;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void loggedOut() {
        getController().setLogoutListener(null);
        // Quits 1 s after logout completes. The same Runnable instance is used so that onDestroy
        // can remove it.
        getHandler().postDelayed(quitApplicationRunnable, 1000);
    }

}
