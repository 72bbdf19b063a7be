/*
 * Declares a form-encoded feedback POST whose map entries become fields, sent to the base URL.
 */
package com.garvatix.ciapi.retrofit

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface FeedbackApi {

	@FormUrlEncoded
	@POST(".")
	fun sendFeedback(@FieldMap request: Map<String, String>): Call<ResponseBody>
}
