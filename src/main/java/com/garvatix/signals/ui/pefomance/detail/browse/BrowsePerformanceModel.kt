/*
 * Thin pass-through from the view model to the repository: the suspend call forwards the signal
 * ids and the caller's LiveData unchanged to the repository instance captured when the model is
 * constructed.
 */
package com.garvatix.signals.ui.pefomance.detail.browse

import androidx.lifecycle.MutableLiveData
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalsResponseDTO

class BrowsePerformanceModel {

    val signalApi: SignalsRepositoryImpl = SignalsRepositoryImpl.instance

    suspend fun requestHistorySignals(
        signalsIds: IntArray,
        historySignalsLiveData: MutableLiveData<Resource<SignalsResponseDTO>>
    ) {
        signalApi.requestHistorySignals(signalsIds, historySignalsLiveData)
    }
}
