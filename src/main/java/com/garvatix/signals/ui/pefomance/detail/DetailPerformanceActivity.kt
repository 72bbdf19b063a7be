/*
 * Hosts the performance detail screen, which shows one market's performance first and then the
 * pages opened from it. The activity reads an optional SignalPerformanceDTO from its launch
 * intent, inflates a layout with one fragment container, and on first creation puts a
 * MarketDetailPerformanceFragment there. Later fragments replace each other in that container, and
 * back or Up navigation pops them until one is left.
 */
package com.garvatix.signals.ui.pefomance.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.signals.data.entity.SignalPerformanceDTO

class DetailPerformanceActivity : ThemeLanguageAwareActivity() {

    companion object {
        private const val PERFORMANCE_EXTRA = "performance_extra"
        /**
         * The performance may be null; the fragment then receives null and shows an empty list
         * with the default title.
         */
        fun buildIntent(context: Context, performance: SignalPerformanceDTO?) =
            Intent(context, DetailPerformanceActivity::class.java).apply {
                putExtra(PERFORMANCE_EXTRA, performance)
            }
    }

    override fun fullRebuildRequired() = false

    override fun buildLayout(savedInstanceState: Bundle?) {
        val performance: SignalPerformanceDTO? = intent?.extras?.getParcelable(PERFORMANCE_EXTRA)

        setContentView(R.layout.activity_detail_signal)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val detailFragment = MarketDetailPerformanceFragment.newInstance(performance)

            // Adding the first fragment to the back stack makes its count 1, which is the
            // threshold onBackPressed checks.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_detail, detailFragment, detailFragment.javaClass.simpleName)
                .addToBackStack(detailFragment.javaClass.simpleName)
                .commit()
        }
    }

    override fun prepareOptionsMenu(menu: Menu) {
        super.prepareOptionsMenu(menu)
        // The email item is visible only when the controller reports that a support email is set.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, controller.isSupportEmailSet)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        try {
            // Going from the market list to browse gives a count of 2, so back pops to the list;
            // at a count of 1 the activity finishes instead of leaving the container empty.
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        } catch (ex: java.lang.IllegalStateException) {
            finish()
        }
    }
}
