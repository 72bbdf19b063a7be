package com.garvatix.ciapi.retrofit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Retrofit Callback set up with lambdas: onResponse gets every HTTP answer (successful or not),
 * onFailure the error of a call that got no answer. An unset lambda ignores its event.
 */
class CallBackKt<T> : Callback<T> {
    var onResponse: ((Response<T>) -> Unit)? = null
    var onFailure: ((Throwable) -> Unit)? = null

    override fun onResponse(call: Call<T>, response: Response<T>) {
        onResponse?.invoke(response)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure?.invoke(t)
    }
}
