/*
 * Optional upgrade prompt built on BaseUpgradeDialog, supplying its layout, localized texts and
 * button ids; the message inserts the brand name. Cancelling it or choosing upgrade stores false
 * under preference_show_update_dialog in the default shared preferences, recording that the prompt
 * was shown.
 */
package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.util.Common;

public class UpgradeDialog extends BaseUpgradeDialog {

	protected void onDialogViewCreated(View view) {

	}

	@Override
	protected View getDialogView() {
		return activity.getLayoutInflater().inflate(R.layout.section_upgrade_dialog, null);
	}

	@Override
	protected String getTitle() {
		return activity.getResources().getString(R.string.upgrade_title);
	}

	@Override
	protected String getMessage() {
		return ResourceUtils.format(activity, R.string.upgrade_message_recomendation, Common.getBrandName(getActivity()));
	}

	@Override
	protected String getNegativeButtonText() {
		return activity.getResources().getString(R.string.not_now);
	}

	@Override
	protected String getPositiveButtonText() {
		return activity.getResources().getString(R.string.upgrade_button);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The prompt is recorded as shown before the base cancel handling runs.
		checkAsShown();
		super.onCancel(dialog);
	}

	@Override
	protected void upgradeAction() {
		super.upgradeAction();
		// Here the prompt is recorded as shown only after the base upgrade action has run.
		checkAsShown();
	}

	private void checkAsShown() {
		// marks the update dialog as already shown
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_show_update_dialog", false);
		// commit writes synchronously and blocks until the value is stored, unlike apply.
		editor.commit();
	}

	@Override
	int getNegativeButtonId() {
		return R.id.close_button;
	}

	@Override
	int getPositiveButtonId() {
		return com.dralevan.investforex.R.id.dialogButtonOk;
	}

	@Override
	public boolean isCancelable() {
		// Always cancelable, so cancelling it, for example with the back key, reaches onCancel and
		// the preference write.
		return true;
	}
}
