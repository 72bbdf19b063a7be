/*
 * Specializes CustomAlertDialogBuilder for trade dialogs styled with TradeDialogTheme. show
 * anchors the window to the bottom of the screen and sizes it to a percentage of the visible
 * display width. setDialogReason colors the dialog root and inserts an icon view by reason, and
 * each button handler dismisses the dialog after it runs. The class works on superclass fields
 * (dialog, rootView, titleView, messageView, negativeButtonText), so rootView must exist before
 * setDialogReason or setButton run, and sizing needs the dialog returned by show.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

public class TradeDialogBuilder extends CustomAlertDialogBuilder {

    private static final String TAG = "TradeDialogBuilder";

    /**
     * Reason codes accepted by setDialogReason; any other value takes the default branch.
     */
    public final static int DIALOG_REASON_POSITIVE = 0;
    public final static int DIALOG_REASON_NEGATIVE = 1;
    public final static int DIALOG_REASON_WARNING = 2;
    public final static int DIALOG_TRADE_CONFIRMATION = 3;

    /**
     * Keeps its last value once set by setNeutralButton, so it applies to every button styled
     * afterwards.
     */
    private boolean isRewriteButtonStyle = true;

    private final ThemeLanguageAwareActivity context;

    /**
     * Layout for the icon view in setDialogReason; values not above zero select
     * dialog_icon_template.
     */
    private int templateResId = -1;

    public TradeDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context, R.style.TradeDialogTheme);
        this.context = context;
    }

    public TradeDialogBuilder(ThemeLanguageAwareActivity context, int templateResId) {
        super(context, R.style.TradeDialogTheme);
        this.context = context;
        this.templateResId = templateResId;
    }

    /**
     * Stores the shown dialog before sizing so refresh and getDialog see the same instance; sizing
     * is skipped if super.show returns null.
     */
    @Override
    public AlertDialog show() {
        dialog = super.show();
        if (dialog != null) {
            initDialogSize(dialog);
        }
        return dialog;
    }

    private void initDialogSize(AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);

        int widthPercentage = context.getResources().getInteger(R.integer.trade_dialog_width);
        setWindowWidth(window, widthPercentage);
    }

    private void setWindowWidth(Window window, int percetageOfWidth) {
        Rect displayRect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

        WindowManager.LayoutParams params = window.getAttributes();
        // Integer math truncates; e.g. a visible frame 1080 px wide at 90 percent gives 972 px.
        params.width = (displayRect.width() * percetageOfWidth) / 100 ;
        window.setAttributes(params);
    }

    /**
     * Re-applies bottom gravity and width; it reads dialog, so show must have been called.
     */
    @Override
    public void refresh() {
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Each call inflates another icon view and inserts it at the top of dialogContent, so two
     * calls add two. TypedArray indices 1, 0, 5 and 3 give the colors for the positive, negative,
     * warning and confirmation cases, with built-in fallbacks when the theme lacks them.
     */
    public TradeDialogBuilder setDialogReason(int reason) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(templateResId > 0? templateResId : R.layout.dialog_icon_template, null);

        ImageView dialogIcon = (ImageView) view.findViewById(R.id.dialog_icon);
        TypedArray attributes = context.obtainStyledAttributes(R.styleable.TradeDialogStyle);

        int positiveColor = attributes.getColor(1, 0xFF00FF00);
        int negativeColor = attributes.getColor(0, 0xFFFF0000);
        int warningColor = attributes.getColor(5, 0xFFFFFF00);
        int unknownColor = attributes.getColor(3, 0xFF888888);
        attributes.recycle();

        switch (reason) {

            case DIALOG_REASON_POSITIVE:
                rootView.setBackgroundColor(positiveColor);
                dialogIcon.setImageResource(R.drawable.ic_good_ticket);
                break;

            case DIALOG_REASON_NEGATIVE:
                rootView.setBackgroundColor(negativeColor);
                dialogIcon.setImageResource(R.drawable.ic_error_ticket);
                break;

            case DIALOG_REASON_WARNING:
                rootView.setBackgroundColor(warningColor);
                dialogIcon.setImageResource(R.drawable.ic_notification_ticket);
                break;

            // Confirmation only recolors the root and keeps whatever icon the template defines.
            case DIALOG_TRADE_CONFIRMATION:
                rootView.setBackgroundColor(unknownColor);
                break;

            default:
                rootView.setBackgroundColor(0xff00ff00);
                break;
        }

        LinearLayout dialogContentLayout = (LinearLayout) rootView
                .findViewById(R.id.dialogContent);

        // Index 0 places the icon view before any content already in dialogContent.
        dialogContentLayout.addView(view, 0);

        return this;
    }

    @Override
    public TradeDialogBuilder setNegativeButtonText(int stringResId) {
        negativeButtonText = context.getResources().getString(stringResId);
        return this;
    }

    /**
     * Buttons without a listener are left as the layout defines them, text included. With a
     * listener, a click runs it first and then dismisses the dialog, so the listener cannot keep
     * the dialog open.
     */
    @Override
    protected void setButton(int id, final View.OnClickListener listener, String title) {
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

                // A null title keeps the button's existing text.
                if (title != null) {
                    button.setText(title);
                }

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)button.getLayoutParams();

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;

                button.setLayoutParams(layoutParams);

                // Replaces the background and text color with theme attributes, falling back to
                // white text when the attribute is missing.
                if(isRewriteButtonStyle) {
                    TypedArray a = context.obtainStyledAttributes(
                            new int[]{
                                    R.attr.trade_dialog_button_background,
                                    R.attr.trade_dialog_button_text_color
                            });

                    button.setBackground(a.getDrawable(0));
                    button.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.WHITE)));

                    a.recycle();
                }
            }
        }
    }

    /**
     * The flag is set before delegating, so it is already in effect for any setButton call the
     * superclass makes.
     */
    public CustomAlertDialogBuilder setNeutralButton(int stringResId,
                                                        boolean rewriteButtonStyle,
                                                        View.OnClickListener listener) {
        isRewriteButtonStyle = rewriteButtonStyle;
        return super.setNeutralButton(stringResId, listener);
    }

    /**
     * Strips the view's padding and forces title and message text to white when those views exist.
     */
    @Override
    public TradeDialogBuilder setLayout(int id) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(id, (ViewGroup) context.findViewById(R.id.dialogRoot));
        view.setPadding(0, 0, 0, 0);

        setView(view);

        if(titleView != null) titleView.setTextColor(Color.WHITE);
        if(messageView != null) messageView.setTextColor(Color.WHITE);

        return this;
    }
}
