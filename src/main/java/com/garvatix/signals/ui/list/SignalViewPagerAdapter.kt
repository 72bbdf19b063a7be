/*
 * Supplies the fragments and tab titles for the signals screen's ViewPager: all signals, my
 * signals, performance history and, when enabled, the help info page. The page count is fixed when
 * the adapter is built, at 4 if the controller reports a valid explanatory signal URL and 3
 * otherwise, so the help page exists only in the first case. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * keeps only the visible page resumed.
 */
package com.garvatix.signals.ui.list

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garvatix.ifx.R
import com.garvatix.ifx.controller.Controller
import com.garvatix.signals.ui.info.SignalsHelpInfoFragment
import com.garvatix.signals.ui.pefomance.SignalsPerformanceFragment

class SignalViewPagerAdapter constructor(
    private val context: Context,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Setting the count calls notifyDataSetChanged, so a TabLayout bound to this adapter re-reads
     * the titles and the my-signals tab shows the new number.
     */
    var favouriteSignalsCount: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var pagesCount: Int = if (Controller.getInstance().isExplanatorySignalURLValid()) MAX_PAGES_COUNT else DEFAULT_PAGES_COUNT

    /**
     * FragmentPagerAdapter calls this only when no fragment for the position is registered yet.
     * Positions outside 0 to 3 fall back to the all-signals page.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> AllSignalsFragment.newInstance()
            1 -> MySignalsFragment.newInstance()
            2 -> SignalsPerformanceFragment.newInstance()
            3 -> SignalsHelpInfoFragment.newInstance()
            else -> AllSignalsFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return pagesCount
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.signals_tab_all_signals)
            // The count fills the format argument, so with 5 favourites the tab title shows 5.
            1 -> context.getString(R.string.signals_tab_my_signals, favouriteSignalsCount)
            2 -> context.getString(R.string.signal_performance_history_label)
            3 -> context.getString(R.string.signals_help_info_label)
            else -> ""
        }
    }

    companion object {
        private const val DEFAULT_PAGES_COUNT = 3
        private const val MAX_PAGES_COUNT = 4
    }
}
