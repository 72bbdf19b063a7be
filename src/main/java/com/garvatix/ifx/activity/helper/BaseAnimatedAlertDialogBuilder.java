/*
 * Builds alert dialogs that animate in and size themselves to the screen. On phones the dialog is
 * anchored to the bottom, and on tablets to the right, where its height is also set to the full
 * visible frame once layout completes. Width is a percentage of the visible display frame. The
 * setters only record text, ids and listeners in fields, while setView and setLayout capture the
 * root view that later lookups search. create refuses to build when the hosting activity is
 * finishing and stores the dialog that refresh, getDialog and the dismissing button handler rely
 * on.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.util.Common;

public class BaseAnimatedAlertDialogBuilder extends CustomAlertDialogBuilder {

    @SuppressWarnings("unused")
    private static final String TAG = "CustomAlertDialogBuilder";

    /**
     * Defaults to true; this class only stores the flag.
     */
    protected boolean canceledOnTouchOutside = true;
    // buttons
    protected View.OnClickListener neutralButtonListener, positiveButtonListener, negativeButtonListener;
    protected String neutralButtonText, positiveButtonText, negativeButtonText;
    /**
     * Ids given to the set*Button methods, kept with their listeners; nothing in those setters
     * touches a view.
     */
    protected int neutralButtonId, positiveButtonId, negativeButtonId;
    // line for input
    protected EditText editText;
    protected CharSequence editTextValue;
    /**
     * Assigned only by create, so it is null before create runs or when create bails out; refresh,
     * getDialog and the dismissing click handler read it.
     */
    protected AlertDialog dialog;
    private final ThemeLanguageAwareActivity context;
    /**
     * Read when a button is clicked, not when it is wired, so changing it later still affects
     * buttons already set up.
     */
    private boolean isDismissOnClick = true;

    public BaseAnimatedAlertDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;
    }

    public BaseAnimatedAlertDialogBuilder(ThemeLanguageAwareActivity context, int style) {
        super(context, style);
        this.context = context;
    }

    /**
     * Places and sizes the dialog from device type and orientation. Phones get 100% width in
     * portrait and 55% otherwise; tablets get 65% or 40%, plus full visible height. For a
     * 1080-pixel-wide frame on a phone in landscape, the width is 1080 * 55 / 100 = 594.
     */
    protected void initDialogSize(final AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        if (!Common.isTablet(context)) {
            wlp.gravity = Gravity.BOTTOM;
        } else {
            wlp.gravity = Gravity.RIGHT;
        }

        window.setAttributes(wlp);
        // True only in portrait, so landscape or an undefined orientation takes the narrower
        // widths.
        boolean orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (!Common.isTablet(context)) {
            int width = orientation ? 100 : 55;
            setWindowWidth(window, width);
        } else {
            int width = orientation ? 65 : 40;
            setWindowWidth(window, width);
            setWindowHeight(100);
        }
    }

    /**
     * @param percetageOfHeight percentage 0 - 100 %
     */
    private void setWindowHeight(final int percetageOfHeight) {

        // Height is applied on the next global layout of rootView, so setView must have run; the
        // listener removes itself first, making each call one-shot.
        ViewTreeObserver obs = rootView.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Goes through getDialog, so create must have set the dialog field by the time
                // layout happens.
                Window window = getDialog().getWindow();
                Rect displayFrame = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                LayoutParams lp = window.getAttributes();
                // Integer math with the multiply first: a 1600-pixel frame at 100% gives 1600 *
                // 100 / 100 = 1600.
                lp.height = displayFrame.height() * percetageOfHeight / 100;
                window.setAttributes(lp);
            }
        });
    }

    /**
     * @param percetageOfWidth percentage 0 - 100 %
     */
    private void setWindowWidth(Window window, int percetageOfWidth) {
        Rect displayFrame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        LayoutParams lp = window.getAttributes();
        // Multiplying first matters in int arithmetic: 55 / 100 alone is 0, while 1080 * 55 / 100
        // is 594.
        lp.width = displayFrame.width() * percetageOfWidth / 100;
        window.setAttributes(lp);
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setTitle(int textResource) {
        this.title = context.getResources().getText(textResource);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setIsDismissOnClick(boolean isDismissOnClick) {
        this.isDismissOnClick = isDismissOnClick;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setMessage(int textResource) {
        this.message = context.getResources().getText(textResource);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setMessage(CharSequence message) {
        // Unlike the resource overload, this converts to a trimmed String, which drops any styling
        // spans; a null message throws.
        this.message = message.toString().trim();
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setEditText(CharSequence text) {
        // Trimmed the same way; null text throws.
        editTextValue = text.toString().trim();
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setView(View v) {
        super.setView(v);
        // setButton, setButtonNoDismiss, findView and setWindowHeight all search rootView, so they
        // need setView or setLayout first.
        rootView = v;
        // Title and message ids come from com.dralevan.investforex.R, while the edit text id comes
        // from this package's R.
        titleView = (TextView) v.findViewById(com.dralevan.investforex.R.id.dialogTitle);
        messageView = (TextView) v.findViewById(com.dralevan.investforex.R.id.dialogMessage);
        // Null when the layout has no view with this id.
        editText = (EditText) v.findViewById(R.id.dialogEditText);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Guarded because super.show may yield null or a dialog without a window.
        final AlertDialog dialog = super.show();

        if (dialog != null) {
            if (dialog.getWindow() != null) {
                // add animation
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // getAttributes returns the window's live attributes object, so this value takes
                // effect when initDialogSize calls setAttributes.
                wmlp.windowAnimations = R.style.AnimatedDialogTheme;
                initDialogSize(dialog);
            }
        }

        return dialog;
    }

    @Override
    public void refresh() {
        // Re-reads orientation and the visible frame, so calling it after either changes
        // recomputes position and size; it needs a created dialog.
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public AlertDialog create() {
        // When the activity behind the context is finishing, no dialog is built and the dialog
        // field keeps its previous value.
        if (!CheckableDialog.canTouchWindow(context)) {
            return null;
        }

        dialog = super.create();
        return dialog;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButton(int textId, OnClickListener listener) {
        // Only stores the id and listener.
        neutralButtonId = textId;
        neutralButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
        positiveButtonId = textId;
        positiveButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNegativeButton(int textId, OnClickListener listener) {

        negativeButtonId = textId;
        negativeButtonListener = listener;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButtonText(int text) {

        // Resolved now against the activity's current resources, so later resource changes don't
        // affect the stored string.
        neutralButtonText = context.getResources().getString(text);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNeutralButtonText(String text) {

        neutralButtonText = text;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButtonText(int text) {

        positiveButtonText = context.getResources().getString(text);
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setPositiveButtonText(String text) {

        positiveButtonText = text;
        return this;
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setNegativeButtonText(int text) {

        negativeButtonText = context.getResources().getString(text);
        return this;
    }

    @Override
    protected void setButton(int id, final OnClickListener listener, String customText) {
        if (listener != null) {
            Button button = (Button) rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);
                        if (isDismissOnClick) {
                            dialog.dismiss();
                        }
                    }
                });
                if (customText != null) {
                    button.setText(customText);
                }
            }
        }
    }

    @Override
    protected void setButtonNoDismiss(int id, final OnClickListener listener, String customText) {
        if (listener != null) {
            Button button = (Button) rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);
                    }
                });
                if (customText != null) {
                    button.setText(customText);
                }
            }
        }
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setLayout(int layoutId) {
        // With a non-null parent, inflate attaches the layout to the activity's dialogRoot view
        // and returns that parent; when the activity has no such view, it returns the inflated
        // layout itself.
        View view = context.getLayoutInflater().inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));
        view.setPadding(0, 0, 0, 0);
        // The layout must contain size_holder, since it is dereferenced; it is hidden on phones
        // and left visible on tablets.
        View sizeHolder = view.findViewById(R.id.size_holder);
        if (!Common.isTablet(context)) {
            sizeHolder.setVisibility(View.GONE);
        }
        setView(view);
        return this;
    }

    @Override
    public View findView(int resId) {
        // Searches rootView, so setView or setLayout must come first.
        return rootView.findViewById(resId);
    }
}
