/*
 * Drives the login wait screen. onCreate registers as login listener, starts the controller's
 * login and arms a two-minute timeout that returns to CityIndexActivity with a timeout flag.
 * Controller callbacks move the progress bar or branch to the password-change or two-factor
 * screens through startActivityForResult. On success the screen either returns RESULT_OK to a
 * caller or opens the initial screen. Results from the other screens resume the login via
 * processLogin or finish this one, and a recorded exception is re-reported from onResume.
 */
package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LoginListener;
import com.garvatix.ifx.controller.listener.LoginProgressListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shown while the user waits for the login session to be established.
 */
public class LoggingInActivity extends ThemeLanguageAwareActivity implements LoginListener, LoginProgressListener {

    public static final String EXTRA_PRELOGIN = "extra_prelogin";

    /**
     * Milliseconds, so 120000 is two minutes.
     */
    private static final long TIMEOUT = 120000;
    private Timer timer;
    private TimerTask timeoutTask;

    public static final String CONTINUE_LOGIN_PROCESS = "continueLoginProcess";
    private static final int CHANGE_PASSWORD_REQUEST_CODE = 0;
    private static final int TWO_FA_REQUEST_CODE = 1;

    private ProgressBar progress;
    private static final int PROGRESS_STATUS_MIN = 0;
    private static final int PROGRESS_STATUS_MAX = 100;

    /**
     * Set by handleException; onResume then re-reports the stored exception instead of
     * re-registering listeners.
     */
    private boolean wasException = false;
    private ApiException exception;
    private byte errorType;
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void showMarketSearchOverlay() {
        // we don't want market search overlay to be shown during login sequence.
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        useExtNavigation = false;
        setContentView(R.layout.screen_logging_in);
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setIndeterminate(false);
        // Range 0..100 lets updateLoginProgress scale a fraction directly.
        progress.setMax(PROGRESS_STATUS_MAX);
    }

    @Override
    protected boolean showIntroDialog() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login continues only if an OK result carries CONTINUE_LOGIN_PROCESS as true; a false
        // flag or any non-OK result finishes, and an OK result without data leaves the screen as
        // it is.
        if (requestCode == CHANGE_PASSWORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getBooleanExtra(CONTINUE_LOGIN_PROCESS, false)) {
                        getController().processLogin(false, true);
                    } else {
                        finish();
                    }
                }
            } else {
                finish();
            }
        } else if (requestCode == TWO_FA_REQUEST_CODE) {
            // Progress is reset and the timeout re-armed before the login is resubmitted with the
            // verification code; any other outcome finishes.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    progress.setProgress(PROGRESS_STATUS_MIN);
                    startTimeoutTask();
                    getController().processLogin(false, true, data.getStringExtra("_2FAVerifyCode"));
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a login that completed while paused: updateLoginScreen skips the initial screen
        // then, and it is opened here instead.
        if(Controller.getInstance().isConnected()) {
            startInitialScreen();
        } else {
            stopInactivityTimer();
            if(!wasException) {
                Controller.getInstance().setLoginListener(this);
                Controller.getInstance().setLoginProgressListener(this);
            } else {
                super.handleException(exception, errorType);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the login listener is cleared here; the progress listener is cleared in onPause.
        Controller.getInstance().setLoginListener(null);
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
        // Progress updates stop while the screen is hidden, and onResume registers them again.
        Controller.getInstance().setLoginProgressListener(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancelled when the flow leaves for password change or two-factor, or returns to a
        // calling activity.
        getController().startPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    protected boolean shouldClearQueueInOnPause() {
        // we don't want to clear messages out of queue
        return false;
    }

    @Override
    public void onUserInteraction() {
        // overriding it to leave it empty
    }

    @Override
    public void onBackPressed() {
        Controller.getInstance().setLoginListener(null);
        getSessionSettings().setViaPrelogin(false);
        // in case back button pressed release login task
        getController().releaseNetwork();
        // additionally release timer task
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean isViaPrelogin = false;
        try {
            if(intent != null) {
                isViaPrelogin = intent.getBooleanExtra (EXTRA_PRELOGIN, false);
            }
        } catch(Exception e) {
            // nothing to do
        }
        // Registered before the login starts, so an answer that comes before onResume (2FA required) is not lost.
        Controller.getInstance().setLoginListener(this);
        // isViaPrelogin stays false if the extra is missing or reading it threw.
        Controller.getInstance().processLogin(isViaPrelogin, false);
        startTimeoutTask();
    }

    /**
     * Cancels any earlier timer and task before arming a new one, so re-arming after two-factor
     * restarts the full two-minute window rather than adding a second timeout.
     */
    private void startTimeoutTask() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread: it releases the network, then returns to
                // CityIndexActivity with the timeout extra, clearing the activities above it.
                Intent intent = new Intent(LoggingInActivity.this, CityIndexActivity.class);
                getController().releaseNetwork();
                intent.putExtra("com.garvatix.ifx.intent_extra.login_timeout", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                LoggingInActivity.this.finish();
            }
        };

        // A new Timer is needed because a cancelled Timer rejects further schedule calls.
        timer = new Timer("LoggingInActivityTimer");
        timer.schedule(timeoutTask, TIMEOUT);
    }

    @Override
    public void updateLoginScreen() {
        // The controller reported a login result, so the timeout must not fire.
        timeoutTask.cancel();
        if (getController().getPasswordChangeRequired()) {
            Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivityForResult(intent, CHANGE_PASSWORD_REQUEST_CODE);
        } else {
            // When started for a result, success is reported back; otherwise the initial screen
            // opens unless paused, in which case onResume opens it once the controller is
            // connected.
            if (getCallingActivity() != null) {
                Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
                setResult(RESULT_OK);
                finish();
            } else if (!isPaused()) {
                startInitialScreen();
            }
        }
    }

    @Override
    public void updateLoginProgress(float percentage) {
        // percentage is a fraction of the maximum: 0.35 with a max of 100 gives 35, and the int
        // cast truncates 0.999 to 99.
        int prg = (int) (progress.getMax() * percentage);
        progress.setProgress(prg);
    }

    @Override
    public void handleException(ApiException exception, byte errorType) {
        // Stops further login callbacks and the timeout, and stores the error so onResume can
        // report it again.
        Controller.getInstance().setLoginListener(null);
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        wasException = true;
        this.exception = exception;
        this.errorType = errorType;
        super.handleException(exception, errorType);
    }

    @Override
    public void logIn(int statusCode, String status) {
        // Status 10 gets an invalid-auth-code dialog: OK reopens the two-factor screen with the
        // token and methods saved in session settings, and cancelling finishes.
        if (statusCode == 10) {
            timeoutTask.cancel();
            new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.auth_code_was_not_valid_message))
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _2FAuthRequired(getSessionSettings().get2FAToken(), getSessionSettings().getAdditional2FAMethods());
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setCancelable(true).show();
        } else {
            super.logIn(statusCode, status);
        }
    }

    @Override
    public void _2FAuthRequired(String _2FAToken, Additional2FAMethodsDTO[] additional2FAMethodsDTOs) {
        // Saving the token and methods lets the status-10 retry dialog reopen the two-factor
        // screen later.
        timeoutTask.cancel();
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
        getSessionSettings().set2FAToken(_2FAToken);
        getSessionSettings().setAdditional2FAMethods(additional2FAMethodsDTOs);
        Intent intent = new Intent(this, TwoFAAuthActivity.class);
        intent.putExtra("_2FAToken", _2FAToken);
        intent.putExtra("_2FAMethods", additional2FAMethodsDTOs);
        startActivityForResult(intent, TWO_FA_REQUEST_CODE);
    }

    /**
     * Requests banners, then opens the page named by the login-from-web-page extra, or the default
     * initial screen if there is none, and finishes so Back does not return here.
     */
    private void startInitialScreen() {
        getController().getBanners();
        Intent intent = getIntent().hasExtra("extra_login_from_web_page_key") ?
                ActivityHelper.getIntentByPageKey(this, getIntent().getStringExtra("extra_login_from_web_page_key")) :
                ActivityHelper.getIntentForInitialScreen(this);
        startActivity(intent);
        this.finish();
    }
}
