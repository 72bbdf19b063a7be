package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.util.Common;

public class BlockingUpgradeDialog extends BaseUpgradeDialog {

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
        return ResourceUtils.format(activity, R.string.upgrade_message_blocking, Common.getBrandName(activity));
    }

    /**
     * Any dismissal quits the application, including the one after the negative button, so this
     * dialog cannot be closed without the app quitting. Dismissal while the activity is being
     * recreated, or while the screen replaces this dialog by a new one as it resumes, is the
     * exception.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isRemoving() || (activity != null && activity.isChangingConfigurations())) {
            return;
        }
        exit();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        exit();
    }

    private void exit() {
        if (activity != null) {
            activity.quitApplication();
        }
    }

    @Override
    protected String getPositiveButtonText() {
        return activity.getResources().getString(R.string.upgrade_button_blocking);
    }

    @Override
    protected String getNegativeButtonText() {
        // Null keeps the layout's text; the button is hidden anyway.
        return null;
    }

    @Override
    protected void onDialogViewCreated(View dialogView) {
        View btn = dialogView.findViewById(getNegativeButtonId());
        btn.setVisibility(View.GONE);
    }

    @Override
    int getNegativeButtonId() {
        return R.id.close_button;
    }

    @Override
    int getPositiveButtonId() {
        return com.dralevan.investforex.R.id.dialogButtonOk;
    }

    /**
     * Always false: the base then hides the negative button and blocks back presses and outside
     * taps.
     */
    @Override
    public boolean isCancelable() {
        return false;
    }
}
