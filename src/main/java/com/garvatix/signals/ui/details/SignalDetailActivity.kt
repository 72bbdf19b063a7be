/*
 * Hosts the detail screen for one signal by placing SignalDetailFragment in its container, passing
 * it a UISignal and optional market info read from the extras that buildIntent writes. buildLayout
 * creates the DetailActivityViewModel and stores the signal id in it. While resumed, the activity
 * turns on signal streaming, registers itself as SignalListener and starts the view model's
 * streamer timer; onPause undoes all three. Each streamer update is passed to the view model.
 */
package com.garvatix.signals.ui.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.lifecycle.ViewModelProvider

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.ifx.controller.listener.SignalListener
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO
import com.garvatix.signals.ui.entities.UISignal

class SignalDetailActivity : ThemeLanguageAwareActivity(), SignalListener {

    private var signal: UISignal? = null
    /**
     * Set only in buildLayout; onResume and onPause read it, so they throw
     * UninitializedPropertyAccessException if buildLayout has not run first.
     */
    private lateinit var viewModel: DetailActivityViewModel

    override fun prepareOptionsMenu(menu: Menu) {
        super.prepareOptionsMenu(menu)
        // The email item is shown only when the controller reports that a support email is set.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, controller.isSupportEmailSet)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        controller.streamSignals(true)
        controller.setSignalListener(this)
        viewModel.addStreamerTimer()
    }

    override fun onPause() {
        super.onPause()
        // Undoes each onResume step: streaming off, listener removed, timer cancelled.
        controller.streamSignals(false)
        controller.removeSignalListener(this)
        viewModel.cancelStreamerTimer()
    }

    override fun buildLayout(savedInstanceState: Bundle?) {
        // ViewModelProvider returns the same instance across configuration changes, so signalId
        // and the timer state survive recreation.
        viewModel = ViewModelProvider(this).get(DetailActivityViewModel::class.java)

        signal = intent?.extras?.getParcelable(SIGNAL_EXTRA)
        signal?.let {
            viewModel.signalId = it.signalId
        }

        val marketInfo = intent?.extras?.getSerializable(INFO_EXTRA)
        // A missing extra, or one of another type, becomes null and is passed to the fragment as
        // null.
        val info: ApiMarketInformationDTO? = if (marketInfo is ApiMarketInformationDTO) marketInfo else null
        setContentView(R.layout.activity_detail_signal)
        title = getString(R.string.menu_signals)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is added to the back stack, but Back never pops it because onBackPressed
        // finishes the activity.
        supportFragmentManager.beginTransaction().replace(
                R.id.container_detail,
                SignalDetailFragment.newInstance(signal, info),
                "DetailSignalFragment")
                .addToBackStack("DetailSignalFragment")
                .commit()
    }

    override fun updateSignal(signal: SignalStateTransitionLightstreamerDTO) {
        signal?.let {
            viewModel.onStreamerUpdate(it)
        }
    }

    /**
     * Finishing directly closes the screen in one press and skips the fragment back stack.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun fullRebuildRequired(): Boolean {
        return false
    }

    companion object {

        private const val SIGNAL_EXTRA = "signal_extra"
        private const val INFO_EXTRA = "info_extra"

        /**
         * The extras keys written here are the ones buildLayout reads; info may be null.
         */
        fun buildIntent(context: Context, signal: UISignal,
                        info: ApiMarketInformationDTO?): Intent {
            val i = Intent(context, SignalDetailActivity::class.java)
            i.putExtra(SIGNAL_EXTRA, signal)
            i.putExtra(INFO_EXTRA, info)
            return i
        }
    }

}
