/*
 * Runs the login screen: credential fields, a remember-me checkbox, a server picker, and links to
 * create an account, open a demo account, try the app with prelogin credentials, or reset a
 * password. buildLayout wires the views and listeners. onCreate may log in straight away from
 * saved credentials when the auto_login extra is present. onResume rebuilds the server list, shows
 * a pending timeout dialog, requests version information and handles a web-session login. Every
 * login path first puts a username and password into the session settings and then calls
 * proceedWithLogin, which hands off to LoggingInActivity. Remember-me state lives in three default
 * SharedPreferences flags, and synchronizePreferences turns those flags into stored or removed
 * login and password values.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.adapter.ServerListAdapter;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.ConnectionManager;
import com.garvatix.ifx.controller.ConnectionManager.Connection;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.PreloginMediator;
import com.garvatix.ifx.controller.listener.VersionInformationListener;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.ChangeEnvironmentManager;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ButtonEx;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener for the login, apply, try-app and demo buttons. It is
 * also the version-information listener, registered in onResume and cleared in onPause.
 */
public class CityIndexActivity extends ThemeLanguageAwareActivity implements VersionInformationListener, OnClickListener
{
    private EditText                     login;
    private EditText                     password;
    private CheckBox                     rememberMe;
    private Spinner                      servers;
    private View                         forgottenPasswordView;
    private View                         applyForAccountButton;
    private Button                       loginButton;
    private TextView                     viewMarketsButton;
    private View                         openDemoAccount;
    private ViewFlipper                  flipper;

    private ChangeEnvironmentManager	 changeEnvironmentManager;

    /**
     * Set to true by the login and try-app buttons and never reset on this instance. Once it is
     * set, versionInformationWasLoaded no longer shows or dismisses the update dialog.
     */
    private boolean						 loginButtonWasClicked = false;
    /**
     * Kept so that onResume does not open a second inactivity timeout dialog while one is still
     * showing.
     */
    private AlertDialog timeoutDialog;

    /**
     * Request code 9000 gives this screen a calling activity. That hides the try-app button, skips
     * the session credential reset in onCreate and onResume, and makes proceedWithLogin start the
     * login for result.
     */
    public static void startForResult(Activity activity)
    {
        activity.startActivityForResult(new Intent(activity,
                                        CityIndexActivity.class),
                                        9000);
    }
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onClick(View view)
    {

        // Login button path. Credentials that the environment manager claims are consumed here and
        // never sent as a real login.
        if (view.equals(loginButton))
        {
            AppAnalyzer.start(AppAnalyzer.KEY_LOG_IN);
            Controller.getInstance().clearPriceAlertsManager();
            String user = login.getText().toString();
            String password = this.password.getText().toString();
            if (changeEnvironmentManager.canBeHandled(user, password))
            {
                // When the manager asks for the environment changer, the server list is rebuilt.
                // reloadServerConnections then uses the full connection list once
                // inputStepsCompleted reports true.
                if (changeEnvironmentManager.needToShowEnvironmentChanger(user, password))
                    reloadServerConnections();

                return;

            }

            loginButtonWasClicked = true;

            // Stores or clears the saved login and password from the values just typed, according
            // to the remember flags, before leaving the screen.
            synchronizePreferences();

            getSessionSettings().setUsername(user);
            getSessionSettings().setPassword(password);

            proceedWithLogin(false);
        }
        else if (view.equals(applyForAccountButton))
        {

            AppsFlyerLib.getInstance().trackEvent(
                this,
                getResources().getString(R.string.appsflyer_create_account),
                null);

            TrackingUtils.sendApplyForAccountEvent(Controller.getInstance().getLegalPartyUniqueReference());

            // The boolean resource chooses between a browser and the in-app
            // ApplyForAccountActivity. The browser URL is read from WhiteLabel attribute index 30.
            if (getResources().getBoolean(R.bool.load_apply_for_account_in_browser))
            {
                TypedArray array = obtainStyledAttributes(R.styleable.WhiteLabel);
                String url = array.getString(30);
                array.recycle();
                ActivityHelper.startActivityIfAllow(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            else
            {
                AppAnalyzer.start(AppAnalyzer.KEY_CREATE_ACCOUNT_LOAD);
                startActivity(new Intent(this, ApplyForAccountActivity.class));
            }

        }
        else if (view.equals(viewMarketsButton))
        {
            LocalyticsUtils.tagPageViewedEvent("Try our App");
            AppAnalyzer.start(AppAnalyzer.KEY_TRY_OUR_APP);
            TrackingUtils.sendTryOurAppEvent(Controller.getInstance().getLegalPartyUniqueReference());
            // Marking the click keeps the update dialog suppressed. proceedWithLogin(true) treats
            // this as a prelogin, so no remember-me event is tracked.
            loginButtonWasClicked = true;

            // debuggable builds may override the prelogin credentials
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                Context app = getApplicationContext();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

                // Both debug preference values must be non-empty. Otherwise the code falls through
                // to the mediator's default credentials.
                String username = pref.getString("preference_prelogin_user_name", null);
                String password = pref.getString("preference_prelogin_user_password", null);

                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                {
                    getSessionSettings().setUsername(username);
                    getSessionSettings().setPassword(password);

                    proceedWithLogin(true);
                    return;
                }
            }

            // The pair carries the username in first and the password in second.
            Pair<String,String> pair = PreloginMediator.getAccountCreds();

            getSessionSettings().setUsername(pair.first);
            getSessionSettings().setPassword(pair.second);

            proceedWithLogin(true);

        }
        else if (view.equals(openDemoAccount))
        {

            TrackingUtils.sendOpenDemoAccountEvent(Controller.getInstance().getLegalPartyUniqueReference());

			// Uses the same browser flag as the apply button. The URL comes from index 24, the
			// index buildLayout tests to decide whether this button is shown at all.
			if (getResources().getBoolean(R.bool.load_apply_for_account_in_browser))
			{
                TypedArray array = obtainStyledAttributes(R.styleable.WhiteLabel);
                String url = array.getString(24);
				array.recycle();
                ActivityHelper.startActivityIfAllow(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			else
			{
                AppAnalyzer.start(AppAnalyzer.KEY_OPEN_DEMO_ACCOUNT_LOAD);
                startActivity(new Intent(this, OpenDemoAccountActivity.class));
            }
        }
    }

    /**
     * Runs when the remember-me dialog is cancelled, either by its cancel button or by back.
     * commit writes synchronously, so synchronizePreferences sees every flag off and removes the
     * stored login and password. Unchecking the box also runs its listener's unchecked branch.
     */
    private void cancelRemeberMeDialog()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Editor editor = settings.edit();
        editor.putBoolean("preference_remember_me", false);
        editor.putBoolean("preference_remember_pass", false);
        editor.putBoolean("preference_password_was_changed", false);

        editor.commit();

        rememberMe.setChecked(false);

        synchronizePreferences();
    }

    /**
     * Mapping from flags to stored values: remember_me off removes both login and password,
     * whatever remember_pass says. remember_me on with remember_pass off stores the login and
     * removes the password. Both on store both fields. Because the text watcher calls this on
     * every edit, the stored values follow the typing.
     */
    private void synchronizePreferences()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean remeberYourAccount = settings.getBoolean("preference_remember_me", false);
        boolean remeberPassword = settings.getBoolean("preference_remember_pass", false);

        Editor editor = settings.edit();

        if (remeberPassword)
        {
            editor.putString("preference_password", password.getText().toString());
        }
        else
        {
            editor.remove("preference_password");
        }

        if (remeberYourAccount)
        {
            editor.putString("preference_login", login.getText().toString());
        }
        else
        {
            // Removing the password again here means a cleared account flag overrides a leftover
            // remember_pass flag.
            editor.remove("preference_login");
            editor.remove("preference_password");
        }

        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ActivityHelper.createLoginMenu(this, menu);

        return true;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {
        // A private preferences file of branding overrides. Its keys, when present, take
        // precedence over the WhiteLabel attributes below.
        SharedPreferences branding = getApplication().getApplicationContext().getSharedPreferences("preference_manual_kvps", Context.MODE_PRIVATE);
        setContentView(R.layout.screen_main);
        flipper = (ViewFlipper) findViewById(R.id.flipper);

        // During an auto-login with no pending error, the form is hidden. If onCreate goes on to
        // log in, the extra is still present at onResume, so the form stays hidden there too.
        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login") && lastError == -1)
        {
            flipper.setVisibility(View.INVISIBLE);
        }

        applyForAccountButton = findViewById(R.id.applyForAccount);
        View applyForAccountSection = findViewById(R.id.applyForAccountSection);
        openDemoAccount = findViewById(R.id.openDemoAccount);
        viewMarketsButton = (TextView) findViewById(R.id.viewMarkets);

        TypedArray array = this.obtainStyledAttributes(R.styleable.WhiteLabel);
        // Visibility uses WhiteLabel boolean index 16 (default true), but is forced off when the
        // branding key exists with an empty value. For example, a missing key lets the attribute
        // decide, while a key stored as "" hides the section.
        boolean value = array.getBoolean(16, true);
        if (branding.contains("Create Account URL")
            && TextUtils.isEmpty(branding.getString("Create Account URL", "")))
        {
            value = false;
        }
        applyForAccountSection.setVisibility(value ? View.VISIBLE : View.GONE);

        String title = array.getString(6);
        String demoAccountUrl = array.getString(24);
        // If the branding key exists, its value decides; otherwise the attribute at index 24 does.
        // An empty result hides the demo button and centres the try-app text; otherwise the text
        // aligns to the end next to the demo button.
        if (branding.contains("Demo Account URL") ?
            TextUtils.isEmpty(branding.getString("Demo Account URL", "")) : TextUtils.isEmpty(demoAccountUrl))
        {
            openDemoAccount.setVisibility(View.GONE);
            viewMarketsButton.setGravity(Gravity.CENTER);
        }
        else
        {
            viewMarketsButton.setGravity(Gravity.END);
            openDemoAccount.setVisibility(View.VISIBLE);
        }
        array.recycle();

        applyForAccountButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(this);

        login = (EditText) findViewById(R.id.UserNameEditText);
        login = (EditText) findViewById(R.id.UserNameEditText);
        // The filter drops only an inserted chunk that is exactly one space. Pasted text such as
        // "a b" passes through, which is why enableButtonIfPossible still checks for spaces.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ")){
                    return "";
                }
                return source;
            }
        };
        login.setFilters(filterArray);

        password = (EditText) findViewById(R.id.PasswordEditText);
        rememberMe = (CheckBox) findViewById(R.id.RememberMeCheckBox);
        servers = (Spinner) findViewById(R.id.EnvironmentSelectorControl);
        forgottenPasswordView = findViewById(R.id.forgottenPasswordLabel);

        openDemoAccount.setOnClickListener(this);

        // The try-app button is offered only when no activity is waiting for a result from this
        // one.
        if (getCallingActivity() == null)
            viewMarketsButton.setOnClickListener(this);
        else
        {
            viewMarketsButton.setVisibility(View.GONE);
        }

        changeEnvironmentManager = new ChangeEnvironmentManager(this);
        changeEnvironmentManager.handleActivation(findViewById(R.id.version_label_container));

        // One watcher serves both fields. After each edit it re-evaluates the button and checkbox
        // state and rewrites the stored credentials.
        TextWatcher emailTextFieldEditorListener = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableButtonIfPossible();
                synchronizePreferences();

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int aftercount)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        };

        // Runs before the text watchers and the checkbox listener are attached. The prefilled text
        // therefore triggers no synchronizePreferences call, and the restored check state opens no
        // dialog.
        initLayoutFromPreferences();

        login.addTextChangedListener(emailTextFieldEditorListener);
        password.addTextChangedListener(emailTextFieldEditorListener);

        rememberMe.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking the box opens a warning dialog with three choices: save the account
                // only, save the account and password, or cancel. Touches outside the dialog do
                // not dismiss it.
                if (isChecked)
                {
                    View customLayout = getLayoutInflater().inflate(R.layout.section_alert_dialog_login, (ViewGroup) findViewById(R.id.dialogRoot));
                    TypedArray array = CityIndexActivity.this.obtainStyledAttributes(R.styleable.WhiteLabel);
                    // WhiteLabel string index 27 is formatted into both button labels.
                    String accountNumber = array.getString(27);
                    ((ButtonEx) customLayout.findViewById(R.id.btnSaveLogin)).setText(getString(R.string.save_account_number_only, accountNumber));
                    ((ButtonEx) customLayout.findViewById(R.id.btnSavePassword)).setText(getString(R.string.save_account_number_and_password, accountNumber));
                    array.recycle();

					new CustomAlertDialogBuilder(CityIndexActivity.this).setTitle(R.string.warning)
					                                                     .setMessage(R.string.saving_password_warning)
					                                                     .setPositiveButton(R.id.btnSaveLogin, new OnClickListener()
					                                                     {
					                                                         public void onClick(View v)
					                                                         {
					                                                             SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					                                                             Editor editor = settings.edit();
					                                                             editor.putBoolean("preference_remember_me", true);
					                                                             editor.putBoolean("preference_remember_pass", false);
					                                                             editor.putBoolean("preference_password_was_changed", false);

                                                                                 // apply writes to disk asynchronously, but
                                                                                 // SharedPreferences updates its in-memory values at
                                                                                 // once. The synchronizePreferences call just after
                                                                                 // therefore already sees the new flags.
                                                                                 editor.apply();

					                                                             synchronizePreferences();
                                                                             }
					}).setNeutralButton(R.id.btnSavePassword, new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							Editor editor = settings.edit();
							editor.putBoolean("preference_remember_me", true);
							editor.putBoolean("preference_remember_pass", true);
							editor.putBoolean("preference_password_was_changed", false);

                            editor.apply();

							synchronizePreferences();
						}
					})
					                                                     .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new OnClickListener() {

					                                                         @Override
					                                                         public void onClick(View v) {
					                                                             cancelRemeberMeDialog();
					                                                         }
					})
					                                                     .setOnCancelListener(new OnCancelListener() {
					                                                         @Override
					                                                         public void onCancel(DialogInterface dialog) {
					                                                             cancelRemeberMeDialog();
					                                                         }
					}).setView(customLayout).setCanceledOnTouchOutside(false).show();
                }
                else
                {
                    // Unchecking clears both remember flags, so synchronizePreferences removes the
                    // stored login and password. preference_password_was_changed is left as it is.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    Editor editor = settings.edit();
                    editor.putBoolean("preference_remember_me", false);
                    editor.putBoolean("preference_remember_pass", false);

                    editor.commit();

                    synchronizePreferences();
                }
            }
        });

        // Set once here and again whenever the spinner selection changes.
        updateForgottenPasswordSectionVisibility();

        forgottenPasswordView.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                AppAnalyzer.start(AppAnalyzer.KEY_FORGOTTEN_PASSWORD_LOAD);
                Intent myIntent = new Intent(CityIndexActivity.this, ForgottenPasswordActivity.class);
                startActivity(myIntent);
            }
        });

        flipper.showNext();

        // Sets the initial button and checkbox state from the prefilled fields.
        enableButtonIfPossible();

        // Debug builds show the WhiteLabel title from index 6. Other builds hide the action bar
        // when one exists.
        if (Common.isDebug(this))
            setTitle(title);
        else
        {
            ActionBar ab = getSupportActionBar();

            if (ab != null)
                ab.hide();
        }

    }

    /**
     * Used for non-debug builds before the environment steps are completed. It collects the
     * controller's current connection plus each name in the semicolon-separated WhiteLabel string
     * at index 7, keyed by name so duplicates collapse. For example, current "A" with list "A;B;A"
     * yields two connections. The order follows HashMap iteration, and a null attribute leaves
     * only the current connection.
     */
    private List<Connection> getAvailibleConnections()
    {
        HashMap<String, Connection> map = new HashMap<String, Connection>();

        Connection defaultConnection = getController().getConnection();

        map.put(defaultConnection.getName(), defaultConnection);

        TypedArray array = this.obtainStyledAttributes(R.styleable.WhiteLabel);
        String serversList = array.getString(7);
        array.recycle();

        if (serversList != null)
        {
            String[] names = serversList.split(";");
            ConnectionManager conMan = ConnectionManager.getInstance();
            for (String string : names)
            {
                Connection connection = conMan.getConnection(string);

                map.put(connection.getName(), connection);
            }

        }
        ArrayList<Connection> connections = new ArrayList<Connection>(map.size());
        connections.addAll(map.values());
        return connections;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restored state that explicitly says false drops the timeout extra, so recreating the
        // activity does not show the dialog again. onSaveInstanceState copies the extra's value
        // into the bundle.
        if(savedInstanceState != null && savedInstanceState.containsKey("showTimeoutDialog")
                && !(savedInstanceState).getBoolean("showTimeoutDialog"))
        {
            getIntent().removeExtra("showTimeoutDialog");
        }

        //check GCM, if this feature is enabled
        if(GCM.isGCMEnabled() && !GCM.isPlayServicesChecked(this))
        {
            GCM.checkPlayServices(this);
            // Records that the check ran, so the guard above skips it on later creations.
            GCM.setPlayServicesChecked(this);
        }

        // Auto-login requires both remember flags. It also requires a stored login that, trimmed,
        // differs from the branch string and contains no space, plus a non-empty password; these
        // are the same rules enableButtonIfPossible uses for the login button.
        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login") && lastError == -1)
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            boolean savePassword = settings.getBoolean("preference_remember_me", false)
                && settings.getBoolean("preference_remember_pass", false);

            if(savePassword)
            {
                String login = settings.getString("preference_login", getString(R.string.branch));
                String password = settings.getString("preference_password", getString(R.string.branch));

                getSessionSettings().setUsername(login);
                getSessionSettings().setPassword(password);

                if (!getString(R.string.branch).equals(login.trim()) && !login.contains(" ") && password.length() > 0)
                {
                    // Returning here leaves the auto_login extra in place. onResume then keeps the
                    // form hidden and removes the extra.
                    proceedWithLogin(false);
                    return;
                }
            }
        }
        // Consumed so that a later creation does not try auto-login again.
        getIntent().removeExtra("com.garvatix.ifx.intent_extra.auto_login");
        // When no activity awaits a result, the session credentials are reset to the branch
        // string. When one does, the session values are not touched here.
        if(getCallingActivity() == null)
        {
            getSessionSettings().setUsername(getString(R.string.branch));
            getSessionSettings().setPassword(getString(R.string.branch));
        }

        // A caller-supplied error code is read as a Serializable, cast to Integer and shown as a
        // connection error.
        if(!getIntent().hasExtra("com.garvatix.ifx.intent_extra.login_error_code"))
            return;

        ActivityHelper.showConnectionError(this,
                                           (Integer)getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.login_error_code"));

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The login_timeout extra shows a one-off error dialog whose OK handler does nothing
        // itself. Removing the extra keeps the dialog from appearing again on the next start.
        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.login_timeout"))
        {
            new CustomAlertDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setTitle(R.string.error)
                    .setMessage(R.string.sorry_your_login_attempt_timed_out)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                        }
                    }).show();
            getIntent().removeExtra("com.garvatix.ifx.intent_extra.login_timeout");
        }
    }

    /**
     * Calls ProviderInstaller.installIfNeeded synchronously on every resume. A repairable failure
     * builds the Play Services error dialog for its status code with request code 0; an
     * unavailable service is only logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().getErrorDialog(callingActivity, e.getConnectionStatusCode(),
                    0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        updateAndroidSecurityProvider(this);

        // Shows the form unless onCreate left the auto_login extra in place while starting a
        // login.
        if(!getIntent().hasExtra("com.garvatix.ifx.intent_extra.auto_login"))
            flipper.setVisibility(View.VISIBLE);

        getIntent().removeExtra("com.garvatix.ifx.intent_extra.auto_login");

        // Only an instance with no calling activity resets the controller to the not-logged-in
        // state.
        if(getCallingActivity() == null)
        {
            getController().setCurrConnectionState(CommonController.STATE_CONNECTION_NOT_LOGGED_IN);
        }

        // The inactivity timer is stopped on both resume and pause, and onUserInteraction is
        // overridden empty.
        stopInactivityTimer();

        // Rebuilt on every resume so that environment or custom-server preference changes take
        // effect.
        reloadServerConnections();
        // While the timeout dialog is being opened, the return skips the version request and the
        // web-session login for this resume.
        if(getIntent().getBooleanExtra("showTimeoutDialog", false))
        {
            if(timeoutDialog == null || !timeoutDialog.isShowing())
            {
                timeoutDialog = InactivityTask.showTimeoutDialog(this, getIntent());
                return;
            }
        }

        // The listener is registered before the request so the callback reaches this activity.
        // onPause clears it again.
        if (getController().shouldUpdateVersionInformation() && !Common.isAutoResumeMode(getBaseContext()))
        {
            getController().setVersionInformationListerner(this);

            getController().requestVersionInformation();
        }

		// The session extra is removed after use so the next resume does not repeat the web login.
		// The username extra stays in the intent.
		if (getIntent().hasExtra("extra_login_from_web_session"))
		{
			proceedWithLoginFromWeb(getIntent().getStringExtra("extra_login_from_web_session"), getIntent()
			                                                      .getStringExtra("extra_login_from_web_username"));
			getIntent().removeExtra("extra_login_from_web_session");
		}
    }

    /**
     * Called back after requestVersionInformation. The dialog is updated only while the activity
     * is in the foreground and before any login or try-app tap.
     */
    public void versionInformationWasLoaded()
    {
        if (!isPaused() && !loginButtonWasClicked)
        {
            showOrDismissUpdateDialog(shouldShowUpdateDialog());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        stopInactivityTimer();

        // Resets lastError to -1, the value the auto-login checks in onCreate and buildLayout
        // require.
        lastError = -1;

        getController().setVersionInformationListerner(null);
    }

    @Override
    protected void showMarketSearchOverlay()
    {
    }

    @Override
    public void onUserInteraction()
    {
    }

    /**
     * This screen never shows the intro dialog.
     */
    @Override
    protected boolean showIntroDialog()
    {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showTimeoutDialog", getIntent().getBooleanExtra("showTimeoutDialog", false));
    }

	/**
	 * 9001 is the request code proceedWithLogin uses when started for result. RESULT_OK is passed
	 * on to this activity's own caller and the screen finishes. Any other result keeps the login
	 * form open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 9001)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Restores the checkbox. Only when remember_me is true does it refill both fields, using the
     * branch string for any missing key.
     */
    private void initLayoutFromPreferences()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean remember = settings.getBoolean("preference_remember_me", false);
        rememberMe.setChecked(remember);
        if (!remember)
        {
            return;
        }

        {
            login.setText(settings.getString("preference_login", getString(R.string.branch)));
            password.setText(settings.getString("preference_password", getString(R.string.branch)));

        }
    }

    /**
     * For non-prelogin logins, reports the remember mode. remember_pass is checked first, so it
     * wins over remember_me.
     */
    private void proceedWithLogin(boolean isPreLogin)
    {
        if (!isPreLogin)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (pref.getBoolean("preference_remember_pass", false))
            {
                TrackingUtils.sendRememberMeEvent("Remember both account and password");
            }
            else if (pref.getBoolean("preference_remember_me", false))
            {
                TrackingUtils.sendRememberMeEvent("Remember account only");
            }
            else
            {
                TrackingUtils.sendRememberMeEvent("Do not remember");
            }

        }

        Intent intent = new Intent(this, LoggingInActivity.class);
        intent.putExtra("extra_prelogin", isPreLogin);

        // The web page key is forwarded to the login screen once and then removed from this
        // intent.
        if(getIntent().hasExtra("extra_login_from_web_page_key"))
        {
            intent.putExtra("extra_login_from_web_page_key", getIntent().getStringExtra("extra_login_from_web_page_key"));
            getIntent().removeExtra("extra_login_from_web_page_key");
        }

        // Calls releaseNetwork on the controller before the hand-off. With a calling activity the
        // login is started for result, so its outcome returns through onActivityResult.
        getController().releaseNetwork();
        if (getCallingActivity() == null)
            startActivity(intent);
        else
            startActivityForResult(intent, 9001);
    }

	/**
	 * Web single sign-on: marks the controller as an SSO user and wipes the stored login, password
	 * and auto-resume login. It then sets the web session and username; no password is set on this
	 * path.
	 */
	private void proceedWithLoginFromWeb(String session, String username)
	{
		getController().setSSOUser(true);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Editor editor = settings.edit();
		editor.remove("preference_login");
		editor.remove("preference_password");
		editor.remove("preference_auto_resume_login");
        editor.apply();

		getSessionSettings().setSessionFromWeb(session);
		getSessionSettings().setUsername(username);

		proceedWithLogin(false);
	}

    /**
     * The button is enabled when the trimmed login differs from the branch string, the login has
     * no space and the password is non-empty. For example, login "12345" with an empty password
     * gives a disabled button but an enabled checkbox.
     */
    private void enableButtonIfPossible()
    {
        loginButton.setEnabled(!getString(R.string.branch).equals(login.getText().toString().trim()) && !login.getText().toString().contains(" ") && password.getText().length() > 0);

        // An invalid login forces the checkbox off. Otherwise the box follows remember_me, unless
        // password_was_changed is set. A state change here runs the checkbox listener just as a
        // tap would, including opening the dialog.
        if (getString(R.string.branch).equals(login.getText().toString().trim()) || login.getText().toString().contains(" "))
        {
            rememberMe.setChecked(false);
        }
        else
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean remember = settings.getBoolean("preference_remember_me", false);

            boolean isPasswordChanged = settings.getBoolean("preference_password_was_changed", false);

            if (isPasswordChanged)
            {
                rememberMe.setChecked(false);
            }
            else
            {
                rememberMe.setChecked(remember);
            }

        }

        rememberMe.setEnabled(!getString(R.string.branch).equals(login.getText().toString().trim()) && !login.getText().toString().contains(" "));
    }

    /**
     * Uses the full connection list once the environment steps are completed or in debuggable
     * builds, and the curated list otherwise.
     */
    private void reloadServerConnections()
    {
        List<Connection> connectionList;
        if (changeEnvironmentManager.inputStepsCompleted() || (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            connectionList = ConnectionManager.getInstance().getConnections();
        }
        else
        {
            connectionList = getAvailibleConnections();

        }
        // One connection or fewer hides the picker and returns before any adapter or listener is
        // set.
        if (connectionList.size() <= 1)
        {
            findViewById(R.id.EnvironmentContainer).setVisibility(View.GONE);
            return;
        }
        else if (connectionList.size() > 1)
        {
            findViewById(R.id.EnvironmentContainer).setVisibility(View.VISIBLE);
        }

        ServerListAdapter serverAdapter = new ServerListAdapter(this, connectionList);
        servers.setAdapter(serverAdapter);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When custom servers are enabled, a connection built from the stored URLs is inserted at
        // position 0 and selected. Otherwise the current connection is selected by name.
        if (settings.getBoolean("preference_enable_custom_servers", false))
        {
            Connection mycustomConnection = ConnectionManager.createCustomConnection(settings.getString("preference_tradingAPI", getString(R.string.branch)),
                                                                                     settings.getString("preference_streamingAPI", ""),
                                                                                     settings.getString("preference_GCMRegister", getString(R.string.branch)));
            serverAdapter.insert(mycustomConnection, 0);
            servers.setSelection(0);
        }
        else
        {
            Connection currConnection = getController().getConnection();
            servers.setSelection(getConnectionIndex(connectionList, currConnection.getName()));
        }
        // A Spinner also reports its initial selection once laid out, so the preselected
        // connection is applied and persisted as well. Each selection sets the controller
        // connection, saves its name and URLs, and refreshes the forgotten-password link.
        servers.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                Connection item = (Connection) parentView.getItemAtPosition(position);

                getController().setConnection(item);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Editor editor = settings.edit();
                editor.putString("preference_server", item.getName());
                editor.putString("preference_tradingAPI", item.getTradingUrl());
                editor.putString("preference_streamingAPI", item.getStreamingUrl());

                editor.commit();

                updateForgottenPasswordSectionVisibility();
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
    }

    /**
     * Returns the index of the first connection whose name matches. When none matches it returns
     * 0, the first entry.
     */
    private int getConnectionIndex(List<Connection> list, String name)
    {
        int i = 0;
        for (Connection connection : list)
        {
            if (connection.getName().equals(name))
                return list.indexOf(connection);
        }
        return i;
    }

    /**
     * Reads WhiteLabel boolean index 18 (default false). Any exception leaves the link hidden, and
     * the array is recycled in every case.
     */
    private void updateForgottenPasswordSectionVisibility()
    {
        boolean forgottenPwdVisible = false;
        TypedArray array = this.obtainStyledAttributes(R.styleable.WhiteLabel);
        try {
            forgottenPwdVisible = array.getBoolean(18, false);
        } catch (Exception e) {
            // keep the link hidden when the attribute cannot be read
        } finally {
            array.recycle();
        }

        forgottenPasswordView.setVisibility(forgottenPwdVisible ? View.VISIBLE : View.GONE);
    }
}
