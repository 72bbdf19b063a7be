package com.garvatix.ifx.activity.helper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

/**
 * Pages of the deal ticket: trade (or a placeholder), order and, while an OCO order is edited, the
 * OCO order page, which can be removed again.
 */
public class DealTicketPagerAdapter extends StaticViewPagerAdapter {

    public DealTicketPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setFragmentTitle(int position, String title) {
        titles.set(position, title);
    }

    public void removeFragment(int position) {
        fragments.remove(position);
        titles.remove(position);
    }

    /**
     * Pages still in the list keep their position; a removed page is dropped by the pager.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }
}
