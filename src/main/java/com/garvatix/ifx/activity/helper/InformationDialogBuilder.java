/*
 * Customises the inherited alert dialog builder for information dialogs. The shown dialog is
 * pinned to the bottom of the screen and sized as a percentage of the visible display width: full
 * width on tablets and in phone portrait, 55% in phone landscape. The title is inserted as an
 * inflated view at the top of the content area, custom layouts get white title and message text,
 * and button clicks run the caller's listener and then dismiss the dialog. show must run before
 * refresh, because refresh resizes the dialog that show stores.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.util.Common;

public class InformationDialogBuilder extends CustomAlertDialogBuilder {
    private static final String TAG = "InformationDialogBuilder";

    private final ThemeLanguageAwareActivity context;

    public InformationDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context, R.style.TradeDialogTheme);
        this.context = context;
    }

    @Override
    public AlertDialog show() {
        // Stores the shown dialog in the inherited field so refresh, getDialog and the button
        // wrappers act on it; sizing comes after showing because the window's decor view is used
        // for measurement.
        dialog = super.show();
        if (dialog != null) {
            initDialogSize(dialog);
        }
        return dialog;
    }

    private void initDialogSize(AlertDialog dialog) {
        Window window = dialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        // Phones in portrait and all tablets get 100% of the visible width; phones in landscape
        // get 55%.
        if (!Common.isTablet(context)) {
            final Configuration configuration = context.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setWindowWidth(window, 100);
            } else {
                setWindowWidth(window, 55);
            }
        } else {
            final int percetageOfWidth = 100;
            setWindowWidth(window, percetageOfWidth);
        }
    }

    /**
     * Width is the decor view's visible display frame width scaled in integer arithmetic,
     * multiplying before dividing, e.g. 1920 px at 55 gives 1920 * 55 / 100 = 1056 px.
     */
    private void setWindowWidth(Window window, int percetageOfWidth) {
        Rect rect = new Rect();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = rect.width() * percetageOfWidth / 100;
        window.setAttributes(params);
    }

    @Override
    public void refresh() {
        // Recomputes gravity and width from the current orientation and display frame.
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Relies on the inherited rootView already being inflated; index 0 puts the title above
     * anything already in dialogContent.
     */
    public InformationDialogBuilder setDialogTitle(String title) {
        View titleView = context.getLayoutInflater().inflate(R.layout.dialog_icon_with_title_template, null);
        TextView text = titleView.findViewById(R.id.dialog_title);
        text.setText(title);

        LinearLayout dialogContent = rootView.findViewById(R.id.dialogContent);
        dialogContent.addView(titleView, 0);

        return this;
    }

    @Override
    public InformationDialogBuilder setNegativeButtonText(int id) {
        negativeButtonText = context.getResources().getString(id);
        return this;
    }

    @Override
    protected void setButton(int id, final View.OnClickListener listener, String text) {
        // Buttons without a listener are left untouched, including their text; the wrapper runs
        // the caller's listener before dismissing, so the listener still sees an open dialog.
        if (listener != null) {
            Button button = rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onClick(v);
                                dialog.dismiss();
                            }
                        }
                );
                if (text != null) {
                    button.setText(text);
                }
                // Zeroes the button's horizontal margins; the cast assumes its parent uses margin
                // layout params.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                button.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public InformationDialogBuilder setLayout(int layoutID) {
        // Inflates against the activity's dialogRoot view, clears padding and sets the result as
        // the dialog view, then switches the inherited title and message views to white text.
        View content = context.getLayoutInflater().inflate(layoutID, (ViewGroup) context.findViewById(R.id.dialogRoot));
        content.setPadding(0, 0, 0, 0);
        setView(content);
        titleView.setTextColor(Color.WHITE);
        messageView.setTextColor(Color.WHITE);
        return this;
    }
}
