/*
 * Collects a feedback type and a comment and posts them through the Controller, locking the inputs
 * while the request is pending. The spinner's adapter puts a placeholder row first whose item is
 * null, so no type counts as chosen until the user picks a real one. enableSubmitButton alone
 * decides whether Submit is usable; text edits, spinner selection, connection changes and the
 * request outcome all funnel into it. A stub view over the disabled Submit turns taps into error
 * marks on the missing fields. The connection listener is registered when the view is created and
 * removed on dismissal.
 */
package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.StyleDialogFragment;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

/**
 * Feedback dialog.
 */
public class FeedbackDialog extends StyleDialogFragment {

    public static final String TAG = "FeedbackDialog";
    /**
     * Main-looper handler handed out by both listeners through getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Button cancelButton;
    private Button submitButton;
    private TextView commentLabel;
    private TextView spinnerErrorMark;
    private View submitButtonStubView;
    private EditText comments;
    private Spinner spinner;
    private TextView completeMessage;
    private View container;
    private Drawable errorDrawable;

    /**
     * Whether the input controls are enabled; false while feedback is being sent.
     */
    private boolean uiEnabled = true;
    /**
     * Shows the error marks for settings, if it is true.
     */
    private boolean showErrorMarks = false;

    /**
     * Reacts only to status changes; its other callbacks are left empty.
     */
    private final ConnectionStateListener connectionListener = new ConnectionStateListener() {
        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void showLatencyWarning() {

        }

        @Override
        public void logIn(int reason, String message) {

        }

        @Override
        public void connectionStatusChanged(byte oldStatus, byte newStatus) {
            if (Controller.getInstance().isConnected()) {
                // On reconnect Submit is recomputed rather than forced on, so the other conditions
                // still apply.
                enableSubmitButton();
            } else {
                // When the connection drops, Cancel is re-enabled so a user locked by a pending
                // send can still leave; Submit is left as it was.
                cancelButton.setEnabled(true);
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void handleException(ApiException exception, byte sequenceNumber) {

        }
    };
    private final DirectPostResultListener listener = new DirectPostResultListener() {
        @Override
        public void RequestCompleted(String result) {
            // Results that arrive after the activity is gone, or after the fragment is
            // detached, are dropped. The UI stays locked and the analytics timer is not stopped. A
            // non-empty result counts as success.
            if (getOurActivity() != null && !isDetached()) {
                if (!TextUtils.isEmpty(result)) {
                    feedbackSend();
                    AppAnalyzer.stop(AppAnalyzer.KEY_FEEDBACK_SUBMIT, AppAnalyzer.getFeedbackResultKey(true), true);
                } else {
                    feedbackSendError();
                    AppAnalyzer.stop(AppAnalyzer.KEY_FEEDBACK_SUBMIT, AppAnalyzer.getFeedbackResultKey(false), true);
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            // Failures unlock the inputs so the user can retry; unlike RequestCompleted, no
            // activity or detach check is made here.
            feedbackSendError();
        }

        @Override
        public void handleException(ApiException exception, byte sequenceNumber) {
            feedbackSendError();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void logIn(int reason, String message) {
        }

        @Override
        public void showLatencyWarning() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        ViewGroup dialogContent = (ViewGroup) inflater.inflate(R.layout.section_feedback_dlg, null);
        completeMessage = (TextView) dialogContent.findViewById(R.id.compliteMessage);
        this.container = dialogContent.findViewById(R.id.container);
        cancelButton = (Button) dialogContent.findViewById(R.id.CancelBtn);
        submitButton = (Button) dialogContent.findViewById(R.id.SubmitBtn);
        comments = dialogContent.findViewById(R.id.comments);
        commentLabel = dialogContent.findViewById(R.id.commentLabel);
        spinnerErrorMark = dialogContent.findViewById(R.id.spinnerErrorMark);
        errorDrawable = Common.getErrorDrawable(getOurActivity());
        // Registered on each view creation; removal happens in onDismiss and dismiss.
        Controller.getInstance().addConnectionStateListener(connectionListener);
        submitSectionContainer = dialogContent.findViewById(R.id.submitSectionContainer);
        submitButtonStubView = dialogContent.findViewById(R.id.SubmitBtnStubView);
        submitButtonStubView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stub is visible only while Submit is disabled, so a tap here means an
                // attempt to submit incomplete input, and missing fields are marked from now on.
                if (!submitButton.isEnabled()) {
                    showErrorMarks = true;
                    checkFeedbackTypeAndComment();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //before sending - check connection state
                if (!Controller.getInstance().isConnected()) {
                    // Without a connection nothing is sent: the activity flashes its connection
                    // state and Submit is recomputed, which turns it off because isConnected is
                    // false.
                    getOurActivity().flashConnectionState();
                    enableSubmitButton();
                    return;
                }

                // The analytics timer starts here and is stopped in RequestCompleted.
                AppAnalyzer.start(AppAnalyzer.KEY_FEEDBACK_SUBMIT);

                Object selectedItem = spinner.getSelectedItem();
                // Null means the placeholder row is selected.
                if (selectedItem == null) {
                    return;
                }
                Controller.getInstance().sendFeedBack(
                        selectedItem.toString(),
                        comments.getText().toString(), listener);

                // Locks the inputs after the request is issued; uiEnabled becoming false also
                // disables Submit until a result arrives.
                enableUI(false);
            }
        });
        // Stays off until the first enableSubmitButton call, for example from a text change or a
        // spinner selection.
        submitButton.setEnabled(false); //disabled by default
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the overridden dismiss, which also unregisters the connection listener.
                dismiss();
            }
        });
        comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Recomputed on every edit, so clearing the comment disables Submit at once.
                enableSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        spinner = (Spinner) dialogContent.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getOurActivity(), R.array.feedback_type, R.layout.section_spinner_text_view);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Wraps the feedback_type entries behind a placeholder row; with, say, four types the
        // spinner has five rows and starts on the placeholder.
        spinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapter, R.layout.section_spinner_row_nothing_selected, getOurActivity())
        );
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                enableSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Also recomputed when the selection clears, so Submit cannot stay on with no
                // type.
                enableSubmitButton();
            }
        });
        return dialogContent;
    }

    /**
     * Section holding Submit and its stub; hidden once feedback is sent.
     */
    private View submitSectionContainer;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers closes that do not go through dismiss(), such as a cancel by back press.
        Controller.getInstance().removeConnectionStateListener(connectionListener);

    }

    @Override
    public void dismiss() {
        super.dismiss();
        Controller.getInstance().removeConnectionStateListener(connectionListener);
    }


    /**
     * Adds the dialog with the given tag, allowing state loss.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction mFragTransaction = fragmentManager.beginTransaction();
        mFragTransaction.add(this, tag);
        // Unlike commit, this does not throw IllegalStateException when the host has already saved
        // its state; the dialog may then be missing after a restore.
        mFragTransaction.commitAllowingStateLoss();
    }

    /**
     * Sets the enabled state of the Submit button. The button is only enabled if
     * a feedback URL is set, the UI is enabled, the comment is not empty,
     * a feedback type is selected and there is a connection.
     */
    protected void enableSubmitButton() {
        final boolean isUrlEmpty = TextUtils.isEmpty(Controller.feedbackProcessUrl);
        final boolean isCommentEmpty = TextUtils.isEmpty(comments.getText());
        final boolean isConnected = Controller.getInstance().isConnected();
        final boolean isFeedbackSpecified = spinner.getSelectedItem() != null;
        // Example: with a URL set, text entered and a type chosen, losing the connection alone
        // makes this false.
        final boolean enabled = !isUrlEmpty && uiEnabled && !isCommentEmpty && isFeedbackSpecified && isConnected;
        submitButton.setEnabled(enabled);
        // The stub covers Submit only while it is disabled, catching the taps that the disabled
        // button would ignore.
        submitButtonStubView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // Runs while showErrorMarks is still true, so completing the last missing field clears its
        // mark before the flag is reset below.
        checkFeedbackTypeAndComment();
        if (enabled) showErrorMarks = false;
    }

    /**
     * Checks if feedback type and comment are specified. Shows the error mark with tool tip if it is necessary
     */
    protected void checkFeedbackTypeAndComment() {
        // Marks stay hidden until the user has tapped the disabled Submit once.
        if (showErrorMarks) {
            final boolean isCommentEmpty = TextUtils.isEmpty(comments.getText());
            if (isCommentEmpty) {
                // The error text is a fixed literal; the icon comes from Common.getErrorDrawable.
                commentLabel.setError("Error", errorDrawable);
            } else {
                commentLabel.setError(null);
            }
            final boolean isFeedbackSpecified = spinner.getSelectedItem() != null;
            if (!isFeedbackSpecified) {
                spinnerErrorMark.setError("Error", errorDrawable);
            } else {
                spinnerErrorMark.setError(null);
            }
        }
    }

    private void feedbackSend() {
        submitSectionContainer.setVisibility(View.GONE);
        cancelButton.setEnabled(true);
        // Cancel becomes an enabled OK whose existing listener dismisses the dialog.
        cancelButton.setText(R.string.ok);
        // INVISIBLE keeps the form's space in the layout, so the dialog does not shrink while the
        // completion message shows.
        container.setVisibility(View.INVISIBLE);
        completeMessage.setVisibility(View.VISIBLE);
    }

    private void feedbackSendError() {
        enableUI(true);
    }

    private void enableUI(boolean enabled) {
        // Set before enableSubmitButton so that the recomputation sees the new state.
        uiEnabled = enabled;
        enableSubmitButton();
        cancelButton.setEnabled(enabled);
        comments.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    /**
     * Wraps SpinnerAdapter and adds nothing selected option, for using Spinner in the dialog for example.
     */
    public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {
        /**
         * Offset between spinner positions and wrapped positions: spinner row 1 is wrapped item 0.
         */
        protected static final int EXTRA = 1;

        protected final SpinnerAdapter adapter;
        protected final Context context;
        protected final int nothingSelectedLayout;
        protected final LayoutInflater layoutInflater;
        protected final int nothingSelectedDropdownLayout;

        public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                             int nothingSelectedLayout,
                                             Context context) {
            // -1 marks that there is no dropdown placeholder layout, which getDropDownView checks
            // for.
            this(spinnerAdapter, nothingSelectedLayout, -1, context);
        }

        public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                             int nothingSelectedLayout, int nothingSelectedDropdownLayout,
                                             Context context) {
            this.adapter = spinnerAdapter;
            this.context = context;
            this.nothingSelectedLayout = nothingSelectedLayout;
            this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return getNothingSelectedView(parent);
            }

            // Passes null as convertView, so the wrapped adapter builds a fresh view on every
            // call.
            return adapter.getView(position - EXTRA, null, parent);
        }

        /**
         * @return nothing selected view, override to provide custom layout
         */
        protected View getNothingSelectedView(ViewGroup parent) {
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // Without a dropdown layout, the placeholder row in the open list is a bare empty
                // View.
                return nothingSelectedDropdownLayout == -1 ? new View(context) : getNothingSelectedDropdownView(parent);
            }

            return adapter.getDropDownView(position - EXTRA, null, parent);
        }

        /**
         * @return nothing selected view, override to provide custom layout
         */
        protected View getNothingSelectedDropdownView(ViewGroup parent) {
            return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            // An empty wrapped adapter yields 0 rows and drops the placeholder too; otherwise 3
            // items become 4 rows.
            return count == 0 ? 0 : count + EXTRA;
        }

        @Override
        public Object getItem(int position) {
            // Null for the placeholder is what makes spinner.getSelectedItem() null, which the
            // dialog treats as no type chosen.
            return position == 0 ? null : adapter.getItem(position - EXTRA);
        }

        @Override
        public int getItemViewType(int position) {
            // getViewTypeCount is 1, so the placeholder is given type 0.
            return position == 0 ? getViewTypeCount() - EXTRA : adapter.getItemViewType(position - EXTRA);
        }

        @Override
        public long getItemId(int position) {
            // For position 0 the wrapped adapter is asked for position -1.
            return adapter.getItemId(position - EXTRA);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its data changes reach the spinner.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // The placeholder cannot be picked from the open list; areAllItemsEnabled returning
            // false makes the list consult this for each row.
            return position != 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

}
