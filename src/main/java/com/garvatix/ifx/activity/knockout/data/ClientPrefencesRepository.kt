/*
 * Declares the calls for reading and writing client preferences; each returns a Retrofit Call that
 * is not run until the caller executes or enqueues it.
 */
package com.garvatix.ifx.activity.knockout.data

import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO

import retrofit2.Call

interface ClientPrefencesRepository {
    fun getPreferences(
            dto: ClientPreferencesRequestDTO
    ): Call<GetClientPreferencesResponseDTO>

    fun savePreference(request: SaveClientPreferenceRequestDTO): Call<Unit>

    /**
     * Takes the chart layout as plain string pairs rather than a prepared request.
     */
    fun saveMobileChartLayoutPrefs(chartLayout: Map<String, String>): Call<Unit>
}
