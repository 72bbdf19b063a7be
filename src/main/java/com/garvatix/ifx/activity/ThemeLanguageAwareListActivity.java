/*
 * Base for activities whose content has an AbsListView with id android.R.id.list, wiring it to a
 * typed ListAdapter, an optional empty view and an optional loading indicator. buildLayout only
 * looks views up, so the content view must already be set when it runs; it fails fast without the
 * list, routes item clicks to onListItemClick and posts a focus request. When a subclass opts in
 * through displayNotLoggedIn and the Controller is in prelogin mode, the empty view's label
 * becomes a tappable login prompt. Subclasses supply data through setListAdapter and handle clicks
 * by overriding onListItemClick.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevan.investforex.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.controller.Controller;

public abstract class ThemeLanguageAwareListActivity<AdapterType extends ListAdapter>
        extends ThemeLanguageAwareActivity implements ListSelectionHelper.IListSelectionHelperProvider {

    /**
     * Set at the end of the first buildLayout; any later call reattaches mAdapter to the newly
     * found list.
     */
    private boolean mFinishedStart = false;

    protected AdapterType mAdapter;
    protected AbsListView mList;

    private View loadingIndicator;

    @Override
    protected void buildLayout(final Bundle savedInstanceState) {
        loadingIndicator = findViewById(R.id.indicator);
        final View empty = findViewById(android.R.id.empty);
        mList = ((AbsListView) findViewById(android.R.id.list));
        if (mList == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        if (empty != null) {
            // Both conditions are needed: the subclass opt-in and prelogin mode.
            if (displayNotLoggedIn() && Controller.getInstance().isPreloginMode()) {
                final TextView emptyLabel = empty.findViewById(com.garvatix.ifx.R.id.emptyLabel);
                emptyLabel.setText(com.garvatix.ifx.R.string.login_prompt_trading_activity);
                emptyLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.showLoginPrompt(ThemeLanguageAwareListActivity.this);
                    }
                });
            }
            mList.setEmptyView(empty);
        }

        mList.setOnItemClickListener(mOnClickListener);

        if (mFinishedStart) {
            setListAdapter(mAdapter);
        }
        // Posted through the inherited handler, so the focus call runs after buildLayout returns.
        handler.post(mRequestFocus);
        mFinishedStart = true;
    }

    public void setListAdapter(AdapterType adapter) {
        // Locks on the activity so the field and the view's adapter are changed together with
        // respect to other code locked on this.
        synchronized (this) {
            mAdapter = adapter;
            mList.setAdapter(adapter);
        }
    }

    @Override
    public AbsListView getListView() {
        return mList;
    }

    public AdapterType getListAdapter() {
        return mAdapter;
    }

    public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
        //override in subclasses
    }

    public void setLoadingIndicatorVisible(final boolean isLoading) {
        // Does nothing before buildLayout has found the views, or when the layout has no
        // indicator.
        if (loadingIndicator == null || mList == null) {
            return;
        }
        mList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the items of a ListView can take focus.
     */
    public void setItemsCanFocus(boolean itemsCanFocus) {

        // Only ListView has setItemsCanFocus; other AbsListView kinds are left unchanged.
        if (mList instanceof ListView) {
            ((ListView) mList).setItemsCanFocus(itemsCanFocus);
        }
    }

    /**
     * Subclasses return true to turn the empty view into a login prompt in prelogin mode.
     */
    public boolean displayNotLoggedIn() {
        return false;
    }

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
            // The parent is the AbsListView found in buildLayout.
            onListItemClick((AbsListView) parent, v, position, id);
        }
    };

    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            // Tells the list that a focusable view is available, so it can take focus once laid
            // out.
            ThemeLanguageAwareListActivity.this.mList.focusableViewAvailable(mList);
        }
    };

    @Override
    public Context getContext() {
        return this;
    }

}
