/*
 * Base for activities showing a RecyclerView with id android.R.id.list through a
 * BaseRecyclerAdapter, with an optional empty view, loading indicator, footer and action panel.
 * buildLayout sets the layout manager and the held adapter, then installs a scroll listener and a
 * touch listener that update three flags. checkActionPanelState reads those flags and animates the
 * panel's alpha to 1 only while a fast fling is running, the finger is up, the list is visible and
 * items remain below the last visible one; in every other state it animates toward 0. An adapter
 * data observer hides the list when the adapter is empty and re-evaluates the panel, and the
 * activity itself receives the adapter's clicks and long clicks.
 */
package com.garvatix.ifx.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevan.investforex.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.FVAnimationListener;

public abstract class ThemeLanguageAwareRecyclerActivity<DataType, AdapterType extends BaseRecyclerAdapter>
        extends ThemeLanguageAwareActivity
        implements BaseRecyclerAdapter.OnItemClickListener<DataType>, BaseRecyclerAdapter.OnItemLongClickListener<DataType> {

    /**
     * Applied by buildLayout to the list it finds; replaced through setListAdapter.
     */
    private AdapterType mAdapter;
    private RecyclerView mList;
    private View loadingIndicator;
    private View mFooterView;
    /**
     * Only one alpha animation runs at a time; animateViewAlpha cancels the previous one before
     * starting another.
     */
    private ObjectAnimator mActionSectionAnimator;
    private View mActionPanelView;

    /**
     * True while items lie below the last visible one; updated in onScrolled.
     */
    private boolean actionPanelEnabled = true;
    /**
     * True after a finger lifts with a vertical velocity above 1.1 list heights per second;
     * cleared when scrolling goes idle, on the next ACTION_DOWN and in onResume.
     */
    private boolean actionPanelScrolling = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the list.
     */
    private boolean actionPanelTouched = false;

    @Override
    protected void buildLayout(final Bundle savedInstanceState) {
        final View emptyView = findViewById(android.R.id.empty);
        loadingIndicator = findViewById(R.id.indicator);

        mList = findViewById(android.R.id.list);

        if (mList == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        // An override of createLayoutManager must return a LinearLayoutManager while an action
        // panel is set, since onScrolled casts the manager to one.
        mList.setLayoutManager(createLayoutManager());
        if (emptyView != null) {
            if (displayNotLoggedIn() && Controller.getInstance().isPreloginMode()) {
                final TextView emptyLabel = emptyView.findViewById(com.garvatix.ifx.R.id.emptyLabel);
                emptyLabel.setText(com.garvatix.ifx.R.string.login_prompt_trading_activity);
                emptyLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.showLoginPrompt(ThemeLanguageAwareRecyclerActivity.this);
                    }
                });
            }
            // The empty view is attached only when the list is an IfxRecyclerView.
            if (mList instanceof IfxRecyclerView) {
                ((IfxRecyclerView) mList).setEmptyView(emptyView);
            }
        }
        // Attaches the adapter already held; with null the list is left without an adapter.
        setListAdapter(mAdapter);

        mList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Idle events are ignored while the finger is down; the ACTION_UP path updates the
                // panel instead.
                if (mActionPanelView != null && !actionPanelTouched) {

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        actionPanelScrolling = false;
                        checkActionPanelState();
                    }
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mActionPanelView != null) {
                    final LinearLayoutManager lm = (LinearLayoutManager) getListView().getLayoutManager();
	                int firstVisibleItem = lm.findFirstVisibleItemPosition();
                    int visibleItemCount = lm.findLastVisibleItemPosition() - firstVisibleItem + 1;
                    // For example, first visible 10 and last visible 14 give 5 visible; 15 < 20
                    // items means more lie below, while with 15 items the flag is false.
                    final boolean newScrollState = firstVisibleItem + visibleItemCount < getListAdapter().getItemCount();

                    // The panel is re-evaluated only when the flag flips, not on every scrolled
                    // pixel.
                    if (newScrollState != actionPanelEnabled) {
                        actionPanelEnabled = newScrollState;
                        checkActionPanelState();
                    }
                }

            }
        });

        mList.setOnTouchListener(new View.OnTouchListener() {

            // One tracker per gesture: obtained on the first event, then recycled and nulled on
            // ACTION_UP or ACTION_CANCEL.
            private VelocityTracker mVelocityTracker;

	        @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if(mActionPanelView != null) {

                    if(mVelocityTracker == null){
                        mVelocityTracker = VelocityTracker.obtain();
                    }

                    mVelocityTracker.addMovement(event);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            actionPanelTouched = true;
                            actionPanelScrolling = false;
                            checkActionPanelState();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Units of 1000 give pixels per second, capped at the system's maximum
                            // fling velocity.
                            mVelocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
	                        actionPanelTouched = false;
                            // For example, a list 1000 px tall needs more than 1100 px/s for the
                            // release to count as a fling.
                            actionPanelScrolling = Math.abs(mVelocityTracker.getYVelocity()) > getListView().getMeasuredHeight() * 1.1f;
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                            checkActionPanelState();
                            break;
                        default:
                            break;
                    }
                }
                // Returning false lets the RecyclerView still handle the touch and scroll.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any fling state left from before the pause.
        actionPanelScrolling = false;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setAutoMeasureEnabled(true);
        return manager;
    }

    public void setListAdapter(final AdapterType adapter) {
        synchronized (this) {
            // Unregistering from the old adapter stops its changes from driving list visibility
            // after replacement.
            if (mAdapter != null) {
                mAdapter.unregisterAdapterDataObserver(mObserver);
            }
            mAdapter = adapter;

            if (adapter != null) {
                adapter.setOnItemClickListener(this);
                adapter.setOnItemLongClickListener(this);
                // A footer set earlier is carried over to the new adapter.
                if (mFooterView != null) {
                    adapter.addFooter(mFooterView);
                }
                adapter.registerAdapterDataObserver(mObserver);
            }
            mList.setAdapter(adapter);
        }
    }

    public void setActionPanelView(final View v) {
        mActionPanelView = v;
    }

    public void setFooterView(final View view) {
        // The old footer is removed first, so only one footer is attached at a time.
        if (mFooterView != null && mAdapter != null) {
            mAdapter.removeFooter(mFooterView);
        }
        mFooterView = view;
        // With no adapter yet, the footer is only stored and is added later by setListAdapter.
        if (mAdapter != null) {
            mAdapter.addFooter(view);
        }
    }

    public void removeCurrentFooter() {
        // mFooterView is kept, so setListAdapter adds the footer again to any new adapter.
        if (mFooterView != null && mAdapter != null) {
            mAdapter.removeFooter(mFooterView);
        }
    }

    public RecyclerView getListView() {
        return mList;
    }

    public AdapterType getListAdapter() {
        return mAdapter;
    }

    public void setLoadingIndicatorVisible(final boolean isLoading) {
        if (loadingIndicator == null || mList == null) {
            return;
        }
        mList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public boolean isLoadingIndicatorVisible() {
        return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
    }

    public boolean displayNotLoggedIn() {
        return false;
    }

    @Override
    public boolean onItemLongClick(View view, DataType item, int position) {
        return false;
    }

    private void checkActionPanelState() {
        if (mActionPanelView != null && getListView() != null) {

            // Alpha goes to 1 only when all four conditions hold; any other state fades the panel
            // out.
            if (actionPanelEnabled && actionPanelScrolling && !actionPanelTouched && mList.getVisibility() == View.VISIBLE) {

                animateViewAlpha(mActionPanelView, false);
            } else {
                animateViewAlpha(mActionPanelView, true);
            }
        }
    }

    private void animateViewAlpha(final View view, final boolean hide) {

        if (mActionSectionAnimator != null) {
            mActionSectionAnimator.cancel();
        }

        // Starts from the current alpha, so an interrupted animation continues from where it
        // stopped.
        mActionSectionAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), hide ? 0f : 1f);
        // 75 ms when no items lie below; otherwise 225 ms to fade out and 150 ms to fade in.
        mActionSectionAnimator.setDuration(!actionPanelEnabled ? 75L : hide ? 225L : 150L);
        mActionSectionAnimator.addListener(new FVAnimationListener(view, hide));

        // Fading out with items below first waits 225 ms.
        if (hide && actionPanelEnabled) {
            mActionSectionAnimator.setStartDelay(225L);
        }

        mActionSectionAnimator.start();
    }

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            final RecyclerView listView = getListView();
            final RecyclerView.Adapter listAdapter = getListAdapter();
            if (listView != null) {
                // An empty or missing adapter hides the list, which in turn makes
                // checkActionPanelState fade the panel out.
                listView.setVisibility(listAdapter != null && listAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            }
            checkActionPanelState();
        }
    };
}
