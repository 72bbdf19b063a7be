/*
 * Base fragment for a deal ticket that holds the market information, registers with the Controller
 * singleton while resumed and shows a tooltip once over the add closing order layout.
 * onViewCreated finds the scroll view, that layout and the SL editor. onResume registers the
 * listeners, asks for the streaming cache of this market and calls initTooltip. After a short
 * delay, initTooltip installs a scroll listener and a one-shot layout listener, and both try
 * showTooltipIfNeed. While the tooltip is up, touches on the scroll view are swallowed. A user
 * dismissal is recorded per account user name. onPause undoes the registrations and hides the
 * tooltip.
 */
package com.garvatix.ifx.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.knockout.KnockoutDealActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.signals.ui.entities.UISignal;

import java.util.List;

public class BaseDealFragment extends Fragment
        implements BaseListener, MarketStreamingListener, SimulateTradeResultListener, MarketInformationListener, OrderResultListener {
    /**
     * Largest change in scroll Y, in pixels, between two events that still counts as the scroll
     * having stopped; a move from 500 to 502 counts, 500 to 503 does not.
     */
    private static final int SCROLL_STOPPED_THRESHOLD = 2;
    /**
     * Tooltip margin and padding are in dp and are converted with Common.dpToPx when showTooltip
     * builds the tooltip.
     */
    private static final int TOOLTIP_MARGIN = -16;
    private static final int TOOLTIP_PADDING = 10;
    /**
     * Delay in milliseconds before initTooltip installs the scroll and layout listeners.
     */
    private static final int TOOLTIP_SHOW_DELAY = 50;
    public static final String EMPTY_TEXT = "";

    public final String TAG = getClass().getSimpleName();
    private SLEditor sLEditor;
    private View addClosingOrderLayout;
    private NestedScrollView nestedScrollView;
    /**
     * Null when no tooltip exists; showTooltipIfNeed builds one only while this is null, and
     * hideTooltip resets it so a later resume can build a new one.
     */
    private volatile Tooltip tooltip;

    public boolean userClosedOrders;

    @Override
    public void onResume() {
        super.onResume();
        getController().addMarketInformationListener(this);
        getController().addSimulateTradeResultListener(this);
        getController().addOrderResultListener(this);

        // info must already be set here, since it is dereferenced without a null check.
        getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
        initTooltip();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tooltip code uses these three views without null checks, so the layout must contain
        // all three ids.
        nestedScrollView = view.findViewById(R.id.scrollView);
        addClosingOrderLayout = view.findViewById(R.id.add_sl_layout);
        sLEditor = view.findViewById(R.id.trade_simple_sl_section);
        initTooltip();
    }

    @Override
    public void onPause() {
        super.onPause();
        getController().removeSimulateTradeResultListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeOrderResultListener(this);
        hideTooltip();
        // Replacing the scroll listener after hiding the tooltip keeps a scroll made while paused
        // from showing it again.
        clearScrollListener();
    }

    @Override
    public android.os.Handler getHandler() {
        return getMainActivity().getHandler();
    }

    private void initTooltip() {
        if (!isNeedToShowTooltip()) {
            return;
        }
        // The runnable checks isResumed, so nothing is installed if the fragment paused during the
        // delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    initTooltipHandling();
                }
            }
        }, TOOLTIP_SHOW_DELAY);
    }

    private void initTooltipHandling() {
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling has stopped or reached the bottom of the scroll view
                boolean isEndOfScrollView = nestedScrollView.getChildAt(0).getBottom()
                        <= (nestedScrollView.getHeight() + nestedScrollView.getScrollY());

                // With scrollY 800 and oldScrollY 799 the difference is 1, which counts as
                // stopped; the layout must also be fully visible.
                if ((Math.abs(scrollY - oldScrollY) <= SCROLL_STOPPED_THRESHOLD || isEndOfScrollView)
                        && isClosingOrderLayoutVisible()) {
                    // Keeps the previous tooltip so that scrolling is blocked only when a new
                    // tooltip was just built or the existing one is still showing.
                    Tooltip shownBefore = tooltip;
                    showTooltipIfNeed();
                    if (tooltip != null && (tooltip != shownBefore || tooltip.isShowing())) {
                        disableScrollView(true);
                    }
                    // After one qualifying event the listener is swapped for a no-op, so this
                    // block runs at most once per initTooltipHandling.
                    clearScrollListener();
                }
            }
        });
        addClosingOrderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removes itself first so it fires on only one layout pass.
                addClosingOrderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showTooltipIfNeed();
            }
        });
    }

    /**
     * A touch listener returning true consumes every touch, so the scroll view cannot scroll;
     * false lets touches through again.
     */
    private void disableScrollView(final boolean disableScrollView) {
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return disableScrollView;
            }
        });
    }

    /**
     * Installs a no-op listener instead of removing one, so later scroll events are ignored.
     */
    private void clearScrollListener() {
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //do nothing
            }
        });
    }

    @Override
    public void onError(Throwable error) {
        Log.e(TAG, "Unhandled error: " + error.toString(), error);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Retries the tooltip setup when the fragment becomes visible while already resumed.
        if (visible && isResumed()) {
            initTooltip();
        }
    }

    @Override
    public void handleException(ApiException exception, byte id) {
        ThemeLanguageAwareActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            // Forwards only while attached, because getActivity is null after detach.
            mainActivity.handleException(exception, id);
        }
    }

    private void showTooltipIfNeed() {
        // Any host that is not a DealTicketActivity is cast to KnockoutDealActivity; the tooltip
        // is only for the fragment that the host reports as current.
        Fragment currentFragment = (getActivity() instanceof DealTicketActivity) ? ((DealTicketActivity) getActivity()).getCurrentFragment()
                : ((KnockoutDealActivity) getActivity()).getCurrentFragment();
        // The tooltip == null check keeps this fragment to a single tooltip at a time.
        if (info != null && isResumed() && isAdded() && isVisible() && !isDetached() && tooltip == null
                && isClosingOrderLayoutVisible() && currentFragment.equals(this)) {
            showTooltip();
        }
    }

    /**
     * Bundle key under which info is saved and restored.
     */
    protected String STATE_MARKET_INFO = "state_market_info";

    /**
     * Set by subclasses or by onRestoreFragment; getMarketId and onResume dereference it directly.
     */
    protected ApiMarketInformationDTO info;

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {

    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] infos) {

    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> bean) {
        // A null list is ignored; each price goes to the single-item overload, which is empty
        // here.
        if (bean != null) {
            for (StreamingPriceDTO price : bean) {
                marketUpdated(price);
            }
        }
    }

    @Override
    public void simulateTradeResponse(ApiSimulateTradeOrderResponseDTO response){

    }

    /** TO BE IMPLEMENTED BY SUBCLASS  */
    public void keyboardIsShown(boolean isShown){
        //do nothing
    }

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO response){
        //do nothing
    }

    @Override
    public void logIn(int errorCode, String exceptionMessage) {

    }

    public Controller getController() {
        return Controller.getInstance();
    }

    public TradingApplication getApplication() {
        return getController().getApplication();
    }

    public int getMarketId() {
        return info.getMarketId();
    }

    protected ThemeLanguageAwareActivity getMainActivity() {
        return (ThemeLanguageAwareActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves through a hook so that subclasses can add their own state.
        onSaveFragment(outState);
    }

    protected void onSaveFragment(Bundle outState) {
        outState.putSerializable(STATE_MARKET_INFO, info);
    }

    protected void onRestoreFragment(Bundle savedInstanceState) {
        // Replaces info only when the key is present and otherwise keeps the current value.
        if (savedInstanceState.containsKey(STATE_MARKET_INFO)) {
            info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(STATE_MARKET_INFO);
        }
    }

    /**
     * Synchronized on the fragment together with hideTooltip, so building and clearing the tooltip
     * do not interleave.
     */
    private synchronized void showTooltip() {
        tooltip = new Tooltip.Builder(getActivity())
                .anchorView(addClosingOrderLayout)
                .contentView(new SpannableString((getString(R.string.tooltip_add_stops_and_limits))),
                        getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.CORNER)
                .showArrow(true)
                .gravity(isTooltipFitAtBottom() ? Gravity.BOTTOM : Gravity.TOP)
                .showOverlay(true)
                .padding(Common.dpToPx(TOOLTIP_PADDING, getActivity()))
                .margin(Common.dpToPx(TOOLTIP_MARGIN, getActivity()))
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean byUser) {
                        // Only a dismissal reported as made by the user marks the tooltip as shown
                        // for this class name and account user name; other dismissals leave it
                        // eligible again.
                        if (byUser) {
                            TooltipPreferenceHelper.getInstance(getActivity()).setShown(
                                    BaseDealFragment.class.getSimpleName(),
                                    Controller.getInstance().getClientAccountUserName());
                        }
                        // Runs on every dismissal, so touches come back and scroll events stop
                        // being watched.
                        disableScrollView(false);
                        clearScrollListener();
                    }
                })
                .build();
        tooltip.show();
    }

    private boolean isNeedToShowTooltip() {
        Fragment currentFragment = (getActivity() instanceof DealTicketActivity) ? ((DealTicketActivity) getActivity()).getCurrentFragment()
                : ((KnockoutDealActivity) getActivity()).getCurrentFragment();
        // If any condition fails, initTooltip returns without installing listeners.
        return !Controller.getInstance().isPreloginMode()
                && !TooltipPreferenceHelper.getInstance(getContext())
                .alreadyShown(BaseDealFragment.class.getSimpleName(), Controller.getInstance().getClientAccountUserName())
                && !Controller.getInstance().isExpandClosingOrders()
                && sLEditor.getVisibility() == View.GONE
                && currentFragment.equals(this);
    }

    @Override
    public void showLatencyWarning() {
    }

    public synchronized void hideTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
        // Cleared even when the tooltip was not showing.
        tooltip = null;
    }

    public void tradingAccountSwitched(String message) {

    }

    public void clientAccountSwitched(String s) {

    }

    public void onSettingsClicked() {

    }

    public boolean isClosingOrderLayoutVisible() {
        Rect containerRect = new Rect();
        // getHitRect only fills the rect, and getLocalVisibleRect then overwrites it with the
        // visible part of the layout.
        nestedScrollView.getHitRect(containerRect);

        // True only when the visible height covers the whole layout; a 120 px layout with 40 px
        // clipped shows 80 and returns false.
        return addClosingOrderLayout.getLocalVisibleRect(containerRect) && containerRect.height() >= addClosingOrderLayout.getHeight();
    }


    public boolean isTooltipFitAtBottom() {
        Rect containerRect = new Rect();
        nestedScrollView.getDrawingRect(containerRect);

        int[] coordinatesOfTradeOrder = new int[]{0, 0};
        addClosingOrderLayout.getLocationOnScreen(coordinatesOfTradeOrder);
        int[] coordinatesOfScrollView = new int[]{0, 0};
        nestedScrollView.getLocationOnScreen(coordinatesOfScrollView);
        // Bottom edge of the layout relative to the scroll view: layout top 700 on screen, scroll
        // view top 200 and height 100 give 600, so the tooltip goes below only if the drawing rect
        // is taller than 700.
        int closingOrderBottomEdgeYPosition = coordinatesOfTradeOrder[1] - coordinatesOfScrollView[1]
                + addClosingOrderLayout.getHeight();

        // Fits below only if one more row height of room is left. With the numbers above, the
        // drawing rect height must exceed 600.
        return containerRect.height() > closingOrderBottomEdgeYPosition + addClosingOrderLayout.getHeight();

    }

    boolean setPriceFromSignal = true;

    /**
     * Uses the editor passed in, not the field, and does nothing when either argument is null.
     */
    public void updateSLEditorWithSignal(UISignal signal, SLEditor sLEditor, boolean setPriceFromSignal) {
        if (sLEditor != null && signal != null) {
            sLEditor.setPriceFromSignal(signal, setPriceFromSignal);
        }
    }
}
