/*
 * Holds a single shared repository that wraps the chasing-returns API calls. setupRepo must run
 * first, because the API is lateinit and is created only when the base class supplies an
 * apiFactory. Each request hands its call and a target LiveData to the base class's
 * performRequest, and callers read results through the provide methods.
 */
package com.garvatix.ifx.activity.chasing_returns.data

import androidx.lifecycle.MutableLiveData
import com.garvatix.base.BaseRepository
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountIdResponseDTO
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountTokenResponseDTO
import com.garvatix.signals.data.entity.Resource

class ChasingReturnsRepositoryImpl: BaseRepository(), ChasingReturnsRepository {

    companion object {
        private val instance =
            ChasingReturnsRepositoryImpl()

        fun getInstance(): ChasingReturnsRepositoryImpl = instance
    }

    private lateinit var chasingReturnsApi: ChasingReturnsApi

    /**
     * With a null apiFactory, chasingReturnsApi is never set and later requests throw
     * UninitializedPropertyAccessException.
     */
    override fun setupRepo(baseUrl: String, session: String, userId: String) {
        super.setupRepo(baseUrl, session, userId)
        apiFactory?.let { apiFactory ->
            clear()
            this.chasingReturnsApi = apiFactory.createChasingReturnsApi()
        }
    }

    private var chasingReturnsIdLiveData = MutableLiveData<Resource<ClientAccountIdResponseDTO>>()
    private var chasingReturnsTokenLiveData = MutableLiveData<Resource<ClientAccountTokenResponseDTO>>()

    override suspend fun getChasingReturnsId(id: Int) = performRequest(
        { chasingReturnsApi.getChasingReturnsId(id) },
        chasingReturnsIdLiveData
    )

    override suspend fun getChasingReturnsToken(id: Int, sessionToken: String) = performRequest(
        { chasingReturnsApi.getChasingReturnsToken(id, sessionToken) },
        chasingReturnsTokenLiveData
    )

    fun provideChasingReturnsId() = chasingReturnsIdLiveData

    fun provideChasingReturnsToken() = chasingReturnsTokenLiveData

    /**
     * New LiveData objects replace the old ones rather than resetting their values. Observers of
     * the old objects see no further results, so callers must call the provide methods again.
     */
    fun clear() {
        chasingReturnsIdLiveData = MutableLiveData()
        chasingReturnsTokenLiveData = MutableLiveData()
    }
}
