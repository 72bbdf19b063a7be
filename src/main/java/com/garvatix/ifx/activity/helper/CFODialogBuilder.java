/*
 * Shows an account-summary dialog anchored at the bottom at full width. setLayout chooses the mode
 * by whether the layout contains a recycler view. The tablet layout has fixed summary text views.
 * The phone layout has a draggable list of account-field rows with two empty separators, plus a
 * three-slot bottom panel. While the dialog is shown, the builder is the controller's
 * account-summary listener, and updateAccountSummary writes margin figures into whichever views
 * exist. Dismissal hands the listener role back to the activity. setLayout must run before show,
 * because setView needs the views it finds.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.garvatix.ciapi.core.dto.CFOItemDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.recycle.CFOAdapter;
import com.garvatix.ifx.activity.recycle.CFODialogItemTouchHelperCallback;
import com.garvatix.ifx.activity.recycle.OnStartDragListener;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.StatsSwappingView;

import java.util.ArrayList;
import java.util.List;

public class CFODialogBuilder extends CustomAlertDialogBuilder implements OnStartDragListener,
        AccountSummaryListener, OnDismissListener {

    public static final int DIALOG_REASON_NEGATIVE = 1;

    /**
     * Set only by setLayout, when the layout lacks a recycler view; it is not taken from
     * Common.isTablet.
     */
    private boolean isTablet = false;

    /**
     * Number of account fields on phones; the list holds CFO_NUMBER + 2 rows because two empty
     * separator rows are inserted.
     */
    private static final int CFO_NUMBER = 6;

    private static final String TAG = "CFODialogBuilder";

    private RecyclerView recyclerView;

    private CFOAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * When false, the fund button is made invisible instead of opening account funding.
     */
    private boolean mEnablesActions = true;

    /**
     * Rows given to the adapter; prepareMovieData appends to the list and nothing clears it.
     */
    private List<CFOItemDTO> cfoList = new ArrayList<CFOItemDTO>();

    private TextView summaryNetEquity;
    private TextView summaryMarginIndicator;
    private TextView summaryTotalMargin;
    private TextView summaryCash;
    private TextView summaryBoxCashLabel;
    private TextView summaryTradingResources;
    private TextView summaryPnL;

    /* For smart phone */
    private StatsSwappingView firstParam;
    private StatsSwappingView secondParam;
    private StatsSwappingView thirdParam;

    private RelativeLayout dialogRoot;

    private RelativeLayout hideDialogBtn;

    /**
     * Bound to the main looper and handed out by getHandler as part of the listener interface.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private ThemeLanguageAwareActivity context;

    public CFODialogBuilder(ThemeLanguageAwareActivity context, boolean enablesActions) {
        super(context, R.style.CFODialogTheme);
        this.context = context;
        mEnablesActions = enablesActions;
    }

    @Override
    public AlertDialog show() {
        // Shows first, then sets the animation, dismiss callback and listener registration, then
        // sizes the window. The animation written to the live attributes object takes effect when
        // initDialogSize calls setAttributes.
        dialog = super.show();
        dialog.getWindow().getAttributes().windowAnimations = R.style.CFODialogTheme;
        dialog.setOnDismissListener(this);
        // From here on, updateAccountSummary receives data; onDismiss later returns the listener
        // role to the activity.
        context.getController().setAccountSummaryListener(this);
        initDialogSize(dialog);
        return dialog;
    }

    /**
     * Always bottom-anchored at full width. When Common.isTablet reports a phone, it installs a
     * fresh vertical LinearLayoutManager on each call and marks the list fixed-size only outside
     * portrait. recyclerView is non-null only with the phone layout, so this branch relies on
     * Common.isTablet agreeing with the layout chosen in setLayout.
     */
    private void initDialogSize(final AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        setWindowWidth(window, 100);
        if (!Common.isTablet(context)) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext(), LinearLayoutManager.VERTICAL,
                    false));
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                recyclerView.setHasFixedSize(false);
            } else {
                recyclerView.setHasFixedSize(true);
            }
        }
    }

    /**
     * @param percetageOfWidth
     *            percentage 0 - 100 %
     */
    private void setWindowWidth(Window window, int percetageOfWidth) {
        Rect displayFrame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        LayoutParams lp = window.getAttributes();
        // At 100% the width equals the visible frame width; for example, 1080 stays 1080.
        lp.width = displayFrame.width() * percetageOfWidth / 100;
        window.setAttributes(lp);
    }

    @Override
    public void refresh() {
        // Re-runs sizing, so on phones the layout manager is replaced on each refresh.
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    @Override
    public CFODialogBuilder setNegativeButtonText(int resource) {
        negativeButtonText = context.getResources().getString(resource);
        return this;
    }

    @Override
    public CFODialogBuilder setLayout(int layoutId) {
        View view = context.getLayoutInflater().inflate(layoutId, (ViewGroup) context.findViewById(R.id.dialogRoot));
        view.setPadding(0, 0, 0, 0);
        // The layout decides the mode: no recycler view means the tablet layout, which sets
        // isTablet and wires fundBtn instead of fund_tv.
        if ((recyclerView = (RecyclerView) view.findViewById(com.dralevan.investforex.R.id.recyclerView)) == null) {
            isTablet = true;
            ClickButton addBtn = (ClickButton) view.findViewById(R.id.fundBtn);
            if (mEnablesActions) {
                addBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityHelper.openAccountFounding(context);
                    }
                });
            } else {
                // INVISIBLE rather than GONE, so the button still takes up its space in the
                // layout.
                addBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            TextView fundBtn = (TextView) view.findViewById(R.id.fund_tv);
            if (mEnablesActions) {
                fundBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityHelper.openAccountFounding(context);
                    }
                });
            } else {
                fundBtn.setVisibility(View.INVISIBLE);
            }

        }
        hideDialogBtn = (RelativeLayout) view.findViewById(R.id.hideDialogBtn);
        if (isTablet) {
            summaryNetEquity = (TextView) view.findViewById(R.id.summaryBoxNetEquity);
            summaryCash = (TextView) view.findViewById(R.id.summaryBoxCash);
            summaryBoxCashLabel = (TextView) view.findViewById(R.id.summaryBoxCashLabel);
            if (summaryBoxCashLabel != null) {
                // Caption index 1 matches the index updateAccountSummary uses for summaryCash.
                summaryBoxCashLabel.setText(ActivityHelper.getCaption(context, 1));
            }
            summaryTotalMargin = (TextView) view.findViewById(R.id.summaryBoxMargin);
            summaryMarginIndicator = (TextView) view.findViewById(R.id.summaryBoxMarginIndicator);
            summaryPnL = (TextView) view.findViewById(R.id.summaryBoxPnL);
            summaryTradingResources = (TextView) view.findViewById(R.id.summaryBoxTradingResources);
        } else {
            firstParam = (StatsSwappingView) view.findViewById(R.id.first_param);
            secondParam = (StatsSwappingView) view.findViewById(R.id.second_param);
            thirdParam = (StatsSwappingView) view.findViewById(R.id.third_param);
        }
        dialogRoot = (RelativeLayout) view.findViewById(R.id.dialogRoot);
        // Must follow the lookups above, because setView uses recyclerView, dialogRoot and
        // hideDialogBtn.
        setView(view);
        titleView = (TextView) view.findViewById(com.dralevan.investforex.R.id.dialogTitle);
        messageView = (TextView) view.findViewById(com.dralevan.investforex.R.id.dialogMessage);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setView(View view) {
        super.setView(view);
        rootView = view;
        // Phone layout only. The adapter is set before prepareMovieData because that method asks
        // the adapter to map row positions; a second setView call would append another eight rows
        // to cfoList.
        if (!isTablet) {
            mAdapter = new CFOAdapter(cfoList, this);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            prepareMovieData();
            ItemTouchHelper.Callback callback = new CFODialogItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
            // Tapping the background also dismisses; onDismiss then repeats the same listener
            // hand-back.
            dialogRoot.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    context.getController().removeAccountSummaryListener(CFODialogBuilder.this);
                    context.getController().setAccountSummaryListener(context);
                }
            });
        }
        // Needs hideDialogBtn from the layout in both modes.
        hideDialogBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.getController().removeAccountSummaryListener(CFODialogBuilder.this);
                context.getController().setAccountSummaryListener(context);
            }
        });
        return this;
    }

    /**
     * Builds CFO_NUMBER + 2 = 8 rows, for i from 0 to 7. Rows 0 and (6 + 2) / 2 = 4 are empty
     * separators. Each of the other six maps its row position to a data slot through the adapter,
     * then takes the field id configured for that slot in the session settings.
     */
    private void prepareMovieData() {
        for (int i = 0; i < CFO_NUMBER + 2; i++) {
            if (i == 0 || (i == (CFO_NUMBER + 2) / 2)) {
                CFOItemDTO item = CFOItemDTO.emptyItem();
                cfoList.add(item);
                continue;
            }
            int data = Controller.getInstance().getApplication().getSessionSettings()
                    .getCFOField(mAdapter.getDataPositionByItemPosition(i));
            // The value starts as the not_available string and stays so until the first summary
            // update arrives.
            CFOItemDTO item = new CFOItemDTO(ActivityHelper.getCaption(context, data),
                    ActivityHelper.getDescription(context, data), data, context.getString(R.string.not_available));
            cfoList.add(item);
        }

        // One full refresh after all rows are appended.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Positions 0 to 2 go to the three phone panel views, and any other position is ignored; it is
     * only called on phones, where those views exist.
     */
    private void updateBottomPanel(int position, CharSequence value, CharSequence key) {
        switch (position) {
        case 0:
            firstParam.setText(value);
            firstParam.setCaption(key);
            break;

        case 1:
            secondParam.setText(value);
            secondParam.setCaption(key);
            break;

        case 2:
            thirdParam.setText(value);
            thirdParam.setCaption(key);
            break;

        default:
            break;
        }
    }

    @Override
    public void onStartDrag(ViewHolder viewHolder) {
        // The adapter was given this builder as its drag listener, so drags it starts go through
        // this ItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void updateAccountSummary(ClientAccountMarginDTO accountMarginDTO) {

        // Tablet views get fixed indexes into the margin data: 0 total margin, 1 cash, 2 PnL, 3
        // trading resources, 4 net equity and 5 margin indicator.
        if (isTablet) {
            summaryTotalMargin.setText(ActivityHelper.getText(accountMarginDTO, 0));
            summaryMarginIndicator.setText(ActivityHelper.getText(accountMarginDTO, 5));
            summaryCash.setText(ActivityHelper.getText(accountMarginDTO, 1));
            summaryPnL.setText(ActivityHelper.getText(accountMarginDTO, 2));
            summaryTradingResources.setText(ActivityHelper.getText(accountMarginDTO, 3));
            summaryNetEquity.setText(ActivityHelper.getText(accountMarginDTO, 4));
        } else {
            // For each of the six slots, the field id configured in the session settings picks the
            // value. The slot's row is found through getItemPositionByDataPosition and updated
            // with the value as the change payload.
            for (int i = 0; i < CFO_NUMBER; i++) {
                int data = Controller.getInstance().getApplication().getSessionSettings().getCFOField(i);
                CharSequence value = ActivityHelper.getText(accountMarginDTO, data);
                // the first three fields are also shown in the bottom panel
                if (i <= 2) {
                    updateBottomPanel(i, value, ActivityHelper.getCaption(getContext(), data));
                }
                int itemPosition = mAdapter.getItemPositionByDataPosition(i);
                mAdapter.setValue(itemPosition, value);
                mAdapter.notifyItemChanged(itemPosition, value);
            }
        }
    }

    /**
     * Errors, latency warnings and login requests are ignored by this dialog.
     */
    @Override
    public void handleException(ApiException apiException, byte reason) {

    }

    @Override
    public void showLatencyWarning() {

    }

    @Override
    public void logIn(int cause, String exceptionMessage) {

    }

    @Override
    public void onError(Throwable errorCause) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Whatever closed the dialog, the activity gets the summary listener back, and the
        // activity's own onDismiss is called last.
        context.getController().removeAccountSummaryListener(this);
        context.getController().setAccountSummaryListener(context);
        context.onDismiss(dialog);
    }

}
