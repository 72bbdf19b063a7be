/*
 * Builds an upgrade prompt as an AlertDialog around a layout that a subclass supplies, along with
 * the button ids, texts, title and message. onCreateDialog fills the layout and hides the negative
 * button when the fragment is not cancelable. It then lets the subclass adjust the view and wires
 * click listeners straight onto the layout's buttons. The positive button opens the update page
 * link taken from the Controller, and the negative one routes through onCancel and then dismisses.
 * The host activity is held only between onAttach and onDetach.
 */
package com.garvatix.ifx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dralevan.investforex.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;

public abstract class BaseUpgradeDialog extends DialogFragment {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Package-visible so subclasses can read resources and inflate layouts; it is null outside the
     * attach/detach window, so anything running after onDetach cannot use it.
     */
    ThemeLanguageAwareActivity activity;
    private View dialogView;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The cast throws ClassCastException if the host is any other activity type.
        activity = (ThemeLanguageAwareActivity) act;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null view is tolerated: the layout steps here and in both button setters are skipped,
        // though onDialogViewCreated still receives null and the builder gets a null view.
        dialogView = getDialogView();
        Button button = null;
        String positive = getPositiveButtonText();
        String negative = getNegativeButtonText();
        String title = null;

        Button positiveBtn = null;
        if (dialogView != null) {
            button = (Button) dialogView.findViewById(getNegativeButtonId());
            positiveBtn = dialogView.findViewById(getPositiveButtonId());
            // Blank texts, such as null or "   ", leave whatever text the layout already defines.
            if (button != null && negative != null && !"".equalsIgnoreCase(negative.trim())) {
                button.setText(negative);
            }
            if (positiveBtn != null && positive != null && !"".equalsIgnoreCase(positive.trim())) {
                positiveBtn.setText(positive);
            }
            TextView titleView = (TextView) dialogView.findViewById(R.id.dialogTitle);
            TextView messageView = (TextView) dialogView.findViewById(R.id.dialogMessage);

            if (messageView != null) {
                messageView.setText(getMessage());
            }

            if (titleView != null) {
                title = getTitle();
                if (title != null && !title.trim().equals("")) {
                    titleView.setText(title);
                } else {
                    // A blank title hides the view entirely rather than leaving an empty header.
                    titleView.setVisibility(View.GONE);
                }
            }
        }
        if (button != null) {
            // A non-cancelable subclass gets no way to close from this button, since it is both
            // hidden and unclickable.
            if (!isCancelable()) {
                button.setClickable(false);
                button.setVisibility(View.GONE);
            } else {
                button.setClickable(true);
                button.setVisibility(View.VISIBLE);
            }
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        // Runs after the texts and visibility above are applied, so the subclass's changes take
        // precedence over these defaults.
        onDialogViewCreated(dialogView);
        alertBuilder.setView(dialogView).setCancelable(isCancelable());

        // Listeners go on the layout's own buttons, so the builder itself gets no positive or
        // negative button.
        setPositiveButton();
        setNegativeButton();

        AlertDialog dialog = alertBuilder.create();
        // Set off unconditionally here, whatever isCancelable returns.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    abstract int getNegativeButtonId();
    abstract int getPositiveButtonId();
    protected abstract View getDialogView();

    protected abstract void onDialogViewCreated(View dialogView);

    protected abstract String getPositiveButtonText();

    protected abstract String getNegativeButtonText();

    protected abstract String getTitle();

    protected abstract String getMessage();

    private void setNegativeButton() {
        if (dialogView == null) {
            return;
        }

        View btn = dialogView.findViewById(getNegativeButtonId());
        if (btn == null) {
            // the layout may not contain this button
            return;
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClick(v);
                // onCancel runs before dismissal, so a subclass overriding onCancel reacts while
                // the dialog is still showing.
                getDialog().dismiss();
            }
        });
    }

    private void onNegativeButtonClick(View v) {
        // Passes null as the DialogInterface, so an onCancel override reached this way must not
        // use its argument.
        onCancel(null);
    }

    protected void upgradeAction() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setAction(Intent.ACTION_VIEW);
        Log.d(TAG, "Upgrade url " + Controller.getInstance().getUpdateInfo().getPageLink());
        intent.setData(Uri.parse(Controller.getInstance().getUpdateInfo().getPageLink()));
        ActivityHelper.startActivityIfAllow(activity, intent);
    }

    private void setPositiveButton() {
        if (dialogView == null) {
            return;
        }

        View btn = dialogView.findViewById(getPositiveButtonId());
        if (btn == null) {
            // the layout may not contain this button
            return;
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss on this path, so the dialog stays up after the link is launched.
                upgradeAction();
            }
        });
    }

    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (!isCancelable()){
            // The dialog already exists here because DialogFragment creates it before
            // onCreateView; non-cancelable state is reapplied directly to the Dialog object.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
        return v;
    }


}
