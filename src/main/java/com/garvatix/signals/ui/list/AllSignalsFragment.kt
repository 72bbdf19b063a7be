/*
 * Shows a paged list of signals in a RecyclerView, driven by LiveData from AllSignalsViewModel and
 * refreshed with live prices from the controller's market stream. onViewCreated resets the paging
 * flags, attaches the scroll listener and observers, and then requests the first page. Each
 * success handler fills the adapter, asks the view model for market info on signals that lack it,
 * and calls streamActiveMarkets. The paging flags live in the view model and are shared by the
 * scroll listener and the response handlers. Outside prelogin mode, the streaming listener is
 * registered in onResume and removed in onPause.
 */
package com.garvatix.signals.ui.list

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.listener.ConnectionStateListener
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import com.garvatix.signals.utils.SignalsMapper

class AllSignalsFragment : BaseSignalsFragment(), MarketStreamingListener, ConnectionStateListener {

    private lateinit var viewModel: AllSignalsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(AllSignalsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model outlives the view, so these flags are reset here; otherwise a recreated
        // view could keep a stale "all loaded" state and never page again.
        viewModel.isLoadingMore = false
        viewModel.allSignalsWereLoaded = false
        (this.view?.findViewById<View>(R.id.recyclerView) as RecyclerView).addOnScrollListener(loadMoreSignalsScrollListener)

        // A star tap is only forwarded to the view model; the adapter changes later, when
        // favoriteEventObserver receives the outcome.
        signalAdapter.onFavouriteStarClick = {viewModel.onFavouriteStarClick(it)}

        // Every observer is attached before the first request below, so no response arrives
        // without a handler.
        subscribeOnSignalsList()
        subscribeOnMarketInfo()
        subscribeOnFavouriteEvents()
        subscribeOnLoadMoreSignals()
        subscribeOnStreamerUpdate()

        viewModel.requestSignals()
    }

    private fun subscribeOnStreamerUpdate() {
        viewModel.provideStreamerEvents().observe(viewLifecycleOwner, streamerUpdateObserver)
    }

    private fun subscribeOnFavouriteEvents() {
        viewModel.provideFavoriteEvents().observe(viewLifecycleOwner, favoriteEventObserver)
    }

    private fun subscribeOnMarketInfo() {
        viewModel.provideMarketInfo().observe(viewLifecycleOwner, marketInfoObserver)
    }

    private fun subscribeOnSignalsList() {
        viewModel.provideSignals().observe(viewLifecycleOwner, signalListObserver)
    }

    private fun subscribeOnLoadMoreSignals() {
        viewModel.provideMoreSignals().observe(viewLifecycleOwner, moreSignalsObserver)
    }

    override fun onResume() {
        super.onResume()

        // In prelogin mode no listener is registered and nothing is streamed; onPause mirrors this
        // by stopping streaming before it removes the listener.
        if (!controller.isPreloginMode) {
            controller.addMarketStreamingListener(this)
            streamActiveMarkets(true)
        }
    }

    override fun onPause() {
        super.onPause()

        if (!controller.isPreloginMode) {
            streamActiveMarkets(false)
            controller.removeMarketStreamingListener(this)
        }
    }

    override fun onDestroyView() {
        // The view model's LiveData is cleared while this view's observers are still attached,
        // before the base class tears the view down.
        viewModel.clearLiveData()
        super.onDestroyView()
    }

    /**
     * LOADING shows the spinner; ERROR hides it and lets the empty views reflect whatever the
     * adapter still holds.
     */
    private val signalListObserver = Observer<Resource<SignalsResponseDTO?>> { res ->
        when (res.status) {
            Resource.Status.SUCCESS -> handleSuccessSignalsResponse(res)
            Resource.Status.ERROR -> {
                (view?.findViewById<View>(R.id.progressBar) as ProgressBar).visibility = View.GONE
                showEmptyViewsIfNeeded()
            }
            Resource.Status.LOADING -> {
                (view?.findViewById<View>(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE
            }
        }
    }

    /**
     * On ERROR, removing the loading row also resets isLoadingMore, so a later scroll can retry.
     * LOADING is ignored because the scroll listener has already added the loading row.
     */
    private val moreSignalsObserver = Observer<Resource<SignalsResponseDTO?>> { res ->
        when (res.status) {
            Resource.Status.SUCCESS -> handleSuccessMoreSignalsResponse(res)
            Resource.Status.ERROR -> removeLoadingMoreProgress()
            else -> {}
        }
    }

    private val marketInfoObserver = Observer<Resource<ListMarketInformationResponseDTO?>> { res ->
        when (res.status) {
            Resource.Status.SUCCESS -> handleSuccessMarketInfoResponse(res)
            else -> {}
        }
    }

    private val favoriteEventObserver = Observer<FavoriteEvent> { res ->
        when (res.responseType) {
            FavoriteEvent.FavoriteEventResponse.SUCCESS -> handleSuccessFavoriteEvent(res)
            else -> {}
        }
    }

    /**
     * Streamed signals arrive as a plain list and are handed straight to onStreamerUpdate.
     */
    private val streamerUpdateObserver = Observer<List<SignalDTO>>  { streamer ->
        onStreamerUpdate(streamer)
    }

    private fun onStreamerUpdate(signals: List<SignalDTO>) {
        if (signals.isNotEmpty()) {
            // Streamed signals are always mapped with group id 1 and appended to the current
            // items; an empty update changes nothing.
            val items = SignalsMapper.generateAdapterItems(signals, 1)
            signalAdapter.addAdapterItems(items)
        }
    }

    /**
     * The first page replaces every adapter item. A response without data leaves the adapter
     * unchanged but still refreshes the empty views, while a non-empty page resets the paging
     * flags so scrolling can load further pages.
     */
    private fun handleSuccessSignalsResponse(res: Resource<SignalsResponseDTO?>) {
        (view?.findViewById<View>(R.id.progressBar) as ProgressBar).visibility = View.GONE

        val data = res.data
        if (data != null) {
            if (data.signals.isNullOrEmpty()) {
                signalAdapter.updateItems(emptyList())
            } else {
                signalAdapter.updateItems(SignalsMapper.generateAdapterItems(data.signals))
                val marketIds = signalAdapter.findSignalsWithOutMarketInfo()
                if (marketIds.isNotEmpty()) {
                    viewModel.requestMarketsInformation(marketIds.toIntArray())
                }

                viewModel.isLoadingMore = false
                viewModel.allSignalsWereLoaded = false
                if (!controller.isPreloginMode) streamActiveMarkets(true)
            }
        }

        showEmptyViewsIfNeeded()
    }

    private fun handleSuccessMoreSignalsResponse(res: Resource<SignalsResponseDTO?>) {
        removeLoadingMoreProgress()

        val data = res.data
        if (data != null) {
            if (data.signals.isNullOrEmpty()) {
                viewModel.allSignalsWereLoaded = true
            } else {
                // Group ids continue from the adapter's current maximum; if it is 3, this page is
                // grouped under 4.
                val items = SignalsMapper.generateAdapterItems(data.signals, signalAdapter.getMaxGroupId() + 1)
                // A page shorter than the requested size means there is nothing more to load
                if (items.size < 20) {
                    viewModel.allSignalsWereLoaded = true
                }
                signalAdapter.addAdapterItems(items)

                // The adapter is scanned again after the append, because the new page may hold
                // markets whose info has not been fetched yet.
                val marketIds = signalAdapter.findSignalsWithOutMarketInfo()
                if (marketIds.isNotEmpty()) {
                    viewModel.requestMarketsInformation(marketIds.toIntArray())
                }
                if (!controller.isPreloginMode) streamActiveMarkets(true)
            }
        }
    }

    /**
     * Each market info entry is attached to the matching adapter signals, and
     * streamActiveMarkets(true) is then called again outside prelogin mode; a missing response or
     * list only skips the attaching.
     */
    private fun handleSuccessMarketInfoResponse(res: Resource<out ListMarketInformationResponseDTO?>?) {
        if (res != null && res.data != null && res.data!!.marketInformation != null) {
            for (info in res.data!!.marketInformation) {
                signalAdapter.attachMarketInfo(info)
            }
        }
        if (!controller.isPreloginMode) streamActiveMarkets(true)
    }

    private fun handleSuccessFavoriteEvent(favoriteEvent: FavoriteEvent?) {
        if (favoriteEvent != null) {
            // ADD updates the adapter first and then asks the view model to link the favorite id
            // to the signal; REMOVE passes false to the adapter; UPDATE only redraws the signal.
            when (favoriteEvent.eventType) {
                FavoriteEvent.FavoriteEventType.ADD -> {
                    signalAdapter.addToFavorite(favoriteEvent.signal)
                    viewModel.updateSignalForLinkingFavoriteId(favoriteEvent.signal)
                }
                FavoriteEvent.FavoriteEventType.REMOVE -> signalAdapter.removeFromFavorite(favoriteEvent.signal, false)
                FavoriteEvent.FavoriteEventType.UPDATE -> signalAdapter.updateUISignal(favoriteEvent.signal)
            }
        }
    }

    /**
     * Shared by the success and error paths of paging, so the in-flight flag is always cleared
     * together with the loading row.
     */
    private fun removeLoadingMoreProgress() {
        viewModel.isLoadingMore = false
        signalAdapter.removeLoadingItem()
    }

    // Requests the next page of signals once the list is scrolled to its end
    private val loadMoreSignalsScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Once a short or empty page has set allSignalsWereLoaded, further scrolling issues no
            // requests.
            if (viewModel.allSignalsWereLoaded) return

            val layoutManager = recyclerView.layoutManager
            if (layoutManager != null) {
                if (layoutManager is LinearLayoutManager) {
                    val linearLayoutManager = layoutManager as LinearLayoutManager
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    // Example: with 8 children, first visible position 12 and 20 items, 8 + 12 >=
                    // 20 triggers a load. The isLoadingMore guard blocks duplicate requests while
                    // one is in flight, and firstVisibleItemPosition > 0 keeps a list that fits on
                    // screen, or sits at its top, from paging.
                    if (!viewModel.isLoadingMore && visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition > 0) {
                        viewModel.isLoadingMore = true
                        signalAdapter.addLoadingItem(signalAdapter.createLoadingAdapterItem())
                        // The next page is asked for with a cursor 100 below the last item's
                        // transition time and a size of 20.
                        viewModel.loadMoreItems(signalAdapter.getLastTransitionTime() - 100, 20)
                    }
                }
            }
        }
    }

    /**
     * Single price updates go to the adapter; a null bean is ignored.
     */
    override fun marketUpdated(bean: StreamingPriceDTO?) {
        if (bean != null) {
            signalAdapter.updatePrice(bean)
        }
    }

    /**
     * A batch is applied one price at a time in list order; a null list is ignored.
     */
    override fun marketUpdated(bean: List<StreamingPriceDTO>?) {
        if (bean != null) {
            for (item in bean) {
                signalAdapter.updatePrice(item)
            }
        }
    }

    override fun connectionStatusChanged(oldStatus: Byte, newStatus: Byte) {
        TODO("not implemented")
    }

    companion object {
        /**
         * Takes no arguments, since all state comes from the view model.
         */
        fun newInstance(): AllSignalsFragment {
            return AllSignalsFragment()
        }
    }
}
