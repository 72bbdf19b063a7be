/*
 * Declares one market-information POST endpoint in two forms: a suspend call that returns the
 * parsed list directly, and a Call-based one.
 */
package com.garvatix.signals.data.remote

import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.signals.data.requests.MarketInformationRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface MarketApi {

    @POST("market/information")
    suspend fun getMarketInformation(@Body marketInfoRequest: MarketInformationRequest): ListMarketInformationResponseDTO

    /**
     * The returned Call does nothing until the caller executes or enqueues it.
     */
    @POST("market/information")
    fun requestMarketInfo(@Body marketInfoRequest: MarketInformationRequest): Call<ListMarketInformationResponseDTO>

}
