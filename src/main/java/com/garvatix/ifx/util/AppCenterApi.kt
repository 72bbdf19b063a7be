/*
 * Retrofit declaration of a single JSON POST that sends an error report body, passing the app
 * secret and install id as request headers.
 */
package com.garvatix.ifx.util

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface AppCenterApi {
    @Headers("Content-Type: application/json")
    @POST("logs?Api-Version=1.0.0")
    fun sendErrorReport(@Header("app-secret") appSecret: String,
                        @Header("install-id") installId: String,
                        @Body errorBody: AppCenterErrorBody): Call<Unit>
}
