/*
 * Holds the favourites and market info LiveData for the signals list and forwards each request to
 * a SignalModel, which writes results into the LiveData it is given. The favourite event and
 * streamer LiveData come from the SignalModel itself. Every request runs in viewModelScope and is
 * cancelled when the view model is cleared; requestFavorites and onFavouriteStarClick run on
 * Dispatchers.Main, the others on the scope's default dispatcher.
 */
package com.garvatix.signals.ui.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.ui.entities.UISignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MySignalsViewModel : ViewModel() {

    private var signalsModel = SignalModel()

    /**
     * Created once and passed to SignalModel on every request, so observers see one stream across
     * repeated loads.
     */
    private var favoritesLiveData = MutableLiveData<Resource<FavoriteSignalsResponseDTO>>()
    private var marketInfoLiveData = MutableLiveData<Resource<ListMarketInformationResponseDTO>>()

    fun provideFavorites(): MutableLiveData<Resource<FavoriteSignalsResponseDTO>> {
        return favoritesLiveData
    }

    fun provideMarketInfo(): MutableLiveData<Resource<ListMarketInformationResponseDTO>> {
        return marketInfoLiveData
    }

    /**
     * Taken from the model rather than held here, so events the model posts reach the fragment
     * directly.
     */
    fun provideFavoriteEvents(): MutableLiveData<FavoriteEvent> {
        return signalsModel.favoriteEvents()
    }

    fun provideStreamerEvents(): MutableLiveData<List<SignalDTO>> {
        return signalsModel.streamerEvents()
    }

    fun requestFavorites() {
        viewModelScope.launch(Dispatchers.Main) {
            signalsModel.requestFavoriteSignals(favoritesLiveData)
        }
    }

    fun onFavouriteStarClick(signal: UISignal) {
        viewModelScope.launch(Dispatchers.Main) {
            signalsModel.onFavouriteStarClick(signal)
        }
    }

    fun requestMarketsInformation(ids: IntArray) {
        viewModelScope.launch {
            signalsModel.requestMarketsInformation(ids, marketInfoLiveData)
        }
    }

    /**
     * Nothing is passed for a result, so no LiveData owned here changes.
     */
    fun updateSignalForLinkingFavoriteId(signal: UISignal) {
        viewModelScope.launch {
            signalsModel.updateSignal(signal)
        }
    }
}
