/*
 * Forwards error reports to the API client that ApiFactory builds once per repository. The
 * companion object holds a shared instance.
 */
package com.garvatix.ifx.util

import com.garvatix.base.BaseRepository
import com.garvatix.signals.data.remote.ApiFactory
import retrofit2.Call

class AppCenterRepository : BaseRepository() {

    private var appCenterApi: AppCenterApi = ApiFactory("https://in.appcenter.ms", "", "")
            .createAppCentersApi()

    /**
     * Retrofit sends nothing until the caller executes or enqueues the returned Call.
     */
    fun sendErrorReport(appSecret: String, installId: String, errorBody: AppCenterErrorBody): Call<Unit> {
        return appCenterApi.sendErrorReport(appSecret, installId, errorBody)
    }

    companion object {
        var instance = AppCenterRepository()
    }
}
