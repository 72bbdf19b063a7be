/*
 * Exposes LiveData holders to a signals list screen and forwards each request to a SignalModel
 * inside viewModelScope coroutines, which are cancelled when the ViewModel is cleared. The model
 * posts results into the signals, load-more and market-info holders that this class owns, while
 * the favorite and streamer holders come from the model itself. A screen observes through the
 * provide functions first, then calls the request functions, so that no posted result is missed.
 */
package com.garvatix.signals.ui.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import com.garvatix.signals.ui.entities.UISignal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AllSignalsViewModel : ViewModel() {

    private val signalsModel = SignalModel()

    private val signalsLiveData = MutableLiveData<Resource<SignalsResponseDTO>>()
    private val loadMoreLiveData = MutableLiveData<Resource<SignalsResponseDTO>>()

    private val marketInfoLiveData = MutableLiveData<Resource<ListMarketInformationResponseDTO>>()

    /**
     * Paging flags that this class only stores and never changes; the screen sets and reads them
     * to stop duplicate or pointless load-more calls.
     */
    var isLoadingMore = false
    var allSignalsWereLoaded = false

    fun provideSignals(): MutableLiveData<Resource<SignalsResponseDTO>> = signalsLiveData

    fun provideMoreSignals(): MutableLiveData<Resource<SignalsResponseDTO>> = loadMoreLiveData

    fun provideMarketInfo(): MutableLiveData<Resource<ListMarketInformationResponseDTO>> = marketInfoLiveData

    fun provideFavoriteEvents(): MutableLiveData<FavoriteEvent> = signalsModel.favoriteEvents()

    fun provideStreamerEvents(): MutableLiveData<List<SignalDTO>> = signalsModel.streamerEvents()

    fun requestSignals() {
        viewModelScope.launch(Dispatchers.Main) {
            signalsModel.requestAlSignals(signalsLiveData)
        }
    }

    fun onFavouriteStarClick(signal: UISignal) {
        viewModelScope.launch(Dispatchers.Main) {
            signalsModel.onFavouriteStarClick(signal)
        }
    }

    /**
     * The ids are handed to the model unchanged, and the response arrives through
     * marketInfoLiveData.
     */
    fun requestMarketsInformation(ids: IntArray) {
        viewModelScope.launch {
            signalsModel.requestMarketsInformation(ids, marketInfoLiveData)
        }
    }

    fun updateSignalForLinkingFavoriteId(signal: UISignal) {
        viewModelScope.launch {
            signalsModel.updateSignal(signal)
        }
    }

    /**
     * With the default, each page asks for 20 signals starting at from, and a null from is passed
     * on as is.
     */
    fun loadMoreItems(from: Long?, maxResults: Int? = 20) {
        viewModelScope.launch {
            signalsModel.loadMoreSignals(from, maxResults, loadMoreLiveData)
        }
    }

    /**
     * Both calls go to the model, and the three holders this class owns keep their last values.
     */
    fun clearLiveData() {
        signalsModel.clearFavoriteLiveData()
        signalsModel.streamerEventsLiveData()
    }
}
