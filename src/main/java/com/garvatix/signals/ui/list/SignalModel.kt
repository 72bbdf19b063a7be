/*
 * Passes signal-list requests from the UI layer to the repository held in
 * SignalsRepositoryImpl.instance and returns nothing itself. Each suspend call hands over a
 * caller-owned MutableLiveData, and the repository posts its Resource result there, so callers
 * must observe that live data to get responses. The favourite-star click turns into either a
 * removal or an addition, depending on the signal's current state. Favourite and streamer events
 * are not copied here: the repository's own live data objects are passed straight out, and the
 * clear methods reset them in the repository.
 */
package com.garvatix.signals.ui.list

import androidx.lifecycle.MutableLiveData
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import com.garvatix.signals.data.requests.MarketInformationRequest
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.utils.UserHelper

class SignalModel {
    private val signalRepository = SignalsRepositoryImpl.instance

    suspend fun requestAlSignals(liveData: MutableLiveData<Resource<SignalsResponseDTO>>) {
        signalRepository.requestAllSignals(liveData)
    }

    suspend fun requestFavoriteSignals(liveData: MutableLiveData<Resource<FavoriteSignalsResponseDTO>>) {
        signalRepository.requestFavoriteSignals(liveData)
    }

    suspend fun requestMarketsInformation(
        ids: IntArray,
        marketInfoLiveData: MutableLiveData<Resource<ListMarketInformationResponseDTO>>
    ) {
        signalRepository.requestMarketsInfo(
            createMarketInfoRequest(ids),
            marketInfoLiveData
        )
    }

    suspend fun onFavouriteStarClick(signal: UISignal) {
        // A signal already marked as mine is in the favourites, so the click removes it. Otherwise
        // the click adds it, which makes the star a toggle.
        if (signal.isMySignal) {
            signalRepository.removeFromFavourites(signal)
        } else {
            signalRepository.addToFavourites(signal)
        }
    }

    suspend fun updateSignal(signal: UISignal) {
        signalRepository.updateSignal(signal)
    }

    /**
     * The from and maxResults values may be null and are forwarded unchanged, so the repository
     * decides the defaults for paging.
     */
    suspend fun loadMoreSignals(
        from: Long?,
        maxResults: Int?,
        liveData: MutableLiveData<Resource<SignalsResponseDTO>>
    ) {
        signalRepository.loadMoreSignals(from, maxResults, liveData)
    }

    /**
     * The account id is read from UserHelper each time a request is built, not cached, so it
     * always goes with the current account.
     */
    private fun createMarketInfoRequest(ids: IntArray) = MarketInformationRequest(
        ids,
        UserHelper.getMarketInfoAccountId()
    )

    fun favoriteEvents(): MutableLiveData<FavoriteEvent> {
        return signalRepository.favoriteEventLiveData
    }

    fun streamerEvents(): MutableLiveData<List<SignalDTO>> {
        return signalRepository.streamerEventLiveData
    }

    fun clearFavoriteLiveData() {
        signalRepository.clearFavoriteLiveData()
    }

    /**
     * Only clears the repository's streamer event live data and returns nothing.
     */
    fun streamerEventsLiveData() {
        signalRepository.clearStreamerEventsLiveData()
    }
}
