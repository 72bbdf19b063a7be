/*
 * Shows a swipeable pager with one history detail page for each performance entry passed in,
 * opened at the page of the clicked signal. onCreate reads the list, clicked id and market name
 * from the arguments. onViewCreated collects the distinct signal ids, observes the view model and
 * requests their history. On success, each performance entry, in argument order, is paired with
 * its matching signal from the response and that signal's best market info. A new pager adapter is
 * then built, the pager jumps to the clicked signal, and the title becomes the market name.
 * Loading and error states only switch the progress bar.
 */
package com.garvatix.signals.ui.pefomance.detail.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.garvatix.ifx.R
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalsResponseDTO
import com.garvatix.signals.ui.pefomance.detail.recycler.HistoryAdapterItem
import com.garvatix.signals.utils.SignalsMapper

class BrowseDetailPerformanceFragment : Fragment() {

    companion object {
        private const val SIGNAL_PERFORMANCE_LIST_ARG = "signal_performance_list_arg"
        private const val CLICK_SIGNAL_ID_ARG = "click_signal_id_arg"
        private const val MARKET_NAME = "market_name"

        fun newInstance(
            signalId: Int,
            items: List<PerformanceAvailableSignalsDTO>,
            marketName: String
        ): BrowseDetailPerformanceFragment {
            val fragment = BrowseDetailPerformanceFragment()
            val args = Bundle()
            // Bundle.putParcelableArrayList requires an ArrayList, hence the copy.
            args.putParcelableArrayList(SIGNAL_PERFORMANCE_LIST_ARG, ArrayList(items))
            args.putInt(CLICK_SIGNAL_ID_ARG, signalId)
            args.putString(MARKET_NAME, marketName)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel: BrowseDetailPerformanceViewModel

    var viewPagerAdapter: SignalPerformanceDetailAdapter? = null
    /**
     * A value of -1 means no clicked id was given, so getCurrentPosition falls back to page 0.
     */
    var signalId: Int = -1
    /**
     * The order of this list sets both the page order and the position lookup.
     */
    private val performanceList: MutableList<PerformanceAvailableSignalsDTO> = mutableListOf()
    private val historyAdapterItems: MutableList<HistoryAdapterItem> = mutableListOf()
    var marketName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives view
        // recreation.
        viewModel = ViewModelProvider(this).get(BrowseDetailPerformanceViewModel::class.java)
        performanceList.clear()
        performanceList.addAll(arguments?.getParcelableArrayList(SIGNAL_PERFORMANCE_LIST_ARG) ?: emptyList())
        signalId = arguments?.getInt(CLICK_SIGNAL_ID_ARG, -1) ?: -1
        marketName = arguments?.getString(MARKET_NAME, "") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_browse_signal_performance_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A set removes repeated ids; for example, entries with ids 7, 7 and 9 request [7, 9].
        val signals = mutableSetOf<Int>()
        performanceList.forEach {
            signals.add(it.signalId)
        }
        // Observing with viewLifecycleOwner stops delivery when the view is destroyed and
        // registers again with the next view.
        subscribeOnHistorySignals()
        viewModel.requestHistorySignals(signals.toIntArray())
    }

    private fun subscribeOnHistorySignals() {
        viewModel.provideHistorySignals().observe(viewLifecycleOwner, historySignalsObserver)
    }

    private val historySignalsObserver = Observer<Resource<SignalsResponseDTO>> { resource ->
        when (resource.status) {
            Resource.Status.SUCCESS -> handleSuccessHistorySignalsResponse(resource)
            // An error only hides the progress bar, and the pager keeps any adapter it already
            // has.
            Resource.Status.ERROR -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            Resource.Status.LOADING -> requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    private fun handleSuccessHistorySignalsResponse(resource: Resource<SignalsResponseDTO>) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Null data leaves the pager unchanged after the progress bar is hidden.
        resource.data?.let { signalsResponseDTO ->
            val adapterList: MutableList<HistoryAdapterItem> = mutableListOf()
            performanceList.forEach { performance ->
                val signalDTO = signalsResponseDTO.signals?.find { it.signalId == performance.signalId }
                val market = signalDTO?.let { signal ->
                    val availableMarketsInfo = SignalsMapper.getAvailableMarketsInfo(signal.availableMarkets)
                    // findTheBestMarket is called only for a non-empty market info list.
                    return@let if (availableMarketsInfo.isNotEmpty()) SignalsMapper.findTheBestMarket(availableMarketsInfo).marketInfo else null
                }
                adapterList.add(HistoryAdapterItem(performance, market, signalDTO))
            }
            // The pager adapter receives this same list object, so its contents are replaced in
            // place.
            historyAdapterItems.clear()
            historyAdapterItems.addAll(adapterList)
            updateViewPager()

        }
    }

    private fun updateViewPager() {
        viewPagerAdapter =
            SignalPerformanceDetailAdapter(childFragmentManager, historyAdapterItems)
        requireView().findViewById<ViewPager>(R.id.detailsPerformanceViewPager).adapter = viewPagerAdapter
        // For ids [4, 9, 12], signalId 9 gives page 1, while 15 or -1 gives page 0.
        val position = getCurrentPosition(signalId)
        requireView().findViewById<ViewPager>(R.id.detailsPerformanceViewPager).currentItem = position
        updateTitle()
    }

    private fun updateTitle() {
        activity?.apply {
            title = marketName
        }
    }

    private fun getCurrentPosition(signalId: Int): Int {
        return performanceList
            .indexOfFirst { it.signalId == signalId }
            .takeIf { it != -1 } ?: 0
    }

    inner class SignalPerformanceDetailAdapter(
        manager: FragmentManager,
        val items: List<HistoryAdapterItem>
    ) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // An out-of-range position yields a null item, which is passed on to newInstance.
            val item = items.getOrNull(position)
            return SignalDetailPerformanceFragment.newInstance(
                item,
                isFirstItem(item),
                isLastItem(item)
            )
        }

        /**
         * Both flags compare with ==, so they depend on HistoryAdapterItem's equals.
         */
        private fun isFirstItem(it: HistoryAdapterItem?) = items.first() == it

        private fun isLastItem(it: HistoryAdapterItem?) = items.last() == it

        /**
         * After a success, the page count equals the size of performanceList.
         */
        override fun getCount() = items.size
    }

}
