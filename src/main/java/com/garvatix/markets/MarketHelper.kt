package com.garvatix.markets

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.garvatix.ciapi.core.dto.ApiKnockoutDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ext.getColorFromAttr
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.knockout.data.TradeRepositoryImpl
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.MarketInformationCache
import com.garvatix.ifx.controller.listener.MarketInformationListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.signals.utils.UserHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stateless helpers for reading and filling the shared market information cache and for building
 * market names as HTML, with knockout direction and level shown.
 */
object MarketHelper {

    private const val WHITE_SPACE = " "

    /**
     * Caches the market information
     * @param marketsList List of markets info to add to the cache
     */
    fun cacheMarkets(marketsList: ListMarketInformationResponseDTO) {
        Controller.getInstance().cachedMarketInformation.putMarketInformation(marketsList.marketInformation, UserHelper.getAccountTradingId())
    }

    /**
     * Retrieves the market info for a market id.
     * @param marketId needed market id
     * @return market information or <code>null</code> if not found in cache
     */
    fun getCachedMarketInfo(marketId: Int): ApiMarketInformationDTO? = getCachedMarketsInfo()[marketId, UserHelper.getMarketInfoAccountId()]

    /**
     * Check caching status for a markets list.
     * @return list of not-cached markets
     */
    fun getUncachedMarketsIds(markets: IntArray): IntArray = Controller.getInstance().cachedMarketInformation.extractUncachedIds(markets, UserHelper.getAccountTradingId())

    /**
     * Retrieves the cached markets info
     * @return cached markets info
     */
    fun getCachedMarketsInfo(): MarketInformationCache = Controller.getInstance().cachedMarketInformation

    /**
     * Finds trades that are actually knockouts.
     * @return array containing the distinct marketIDs of knockout trades
     */
    fun extractKnockoutMarketsIds(items: Array<ApiTradeHistoryDTO>) = items.filter { (it.knockOutLevel != null && it.knockOutLevel >= 0) }.map { it.marketId }.toMutableSet().toIntArray()

    /**
     * Finds stop limit and moving stop orders that are actually knockouts.
     * @return array containing the distinct marketIDs of knockout orders
     */
    fun extractKnockoutMarketsIds(items: Array<ApiStopLimitOrderHistoryDTO>) = items.filter { (it.knockOutLevel != null && it.knockOutLevel >= 0) }.map { it.marketId }.toMutableSet().toIntArray()

    /**
     * Creates html representation of the market name ready for usage in a text view.
     */
    fun createSpannedMarketName(info: ApiMarketInformationDTO, context: Context?, knockoutLevel: Double? = null) = fromHtml(generateHtmlMarketName(info, context, knockoutLevel))

    /**
     * Creates the String in html representation for the market name (with colors for knockout direction and the knockout level, when provided)
     */
    fun generateHtmlMarketName(info: ApiMarketInformationDTO, context: Context?, knockoutLevel: Double? = null): String = with(info) {
        val pureName = name
        if (isKnockout) {
            // Minimum and maximum decimal places are the same, so the level always shows the
            // market's exact precision.
            val format = if (knockoutLevel != null) {
                val decimalPlaces = KnockoutUtil.extractKnockoutLevelDecimalPlaces(this)
                Common.format(knockoutLevel, decimalPlaces, decimalPlaces)
            } else null
            // Any direction other than UP is coloured as DOWN.
            generateHtmlKnockoutMarketName(pureName, context, knockout.direction == ApiKnockoutDTO.Direction.UP, format)
        }
        else pureName
    }

    fun fromHtml(html: String?): Spanned {
        // The single-argument overload is the only one before API 24. FROM_HTML_MODE_LEGACY
        // matches its behaviour on newer versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
    }

    /**
     * Create a market name according to knockout-specific rules.
     * @param isUp true if knockout direction is UP, false otherwise (i.e. the DOWN direction).
     */
    private fun generateHtmlKnockoutMarketName(marketName: String?, context: Context?, isUp: Boolean, knockoutLevel: String? = null): String {
        // With a null name the result is just the level, and with both null it is an empty string.
        val nameBuilder = StringBuilder()
        marketName?.run {
            // The direction is padded with spaces, and so is the name below, so only a whole word
            // matches. It still matches when the word starts or ends the name. Only the first
            // match is coloured.
            val oldDirection = if (isUp) " UP " else " DOWN "
            // The direction keeps its padding inside the font tag, and the outer trim removes only
            // the padding added around the name.
            val colorDirection = "<font color='${getKnockoutHtmlDirectionColor(isUp, context)}'>$oldDirection</font>"
            " $this ".replaceFirst(oldDirection, colorDirection).trim() // whitespaces before and after the direction
        }?.let {
            nameBuilder.append(it)
        }
        knockoutLevel?.let {
            nameBuilder.append(" ", it)
        }
        // This trim drops the leading space added before the level when there is no name.
        return nameBuilder.toString().trim()
    }

    /**
     * Without a context, the application context resolves the theme colour attribute.
     */
    private fun getKnockoutHtmlDirectionColor(isUp: Boolean, context: Context?) = (context ?: Controller.getInstance().application).getColorFromAttr(if (isUp) R.attr.colorChangeUp else R.attr.colorChangeDown).run {
        // This masks off the alpha byte so HTML gets a six-digit colour. For example, 0xFF112233
        // gives "#112233".
        String.format("#%06X", 0xffffff and this)
    }

    /**
     * This mutates the given info in place (only priceTolerance) and caches the fresh copy.
     * Failures and unsuccessful responses leave both unchanged.
     */
    fun updateMarketInfo(info: ApiMarketInformationDTO) = UserHelper.createMarketInfoRequest(info.marketId).run {
        TradeRepositoryImpl.instance.requestMarketInfo(this).enqueue(object : Callback<ListMarketInformationResponseDTO> {
            override fun onFailure(call: Call<ListMarketInformationResponseDTO>, t: Throwable) {}
            override fun onResponse(call: Call<ListMarketInformationResponseDTO>, response: Response<ListMarketInformationResponseDTO>) {
                if (response.isSuccessful) {
                    // Other markets in the response are ignored, and only the first entry with
                    // this id is used.
                    val marketInfo = response.body()?.marketInformation?.find { info.marketId == it.marketId }
                    if (marketInfo != null) {
                        info.priceTolerance = marketInfo.priceTolerance
                        Controller.getInstance().cachedMarketInformation.putMarketInformation(marketInfo, UserHelper.getAccountTradingId())
                    }
                }
            }
        })
    }

    /**
     * A transport failure reaches the listener, but an unsuccessful response or an empty body
     * notifies nobody.
     */
    fun requestCloseAllMarketsInfo(ids: IntArray, listener: MarketInformationListener?) {
        UserHelper.createMarketInfoRequest(ids).run {
            TradeRepositoryImpl.instance.requestMarketInfo(this).enqueue(object : Callback<ListMarketInformationResponseDTO> {
                override fun onFailure(call: Call<ListMarketInformationResponseDTO>, t: Throwable) {
                    listener?.onError(t)
                }
                override fun onResponse(call: Call<ListMarketInformationResponseDTO>, response: Response<ListMarketInformationResponseDTO>) {
                    if (response.isSuccessful) {
                        response.body()?.marketInformation?.let {
                            // The listener is notified before the cache is updated.
                            listener?.updateMarketInformation(it)
                            Controller.getInstance().cachedMarketInformation.putMarketInformation(it, UserHelper.getAccountTradingId())
                        }
                    }
                }
            })
        }

    }

    fun requestMarketInfo(marketId: Int, listener: MarketInformationListener?) {
        UserHelper.createMarketInfoRequest(marketId).run {
            TradeRepositoryImpl.instance.requestMarketInfo(this).enqueue(object : Callback<ListMarketInformationResponseDTO> {
                // Failures are dropped, so the listener is never called when the request fails.
                override fun onFailure(call: Call<ListMarketInformationResponseDTO>, t: Throwable) {}
                override fun onResponse(call: Call<ListMarketInformationResponseDTO>, response: Response<ListMarketInformationResponseDTO>) {
                    if (response.isSuccessful) {
                        response.body()?.marketInformation?.find { marketId == it.marketId }?.let {
                            // Caching before notifying lets the listener read the new entry from
                            // the cache.
                            Controller.getInstance().cachedMarketInformation.putMarketInformation(it, UserHelper.getAccountTradingId())
                            listener?.updateMarketInformation(arrayOf(it))
                        }
                    }
                }
            })
        }
    }

    fun isMarketApiSetup() = TradeRepositoryImpl.instance.marketApiIsInitialized()
}
