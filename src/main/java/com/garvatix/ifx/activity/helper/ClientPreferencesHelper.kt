/*
 * Saves one key/value client preference through the repository singleton as a fire-and-forget
 * network call. The request wraps the pair in a preference key object, the call is enqueued
 * asynchronously, and both callbacks ignore the result.
 */
package com.garvatix.ifx.activity.helper

import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO
import com.garvatix.ifx.activity.knockout.data.ClientPreferencesRepositoryImpl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ClientPreferencesHelper {

    /**
     * Returns as soon as the call is enqueued, so the caller never learns whether the save
     * succeeded or failed.
     */
    fun saveSignalTCPreferences(key: String, value: String)  {
        ClientPreferencesRepositoryImpl.instance.savePreference(SaveClientPreferenceRequestDTO().apply {
            clientPreference = ClientPreferenceKeyDTO().apply {
                this.key = key 
                this.value = value
            }
        }).enqueue(object : Callback<Unit> {
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // no-op
            }

            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // no-op
            }

        })
    }
}
