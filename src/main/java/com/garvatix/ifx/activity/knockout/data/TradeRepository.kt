/*
 * Declares market-information access in two styles. requestMarketsInfo suspends and publishes into
 * the LiveData that provideMarketInformationLiveData returns. requestMarketInfo returns a Call for
 * the caller to run.
 */
package com.garvatix.ifx.activity.knockout.data

import androidx.lifecycle.MutableLiveData

import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.requests.MarketInformationRequest

import retrofit2.Call

interface TradeRepository {

    fun provideMarketInformationLiveData(): MutableLiveData<Resource<ListMarketInformationResponseDTO>>

    suspend fun simulateTrade()

    suspend fun doTrade()

    suspend fun requestMarketsInfo(request: MarketInformationRequest)

    fun requestMarketInfo(request: MarketInformationRequest): Call<ListMarketInformationResponseDTO>
}
