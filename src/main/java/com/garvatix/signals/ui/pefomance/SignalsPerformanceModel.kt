/*
 * Holds the live data that the repository fills with performance results. requestAllPerformance
 * passes it to the repository's shared instance, and providePerformanceLiveData hands the same
 * object to observers.
 */
package com.garvatix.signals.ui.pefomance

import androidx.lifecycle.MutableLiveData
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO

class SignalsPerformanceModel {

    private val signalRepository: SignalsRepositoryImpl = SignalsRepositoryImpl.instance
    var performanceLiveData = MutableLiveData<Resource<SignalPerformanceResponseDTO>>()

    suspend fun requestAllPerformance() {
        signalRepository.requestPerformance(performanceLiveData)
    }

    fun providePerformanceLiveData() = performanceLiveData
}
