/*
 * Wraps Retrofit calls to a trading service and routes their results into the shared Controller,
 * its caches and the listeners held by its switcher. setup must run first: it takes the Controller
 * instance, builds an ApiFactory from the normalized base URL and the controller's session id and
 * user name, and creates the ServiceApi that most requests use. Each request hands its call to an
 * enqueue block with onResponse and onFailure handlers; non-successful responses are wrapped in
 * RetrofitException and failures are passed on as they come. isConnected is set by
 * updateCurrentConnectionState and setConnectionState, and only simulateTradeRequest checks it.
 */
package com.garvatix.ciapi.retrofit

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.bean.PriceBarsInterval
import com.garvatix.ifx.controller.CommonController
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.DirectPostResultListener
import com.garvatix.ifx.controller.listener.HistoricalPricesListener
import com.garvatix.ifx.controller.listener.MarketsListListener
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener
import com.garvatix.ifx.controller.listener.TagsListListener
import com.garvatix.signals.data.remote.ApiFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.MalformedURLException
import java.net.URLEncoder

@SuppressLint("StaticFieldLeak")
object RetrofitManager {

    /**
     * These three are null until setup assigns them; the accessors below throw
     * IllegalStateException with their message while they are null.
     */
    private var _controller: Controller? = null
    private var _apiFactory: ApiFactory? = null
    private var _serviceApi: ServiceApi? = null
    val controller get() = checkNotNull(_controller) { "controller isn't initialized" }
    private val apiFactory get() = checkNotNull(_apiFactory) { "apiFactory isn't initialized" }
    private val serviceApi get() = checkNotNull(_serviceApi) { "serviceApi isn't initialized" }
    /**
     * Read through _controller on each access, so this throws both before setup and when the
     * controller has no switcher.
     */
    val switcher
        get() = checkNotNull(_controller?.switcher) {
            "switcher isn't initialized"
        }
    var isConnected = false
        private set

    /**
     * Calling this again replaces the controller, factory and service. The controller is assigned
     * first because the session id and user name are read from it.
     */
    fun setup(baseUrl: String) {
        _controller = Controller.getInstance()
        // Retrofit needs a base URL ending in a slash, so "x" becomes "x/" and "x/" is left
        // unchanged.
        val apiUrl = prepareBaseUrl(baseUrl)
        val sessionId = controller.sessionId
        val userName = controller.userName
        _apiFactory = ApiFactory(apiUrl, sessionId, userName)
        _serviceApi = apiFactory.createServiceApi()
    }

    fun saveClientPreference(saveClientPreferenceRequest: SaveClientPreferenceRequestDTO) {
        serviceApi.saveClientPreference(saveClientPreferenceRequest).enqueue {
            onResponse = {
                if (it.isSuccessful) {
                    // On success the request's preference key and the response body go to the
                    // listener. When no listener is set, the result is dropped.
                    switcher.clientPreferenceListener?.updateClientPreference(
                        saveClientPreferenceRequest.clientPreference.key,
                        it.body()
                    )
                } else {
                    switcher.clientPreferenceListener?.onError(RetrofitException(it))
                }
            }
            onFailure = {
                switcher.clientPreferenceListener?.onError(it)
            }
        }
    }

    fun sendFeedback(type: String, message: String, listener: DirectPostResultListener?) {
        val feedbackProcessUrl = CommonController.feedbackProcessUrl
        // An invalid URL is reported to the listener straight away and no request is made.
        if (!URLUtil.isValidUrl(feedbackProcessUrl)) {
            listener?.onError(ApiException(MalformedURLException("The url is not valid.")))
            return
        }
        // A separate Retrofit instance is built on each call because the feedback URL comes from
        // CommonController rather than from the base URL.
        createFeedbackApi(feedbackProcessUrl)
            .sendFeedback(
                RequestMapper.mapFeedBackRequest(type, message, controller)
            ).enqueue {
                onResponse = {
                    if (it.isSuccessful) {
                        // The listener receives the response's string form, not its body.
                        listener?.RequestCompleted(it.toString())
                    } else {
                        listener?.onError(RetrofitException(it))
                    }
                }
                onFailure = {
                    listener?.onError(it)
                }
            }
    }

    fun submitClientMessagesResponse(
        messageId: Int,
        otherResponse: String?
    ) {
        serviceApi.sendMessageResponse(
            RequestMapper.mapClientMessagesRequest(messageId, otherResponse)
        ).enqueue {
            // isSuccessful is not checked here, so an error response reaches the listener as a
            // null body. A non-null body is tagged with messageId so the listener can match it to
            // the message.
            onResponse = {
                switcher
                    .clientMessageSubmitResultListener?.submitClientMessagesResponce(
                        it.body()?.also { dto -> dto.clientCommunicationId = messageId }
                    )
            }
            onFailure = {
                switcher.clientMessageSubmitResultListener?.onError(it)
            }
        }
    }

    fun simulateTradeRequest(
        requestDTO: NewTradeOrderRequestDTO,
        listener: SimulateTradeResultListener?
    ) {
        // While disconnected, the call returns without a request and without notifying any
        // listener.
        if (!isConnected) return
        serviceApi.simulateTrade(requestDTO).enqueue {
            onResponse = {
                if (it.isSuccessful) {
                    switcher.simulateTradeResultListeners?.forEach { mListener ->
                        // Only the requesting listener is notified, or every listener when none was given
                        if (listener == mListener || listener == null) {
                            // An exception from a listener's handler is caught and reported to
                            // that same listener, so the other listeners are still notified.
                            try {
                                mListener.simulateTradeResponse(it.body())
                            } catch (e: Exception) {
                                mListener.onError(e)
                            }
                        }
                    }
                } else {
                    // Errors and failures go only to the given listener. With a null listener they
                    // are lost.
                    listener?.onError(RetrofitException(it))
                }
            }
            onFailure = {
                listener?.onError(it)
            }
        }
    }

    fun sendPerformance(request: ApiStatisticsPerformanceRequestDTO) {
        // The empty block sets no handlers, so the outcome is ignored.
        serviceApi.sendPerformance(request).enqueue { }
    }

    fun getPriceBars(
        marketId: Int,
        interval: PriceBarsInterval,
        priceBars: String,
        priceType: String,
        listener: HistoricalPricesListener?
    ) {
        // Each path or query value is URL-encoded first; marketId 42 becomes "42".
        serviceApi.getPriceBars(
            marketId.toString().encode(),
            interval.priceIntervalString.encode(),
            interval.priceSpan.encode(),
            priceBars.encode(),
            priceType.encode()
        ).enqueue {
            onResponse = {
                if (it.isSuccessful) {
                    // The cache is filled before the controller is told of the new prices. A null
                    // body is ignored and the listener is not called.
                    it.body()?.let { dto ->
                        controller.historicalPriceCache.put(
                            marketId, interval, dto.priceBars,
                            dto.partialPriceBar, priceType, priceBars
                        )
                        controller.updateHistoricalPrices(
                            dto.priceBars, dto.partialPriceBar,
                            marketId, interval, priceType, listener
                        )
                    }
                } else {
                    listener?.onError(RetrofitException(it))
                }
            }
            onFailure = {
                listener?.onError(it)
            }
        }
    }

    fun tagLookup(listener: TagsListListener?) {
        serviceApi.tagLookup().enqueue {
            onResponse = {
                if (it.isSuccessful) {
                    it.body()?.let { dto ->
                        CommonController.tags = dto.tags
                        controller.updateSearchTagsScreen(null, CommonController.tags)
                    }
                } else {
                    listener?.onError(RetrofitException(it))
                }
            }
            onFailure = {
                listener?.onError(it)
            }
        }
    }

    private fun prepareBaseUrl(url: String): String =
        url.run { if (!endsWith("/")) "${url}/" else url }

    /**
     * The client comes from apiFactory, so setup must have run first. Callbacks are posted to the
     * main looper, so the listeners run on the UI thread.
     */
    private fun createFeedbackApi(url: String): FeedbackApi {
        return Retrofit.Builder()
            .client(apiFactory.baseHttpClient)
            .baseUrl(prepareBaseUrl(url))
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create(CommonController.createGson()))
            .build().create(FeedbackApi::class.java)
    }

    /**
     * The controller is told only about changes: false to true calls connectionEstablished, and
     * true to false sets the waiting-for-network state. The flag is updated afterwards in either
     * case.
     */
    fun updateCurrentConnectionState() {
        val isCurrentConnected = isNetworkAvailable()
        if (isConnected != isCurrentConnected) {
            if (isCurrentConnected) {
                controller.connectionEstablished()
            } else {
                controller.currConnectionState = CommonController.STATE_CONNECTION_WAITING_FOR_NETWORK
            }
        }
        isConnected = isCurrentConnected
    }

    /**
     * Returns false when the connectivity service is missing or there is no active network. A
     * network that is still connecting counts as available.
     */
    fun isNetworkAvailable(): Boolean {
        val connManager = controller.application
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connManager?.activeNetworkInfo?.isConnectedOrConnecting ?: false
    }

    /**
     * Uses the one-argument URLEncoder.encode, which applies the platform default charset. "a b"
     * becomes "a+b".
     */
    fun Any.encode(): String = URLEncoder.encode(this.toString())

    fun searchWithTags(
        query: String,
        tradingAccountId: String?,
        tagId: Int,
        maxResults: Int,
        cfdProductType: Boolean,
        spreadProductType: Boolean,
        includeOptions: Boolean,
        listener: MarketsListListener?
    ) {
        // Int.MIN_VALUE means no tag filter and is sent as null. A tradingAccountId that is not
        // numeric is also sent as null.
        val incTagId = if (Int.MIN_VALUE != tagId) tagId else null
        serviceApi.searchWithTags(
            query = query,
            maxResults = maxResults,
            useMobileShortName = false,
            tradingAccountId = tradingAccountId?.toIntOrNull(),
            tagId = incTagId,
            cfdProductType = cfdProductType,
            spreadProductType = spreadProductType,
            includeOptions = includeOptions
        ).enqueue {
            onResponse = {
                if (it.isSuccessful) {
                    it.body()?.let { dto ->
                        if (dto.marketInformation != null) {
                            // The cache is updated before the market list screen, the listener and
                            // the market information are updated.
                            controller.marketInformationCache.putMarketInformation(
                                dto.marketInformation, tradingAccountId
                            )
                            controller.updateMarketListScreen(
                                controller.convertToMarketDTOs(dto.marketInformation),
                                listener
                            )
                            controller.updateMarketInformation(dto.marketInformation)
                        }
                    }
                } else {
                    listener?.onError(RetrofitException(it))
                }
            }
            onFailure = {
                listener?.onError(it)
            }
        }
    }

    fun setConnectionState(state: Byte) {
        // Only the logged-in state counts as connected. Any other state clears the flag, even when
        // the network is up.
        isConnected = state == CommonController.STATE_CONNECTION_LOGGED_IN
    }
}
