/*
 * Fetches trading signals, favorites, performance data, client preferences, market information and
 * translations through API interfaces, and publishes the results through LiveData, mostly wrapped
 * in Resource. The companion's shared instance must have setupRepo called before any request,
 * because that call builds the lateinit APIs from the inherited factory. Signal-list requests go
 * through performSignalRequest, which caches market information for the signals' markets before
 * posting success; most other calls delegate to the inherited performRequest. Favorite changes and
 * single-signal updates are reported on favoriteEventLiveData and streamer pushes on
 * streamerEventLiveData, and the clear methods reset both.
 */
package com.garvatix.signals.data

import androidx.lifecycle.MutableLiveData

import com.garvatix.Log
import com.garvatix.base.BaseRepository
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO
import com.garvatix.ifx.controller.Controller
import com.garvatix.signals.data.entity.FavoriteDTO
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.FavoriteEvent.FavoriteEventResponse
import com.garvatix.signals.data.entity.FavoriteEvent.FavoriteEventType
import com.garvatix.signals.data.entity.FavoriteSignalsDTO
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.data.entity.SignalsResponseDTO
import com.garvatix.signals.data.entity.client_account.ClientAndTradingAccountResponse
import com.garvatix.signals.data.remote.MarketApi
import com.garvatix.signals.data.remote.SignalApi
import com.garvatix.signals.data.remote.TestSignalApi
import com.garvatix.signals.data.remote.UserAccountApi
import com.garvatix.signals.data.requests.MarketInformationRequest
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.utils.SignalsMarketHelper
import com.garvatix.signals.utils.UserHelper
import com.garvatix.signals.utils.toUISignal

class SignalsRepositoryImpl : BaseRepository(), SignalRepository{
    companion object{
        /**
         * Declared as var, so callers share one instance unless it is reassigned.
         */
        var instance = SignalsRepositoryImpl()

    }

    /**
     * Assigned only in setupRepo when apiFactory is non-null; any request made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var marketApi: MarketApi
    private lateinit var signalApi: SignalApi
    private var testSignalApi: TestSignalApi? = null
    private lateinit var userAccountApi: UserAccountApi

    /**
     * Filled by requestPreferences. Unlike the other request methods, it is owned by the
     * repository rather than passed in by the caller.
     */
    var accountPreferencesLiveData: MutableLiveData<Resource<ClientAndTradingAccountResponse>> = MutableLiveData()
    /**
     * Carries one FavoriteEvent at a time for add, remove and update results.
     * clearFavoriteLiveData marks that event as CLEAR so observers can ignore it.
     */
    var favoriteEventLiveData  : MutableLiveData<FavoriteEvent> = MutableLiveData()
    var streamerEventLiveData  : MutableLiveData<List<SignalDTO>> = MutableLiveData()
    private fun allSignalDefaultTestUrl() : String = Controller.getInstance().allSignalUrl

    private fun favoriteSignalDefaultTestUrl() : String = Controller.getInstance().mySignalUrl

    private fun performanceSignalDefaultTestUrl() : String = Controller.getInstance().performanceSignalUrl

    /**
     * The base setup runs first so that apiFactory is ready before the three APIs are created from
     * it. If the factory is null, the APIs stay unset.
     */
    override fun setupRepo(baseUrl : String, session : String, userId: String) {
        super.setupRepo(baseUrl, session, userId)
        apiFactory?.let {
            signalApi = it.createSignalApi()
            marketApi = it.createMarketApi()
            userAccountApi = it.createUserAccountApi()
        }
    }

    /**
     * Replaces the LiveData objects instead of clearing their values, so observers of the old
     * instances see nothing further and must subscribe again. favoriteEventLiveData is kept.
     */
    fun clearRepo(){
        accountPreferencesLiveData = MutableLiveData()
        streamerEventLiveData  = MutableLiveData()
    }

    suspend fun requestAllSignals(liveData : MutableLiveData<Resource<SignalsResponseDTO>>){
        // isTest picks the test endpoint URL. The test branch also needs testSignalApi to be set,
        // or it posts nothing at all.
        if(isTest()){
            testSignalApi?.let {signalApi ->
                performSignalRequest(
                    { signalApi.getAllSignals(allSignalDefaultTestUrl()) }
                    ,liveData)
            }
        } else {
            performSignalRequest({
                signalApi.getAllSignals()
            }, liveData)
        }
    }

    private suspend fun performSignalRequest(
        request : suspend () -> SignalsResponseDTO,
        responseLiveData : MutableLiveData<Resource<SignalsResponseDTO>>){
        // Loading is posted before the call so observers can show progress while the request and
        // the market lookup run.
        responseLiveData.postValue(Resource.loading())
        try {
            val result = request.invoke()
            // Market information for markets not yet cached is fetched before success is posted,
            // so observers get signals whose markets are already cached. Any failure here,
            // including from the market call, is posted as an error instead of the result.
            requestSignalMarketInformation(result.signals, reloadCachedMarkets = false)
            responseLiveData.postValue(Resource.success(result))
        } catch (e: Throwable) {
            responseLiveData.postValue(Resource.error(e))
        }
    }

    suspend fun requestFavoriteSignals(liveData : MutableLiveData<Resource<FavoriteSignalsResponseDTO>>){
        if(isTest()){
            testSignalApi?.let {signalApi ->
                performRequest(
                    { signalApi.getFavorites(favoriteSignalDefaultTestUrl()) },
                    liveData
                )
            }

        } else {
            performRequest(
                { signalApi.getFavorites() },
                liveData)
        }
    }

    override suspend fun requestPreferences() {
        performRequest(
            { userAccountApi.getClientPreferences() },
            accountPreferencesLiveData
        )
    }

    override suspend fun requestPerformance(performanceLiveData: MutableLiveData<Resource<SignalPerformanceResponseDTO>>) {
        if(isTest()){
            testSignalApi?.let {signalApi ->
                performRequest(
                    { signalApi.getPerformance(performanceSignalDefaultTestUrl()) },
                    performanceLiveData
                )
            }

        } else {
            performRequest(
                { signalApi.getPerformance() },
                performanceLiveData)
        }
    }

    /**
     * The signal id is passed straight to the API, and the result goes to the caller's LiveData.
     */
    suspend fun requestPerformanceById(signalId : Int,detailPerformanceLiveData: MutableLiveData<Resource<SignalPerformanceResponseDTO>>) {
        performRequest(
            { signalApi.getPerformanceBySignalId(signalId) },
            detailPerformanceLiveData
        )
    }


    suspend fun requestMarketsInfo(marketInformationRequest: MarketInformationRequest, liveData: MutableLiveData<Resource<ListMarketInformationResponseDTO>>) {
        performRequest(
            { marketApi.getMarketInformation(marketInformationRequest) },
            liveData
        )
        // Caches whatever data liveData.value holds once performRequest returns. If it holds no
        // data, nothing is cached.
        liveData.value?.data?.let { SignalsMarketHelper.cacheSignalMarkets(it) }
    }

    suspend fun removeFromFavourites(signal: UISignal){
        // A signal with no favouriteId sends no request and posts no event.
        signal.favouriteId?.let {favoriteId ->
            performRequest(
                {
                    // The LiveData argument is null, so the outcome reaches observers only through
                    // the REMOVE events posted by the two callbacks.
                    signalApi.removeFromFavourites(favoriteId)
                }, null,
                {
                    favoriteEventLiveData.postValue(FavoriteEvent(
                        FavoriteEventType.REMOVE,signal,FavoriteEventResponse.SUCCESS
                    ))
                },{
                    favoriteEventLiveData.postValue(FavoriteEvent(
                        FavoriteEventType.REMOVE,signal,FavoriteEventResponse.ERROR
                    ))
                }
            )
        }
    }


    suspend fun addToFavourites(signal: UISignal){
        // The request carries a single FavoriteDTO built from the signal's marketId and signalId.
        val addFavoriteRequest = createAddToFavoriteRequest(signal)
        performRequest(
            { signalApi.addToFavourites(addFavoriteRequest) }, null,
            {
                favoriteEventLiveData.postValue(FavoriteEvent(
                    FavoriteEventType.ADD,signal,FavoriteEventResponse.SUCCESS
                ))
            }, {
                favoriteEventLiveData.postValue(FavoriteEvent(
                    FavoriteEventType.ADD,signal,FavoriteEventResponse.ERROR
                ))
            })
    }


    suspend fun updateSignal(signal : UISignal){
        performRequest({
            val signals = listOf(signal.signalId)
            // A one-element list gives a plain id, so signalId 42 becomes "42".
            signalApi.getSignalByIds(signals.joinToString(",",transform = { it.toString() }))
        },null,
            {signalResponse ->
                val newSignal = signalResponse.signals?.firstOrNull()?.toUISignal(signal.marketId)
                // An UPDATE success is posted only when the response has at least one signal. That
                // signal is converted with the original signal's marketId. An empty response posts
                // nothing.
                newSignal?.let {updatedSignal ->
                    favoriteEventLiveData.postValue(FavoriteEvent(
                        FavoriteEventType.UPDATE,updatedSignal,FavoriteEventResponse.SUCCESS
                    ))
                }
            }, {
                favoriteEventLiveData.postValue(FavoriteEvent(
                    FavoriteEventType.UPDATE,signal,FavoriteEventResponse.ERROR
                ))
            })
    }

    /**
     * from and maxResults may be null and are passed to the API unchanged. The page is posted to
     * liveData with the same market caching as the full list.
     */
    suspend fun loadMoreSignals(
        from : Long?,
        maxResults : Int?,
        liveData : MutableLiveData<Resource<SignalsResponseDTO>>
    ){
        performSignalRequest({
            signalApi.getMoreSignals(from, maxResults)
        }, liveData)
    }


    suspend fun requestInterestingTranslations(request : ApiClientApplicationMessageTranslationRequestDTO,
                                               liveData : MutableLiveData<Resource<MessageTranslationsResponseDTO>>){
        performRequest({
            userAccountApi.getInterestingTranslations(request)
        },
            liveData)
    }

    private fun createAddToFavoriteRequest(signal: UISignal) : FavoriteSignalsDTO{
        val signals = listOf(FavoriteDTO(marketId = signal.marketId,
            signalId = signal.signalId))

        return FavoriteSignalsDTO(
            signals
        )
    }

    /**
     * By default every market is requested again. With reloadCachedMarkets false, only ids that
     * findUnchedMarkets returns are requested. API errors are not caught here and pass to the
     * caller.
     */
    suspend fun requestSignalMarketInformation(signals: List<SignalDTO>?, reloadCachedMarkets : Boolean = true){
        var marketIds = SignalsMarketHelper.generateUnicMarketIds(signals)

        // With no market ids, the market API is not called.
        if(marketIds.isNotEmpty()){
            if(!reloadCachedMarkets){
                marketIds = SignalsMarketHelper.findUnchedMarkets(marketIds)
            }
            val marketInfoRequest = UserHelper.createMarketInfoRequest(marketIds)
            val marketInfoResponse = marketApi.getMarketInformation(marketInfoRequest)
            SignalsMarketHelper.cacheSignalMarkets(marketInfoResponse)
        }
    }

    suspend fun onStreamerUpdate(streamerUpdates : IntArray){
        try {
            // The ids are joined with commas, so [3, 7] becomes "3,7".
            val ids = streamerUpdates.joinToString(",")
            val signalResponse = signalApi.getSignalByIds(ids)
            requestSignalMarketInformation(signalResponse.signals, reloadCachedMarkets = false)
            signalResponse.signals?.let {
                if (it.isNotEmpty()){
                    // Only a non-empty list is posted, so observers never get an empty update from
                    // a push. clearStreamerEventsLiveData is what posts an empty list.
                    streamerEventLiveData.postValue(it)
                }
            }
        } catch (t : Throwable){
            // Every failure, whether from the signal fetch or the market lookup, is only logged.
            // Observers receive no error.
            Log.d("onStreamerUpdate",t.message)
        }
    }


    suspend fun requestHistorySignals(signalsIds : IntArray,
                                      historySignalsLiveData : MutableLiveData<Resource<SignalsResponseDTO>>){
        performSignalRequest(
            {
            // The ids are joined the same way as in onStreamerUpdate, so [10, 12] is sent as
            // "10,12".
            val signalRequestIds = signalsIds.joinToString(",")
            signalApi.getSignalByIds(signalRequestIds)
        },historySignalsLiveData)
    }

    fun clearFavoriteLiveData() {
        // The current event object is changed in place and then posted again. When no event has
        // been set, nothing is posted.
        favoriteEventLiveData.value?.let {
            it.responseType = FavoriteEventResponse.CLEAR
            favoriteEventLiveData.postValue(it)
        }
    }

    fun clearStreamerEventsLiveData() {
        // The empty list is posted only if a value was already set, so a LiveData that was never
        // used stays unset.
        streamerEventLiveData.value?.let {
            streamerEventLiveData.postValue(emptyList())
        }
    }


    /**
     * Every request method uses this check to choose between the test and live endpoints. It
     * returns false, so those methods call signalApi.
     */
    private fun isTest() : Boolean{
        return false
    }
}
