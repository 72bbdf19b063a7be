/*
 * Runs a one-at-a-time close over a set of items that subclasses fill into `items`.
 * startProcessing picks the first undefined item, marks it processing and hands it to processItem.
 * Each response comes back through processDoneOrder or processErrorOrder, which act only when its
 * id matches currentProcessingItem, and the next pass is then posted on the pager two seconds
 * later. When no undefined item is left, or the run is cancelled, a summary dialog reports success
 * or failure from the done and archive counts. Listeners are added in onResume and removed in
 * onPause. passPending lets a pass that a pause cancelled be posted again on resume.
 */
package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dralevan.investforex.R;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public abstract class CloseAllDialog extends StyleDialogFragment implements OrderStreamingListener, OrderResultListener,
        DmaOrderResultListener, MarketInformationListener {
    private static final String TAG = "CloseAllDialog";
    /**
     * Delay in milliseconds before the next pass, passed to postDelayed.
     */
    private static final int DELAY_INTERVAL = 2000;

    /**
     * One row of the close run: the source order, its progress status, and market fields that
     * updateMarketInformation fills in later.
     */
    public static class CloseItem {
        public ApiOrderDTO item;
        public int status;
        public int[] relatedOrderIds;
        public int marketId;
        public String name;
        public int id;
        public double relatedOrderQuantitySum;
        public boolean isDmaMarket;
        public boolean isDmaOrder;
        public String dmaOrderId;
        public Integer priceTolerance;
        public Double knockoutLevel;
    }

    /**
     * Status lifecycle: UNDEFINE waits, PROCESSING is the one item in flight, and DONE or ERROR is
     * its result. A DONE item becomes ARCHIVE on the next pass, which hides it from getCloseItems
     * but still counts it as successful.
     */
    public static final int STATUS_UNDEFINE = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_ARCHIVE = 4;
    private static final int LIST_POSITION = 0;

    private static final int CHART_POSITION = 1;

    /**
     * The item whose response is awaited; responses for any other id are ignored.
     */
    CloseItem currentProcessingItem;
    /**
     * Market information cache keyed by market id, kept across updates so items added later can
     * pick up data already received.
     */
    final SparseArray<ApiMarketInformationDTO> infos = new SparseArray<>();
    /**
     * Once set, startProcessing starts no further item and goes straight to the summary.
     */
    private boolean cancelled = false;
    /**
     * Set while a delayed pass is posted, so that onResume can post it again after onPause removed
     * the callback; startProcessing clears it.
     */
    private boolean passPending = false;
    /**
     * Items keyed by id; putting a second item with the same id replaces the first.
     */
    final SparseArray<CloseItem> items = new SparseArray<>();

    /**
     * Returns every item except archived ones, sorted by ascending id, so ids 7, 3, 5 come back as
     * 3, 5, 7.
     */
    public List<CloseItem> getCloseItems() {
        ArrayList<CloseItem> result = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            CloseItem obj = items.valueAt(i);
            if (obj.status != STATUS_ARCHIVE) {
                result.add(obj);
            }
        }
        Collections.sort(result, new Comparator<CloseItem>() {
            @Override
            public int compare(CloseItem lhs, CloseItem rhs) {
                return lhs.id - rhs.id;
            }
        });
        return result;
    }

    /**
     * Counts all items, including archived and failed ones, so it equals the successful count only
     * when nothing failed.
     */
    public int getCloseItemsTotalCount() {
        return items.size();
    }

    /**
     * Archived items count as successful because ARCHIVE is only ever reached from DONE.
     */
    public int getCloseItemsExecutedSuccessfulCount() {
        int result = 0;
        for (int i = 0; i < items.size(); i++) {
            CloseItem obj = items.valueAt(i);
            if (obj.status == STATUS_DONE || obj.status == STATUS_ARCHIVE) {
                result++;
            }
        }
        return result;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected abstract void processItem(CloseItem item);

    /**
     * Collects the markets of all items through a set, so each market id appears once in the
     * request.
     */
    int[] getMarketIds() {

        HashSet<Integer> marketids = new HashSet<>(items.size());

        for (int i = 0; i < items.size(); i++) {
            CloseItem obj = items.valueAt(i);
            marketids.add(obj.item.getMarketId());
        }
        Integer[] array = new Integer[marketids.size()];
        marketids.toArray(array);
        return Common.toArray(array);
    }

    private ViewPager pager;
    private View leftSlider, rightSlider;
    private View indicator;
    private CloseAllPagerAdapter adapter;
    /**
     * A page may not be created yet, or may already be destroyed, so each registered fragment is
     * checked for null before it reloads.
     */
    void notifyInvalidateData() {
        // update data in attached pages
        CloseAllListFragment listFragment = (CloseAllListFragment) adapter.getRegisteredFragment(LIST_POSITION);
        if (listFragment != null) {
            listFragment.invalidateData();
        }
        CloseAllChartFragment chartFragment = (CloseAllChartFragment) adapter.getRegisteredFragment(CHART_POSITION);
        if (chartFragment != null) {
            chartFragment.invalidateData();
        }
    }

    /**
     * Marks the in-flight item done and schedules the next pass; a response for an id that is not
     * current is dropped.
     */
    void processDoneOrder(int orderId) {
        if (currentProcessingItem != null && currentProcessingItem.id == orderId) {
            currentProcessingItem.status = STATUS_DONE;
            notifyInvalidateData();
            startProcessingDelayed();
        }
    }

    /**
     * Failed items are marked and the run moves on to the next one, so a single error does not
     * stop the close.
     */
    void processErrorOrder(int orderId) {
        if (currentProcessingItem != null && currentProcessingItem.id == orderId) {
            currentProcessingItem.status = STATUS_ERROR;
            notifyInvalidateData();
            startProcessingDelayed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The indicator stays visible until a subclass hides it. The DMA result listener is added
        // only for DMA users, matching its removal in onPause.
        setLoadingIndicatorVisible(true);
        Controller controller = Controller.getInstance();
        controller.setCurrActionState((byte) 9);
        controller.addMarketInformationListener(this);
        controller.addOrderStreamingListener(this);
        controller.addOrderResultListener(this);
        if (Controller.getInstance().isDmaUser) {
            controller.addDmaOrderResultListener(this);
        }
        // Posts again a pass that onPause cancelled.
        if (passPending) {
            startProcessingDelayed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a posted pass so nothing is processed while paused; passPending stays set so
        // onResume can restore it.
        if (pager != null) {
            pager.removeCallbacks(delayedRunnable);
        }
        Controller controller = Controller.getInstance();
        controller.removeMarketInformationListener(this);
        controller.removeOrderStreamingListener(this);
        controller.removeOrderResultListener(this);
        if (Controller.getInstance().isDmaUser) {
            controller.removeDmaOrderResultListener(this);
        }
    }

    protected abstract int getContentLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(getContentLayoutId(), null);
        indicator = v.findViewById(R.id.indicator);
        pager = (ViewPager) v.findViewById(com.garvatix.ifx.R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 hides the left arrow and shows the right one; any other page does the
                // reverse.
                if (leftSlider != null) {
                    leftSlider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                }
                if (rightSlider != null) {
                    rightSlider.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        leftSlider = v.findViewById(com.garvatix.ifx.R.id.leftGoToIndicator);
        leftSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0, true);
            }
        });
        rightSlider = v.findViewById(com.garvatix.ifx.R.id.rightGoToIndicator);
        rightSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });
        // The child fragment manager nests the pages under this dialog, which lets them reach it
        // through getParentFragment.
        adapter = new CloseAllPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog also cancels the run, so a later pass picks no item.
        super.onCancel(dialog);
        setCancelled(true);
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        // Merges the new info into the cache, then copies name, DMA flag and price tolerance into
        // each item whose market is known; items without info keep their values.
        for (int i = 0; i < marketInformation.length; i++) {
            infos.put(marketInformation[i].getMarketId(), marketInformation[i]);
        }
        for (int i = 0; i < items.size(); i++) {
            CloseItem item = items.valueAt(i);
            ApiMarketInformationDTO info = infos.get(item.item.getMarketId());
            if (info != null) {
                item.name = info.getName();
                item.isDmaMarket = info.isDma();
                item.priceTolerance = info.getPriceToleranceForTradeRequest();
            }
        }
        notifyInvalidateData();
    }

    void setLoadingIndicatorVisible(boolean visible) {
        if (indicator != null)
            indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private TradeDialogBuilder tradeDialog;
    /**
     * One pass: removes any posted pass, archives DONE items, and starts the first UNDEFINE item
     * in ascending key order, the order SparseArray keeps.
     */
    void startProcessing() {
        if (pager != null) {
            pager.removeCallbacks(delayedRunnable);
        }
        passPending = false;
        boolean needUpdate = false;
        CloseItem nextItem = null;
        // When cancelled the loop is skipped, so nextItem stays null and the summary is shown.
        if (!cancelled) {
            for (int i = 0; i < items.size(); i++) {
                CloseItem item = items.valueAt(i);
                if (item.status == STATUS_DONE) {
                    item.status = STATUS_ARCHIVE;
                    needUpdate = true;
                }
                if (item.status == STATUS_UNDEFINE) {
                    needUpdate = true;
                    // Only the first undefined item is started; later ones only set needUpdate.
                    if (nextItem == null) {
                        nextItem = item;
                        nextItem.status = STATUS_PROCESSING;
                    }
                }
            }
        }
        if (needUpdate && nextItem != null) {
            notifyInvalidateData();
        }
        if (nextItem != null) {
            currentProcessingItem = nextItem;
            processItem(nextItem);
        } else {
            // The summary is shown only when an activity exists and no earlier summary is still
            // showing, so passes after the end do not stack dialogs.
            if (getOurActivity() != null && (tradeDialog == null || tradeDialog.getDialog() == null || !tradeDialog.getDialog().isShowing())) {
                tradeDialog = new TradeDialogBuilder(getOurActivity()).setLayout(com.garvatix.ifx.R.layout.section_alert_dialog_ok);
                // Reason 1 when any item did not succeed, 0 when all did. For example, 5 items
                // with 4 done or archived gives reason 1 and the failed message.
                tradeDialog.setDialogReason(getCloseItemsTotalCount() != getCloseItemsExecutedSuccessfulCount() ? 1
                                                                                                               : 0);
                tradeDialog.setMessage((getCloseItemsTotalCount() == getCloseItemsExecutedSuccessfulCount() ? getSuccessMessage() : getFailedMessage()))
                        .setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both OK and cancelling the summary dismiss the whole close
                                // dialog.
                                CloseAllDialog.this.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismiss();
                    }
                }).show();
            }
        }
    }

    protected abstract String getSuccessMessage();

    protected abstract String getFailedMessage();

    /**
     * A single runnable instance, so removeCallbacks can find and drop a posted pass.
     */
    private final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            startProcessing();
        }
    };

    /**
     * Posting needs the pager view; without it the next pass runs at once. Any earlier post is
     * removed first, so at most one pass is queued.
     */
    protected void startProcessingDelayed() {
        if (pager != null) {
            pager.removeCallbacks(delayedRunnable);
            pager.postDelayed(delayedRunnable, DELAY_INTERVAL);
            passPending = true;
        } else {
            startProcessing();
        }
    }

    /**
     * Page 0 is the list and page 1 the chart, matching LIST_POSITION and CHART_POSITION used in
     * notifyInvalidateData.
     */
    class CloseAllPagerAdapter extends SmartFragmentStatePagerAdapter {

        public CloseAllPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CloseAllListFragment.createInstance();
                case 1:
                    return CloseAllChartFragment.createInstance();
            }
            // Only positions 0 and 1 exist, as getCount returns 2.
            throw new IndexOutOfBoundsException();
        }

        @Override
        public Object getItemKey(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Returns the activity's handler, or null when there is no activity.
     */
    @Override
    public Handler getHandler() {
        try {
            return getOurActivity().getHandler();
        } catch (NullPointerException e) {
            Log.e(TAG, "getOurActivity() == null " + e.toString());
            return null;
        }
    }

    @Override
    public void logIn(int resultCode, String logInMessage) {

    }

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO response) {

    }

    @Override
    public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO response) {

    }

    @Override
    public void orderUpdated(OrderDTO orderDTO, DmaOrderDTO dmaOrderDTO) {

    }
    @Override
    public void showLatencyWarning() {

    }

    /**
     * Errors are only logged. The current item stays in processing, and this class schedules no
     * next pass for it.
     */
    @Override
    public void onError(Throwable e) {
        Log.e(TAG,"Unhandled exception when processing items", e);
    }

    @Override
    public void handleException(ApiException e, byte actionState) {
        Log.e(TAG,"Unhandled exception when processing items", e);
    }
}
