/*
 * Declares suspending data operations; performance results come back through the caller's LiveData
 * of Resource, since the function returns nothing.
 */
package com.garvatix.signals.data

import androidx.lifecycle.MutableLiveData
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO

interface SignalRepository {

    suspend fun requestPreferences()

    suspend fun requestPerformance(performanceLiveData: MutableLiveData<Resource<SignalPerformanceResponseDTO>>)
}
