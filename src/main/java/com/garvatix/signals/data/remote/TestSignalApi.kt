/*
 * Mirrors three SignalApi reads against a test host. Each method fetches the same "v3/{url}" path,
 * and the caller picks the resource through the mockUrl path segment. The response is parsed into
 * the same DTO types that SignalApi returns.
 */
package com.garvatix.signals.data.remote

import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import retrofit2.http.GET
import retrofit2.http.Path

interface TestSignalApi {
    @GET("v3/{url}")
    suspend fun getAllSignals(@Path("url") mockUrl: String): SignalsResponseDTO

    @GET("v3/{url}")
    suspend fun getFavorites(@Path("url") mockUrl: String): FavoriteSignalsResponseDTO

    @GET("v3/{url}")
    suspend fun getPerformance(@Path("url") mockUrl: String): SignalPerformanceResponseDTO

    /**
     * Constant path segments that can be passed as mockUrl to the matching method.
     */
    companion object{
        const val allSignalDefaultTestUrl = "977384c8-9283-494a-a709-86793b40a644"
        const val mySignalDefaultTestUrl = "4bc99b71-99ad-46a9-aec5-ba53e887d728"
        const val performanceSignalDefaultTestUrl = "1f892b60-dabb-4991-9c60-196939b0db8c"
    }
}
