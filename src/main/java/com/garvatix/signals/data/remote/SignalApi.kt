/*
 * Declares the Retrofit endpoints for signals: listing, favourites, performance and lookup by id.
 * Every method is a suspend function that returns the parsed response, so callers invoke them from
 * a coroutine. The add and remove favourite calls return Any, leaving the response body untyped.
 */
package com.garvatix.signals.data.remote

import com.garvatix.signals.data.entity.FavoriteSignalsDTO
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SignalApi {

    @GET("pm/signals")
    suspend fun getAllSignals(): SignalsResponseDTO

    @GET("pm/signals/favourites")
    suspend fun getFavorites(): FavoriteSignalsResponseDTO

    @GET("pm/signals/performance")
    suspend fun getPerformance(): SignalPerformanceResponseDTO

    @GET("pm/signals/performance")
    suspend fun getPerformanceBySignalId(@Query("signalId") signalId : Int): SignalPerformanceResponseDTO

    @POST("pm/signals/favourites/add")
    suspend fun addToFavourites(@Body addToFavourites: FavoriteSignalsDTO): Any

    @POST("pm/signals/favourites/remove")
    @Headers("Content-Type: application/json" )
    suspend fun removeFromFavourites(@Query("ids") favouriteId: Int): Any

    /**
     * Retrofit omits query parameters whose value is null, so the default call sends only
     * maxResults=20 and no from value.
     */
    @GET("pm/signals")
    suspend fun getMoreSignals(@Query("from") from: Long? = null,
                               @Query("maxResults") number: Int? = 20): SignalsResponseDTO

    /**
     * With encoded = true, Retrofit sends the string without URL-encoding it, so the caller must
     * supply it already encoded.
     */
    @GET("pm/signalByIds")
    suspend fun getSignalByIds(@Query("ids", encoded = true) ids: String): SignalsResponseDTO

    /**
     * Retrofit repeats the ids parameter once per array element, for example ids=1&ids=2.
     */
    @GET("pm/signalByIds")
    suspend fun getSignalByIds(@Query("ids") ids: IntArray): SignalsResponseDTO
}
