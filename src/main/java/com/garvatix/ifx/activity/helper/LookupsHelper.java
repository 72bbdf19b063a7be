/*
 * Runs a task once the lookups for the current language are loaded, fetching them first if needed.
 * If they are missing, runWithLookups keeps the task, shows a non-cancelable spinner, registers
 * this helper as the Controller's lookup listener and requests the lookups. Each lookup-received
 * callback then calls runTask, which posts the task only once every requested type is loaded.
 * Error, exception and latency callbacks pass through to the activity, and dismiss releases the
 * listener, dialog, context and task.
 */
package com.garvatix.ifx.activity.helper;

import android.app.ProgressDialog;
import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;

public class LookupsHelper implements LookupListener{
    private Runnable delayedTask;
    private int lookupTypes;
    CheckableProgressDialog dialog;
    private ThemeLanguageAwareActivity context;
    /**
     * Tracks which helper the Controller currently holds as its listener, so dismiss on an older
     * helper does not remove a newer helper's registration.
     */
    private static LookupsHelper registeredHelper;

    public LookupsHelper(ThemeLanguageAwareActivity context){
        this.context = context;
    }

    @Override
    public Handler getHandler() {
        return context.getHandler();
    }

    @Override
    public void onError(Throwable e) {
        context.onError(e);
    }

    @Override
    public void handleException(ApiException e, byte code) {
        context.handleException(e, code);
    }

    @Override
    public void logIn(int errorCode, String exceptionMessage) {
    }

    @Override
    public void showLatencyWarning() {
        context.showLatencyWarning();
    }

    @Override
    public void orderStatusReasonLookupReceived(String language) {
        runTask();
    }

    @Override
    public void instructionStatusReasonLookupReceived(String language) {
        runTask();
    }

    @Override
    public void quantityStatusReasonLookupReceived(String language) {
        runTask();
    }

    @Override
    public void currencyLookupReceived(String language) {
        runTask();
    }

    /**
     * When the lookups are already loaded the task is posted, not run inline, so it always runs
     * through the activity's handler; a second call before loading finishes replaces the pending
     * task and types.
     */
    public void runWithLookups(int lookupTypes, Runnable task) {
        if (Controller.getInstance().isLoadedLookupForCurrentLanguage(lookupTypes)) {
            getHandler().post(task);
        } else {
            delayedTask = task;
            this.lookupTypes = lookupTypes;
            showLoadingDialog();
            Controller.getInstance().setLookupListener(this);
            registeredHelper = this;
            Controller.getInstance().requestLookupsForCurrentLanguage(lookupTypes);
        }
    }

    private void showLoadingDialog() {
        // Keeps a dialog that is already visible; otherwise any leftover hidden dialog is
        // dismissed and a fresh one is shown.
        if (dialog == null || !dialog.isShowing()) {
            hideLoadingDialog();
            dialog = new CheckableProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.setCancelable(false);

            ActivityHelper.showDialogWithUIFlags(dialog, context);
        }
    }

    private void hideLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    protected void runTask() {
        // A lookup callback can arrive before all requested types are in, so the check is repeated
        // on each callback and the spinner stays up until it passes.
        if(Controller.getInstance().isLoadedLookupForCurrentLanguage(lookupTypes)) {
            Controller.getInstance().setLookupListener(null);
            registeredHelper = null;
            hideLoadingDialog();
            getHandler().post(delayedTask);
        } else {
            showLoadingDialog();
        }
    }

    public void dismiss() {
        // Unregisters before clearing context, if this helper is still the registered listener,
        // so no later lookup callback reaches this helper.
        if (registeredHelper == this) {
            Controller.getInstance().setLookupListener(null);
            registeredHelper = null;
        }
        hideLoadingDialog();

        context = null;
        delayedTask = null;
    }
}
