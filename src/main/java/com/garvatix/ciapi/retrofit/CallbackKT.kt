/*
 * Enqueues a Retrofit call with a CallBackKt configured by a receiver lambda.
 */
package com.garvatix.ciapi.retrofit

import retrofit2.Call

fun <T> Call<T>.enqueue(callback: CallBackKt<T>.() -> Unit) = enqueue(CallBackKt<T>().apply(callback))
