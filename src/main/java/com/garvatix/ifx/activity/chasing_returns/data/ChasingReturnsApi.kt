/*
 * Retrofit endpoints for the chasing-returns service, resolved against the base URL the repository
 * was set up with. Being suspend functions that return the DTO directly, a non-2xx response throws
 * instead of returning.
 */
package com.garvatix.ifx.activity.chasing_returns.data

import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountIdResponseDTO
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountTokenResponseDTO
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ChasingReturnsApi {
    @GET("clients/{ClientAccountId}")
    suspend fun getChasingReturnsId(@Path("ClientAccountId") clientAccountId: Int): ClientAccountIdResponseDTO

    /**
     * Opens a session for the account, sending the platform session token as a header.
     */
    @POST("Clients/{ClientAccountId}/Sessions")
    suspend fun getChasingReturnsToken(@Path("ClientAccountId") clientAccountId: Int, @Header("platformSessionToken") sessionToken: String): ClientAccountTokenResponseDTO
}
