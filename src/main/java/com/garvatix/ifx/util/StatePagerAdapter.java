/*
 * Serves ViewPager pages as fragments tagged by the container ID and an item key rather than the
 * position, so saved fragment state stays with an item when pages are reordered. instantiateItem
 * and destroyItem only queue work on one shared FragmentTransaction, which finishUpdate commits
 * and executes. A removed page's instance state is kept in a map by key and handed back when that
 * page is recreated. setPrimaryItem marks the visible page, and saveState and restoreState carry
 * the state map across the adapter's own save and restore.
 */
package com.garvatix.ifx.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

public abstract class StatePagerAdapter<FragmentType extends Fragment> extends PagerAdapter {
    private static final String TAG = "StatePagerAdapter";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    /**
     * Saved fragment state by item key; filled in destroyItem, read in instantiateItem and
     * serialised in saveState.
     */
    private HashMap<Object, Fragment.SavedState> mSavedSates = new HashMap<>();
    /**
     * Page currently marked visible by setPrimaryItem; null before the first call.
     */
    private FragmentType mCurrentPrimaryItem = null;

    public StatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Returns the key for the item at the specified position. This does not have to be the same thing as a position because items can be reordered.
     */
    public abstract Object getItemKey(int position);

    /**
     * Returns the Fragment for the position in the ViewPager.
     */
    public abstract Fragment getItem(int position);

    /**
     * Returns an existing fragment in the fragment manager, if it's there.
     *
     * @param position    - position of the item int the pager
     * @param containerId - id of the view pager
     * @return - fragment
     */
    public FragmentType getFragment(int position, int containerId) {

        // Returns null when no fragment with this tag is in the manager; the cast is unchecked.
        String name = makeFragmentName(containerId, getItemKey(position));
        Fragment fragment = mFragmentManager.findFragmentByTag(name);

        return (FragmentType) fragment;
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object key = getItemKey(position);
        // The tag must be built by makeFragmentName so that getFragment finds the same fragment.
        String name = makeFragmentName(container.getId(), key);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);

        // Started lazily; all additions, removals and re-attaches of one update pass share this
        // transaction until finishUpdate.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        if (fragment == null) {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        } else {

            if (!fragment.isDetached()){
                mCurTransaction.detach(fragment);
                mCurTransaction.attach(fragment);
            }
        }

        // State is applied only to a fragment not yet added, because setInitialSavedState throws
        // for an added fragment; the catch below only logs that case.
        if (mSavedSates.containsKey(key)) {

            if (!fragment.isAdded()) {
                Fragment.SavedState fragmentState = mSavedSates.get(key);

                if (fragmentState != null && !fragment.isAdded()) {
                    try {
                        fragment.setInitialSavedState(fragmentState);
                    } catch (Exception e) {
                        // just in case we missed the case when a fragment was just added
                        Log.d(TAG, "WTF Fragment already added");
                    }

                }
            }
        }

        // New pages start hidden; setPrimaryItem later turns the menu and hint on for the visible
        // one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // The removal is only queued, so the fragment is normally still added below and its state
        // can be captured before the commit.
        mCurTransaction.remove(fragment);

        // State is kept only for positions still inside the data set, keyed by the item now at
        // that position; saveFragmentInstanceState needs a fragment that is currently added.
        if (position < getCount() && fragment.isAdded()) {

            Object key = getItemKey(position);
            Fragment.SavedState fragmentState = mFragmentManager.saveFragmentInstanceState(fragment);
            mSavedSates.put(key, fragmentState);
        }

    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        Fragment fragment = (Fragment) object;
        // Visibility changes only when the primary page changes; a null object hides the old page
        // without marking a new one.
        if (fragment != mCurrentPrimaryItem) {

            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            mCurrentPrimaryItem = (FragmentType) fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Skipped once the manager is destroyed. commitAllowingStateLoss lets the commit proceed
        // even after state was saved, and executePendingTransactions applies it immediately so the
        // fragments and their views exist when the pager continues.
        if (mCurTransaction != null && mFragmentManager != null && !mFragmentManager.isDestroyed()) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {

        Bundle bundle = null;

        // Returns null when no state has been saved, so nothing is written for an adapter that
        // never removed a page.
        if (mSavedSates.size() > 0) {
            bundle = new Bundle();
            bundle.putSerializable("states", mSavedSates);
        }

        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // Replaces the whole map with the restored one.
            mSavedSates = (HashMap<Object, Fragment.SavedState>) bundle.getSerializable("states");
        }
    }

    /**
     * For example, pager ID 100 and key 3 give "android:switcher:100(3)".
     */
    public static String makeFragmentName(int viewPagerId, Object key) {
        return "android:switcher:" + viewPagerId + "(" + key + ")";
    }
}
