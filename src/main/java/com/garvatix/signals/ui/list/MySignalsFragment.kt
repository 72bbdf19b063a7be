/*
 * Shows the user's favourite signals in a list and keeps it in step with the view model's LiveData
 * and with live price streaming. On view creation it routes the adapter's star click to the view
 * model, attaches four observers bound to the view lifecycle, then requests favourites. A
 * successful load fills the adapter, asks for market info on rows that lack it and starts
 * streaming. Market info, favourite events and streamed signal lists each patch the adapter and
 * refresh the tab title from the adapter's item count. Streaming listener registration is paired
 * between onResume and onPause and skipped in prelogin mode.
 */
package com.garvatix.signals.ui.list

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.listener.ConnectionStateListener
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.ui.SignalsTabTitle
import com.garvatix.signals.utils.SignalsMapper

class MySignalsFragment : BaseSignalsFragment(), MarketStreamingListener, ConnectionStateListener {
    private lateinit var viewModel: MySignalsViewModel

    /**
     * Drives the progress bar from the load state: LOADING shows it, while SUCCESS and ERROR hide
     * it. On ERROR the adapter keeps its current rows and only the empty views are re-evaluated.
     */
    private val favoriteSignalListObserver = Observer<Resource<FavoriteSignalsResponseDTO>> { resource ->
        when (resource.status) {
            Resource.Status.SUCCESS -> handleSuccessSignalsResponse(resource)
            Resource.Status.ERROR -> {
                (view?.findViewById<ProgressBar>(R.id.progressBar) as ProgressBar).visibility = View.GONE
                showEmptyViewsIfNeeded()
            }
            Resource.Status.LOADING -> (view?.findViewById<ProgressBar>(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE
            else -> {
            }

        }
    }

    /**
     * Only successful market info is applied; loading and error states are ignored.
     */
    private val marketInfoObserver = Observer<Resource<ListMarketInformationResponseDTO>> { resource ->
        when (resource.status) {
            Resource.Status.SUCCESS -> handleSuccessMarketInfoResponse(resource)
            else -> {
            }

        }
    }

    /**
     * Only events whose response is SUCCESS change the list, so a failed add or remove leaves the
     * rows as shown.
     */
    private val favoriteEventObserver = Observer<FavoriteEvent> { event ->
        when (event.responseType) {
            FavoriteEvent.FavoriteEventResponse.SUCCESS -> handleSuccessFavoriteEvent(event)
            else -> {}
        }
    }

    private val streamerUpdateObserver = Observer<List<SignalDTO>> { list ->
        onStreamerUpdate(list)
    }

    companion object {
        fun newInstance(): MySignalsFragment {
            return MySignalsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the fragment, so the view model and its LiveData survive view recreation while
        // the observers are attached again for each new view.
        viewModel = ViewModelProvider(this).get(MySignalsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click only goes to the view model; the adapter changes later, when the resulting
        // favourite event reaches favoriteEventObserver.
        signalAdapter.onFavouriteStarClick = { signal ->
            viewModel.onFavouriteStarClick(signal)
        }
        // Observers use viewLifecycleOwner, so they are dropped with the view and re-added for the
        // next one without stacking duplicates.
        subscribeOnSignalsList()
        subscribeOnMarketInfo()
        subscribeOnFavouriteEvents()
        subscribeOnStreamerUpdate()
        // Each new view triggers a fresh favourites request.
        viewModel.requestFavorites()
    }

    private fun subscribeOnFavouriteEvents() {
        viewModel.provideFavoriteEvents().observe(viewLifecycleOwner, favoriteEventObserver)
    }

    private fun subscribeOnMarketInfo() {
        viewModel.provideMarketInfo().observe(viewLifecycleOwner, marketInfoObserver)
    }

    private fun subscribeOnSignalsList() {
        viewModel.provideFavorites().observe(viewLifecycleOwner, favoriteSignalListObserver)
    }

    private fun subscribeOnStreamerUpdate() {
        viewModel.provideStreamerEvents().observe(viewLifecycleOwner, streamerUpdateObserver)
    }

    override fun onResume() {
        super.onResume()
        // onPause repeats the same prelogin check, so adding and removing the listener stay
        // paired.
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

    private fun handleSuccessSignalsResponse(resource: Resource<FavoriteSignalsResponseDTO>) {
        (view?.findViewById<ProgressBar>(R.id.progressBar) as ProgressBar).visibility = View.GONE
        val data = resource.data
        if (data != null) {
            // Null or empty details clear the list instead of leaving stale rows.
            if (data.signalDetails.isNullOrEmpty()) {
                signalAdapter.updateItems(emptyList())
            } else {
                signalAdapter.updateItems(SignalsMapper.generateAdapterItems(data))
                // Rows still missing market info are gathered after the rebuild and fetched in one
                // request, whose answer comes back through marketInfoObserver.
                val idsWithOutMarketInfo = signalAdapter.findSignalsWithOutMarketInfo()
                if (idsWithOutMarketInfo.isNotEmpty()) {
                    viewModel.requestMarketsInformation(idsWithOutMarketInfo.toIntArray())
                }
                if (!controller.isPreloginMode) streamActiveMarkets(true)
            }
            // Null data leaves the rows and the title unchanged, but the empty views are still
            // re-evaluated below.
            updateTabTitle()
        }
        showEmptyViewsIfNeeded()
    }

    private fun handleSuccessMarketInfoResponse(resource: Resource<out ListMarketInformationResponseDTO?>?) {
        // Each returned entry is attached to the adapter, after which streaming is requested again
        // for the changed rows.
        resource?.data?.marketInformation?.forEach {
            signalAdapter.attachMarketInfo(it)
        }
        if (!controller.isPreloginMode) streamActiveMarkets(true)
    }

    private fun handleSuccessFavoriteEvent(favoriteEvent: FavoriteEvent?) {
        favoriteEvent?.let {
            // ADD and REMOVE change the rows, so each refreshes the title from the new item count.
            when (it.eventType) {
                FavoriteEvent.FavoriteEventType.ADD -> {
                    signalAdapter.addToFavorite(it.signal, true)
                    updateTabTitle()
                }
                FavoriteEvent.FavoriteEventType.REMOVE -> {
                    signalAdapter.removeFromFavorite(it.signal, true)
                    updateTabTitle()
                }
                FavoriteEvent.FavoriteEventType.UPDATE -> {
                    signalAdapter.updateUISignal(it.signal, true)
                    // An updated signal may point at a market with no info yet, so missing info is
                    // requested exactly as after a full load.
                    val idsWithOutMarketInfo = signalAdapter.findSignalsWithOutMarketInfo()
                    if (idsWithOutMarketInfo.isNotEmpty())
                        viewModel.requestMarketsInformation(idsWithOutMarketInfo.toIntArray())
                    updateTabTitle()
                }
            }
            showEmptyViewsIfNeeded()
        }
    }

    private fun onStreamerUpdate(signals: List<SignalDTO>) {
        // An empty streamed list changes nothing, not even the title.
        if (signals.isNotEmpty()) {
            val items = SignalsMapper.generateAdapterItems(signals, 1)
            signalAdapter.addAdapterItems(items, true)
            updateTabTitle()
        }
    }

    /**
     * The title gets the adapter's item count, so three rows give updateFavouritesTitle(3).
     * Nothing happens if the activity does not implement SignalsTabTitle.
     */
    private fun updateTabTitle() {
        (activity as? SignalsTabTitle)?.updateFavouritesTitle(signalAdapter.itemCount)
    }

    override fun marketUpdated(bean: StreamingPriceDTO?) {
        // A null price bean is ignored.
        bean?.let { signalAdapter.updatePrice(bean) }
    }

    override fun marketUpdated(bean: MutableList<StreamingPriceDTO>?) {
        // Each bean in the batch is applied in order, and a null batch is ignored.
        bean?.forEach { signalAdapter.updatePrice(it) }
    }

    /**
     * ConnectionStateListener overridden method, not implemented here
     */
    override fun connectionStatusChanged(oldStatus: Byte, newStatus: Byte) {
        TODO("not implemented")
    }
}
