/*
 * Starts history-signal requests and exposes one LiveData for their results. Each request runs in
 * viewModelScope on the main dispatcher and goes through BrowsePerformanceModel, which receives
 * that LiveData instance itself.
 */
package com.garvatix.signals.ui.pefomance.detail.browse

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalsResponseDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BrowseDetailPerformanceViewModel : ViewModel() {

    val browsePerformanceModel = BrowsePerformanceModel()

    private var historySignalsLiveData =
        MutableLiveData<Resource<SignalsResponseDTO>>()

    fun requestHistorySignals(signalsIds: IntArray) {
        // viewModelScope cancels this coroutine when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Main) {
            browsePerformanceModel.requestHistorySignals(signalsIds, historySignalsLiveData)
        }
    }

    fun provideHistorySignals(): MutableLiveData<Resource<SignalsResponseDTO>> {
        return historySignalsLiveData
    }
}
