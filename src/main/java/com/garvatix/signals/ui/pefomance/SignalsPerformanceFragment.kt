/*
 * Shows a list of signal performance entries fetched through the view model and opens a detail
 * screen for a tapped entry. onCreate obtains the view model. onViewCreated then wires the list
 * and click handler, starts observing the live data and requests the data. Only successful results
 * reach the adapter, sorted with performanceHistoryComparator.
 */
package com.garvatix.signals.ui.pefomance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.recycle.DividerItemDecoration
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalPerformanceDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.ui.pefomance.detail.DetailPerformanceActivity
import com.garvatix.signals.ui.pefomance.recycler.SignalsPerformanceAdapter
import com.garvatix.signals.utils.SignalsMapper

class SignalsPerformanceFragment : Fragment() {

    /**
     * Set in onCreate, which runs before onViewCreated reads it.
     */
    private lateinit var signalsPerformanceViewModel: SignalsPerformanceViewModel

    private val signalsPerformanceAdapter: SignalsPerformanceAdapter by lazy {
        SignalsPerformanceAdapter()
    }

    companion object {
        fun newInstance(): SignalsPerformanceFragment {
            return SignalsPerformanceFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to this fragment, so the same view model is returned across
        // configuration changes.
        signalsPerformanceViewModel = ViewModelProvider(this).get(SignalsPerformanceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signals_performance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.performanceRecyclerView).apply {
            adapter = signalsPerformanceAdapter
            layoutManager = LinearLayoutManager(context)
            // 1 = vertical orientation
            addItemDecoration(DividerItemDecoration(context, 1))
        }
        signalsPerformanceAdapter.onItemClick = { openDetailPerformance(it) }
        subscribeOnSignalsPerformance()
        // A request is sent each time the view is created, including when it is recreated.
        signalsPerformanceViewModel.requestPerformance()
    }

    private fun openDetailPerformance(item: SignalPerformanceDTO?) {
        startActivity(DetailPerformanceActivity.buildIntent(requireContext(), item))
    }

    private fun subscribeOnSignalsPerformance() {
        // Tied to the view lifecycle, so updates stop once the view is destroyed.
        signalsPerformanceViewModel.detailPerformanceLiveData().observe(viewLifecycleOwner) {
            // Any status other than SUCCESS is ignored, leaving the list as it was.
            when (it.status) {
                Resource.Status.SUCCESS -> handleSuccessResponse(it)
                else -> {}
            }
        }
    }

    private fun handleSuccessResponse(resource: Resource<SignalPerformanceResponseDTO>) {
        // Null data, a null list or an empty list never reach the adapter, so the earlier items
        // stay shown.
        resource.data?.let { signalPerformanceResponseDTO ->
            (signalPerformanceResponseDTO.signalPerformance
                ?.sortedWith(SignalsMapper.performanceHistoryComparator) ?: emptyList())
                .takeIf(List<SignalPerformanceDTO>::isNotEmpty)
                ?.also(signalsPerformanceAdapter::updateItems)
        }
    }
}
