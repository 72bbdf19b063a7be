/*
 * Backs the signal detail screen by forwarding its requests to the shared SignalsRepositoryImpl
 * singleton. Performance and market-info LiveData are created and owned here, and each is handed
 * to the repository together with its request. Favourite and streamer LiveData come from the
 * repository itself, so every observer shares them. All request methods suspend, so callers must
 * run them in a coroutine.
 */
package com.garvatix.signals.ui.details

import androidx.lifecycle.MutableLiveData
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.data.requests.MarketInformationRequest
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.utils.StudyTextHelper
import com.garvatix.signals.utils.UserHelper

class DetailSignalModel {
    private val signalRepository = SignalsRepositoryImpl.instance
    /**
     * Each model instance has its own performance and market-info LiveData, so two detail screens
     * do not see each other's results.
     */
    private var detailPerformanceLiveData: MutableLiveData<Resource<SignalPerformanceResponseDTO>> = MutableLiveData()
    private var detailMarketInfoLiveData: MutableLiveData<Resource<ListMarketInformationResponseDTO>> = MutableLiveData()

    fun provideDetailPerformanceLiveData(): MutableLiveData<Resource<SignalPerformanceResponseDTO>> = detailPerformanceLiveData

    fun provideDetailMarketInfoLiveData(): MutableLiveData<Resource<ListMarketInformationResponseDTO>> = detailMarketInfoLiveData

    /**
     * These return the repository's own LiveData rather than copies, so events from any screen
     * reach every observer.
     */
    fun favoriteEvents(): MutableLiveData<FavoriteEvent> = signalRepository.favoriteEventLiveData

    fun streamerEventLiveData(): MutableLiveData<List<SignalDTO>> = signalRepository.streamerEventLiveData

    /**
     * Toggles favourite state: a signal already in My Signals is removed, and any other signal is
     * added.
     */
    suspend fun onFavouriteStarClick(signal: UISignal) { if (signal.isMySignal) signalRepository.removeFromFavourites(signal) else signalRepository.addToFavourites(signal) }

    suspend fun requestPerformanceById(signalId: Int) { signalRepository.requestPerformanceById(signalId, detailPerformanceLiveData) }

    /**
     * Wraps the single id in a one-element array, for example 42 becomes [42]. It pairs the array
     * with the account id from UserHelper, which may be null.
     */
    suspend fun requestMarketInfo(marketId: Int) { signalRepository.requestMarketsInfo(createMarketInfoRequest(marketId), detailMarketInfoLiveData) }

    /**
     * The caller supplies and owns the LiveData, unlike the performance and market-info requests.
     */
    suspend fun requestStudyTextKVP(liveData: MutableLiveData<Resource<MessageTranslationsResponseDTO>>) { signalRepository.requestInterestingTranslations(StudyTextHelper.createRequest(), liveData) }

    private fun createMarketInfoRequest(marketId: Int) = MarketInformationRequest(intArrayOf(marketId), UserHelper.getMarketInfoAccountId())

    suspend fun updateSignal(signal: UISignal) { signalRepository.updateSignal(signal) }
}
