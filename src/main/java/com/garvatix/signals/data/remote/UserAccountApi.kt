package com.garvatix.signals.data.remote

import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO
import com.garvatix.signals.data.entity.client_account.ClientAndTradingAccountResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Network Requests for User Specific Data
 */
interface UserAccountApi {

    // USER SPECIFIC
    /** Gets the user's client account and trading accounts.
     */
    @GET("useraccount/ClientAndTradingAccount")
    suspend fun getClientPreferences(): ClientAndTradingAccountResponse

    /**
     * Save specified client preference setting
     */
    @POST("clientpreference/save")
    fun saveClientPreference(@Body request: SaveClientPreferenceRequestDTO) : Call<Unit>

    /**
     * Gets client preferences
     */
    @POST("clientpreference/getlist")
    fun getClientPreferencesList(@Body request: ClientPreferencesRequestDTO): Call<GetClientPreferencesResponseDTO>

     /**
      * Gets message translations with interesting items
       */
    @POST("message/translationWithInterestingItems")
    suspend fun getInterestingTranslations(@Body request : ApiClientApplicationMessageTranslationRequestDTO) : MessageTranslationsResponseDTO
}
