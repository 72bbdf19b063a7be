package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface.OnCancelListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

/**
 * AlertDialog builder for the app's own dialog layouts. The layout holds the title
 * (dialogTitle), the message (dialogMessage), an optional input (dialogEditText) and the buttons;
 * a button is wired by its view id, and a click runs the listener and then dismisses the dialog.
 * Without a layout, title and message go to the plain AlertDialog.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    @SuppressWarnings("unused")
    private static final String TAG = "CustomAlertDialogBuilder";

    private final ThemeLanguageAwareActivity context;

    protected CharSequence title;
    protected CharSequence message;
    protected View rootView;
    protected TextView titleView;
    protected TextView messageView;
    protected AlertDialog dialog;
    protected String negativeButtonText;

    private EditText editText;
    private CharSequence editTextValue;
    private boolean canceledOnTouchOutside = true;
    private boolean isDismissOnClick = true;
    private OnClickListener neutralButtonListener, positiveButtonListener, negativeButtonListener;
    private String neutralButtonText, positiveButtonText;
    private int neutralButtonId, positiveButtonId, negativeButtonId;

    public CustomAlertDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context);
        this.context = context;
    }

    public CustomAlertDialogBuilder(ThemeLanguageAwareActivity context, int style) {
        super(context, style);
        this.context = context;
    }

    /**
     * Inflates the dialog layout and uses it as the dialog's view.
     */
    public CustomAlertDialogBuilder setLayout(int layoutId) {
        View view = context.getLayoutInflater().inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));
        view.setPadding(0, 0, 0, 0);
        setView(view);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setView(View v) {
        super.setView(v);
        rootView = v;
        titleView = (TextView) v.findViewById(com.dralevan.investforex.R.id.dialogTitle);
        messageView = (TextView) v.findViewById(com.dralevan.investforex.R.id.dialogMessage);
        editText = (EditText) v.findViewById(R.id.dialogEditText);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(int textResource) {
        title = context.getResources().getText(textResource);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int textResource) {
        message = context.getResources().getText(textResource);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public CustomAlertDialogBuilder setEditText(CharSequence text) {
        editTextValue = text;
        return this;
    }

    /**
     * With false, a button click runs its listener and leaves the dialog open.
     */
    public CustomAlertDialogBuilder setIsDismissOnClick(boolean isDismissOnClick) {
        this.isDismissOnClick = isDismissOnClick;
        return this;
    }

    public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    /**
     * @param buttonId id of the button view in the layout
     */
    public CustomAlertDialogBuilder setNeutralButton(int buttonId, OnClickListener listener) {
        neutralButtonId = buttonId;
        neutralButtonListener = listener;
        return this;
    }

    /**
     * @param buttonId id of the button view in the layout
     */
    public CustomAlertDialogBuilder setPositiveButton(int buttonId, OnClickListener listener) {
        positiveButtonId = buttonId;
        positiveButtonListener = listener;
        return this;
    }

    /**
     * @param buttonId id of the button view in the layout
     */
    public CustomAlertDialogBuilder setNegativeButton(int buttonId, OnClickListener listener) {
        negativeButtonId = buttonId;
        negativeButtonListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setNeutralButtonText(int text) {
        neutralButtonText = context.getResources().getString(text);
        return this;
    }

    public CustomAlertDialogBuilder setNeutralButtonText(String text) {
        neutralButtonText = text;
        return this;
    }

    public CustomAlertDialogBuilder setPositiveButtonText(int text) {
        positiveButtonText = context.getResources().getString(text);
        return this;
    }

    public CustomAlertDialogBuilder setPositiveButtonText(String text) {
        positiveButtonText = text;
        return this;
    }

    public CustomAlertDialogBuilder setNegativeButtonText(int text) {
        negativeButtonText = context.getResources().getString(text);
        return this;
    }

    /**
     * Null, without building, when the owning activity is finishing.
     */
    @Override
    public AlertDialog create() {
        if (!CheckableDialog.canTouchWindow(context)) {
            return null;
        }
        applyTexts();
        dialog = super.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (rootView != null) {
            bindButton(neutralButtonId, neutralButtonListener, neutralButtonText);
            bindButton(positiveButtonId, positiveButtonListener, positiveButtonText);
            bindButton(negativeButtonId, negativeButtonListener, negativeButtonText);
        }
        return dialog;
    }

    /**
     * Null when the owning activity is finishing; nothing is shown then.
     */
    @Override
    public AlertDialog show() {
        AlertDialog created = create();
        if (created != null) {
            created.show();
        }
        return created;
    }

    /**
     * Shows the current title and message again.
     */
    public void refresh() {
        applyTexts();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public View findView(int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * A title or message view left without text is hidden; one the layout fills itself keeps its
     * text unless a title or message is set.
     */
    private void applyTexts() {
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
            }
            titleView.setVisibility(TextUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
        } else if (title != null) {
            super.setTitle(title);
        }
        if (messageView != null) {
            if (message != null) {
                messageView.setText(message);
            }
            messageView.setVisibility(TextUtils.isEmpty(messageView.getText()) ? View.GONE : View.VISIBLE);
        } else if (message != null) {
            super.setMessage(message);
        }
        if (editText != null && editTextValue != null) {
            editText.setText(editTextValue);
        }
    }

    private void bindButton(int id, OnClickListener listener, String text) {
        if (isDismissOnClick) {
            setButton(id, listener, text);
        } else {
            setButtonNoDismiss(id, listener, text);
        }
    }

    /**
     * Without a listener the button is left as the layout has it.
     */
    protected void setButton(int id, final OnClickListener listener, String customText) {
        if (listener != null) {
            Button button = (Button) rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);
                        dialog.dismiss();
                    }
                });
                if (customText != null) {
                    button.setText(customText);
                }
            }
        }
    }

    protected void setButtonNoDismiss(int id, final OnClickListener listener, String customText) {
        if (listener != null) {
            Button button = (Button) rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
                if (customText != null) {
                    button.setText(customText);
                }
            }
        }
    }
}
