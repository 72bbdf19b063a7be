/*
 * Base fragment for a list screen built on a RecyclerView, with an optional loading indicator, an
 * optional empty view and an optional action panel that fades in and out with scrolling.
 * Subclasses supply the layout through buildLayout, and onCreateView wires up the list, the empty
 * view, a scroll listener and a touch listener. setListAdapter must come after that, because it
 * writes straight to the list. The adapter observer, both listeners and onResume update shared
 * panel flags, and each path except onResume then calls checkActionPanelState, which turns the
 * flags into a single show-or-hide alpha animation.
 */
package com.garvatix.ifx.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevan.investforex.R;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.FVAnimationListener;

public abstract class ThemeLanguageAwareRecyclerFragment<DataType, AdapterType extends BaseRecyclerAdapter>
        extends Fragment
        implements BaseRecyclerAdapter.OnItemClickListener<DataType>, BaseRecyclerAdapter.OnItemLongClickListener<DataType> {

    private RecyclerView mList;
    private View mFooterView;

    private AdapterType mAdapter;

    private View loadingIndicator;

    private View mActionPanelView;
    private boolean actionPanelEnabled = true;
    private boolean actionPanelScrolling = false;
    private boolean actionPanelTouched = false;
    private ObjectAnimator mActionSectionAnimator;

    /**
     * Registered on whichever adapter is current, so any data change re-applies list visibility
     * and re-checks the action panel, which hides the panel if the list is not shown.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView list = getListView();
            AdapterType adapter = getListAdapter();
            if (list != null) {
                list.setVisibility(adapter != null ? View.VISIBLE : View.GONE);
            }
            checkActionPanelState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain a RecyclerView with id android.R.id.list. The empty
        // view and the loading indicator are optional and are null-checked before use.
        View content = buildLayout(inflater, savedInstanceState);

        View empty = content.findViewById(android.R.id.empty);
        loadingIndicator = content.findViewById(R.id.indicator);

        mList = (RecyclerView) content.findViewById(android.R.id.list);
        if (mList == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        // The layout manager must be a LinearLayoutManager or a subclass of it, because onScrolled
        // casts it to read the visible range.
        mList.setLayoutManager(createLayoutManager());
        mList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        if (empty != null) {
            // The empty label becomes a tappable login prompt only when a subclass opts in through
            // displayNotLoggedIn and the app is in prelogin mode. The empty view must then contain
            // an emptyLabel TextView.
            if (displayNotLoggedIn() && Controller.getInstance().isPreloginMode()) {
                TextView emptyLabel = (TextView) empty.findViewById(com.garvatix.ifx.R.id.emptyLabel);
                emptyLabel.setText(com.garvatix.ifx.R.string.login_prompt_trading_activity);
                emptyLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.showLoginPrompt(getBaseActivity());
                    }
                });
            }
            if (mList instanceof IfxRecyclerView) {
                ((IfxRecyclerView) mList).setEmptyView(empty);
            }
        }
        // Attaches whatever adapter the fragment already holds to the new list, so a recreated
        // view keeps its data, listeners and footer.
        setListAdapter(mAdapter);

        mList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mActionPanelView != null) {
                    // While a finger is down, the touch listener owns the flags, so scroll-state
                    // changes are ignored until the finger is released.
                    if (actionPanelTouched) {
                        return;
                    }

                    switch (newState) {
                        // When a fling or drag settles, scrolling ends and the check hides the
                        // panel.
                        case RecyclerView.SCROLL_STATE_IDLE:
                            actionPanelScrolling = false;
                            checkActionPanelState();
                            break;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mActionPanelView != null) {
                    LinearLayoutManager llm = (LinearLayoutManager) getListView().getLayoutManager();
                    int firstVisible = llm.findFirstVisibleItemPosition();
                    int lastVisible = llm.findLastVisibleItemPosition();

                    // The left side is the number of items up to the last visible one, so the panel
                    // is disabled once the last item is visible, e.g. last 9 of 10 items gives
                    // false.
                    boolean newEnabledState = (firstVisible + (lastVisible - firstVisible + 1)) <
                            getListAdapter().getItemCount();
                    // The check runs only when the enabled state flips, so the animation is not
                    // restarted on every scrolled pixel.
                    if (newEnabledState != actionPanelEnabled) {
                        actionPanelEnabled = newEnabledState;
                        checkActionPanelState();
                    }
                }
            }
        });

        mList.setOnTouchListener(new View.OnTouchListener() {
            VelocityTracker mVelocityTracker = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Tracking runs only when an action panel is set. Without one the listener does
                // nothing and returns false.
                if (mActionPanelView != null) {

                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(event);

                    switch (event.getAction()) {
                        // Touching the list always hides the panel and clears any scrolling state
                        // left from an earlier fling.
                        case MotionEvent.ACTION_DOWN:
                            actionPanelTouched = true;
                            actionPanelScrolling = false;
                            checkActionPanelState();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Units of 1000 give pixels per second, clamped to the platform fling
                            // limit. For a list 800 px tall, a release faster than 880 px/s in
                            // either direction sets the scrolling flag, so the panel is shown.
                            mVelocityTracker.computeCurrentVelocity(1000,
                                    ViewConfiguration.getMaximumFlingVelocity());

                            actionPanelTouched = false;
                            // a fling faster than the list height per second counts as scrolling
                            actionPanelScrolling = (Math.abs(mVelocityTracker.getYVelocity())
                                    > (1.1f * getListView().getMeasuredHeight()));

                            // The tracker is returned to the pool on every up or cancel and
                            // obtained again on the next event.
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                            checkActionPanelState();
                            break;
                    }
                }
                // Returning false leaves the event to the RecyclerView, so this listener never
                // blocks scrolling.
                return false;
            }
        });

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a fling flag left from before the pause, so the next check hides the panel
        // instead of showing a stale one.
        actionPanelScrolling = false;
    }

    /**
     * Subclasses return true to turn the empty view into a login prompt in prelogin mode.
     */
    public boolean displayNotLoggedIn() {
        return false;
    }

    protected abstract View buildLayout(LayoutInflater inflater, Bundle savedInstanceState);

    public RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        return layoutManager;
    }

    /**
     * Synchronised on the fragment. The old adapter is unregistered first, so it no longer drives
     * list visibility or the panel. The held footer is added to each new adapter. mList is used
     * directly, so onCreateView must already have run.
     */
    public void setListAdapter(AdapterType a) {
        synchronized (this) {
            if (mAdapter != null) {
                mAdapter.unregisterAdapterDataObserver(mObserver);
            }
            mAdapter = a;
            if (a != null) {
                mAdapter.setOnItemClickListener(this);
                mAdapter.setOnItemLongClickListener(this);
                if (mFooterView != null) {
                    mAdapter.addFooter(mFooterView);
                }
                mAdapter.registerAdapterDataObserver(mObserver);
            }
            mList.setAdapter(a);
        }
    }

    public void setActionPanelView(View v) {
        mActionPanelView = v;
    }

    /**
     * Moves the footer from the current adapter to the new view. With no adapter yet, the view is
     * only stored, and the next setListAdapter adds it.
     */
    public void setFooterView(View v) {
        if (mFooterView != null) {
            if (mAdapter != null) {
                mAdapter.removeFooter(mFooterView);
            }
        }
        mFooterView = v;
        if (mAdapter != null) {
            mAdapter.addFooter(v);
        }
    }

    /**
     * Takes the footer off the adapter but keeps it in mFooterView, so a later setListAdapter adds
     * it again.
     */
    public void removeCurrentFooter() {
        if (mFooterView != null) {
            if (mAdapter != null) {
                mAdapter.removeFooter(mFooterView);
            }
        }
    }

    public RecyclerView getListView() {
        return mList;
    }

    public AdapterType getListAdapter() {
        return mAdapter;
    }

    /**
     * Shows either the list or the indicator, never both. Does nothing when the layout has no
     * indicator.
     */
    public void setLoadingIndicatorVisible(boolean isVisible) {
        if (loadingIndicator != null) {
            if (mList != null) {
                mList.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                loadingIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public boolean isLoadingIndicatorVisible() {
        return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
    }

    private void checkActionPanelState() {

        if ((mActionPanelView != null) && (getListView() != null)) {
            // The panel shows only when all four conditions hold: the last item is not yet
            // visible, the last release was a fast fling, no finger is down, and the list is
            // shown. For example, a fast fling that reaches the bottom turns enabled off and hides
            // the panel.
            boolean hide = !((actionPanelEnabled) && (actionPanelScrolling) && (!actionPanelTouched) &&
                    (mList.getVisibility() == View.VISIBLE));
            animateViewAlpha(mActionPanelView, hide);
        }
    }

    private void animateViewAlpha(final View v, final boolean hideNow) {

        // Cancelling first keeps only one animation running. Starting from the current alpha
        // avoids a jump when the direction reverses mid-fade.
        if (mActionSectionAnimator != null) {
            mActionSectionAnimator.cancel();
        }

        mActionSectionAnimator = ObjectAnimator.ofFloat(v,
                View.ALPHA,
                v.getAlpha(),
                hideNow ? 0f : 1);

        // Takes 75 ms when the end of the list is visible; otherwise it takes 225 ms to hide or
        // 150 ms to show.
        mActionSectionAnimator.setDuration(
                !actionPanelEnabled ? 75 :
                        hideNow ? 225 : 150);
        mActionSectionAnimator.addListener(new FVAnimationListener(v, hideNow));

        // A normal hide waits 225 ms, so after a fling stops the panel lingers before fading,
        // taking 450 ms in all. At the end of the list the hide starts with no delay.
        if (hideNow && actionPanelEnabled) {
            mActionSectionAnimator.setStartDelay(225);

        }

        mActionSectionAnimator.start();
    }

    ThemeLanguageAwareActivity getBaseActivity() {
        // Assumes the host is a ThemeLanguageAwareActivity; any other host throws
        // ClassCastException.
        return (ThemeLanguageAwareActivity) getActivity();
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    @Override
    public boolean onItemLongClick(View view, DataType item, int position) {
        return false;
    }

    /**
     * Hook that does nothing here; subclasses override it to react to new market information.
     */
    public void updateMarketInformation(ApiMarketInformationDTO[] apiInformation) {
    }
}
