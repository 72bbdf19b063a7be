/*
 * Base for repositories. setupRepo builds the ApiFactory from the base URL (with a slash
 * appended), session and user id. performRequest runs a suspend call and reports loading, success
 * or error through optional callbacks and LiveData.
 */
package com.garvatix.base

import androidx.lifecycle.MutableLiveData
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.remote.ApiFactory

open class BaseRepository {
    var apiFactory: ApiFactory? = null

    protected suspend fun <T> performRequest(
        request: suspend () -> T,
        responseLiveData: MutableLiveData<Resource<T>>? = null,
        success: ((T) -> Unit)? = null,
        error: (() -> Unit)? = null
    ) {
        if (null != responseLiveData) {
            responseLiveData.postValue(Resource.loading())
        }
        try {
            val resp = request()
            // The success callback runs before the success Resource is posted. Any Throwable,
            // including one thrown by that callback, is posted as an error instead.
            success?.invoke(resp)
            if (null != responseLiveData) {
                responseLiveData.postValue(Resource.success(resp))
            }
        } catch (e: Throwable) {
            error?.invoke()
            if (null != responseLiveData) {
                responseLiveData.postValue(Resource.error(e))
            }
        }
    }

    open fun setupRepo(baseUrl: String,  session: String, userId: String) {
        apiFactory = ApiFactory("$baseUrl/", session, userId)
    }
}
