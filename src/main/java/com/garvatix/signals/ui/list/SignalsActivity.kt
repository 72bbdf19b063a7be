/*
 * Hosts the tabbed signals screen. It builds the pager adapter, binds it to the tab layout and
 * opens the my-signals tab when launched with the signal action. While resumed, it turns on the
 * controller's signal stream and registers itself as listener. Each streamed update goes to
 * SignalsViewModel, which batches them on a timer. onPause undoes all three steps in the same
 * order. The pager state is kept in the view model rather than in the saved Bundle. Through its
 * interfaces, the screen opens the detail activity and updates the favourites tab count.
 */
package com.garvatix.signals.ui.list

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.ifx.controller.listener.SignalListener
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO
import com.garvatix.signals.ui.SignalNavigation
import com.garvatix.signals.ui.SignalsTabTitle
import com.garvatix.signals.ui.details.SignalDetailActivity
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.ui.info.SignalsHelpInfoFragment
import com.google.android.material.tabs.TabLayout

class SignalsActivity : ThemeLanguageAwareActivity(), SignalNavigation, SignalsTabTitle,
    SignalListener {
    private lateinit var viewPagerAdapter: SignalViewPagerAdapter
    /**
     * This must equal the index that SignalViewPagerAdapter gives SignalsHelpInfoFragment, or the
     * back handling below finds no fragment.
     */
    private val signalHelpInfoPosition = 3
    private lateinit var viewModel: SignalsViewModel
    private val viewPager by lazy { findViewById<ViewPager>(R.id.viewPager) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }

    override fun prepareOptionsMenu(menu: Menu) {
        super.prepareOptionsMenu(menu)
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only on the help page does the help fragment get the first chance to go back inside
        // itself. If the fragment is missing, the cast yields null, and if canGoBack is false, the
        // key falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && viewPager.currentItem == signalHelpInfoPosition
        ) {
            val infoFragment = supportFragmentManager.findFragmentByTag(
                getFragmentTag(
                    viewPager.id,
                    signalHelpInfoPosition
                )
            ) as? SignalsHelpInfoFragment
            if (infoFragment?.canGoBack() == true) {
                infoFragment.handleBackPressed()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun buildLayout(savedInstanceState: Bundle?) {
        // The view model is scoped to this activity, so it outlives configuration changes, which
        // is why pager state is stored in it.
        viewModel = ViewModelProvider(this)[SignalsViewModel::class.java]
        setContentView(R.layout.activity_signals)
        title = getString(R.string.menu_signals)

        viewPagerAdapter = SignalViewPagerAdapter(baseContext, supportFragmentManager)
        // Three pages fit as fixed equal-width tabs. The fourth page, help info, switches to auto
        // mode so the tabs may scroll.
        if (viewPagerAdapter.pagesCount <= 3) {
            tabLayout.tabMode = TabLayout.MODE_FIXED
        } else {
            tabLayout.tabMode = TabLayout.MODE_AUTO
        }

        viewPager.adapter = viewPagerAdapter
        // With a limit of 3 and at most 4 pages, every page fragment stays attached while the user
        // swipes.
        viewPager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewPager)

        val actionName = intent.getStringExtra("actionName")
        // A launch carrying actionName "actionSignal" opens tab 1, my signals. The extra is
        // removed from the intent so it is consumed once.
        if (actionName == "actionSignal") {
            intent.removeExtra("actionName")
            viewPager.currentItem = 1
        }
    }

    override fun onResume() {
        super.onResume()

        // Streaming, listener and batching timer start together here and stop together in onPause,
        // so no updates arrive while the screen is hidden.
        getController().streamSignals(true)
        getController().setSignalListener(this)

        viewModel.addStreamerTimer()
    }

    override fun onPause() {
        super.onPause()
        getController().streamSignals(false)
        getController().removeSignalListener(this)
        viewModel.cancelStreamerTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state lives only as long as the view model, so it survives a rotation but not the
        // loss of the process.
        viewModel.viewPagerState = viewPager.onSaveInstanceState()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the pager position, then refreshes the adapter and selects the matching tab so
        // the tab indicator agrees with the visible page.
        viewModel.viewPagerState?.let {
            viewPager.onRestoreInstanceState(it)
            viewPagerAdapter.notifyDataSetChanged()
            tabLayout.getTabAt(viewPager.currentItem)?.select()
        }
    }

    override fun updateSignal(signal: SignalStateTransitionLightstreamerDTO) {
        // Only the signal id is recorded here. The repository refresh happens later, on the view
        // model's ticker.
        signal?.let { viewModel.onStreamerUpdate(it) }
    }

    override fun openSignalDetails(signal: UISignal, marketInfo: ApiMarketInformationDTO?) {
        startActivity(SignalDetailActivity.buildIntent(this, signal, marketInfo))
    }

    override fun onBackPressed() {
        // Back presses that onKeyDown did not consume use the shared main-screen behaviour instead
        // of simply finishing.
        ActivityHelper.onMainScreenBackPressed(this)
    }

    override fun updateFavouritesTitle(count: Int) {
        viewPagerAdapter.favouriteSignalsCount = count
    }

    // Tag under which FragmentPagerAdapter registers its page fragments
    private fun getFragmentTag(viewPagerId: Int, fragmentPosition: Int): String {
        return "android:switcher:$viewPagerId:$fragmentPosition"
    }

    override fun fullRebuildRequired(): Boolean {
        return false
    }
}
