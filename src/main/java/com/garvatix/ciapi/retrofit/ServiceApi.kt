/*
 * Declares the Retrofit endpoints for trade simulation, performance statistics, market tag lookup
 * and search, client message responses, client preference saving and price bar history. Each
 * method returns an unexecuted Call that the caller runs, for example through the enqueue
 * extension with a CallBackKt lambda. Bodies are serialized and responses parsed into DTOs by the
 * converter set on the Retrofit instance. Paths are relative, so they resolve against that
 * instance's base URL.
 */
package com.garvatix.ciapi.retrofit

import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO
import com.garvatix.ciapi.core.dto.ClientMessageSubmitRequestDTO
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO
import com.garvatix.ciapi.core.dto.MarketInformationTagLookupResponseDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Nullable query parameters such as tradingAccountId and tagId are left out of the URL when null,
 * so a search can run without an account or tag; getPriceBars puts marketId into the path segment.
 */
interface ServiceApi {
    /**
     * Sends a new trade order for simulation.
     *
     * @return Response with Simulate trade information
     */
    @POST("order/simulate/newtradeorder")
    fun simulateTrade(@Body requestDTO: NewTradeOrderRequestDTO): Call<ApiSimulateTradeOrderResponseDTO>

    /**
     * The reply is kept as a raw ResponseBody, so no DTO is parsed from the statistics response.
     */
    @POST("statistics/performance")
    fun sendPerformance(@Body requestDTO: ApiStatisticsPerformanceRequestDTO): Call<ResponseBody>

    /**
     * Method: Get
     * Response: MarketInformationTagLookupResponseDTO
     */
    @GET("market/taglookup")
    fun tagLookup(): Call<MarketInformationTagLookupResponseDTO>

    /**
     * Method: Post
     * Response: ClientMessageSubmitResponseDTO
     */
    @POST("message/ClientCommunicationMessageResponse")
    fun sendMessageResponse(@Body request: ClientMessageSubmitRequestDTO): Call<ClientMessageSubmitResponseDTO>

    /**
     * Method: GET
     * Response: FullMarketInformationSearchWithoutTagsResponseDTO
     */
    @GET("market/searchwithouttags")
    fun searchWithTags(
        @Query("query") query: String,
        @Query("maxResults") maxResults: Int,
        @Query("useMobileShortName") useMobileShortName: Boolean,
        @Query("tradingaccountid") tradingAccountId: Int?,
        @Query("tagId") tagId: Int?,
        @Query("cfdProductType") cfdProductType: Boolean,
        @Query("spreadProductType") spreadProductType: Boolean,
        @Query("includeOptions") includeOptions: Boolean
    ): Call<FullMarketInformationSearchWithoutTagsResponseDTO>

    /**
     * Method: POST
     */
    @POST("clientpreference/save")
    fun saveClientPreference(@Body request: SaveClientPreferenceRequestDTO): Call<UpdateDeleteClientPreferenceResponseDTO>

    /**
     * Method: GET
     * Response: GetPriceBarResponseDTO
     */
    @GET("market/{marketId}/barhistory")
    fun getPriceBars(
        @Path("marketId") marketId: String,
        @Query("interval") interval: String,
        @Query("span") span: String,
        @Query("pricebars") priceBars: String,
        @Query("priceType") priceType: String
    ): Call<GetPriceBarResponseDTO>
}
