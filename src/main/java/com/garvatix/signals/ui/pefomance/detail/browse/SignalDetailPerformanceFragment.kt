/*
 * Shows one history item as a list inside a page of a ViewPager, with arrows that move to the
 * neighbouring page. newInstance packs the item and the first and last flags into arguments, and
 * onCreate unpacks them. onCreateView remembers the hosting container. onViewCreated builds the
 * RecyclerView and wires the adapter's arrow callback to onArrowClick, using the ViewPager found
 * through that container.
 */
package com.garvatix.signals.ui.pefomance.detail.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.recycle.DividerItemDecoration
import com.garvatix.signals.ui.pefomance.detail.recycler.HistoryAdapterItem
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceAdapter

class SignalDetailPerformanceFragment : Fragment() {

    /**
     * Set in onCreateView and used later to find the ViewPager that holds this page.
     */
    var parentViewGroup: ViewGroup? = null

    var item: HistoryAdapterItem? = null
    var isFisItem: Boolean = false
    var isLastItem: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = arguments?.getParcelable(SIGNAL_PERFORMANCE_ITEM)
        // The elvis fallback covers a fragment created without arguments, where the safe call
        // yields null.
        isFisItem = arguments?.getBoolean(IS_FIRST_ITEM, false) ?: false
        isLastItem = arguments?.getBoolean(IS_LAST_ITEM, false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.parentViewGroup = container
        return inflater.inflate(
            R.layout.fragment_detail_signal_performance,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SignalDetailPerformanceAdapter()
        // With no item, the RecyclerView gets no adapter or layout manager, so the page stays
        // empty.
        item?.let {
            requireView().findViewById<RecyclerView>(R.id.signalDetailPerformanceRecycler).let { recyclerView ->
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(requireContext())
                recyclerView.addItemDecoration(
                    DividerItemDecoration(
                        requireContext(),
                        1
                    )
                )
                adapter.attachData(it, isFisItem, isLastItem)
                // Arrow clicks page the enclosing ViewPager left or right
                adapter.onSwipeArrowClick = { isRight ->
                    parentViewGroup?.findViewById<ViewPager>(com.dralevan.investforex.R.id.detailsPerformanceViewPager)
                        ?.let {
                            onArrowClick(isRight, it)
                        }
                }
            }
        }
    }

    /**
     * Moves one page and stays within bounds. With 3 pages, right from page 2 or left from page 0
     * does nothing. With no adapter the count is 0, so right never moves.
     */
    private fun onArrowClick(isRight: Boolean, viewPager: ViewPager) {
        val adapter = viewPager.adapter
        val itemsCount = adapter?.count ?: 0
        val selectedItem = viewPager.currentItem
        if (isRight && viewPager.adapter != null && selectedItem < itemsCount - 1) {
            viewPager.setCurrentItem(selectedItem + 1, true)
        } else if (!isRight && selectedItem > 0) {
            viewPager.setCurrentItem(selectedItem - 1, true)
        }
    }


    companion object {

        private const val SIGNAL_PERFORMANCE_ITEM = "SIGNAL_PERFORMANCE_ITEM"
        private const val IS_FIRST_ITEM = "is_first_item"
        private const val IS_LAST_ITEM = "is_last_item"

        /**
         * Arguments are read back in onCreate, so they survive fragment recreation by the system.
         */
        fun newInstance(
            item: HistoryAdapterItem?,
            isFirst: Boolean,
            isLast: Boolean
        ): SignalDetailPerformanceFragment {
            val fragment = SignalDetailPerformanceFragment()
            val todo = Bundle()
            todo.putParcelable(SIGNAL_PERFORMANCE_ITEM, item)
            todo.putBoolean(IS_FIRST_ITEM, isFirst)
            todo.putBoolean(IS_LAST_ITEM, isLast)
            fragment.arguments = todo
            return fragment
        }
    }
}
