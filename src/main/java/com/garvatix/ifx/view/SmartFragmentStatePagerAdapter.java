package com.garvatix.ifx.view;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * FragmentStatePagerAdapter that remembers the fragment instance the pager actually holds for
 * each page, including instances the FragmentManager restored, so callers can reach them by
 * position.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final Map<Object, Fragment> registeredFragments = new HashMap<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Key under which the page at this position is registered.
     */
    public abstract Object getItemKey(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(getItemKey(position), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        registeredFragments.remove(getItemKey(position));
        super.destroyItem(container, position, object);
    }

    /**
     * Null while the page at this position is not instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(getItemKey(position));
    }
}
