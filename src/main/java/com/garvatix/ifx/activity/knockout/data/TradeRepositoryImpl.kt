/*
 * Serves market information through a shared instance whose APIs are created in setupRepo, which
 * must run first; marketApiIsInitialized lets callers check that. requestMarketsInfo fills
 * marketInformationLiveData through performRequest and then caches any returned data with
 * MarketHelper, while requestMarketInfo hands back a Call without touching the LiveData. clearRepo
 * swaps in a fresh LiveData instead of resetting the old one, so observers attached before the
 * swap stop receiving updates.
 */
package com.garvatix.ifx.activity.knockout.data

import androidx.lifecycle.MutableLiveData

import com.garvatix.base.BaseRepository
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.markets.MarketHelper
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.remote.MarketApi
import com.garvatix.signals.data.requests.MarketInformationRequest

import retrofit2.Call

class TradeRepositoryImpl : BaseRepository(), TradeRepository {

    var marketInformationLiveData: MutableLiveData<Resource<ListMarketInformationResponseDTO>> =
        MutableLiveData()

    private lateinit var marketApi: MarketApi

    private lateinit var tradeApi: TradeApi

    private lateinit var simulateApi: SimulateApi

    override fun setupRepo(baseUrl: String, session: String, userId: String) {
        super.setupRepo(baseUrl, session, userId)
        apiFactory?.run {
            marketApi = createMarketApi()
            tradeApi = createTradeApi()
            simulateApi = createSimulateApi()
        }
    }

    fun clearRepo() {
        marketInformationLiveData = MutableLiveData()
    }

    companion object {
        var instance = TradeRepositoryImpl()
    }

    override suspend fun simulateTrade() {
        TODO("not implemented")
    }

    override suspend fun doTrade() {
        TODO("not implemented")
    }

    override suspend fun requestMarketsInfo(request: MarketInformationRequest) {
        performRequest({ marketApi.getMarketInformation(request) }, marketInformationLiveData)
        // Caching happens only when the LiveData's current value holds non-null data; a null value
        // or null data skips it.
        marketInformationLiveData.value?.data?.run {
            MarketHelper.cacheMarkets(this)
        }
    }

    override fun provideMarketInformationLiveData() = marketInformationLiveData

    override fun requestMarketInfo(request: MarketInformationRequest): Call<ListMarketInformationResponseDTO> =
        marketApi.requestMarketInfo(request)

    fun marketApiIsInitialized() = ::marketApi.isInitialized
}
