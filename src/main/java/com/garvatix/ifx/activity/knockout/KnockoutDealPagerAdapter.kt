/*
 * Reports order-deal fragments at page 1 and other fragments at page 0, except OCO order-deal
 * fragments, which are reported as gone.
 */
package com.garvatix.ifx.activity.knockout

import androidx.fragment.app.FragmentManager

import com.garvatix.ifx.activity.OrderDealFragment
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter

class KnockoutDealPagerAdapter(fm: FragmentManager) : StaticViewPagerAdapter(fm) {

    override fun getItemPosition(`object`: Any): Int {
        return if (`object` is OrderDealFragment) {
            // POSITION_NONE makes the pager drop and rebuild this fragment when it refreshes.
            if (`object`.isOCOTradeOrder) POSITION_NONE else 1
        } else {
            0
        }
    }
}
