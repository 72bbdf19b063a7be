/*
 * Supplies a single-page pager whose only page is a knockout trade fragment built from the extras
 * bundle. It has the title of the trade string.
 */
package com.garvatix.ifx.activity.helper

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.knockout.KnockoutTradeFragment

class KnockoutViewPagerAdapter(val context: Context, fragmentManager: FragmentManager, val extras: Bundle) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    companion object {
        /**
         * getCount returns this, so the pager only ever asks for position 0.
         */
        private const val PAGES_COUNT = 1
    }
    /**
     * Ignores position and builds a new fragment from the same extras whenever the pager asks for
     * one.
     */
    override fun getItem(position: Int): BaseDealFragment {
        return KnockoutTradeFragment().createInstance(extras) as BaseDealFragment
    }

    override fun getCount(): Int {
        return PAGES_COUNT
    }

    /**
     * Every page, whatever its position, gets the same title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return context.getString(R.string.trade)
    }
}
