/*
 * Exposes the LiveData for a signal's detail screen and forwards load and favourite requests to a
 * DetailSignalModel, which holds most of that LiveData and does the work. Callers observe the
 * accessor results and then call the request methods. Each request runs in viewModelScope, so any
 * work still pending is cancelled when the ViewModel is cleared. The translation LiveData is the
 * one kept here and is handed to the model on each request.
 */
package com.garvatix.signals.ui.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.ui.entities.UISignal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailSignalViewModel : ViewModel() {

    private val detailModel = DetailSignalModel()
    /**
     * Owned by the ViewModel rather than the model; requestStudyTextKVP passes this instance in,
     * so its results reach observers of provideKvpLiveData.
     */
    private val kvpLiveData = MutableLiveData<Resource<MessageTranslationsResponseDTO>>()

    /**
     * Returns the model's own instance rather than a copy, so observers share the model's
     * LiveData.
     */
    fun detailPerformanceLiveData(): MutableLiveData<Resource<SignalPerformanceResponseDTO>> {
        return detailModel.provideDetailPerformanceLiveData()
    }

    fun detailMarketInfoLiveData(): MutableLiveData<Resource<ListMarketInformationResponseDTO>> {
        return detailModel.provideDetailMarketInfoLiveData()
    }

    fun provideKvpLiveData(): MutableLiveData<Resource<MessageTranslationsResponseDTO>> {
        return kvpLiveData
    }

    fun provideFavoriteEvents(): MutableLiveData<FavoriteEvent> {
        return detailModel.favoriteEvents()
    }

    fun provideStreamerEvents(): MutableLiveData<List<SignalDTO>> {
        return detailModel.streamerEventLiveData()
    }

    fun requestPerformanceById(signalId: Int) {
        viewModelScope.launch(Dispatchers.Main) {

            detailModel.requestPerformanceById(signalId)
        }
    }

    fun onFavouriteStarClick(signal: UISignal) {
        viewModelScope.launch(Dispatchers.Main) {
            detailModel.onFavouriteStarClick(signal)
        }
    }

    fun requestMarketInfo(marketId: Int) {
        viewModelScope.launch(Dispatchers.Main) {

            detailModel.requestMarketInfo(marketId)
        }
    }

    fun requestStudyTextKVP() {
        viewModelScope.launch(Dispatchers.Main) {
            detailModel.requestStudyTextKVP(kvpLiveData)
        }
    }

    fun updateSignalForLinkingFavoriteId(signal: UISignal) {
        // Runs on viewModelScope's default dispatcher instead of an explicit Dispatchers.Main like
        // the other requests.
        viewModelScope.launch { detailModel.updateSignal(signal) }

    }
}
