/*
 * Lists the available signals of one market performance and opens a pager of signal details when
 * one is tapped. The performance arrives through fragment arguments, and onCreate reads it before
 * onViewCreated uses it. onViewCreated sets the activity title, fills a RecyclerView adapter with
 * the signals in sorted order and wires item clicks. A click replaces this fragment in the
 * activity's shared container with BrowseDetailPerformanceFragment. That fragment gets the clicked
 * signal id, the list supplied by the click and the market name.
 */
package com.garvatix.signals.ui.pefomance.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvatix.ifx.R
import com.garvatix.ifx.activity.recycle.DividerItemDecoration
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.SignalPerformanceDTO
import com.garvatix.signals.ui.pefomance.detail.browse.BrowseDetailPerformanceFragment
import com.garvatix.signals.ui.pefomance.detail.recycler.MarketDetailPerformanceAdapter
import com.garvatix.signals.utils.SignalsMapper

class MarketDetailPerformanceFragment : Fragment() {

    companion object {
        private const val MARKET_PERFORMANCE_ARG = "market_performance_arg"

        /**
         * Passing the value through arguments lets it survive fragment recreation; a null
         * performance is stored as it is.
         */
        fun newInstance(performance: SignalPerformanceDTO?): MarketDetailPerformanceFragment {
            val fragment = MarketDetailPerformanceFragment()
            val args = Bundle()
            args.putParcelable(MARKET_PERFORMANCE_ARG, performance)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This is null until onCreate runs, and it stays null when no performance was passed; then the
     * title is left alone and the list stays empty.
     */
    var performance: SignalPerformanceDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        performance = arguments?.getParcelable(MARKET_PERFORMANCE_ARG)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_market_performance_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title gets the signal count as text plus the underlying name and session duration
        // joined by a space; for example, 3 signals, "X" and "5m" give the arguments "3" and "X
        // 5m".
        performance?.let {
            activity?.apply {
                title = getString(
                    R.string.signal_detail_performance_last_format,
                    it.availableSignals.size.toString(),
                    it.underlyingName + " " + it.sessionDuration
                )
            }
        }
        val adapter = MarketDetailPerformanceAdapter()
        requireView().findViewById<RecyclerView>(R.id.detailPerformanceRecyclerView)
            .apply {
                this.adapter = adapter
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(
                    DividerItemDecoration(
                        context,
                        1
                    )
                )
            }
        // sortedWith returns a new sorted list, so the DTO's own list keeps its order.
        performance?.let { adapter.updateItems(it.availableSignals.sortedWith(SignalsMapper.performanceComparator)) }
        // The adapter supplies the signal id and the list of signals for the tapped row.
        adapter.onItemClick = { signalId, availableSignal ->
            openSignalDetailPerformance(
                signalId,
                availableSignal
            )
        }
    }

    private fun openSignalDetailPerformance(
        signalId: Int,
        availableSignal: List<PerformanceAvailableSignalsDTO>
    ) {
        // The market name is built the same way as in the title, and it is empty when performance
        // is null.
        val marketName = performance?.let { it.underlyingName + " " + it.sessionDuration } ?: ""
        // Replacing R.id.container_detail on the activity's manager swaps out this fragment, and
        // the back stack entry lets the activity's back handling return here.
        activity?.supportFragmentManager?.also {
            val fragment = BrowseDetailPerformanceFragment.newInstance(
                signalId,
                availableSignal,
                marketName
            )
            it.beginTransaction()
                .replace(R.id.container_detail, fragment, fragment.javaClass.simpleName)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
        }
    }
}
