/*
 * Implements the preference calls on a UserAccountApi created in setupRepo, and stores chart
 * layouts as a single JSON-valued preference. One shared instance lives in the companion object.
 * setupRepo must run with a non-null apiFactory before any call, because every call uses the
 * lateinit api.
 */
package com.garvatix.ifx.activity.knockout.data

import com.garvatix.base.BaseRepository
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO
import com.garvatix.signals.data.remote.UserAccountApi
import com.google.gson.GsonBuilder

import retrofit2.Call

class ClientPreferencesRepositoryImpl : BaseRepository(), ClientPrefencesRepository {

    companion object {
        val instance = ClientPreferencesRepositoryImpl()
    }

    private lateinit var userAccountApi: UserAccountApi

    override fun setupRepo(baseUrl: String, session: String, userId: String) {
        super.setupRepo(baseUrl, session, userId)
        // If apiFactory is null, userAccountApi stays uninitialized and later calls throw
        // UninitializedPropertyAccessException.
        apiFactory?.run {
            userAccountApi = createUserAccountApi()
        }
    }

    override fun getPreferences(dto: ClientPreferencesRequestDTO): Call<GetClientPreferencesResponseDTO> =
            userAccountApi.getClientPreferencesList(dto)

    override fun savePreference(request: SaveClientPreferenceRequestDTO): Call<Unit> =
            userAccountApi.saveClientPreference(request)


    override fun saveMobileChartLayoutPrefs(chartLayout: Map<String, String>): Call<Unit> {
        return userAccountApi.saveClientPreference(SaveClientPreferenceRequestDTO().apply {
            clientPreference = ClientPreferenceKeyDTO().apply {
                key = "MOBILE_CHART_LAYOUT"
                // Gson writes the map as one JSON object, so mapOf("a" to "1") becomes {"a":"1"}.
                value = GsonBuilder().create().toJson(chartLayout)
            }
        })
    }

    fun clearRepo() {
    }
}
