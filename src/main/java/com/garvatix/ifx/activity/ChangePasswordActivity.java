/*
 * Activity that hosts the change-password fragment. It adds the fragment only on a fresh start,
 * and while a password change is required it suppresses the search overlay and intro dialog.
 * Leaving by back or the up button releases the network in that case and returns RESULT_CANCELED.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;

public class ChangePasswordActivity extends ThemeLanguageAwareActivity {

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		// A new or restored activity has no layout yet. A rebuild in place (onConfigurationChanged)
		// keeps the layout and the fragment shown in it.
		if (findViewById(R.id.container) == null) {
			setContentView(R.layout.screen_change_password);
			// On restore the fragment manager recreates the fragment, so adding it again would
			// stack a second copy.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, ChangePasswordFragment.Companion.newInstance()).commit();
			}

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			setTitle(R.string.change_password_title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
	}

	@Override
	public void onBackPressed() {
		// When the password change is mandatory, leaving without changing it releases the network.
		if (getController().getPasswordChangeRequired()) {
			getController().releaseNetwork();
		}
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void showMarketSearchOverlay() {
		if (!getController().getPasswordChangeRequired()) {
			super.showMarketSearchOverlay();
		}
	}

	@Override
	protected boolean showIntroDialog() {
		if (!getController().getPasswordChangeRequired()) {
			super.showIntroDialog();
		}
		// Always returns false, whether or not the intro was shown.
		return false;
	}
}
