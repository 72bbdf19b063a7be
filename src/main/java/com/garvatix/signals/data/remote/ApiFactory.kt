package com.garvatix.signals.data.remote

import android.os.Handler
import android.os.Looper
import com.garvatix.ciapi.jsonclient.CalendarTypeAdapter
import com.garvatix.ciapi.jsonclient.DateTypeAdapter
import com.garvatix.ciapi.jsonclient.DateTypeSerializationAdapter
import com.garvatix.ciapi.retrofit.ServiceApi
import com.garvatix.ifx.activity.chasing_returns.data.ChasingReturnsApi
import com.garvatix.ifx.activity.knockout.data.SimulateApi
import com.garvatix.ifx.activity.knockout.data.TradeApi
import com.garvatix.ifx.util.AppCenterApi
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Calendar
import java.util.Date

/**
 * Builds the Retrofit APIs for one base URL. Every call carries the trading session and user name
 * the way the JSON API sends them: as Session/UserName headers and session/UserName query
 * parameters. Empty values (e.g. App Center, which needs no session) are not sent.
 */
class ApiFactory(
    baseUrl: String,
    private val session: String,
    private val userName: String
) {

    val baseHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val url = request.url.newBuilder()
            val builder = request.newBuilder()
            if (session.isNotEmpty()) {
                url.addQueryParameter("session", session)
                builder.header("Session", session)
            }
            if (userName.isNotEmpty()) {
                url.addQueryParameter("UserName", userName)
                builder.header("UserName", userName)
            }
            chain.proceed(builder.url(url.build()).build())
        }
        .build()

    /**
     * Dates travel in the WCF form "/Date(ms)/", as in the JSON API. Callbacks run on the main
     * thread, as Retrofit does on a device.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(baseHttpClient)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder()
                    .registerTypeAdapter(Calendar::class.java, CalendarTypeAdapter())
                    .registerTypeAdapter(Date::class.java, DateTypeAdapter())
                    .registerTypeAdapter(Date::class.java, DateTypeSerializationAdapter())
                    .create()
            )
        )
        .build()

    fun createServiceApi(): ServiceApi = retrofit.create(ServiceApi::class.java)

    fun createSignalApi(): SignalApi = retrofit.create(SignalApi::class.java)

    fun createMarketApi(): MarketApi = retrofit.create(MarketApi::class.java)

    fun createUserAccountApi(): UserAccountApi = retrofit.create(UserAccountApi::class.java)

    fun createChasingReturnsApi(): ChasingReturnsApi = retrofit.create(ChasingReturnsApi::class.java)

    fun createTradeApi(): TradeApi = retrofit.create(TradeApi::class.java)

    fun createSimulateApi(): SimulateApi = retrofit.create(SimulateApi::class.java)

    fun createAppCentersApi(): AppCenterApi = retrofit.create(AppCenterApi::class.java)
}
