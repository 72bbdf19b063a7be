/*
 * Launches the performance request on the main dispatcher in viewModelScope, so it is cancelled
 * when the view model is cleared, and exposes the model's live data.
 */
package com.garvatix.signals.ui.pefomance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignalsPerformanceViewModel : ViewModel() {

    private var performanceModel = SignalsPerformanceModel()

    fun requestPerformance() {
        viewModelScope.launch(Dispatchers.Main) {
            performanceModel.requestAllPerformance()
        }
    }

    fun detailPerformanceLiveData() = performanceModel.providePerformanceLiveData()
}
