/*
 * Works as a pass-through screen that makes sure the session is logged out and then forwards to
 * CityIndexActivity. onCreate may finish at once: on a kill request that was not launched from
 * recents, or when brought to front while still connected. Otherwise onResume registers this
 * activity as the controller's logout listener and applies the saved locale. If the user is
 * authenticated, it then starts a logout and schedules a 5-second fallback; if not, it forwards
 * straight away. loggedOut is the single exit path, and onPause unregisters the listener and
 * cancels any pending timer.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LogoutListener;
import com.garvatix.ifx.util.Common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Because the logic of the main access point can be a bit tricky, sometimes this empty activity is used.
 */
public class FakeStartupActivity extends ThemeLanguageAwareActivity implements LogoutListener {

	/**
	 * Fallback that calls loggedOut if the controller's logout callback has not arrived within the
	 * delay. loggedOut cancels it, so a callback that arrives first stops the delayed call.
	 */
	private TimerTask task;
    private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		useAutoGATracking = false;

		super.onCreate(savedInstanceState);

		// if the flavour is to kill the app, then let's do it
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app") && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
			loggedOut();
			finish();
		}

		// Brought to front with a live connection means a session is still in use, so this screen
		// just closes without logging out.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			if (Controller.getInstance().isConnected())
				finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		getController().setLogoutListener(this);
		InactivityTask.setTimedOut(false);

		initApplicationFromPreferences();

		if (getController().isAuthenticated()) {

			getController().logOut();

			// It can be that it takes some time for the app to logout
			// So lets have a delay before we move onto login again
			task = new TimerTask() {

				@Override
				public void run() {
					loggedOut();

				}

			};

			timer = new Timer("FakeStartupActivityTimer");
			// Whichever comes first, the listener callback or this 5000 ms timer, triggers
			// loggedOut.
			timer.schedule(task, 5000);
		}
		else
			loggedOut();
	}

	@Override
	public void loggedOut() {

		getController().setNotAuthenticated();

		if (task !=null)
		{
			task.cancel();
		}

		Intent intent = new Intent(this, CityIndexActivity.class);

		// The auto-login extra is added only for a normal start and only when both preferences are
		// true. For example, remember_me true with auto_resume false adds no extra.
		if (!getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			if (preferences.getBoolean("preference_remember_me", false) && preferences.getBoolean("preference_auto_resume_login", false)) {
				intent.putExtra("com.garvatix.ifx.intent_extra.auto_login", true);
			}
		}

		// CLEAR_TOP drops any activities above an existing CityIndexActivity in the task instead
		// of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		finish();
	}

	private void initApplicationFromPreferences() {
		String language = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getString("preference_language", getResources().getString(R.string.default_locale));

		// A null language falls back to "auto" rather than passing null on to the locale setter.
		Common.setApplicationLocale(this, language == null ? "auto" : language);
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		useExtNavigation = false;
	}

	@Override
	protected boolean showIntroDialog() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that loggedOut's extra check reads the new intent's
		// extras.
		setIntent(intent);

		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.kill_app"))
		{
			loggedOut();
			finish();
		}
	}

	@Override
	protected void onPause() {

		// Unregistering here keeps a late logout callback from acting on a paused screen. cancel
		// and purge drop the scheduled fallback task.
		getController().setLogoutListener(null);

		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void showMarketSearchOverlay() {

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
