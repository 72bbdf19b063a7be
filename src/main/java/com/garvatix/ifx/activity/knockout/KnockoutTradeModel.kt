/*
 * Holds the state and server calls behind a knockout trade ticket: the chosen trading account, the
 * knockout level, bid and offer prices, and a set of LiveData channels that the screen observes.
 * Most methods forward to the Controller singleton. The rest work out values locally: netting a
 * new trade against an existing NFA position, choosing the stop-loss direction, picking the bid or
 * offer side, and computing the premium. The lateinit tradingAccount is read by the NFA,
 * associated-order, open-position and market-info methods, so updateTradingAccount must run before
 * any of them. Assigning koLevel also pushes the value to its LiveData.
 */
package com.garvatix.ifx.activity.knockout

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ga.TrackingUtils
import com.garvatix.ifx.activity.knockout.data.TradeRepositoryImpl
import com.garvatix.ifx.activity.knockout.events.QuantityEvents
import com.garvatix.ifx.activity.knockout.events.SLEvents
import com.garvatix.ifx.activity.knockout.events.TradeKoEvent
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OpenPositionsListener
import com.garvatix.ifx.controller.listener.OrderResultListener
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.markets.MarketHelper
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.requests.MarketInformationRequest
import java.math.BigDecimal

/**
 * Each instance owns its own LiveData objects, so observers and writers must share the same model
 * instance to see each other's events.
 */
class KnockoutTradeModel {
    /**
     * Market-information requests go through this repository, and their results arrive on its
     * LiveData, which provideMarketsLiveData exposes, rather than as a return value.
     */
    private val tradeRepository = TradeRepositoryImpl.instance
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException;
     * updateTradingAccount is where this class assigns it.
     */
    lateinit var tradingAccount: ApiTradingAccountDTO
    /**
     * generateKoLevels compares koLevel with this by exact Double equality; when they match,
     * regenerating the levels keeps the current koLevel.
     */
    var userSetKOLevel = 0.00001
    var koLevel = 0.0
        set(value) {
            field = value
            // LiveData.setValue must be called on the main thread, so koLevel may only be assigned
            // there, including indirectly through generateKoLevels.
            provideKoLevelLiveData().value = value
        }
    /**
     * Replaced as a whole by each generateKoLevels call; it is empty when KnockoutUtil returns no
     * levels.
     */
    var koLevels = emptyList<Double>()
    /**
     * Read by setSLDirection to fill the stop-loss editor event; both stay 0.0 until something
     * assigns them.
     */
    var bidPrice: Double = 0.0
    var offerPrice: Double = 0.0

    /**
     * Every write in this class uses .value (setValue), so each of these channels must be written
     * from the main thread.
     */
    var orderRequestLiveData = MutableLiveData<TradeKoEvent<NewTradeOrderRequestDTO>>()
    var quantityErrorLiveData = MutableLiveData<QuantityEvents<String>>()
    var marginVisibleLiveData = MutableLiveData<Boolean>()
    var needSimulateLiveData = MutableLiveData<Boolean>()
    var slDirectionLiveData = MutableLiveData<SLEvents.SlEditorChange>()
    var slOrdersLiveData = MutableLiveData<TradeKoEvent<ApiIfDoneDTO>>()
    var slOrdersUpdateLiveData = MutableLiveData<SLEvents<ApiIfDoneDTO>>()
    var openCloseToggleTradeDirectionLiveData = MutableLiveData<Boolean>()
    var upDownToggleLiveData = MutableLiveData<Boolean>()
    var connectionLiveData = MutableLiveData<String>()
    var koLevelLiveData = MutableLiveData<Double>()

    /**
     * Each provide method returns the field itself, not a copy, so a value posted through the
     * returned object reaches every observer of the field.
     */
    fun provideQuantityErrorLiveData(): MutableLiveData<QuantityEvents<String>> {
        return quantityErrorLiveData
    }

    fun provideOrderRequestLiveData(): MutableLiveData<TradeKoEvent<NewTradeOrderRequestDTO>> {
        return orderRequestLiveData
    }

    fun provideMarginVisibilityLiveData(): MutableLiveData<Boolean> {
        return marginVisibleLiveData
    }

    fun provideNeedSimulateLiveData(): MutableLiveData<Boolean> {
        return needSimulateLiveData
    }

    fun provideSlDirectionLiveData(): MutableLiveData<SLEvents.SlEditorChange> {
        return slDirectionLiveData
    }

    fun provideSlOrdersLiveData(): MutableLiveData<TradeKoEvent<ApiIfDoneDTO>> {
        return slOrdersLiveData
    }

    fun provideslOrdersUpdateLiveData(): MutableLiveData<SLEvents<ApiIfDoneDTO>> {
        return slOrdersUpdateLiveData
    }

    fun provideOpenCloseToggleTradeDirectionLiveData(): MutableLiveData<Boolean> {
        return openCloseToggleTradeDirectionLiveData
    }

    fun provideUpDownToggleLiveData(): MutableLiveData<Boolean> {
        return upDownToggleLiveData
    }

    fun provideConnectionLiveData(): MutableLiveData<String> {
        return connectionLiveData
    }

    fun provideKoLevelLiveData(): MutableLiveData<Double> {
        return koLevelLiveData
    }

    fun getTradingAccount(marketSettingsTypeId: Int): ApiTradingAccountDTO {
        return Controller.getInstance().getTradingAccount(marketSettingsTypeId)
    }

    fun isMultipleAccount(): Boolean {
        return Controller.getInstance().isMultipleAccount()

    }

    fun findTradingAccountById(newAccountId: String): ApiTradingAccountDTO? {
        return Controller.getInstance().findTradingAccountById(newAccountId)
    }

    fun isAssociatedOrdersAllowed(): Boolean {
        return Controller.getInstance().isAssociatedOrdersAllowed
    }

    // Nets the requested quantity against an existing NFA position; -1 when nothing is left
    fun getOrderQuantity(marketId: Int, quantity: Double, direction: String): Double {
        // Example: a request to sell 3 against an NFA buy position of 5 gives dir -1 and |3 - 5| =
        // 2; buying 3 against the same position gives 8. Without associated orders, or with no NFA
        // position, the requested quantity is returned unchanged.
        var finalQuantity = quantity
        if (isAssociatedOrdersAllowed()) {
            val nfaPosition = getNfaPosition(
                marketId, tradingAccount.tradingAccountId.toString()
            )
            if (nfaPosition != null) {
                var dir = 1
                if (!direction.equals(nfaPosition.direction, ignoreCase = true)) {
                    dir = -1
                }
                finalQuantity = Math.abs(
                    quantity + dir * getNfaPositionQuantity(
                        marketId, tradingAccount.tradingAccountId.toString()
                    )
                )
                // A tolerance instead of an exact zero test absorbs floating-point residue, so an
                // exact offset such as selling 5 against a buy of 5 yields the -1 marker.
                if (finalQuantity <= 0.00001) {
                    finalQuantity = -1.0
                }
            }
        }
        return finalQuantity

    }

    fun getNfaPosition(marketId: Int, tradingAccountId: String): OpenPositionsAdapterAmalgamatedDTO? {
        return Controller.getInstance().getNfaPosition(marketId, tradingAccountId)
    }

    fun getNfaPositionQuantity(marketId: Int, tradingAccountId: String): Double {
        return Controller.getInstance().getNfaPositionQuantity(marketId, tradingAccountId)
    }

    fun getNfaPrice(
        marketInfo: ApiMarketInformationDTO, positionDirection: String, price: Double, qt: Double
    ): Double {
        // With no NFA position, the new trade's own price is the result.
        val currentPosition = Controller.getInstance()
            .getNfaPosition(marketInfo.marketId, tradingAccount.tradingAccountId.toString())
                ?: return price

        // Sets the position's decimal places from the market before its price is used.
        currentPosition.priceDecimalPlaces = marketInfo.priceDecimalPlaces.toInt()

        val newPrice: Double = BigDecimal(currentPosition.price).toDouble()

        // Same direction: weighted average of the existing position and the new trade
        if (currentPosition.direction == positionDirection) {
            // Example: an existing 2 at 100 plus a new 3 at 110 gives (200 + 330) / 5 = 106. This
            // branch compares the directions with ==, so the case must match, unlike the other
            // direction checks here.
            return (newPrice * currentPosition.quantity + price * qt) / (currentPosition.quantity + qt)
        } else if (currentPosition.quantity > qt) {
            // An opposite trade smaller than the position leaves part of the position open, so the
            // position's price stands. An opposite trade of equal or larger size falls through to
            // the new price.
            return newPrice
        }

        return price
    }

    fun getNFADirection(marketId: Int, currentDirection: String, currentQt: Double): String {
        // Works out which side the combined position ends on. With no NFA position, the caller's
        // direction is kept.
        val currentPosition = Controller.getInstance()
            .getNfaPosition(marketId, tradingAccount.tradingAccountId.toString())
                ?: return currentDirection

        var newDirection = currentDirection
        if (TextUtils.isEmpty(currentDirection)
            || !currentDirection.equals(currentPosition.direction, ignoreCase = true)
        ) {
            // The position's direction wins only when it exceeds the new quantity by at least
            // 0.00001. Example: a buy position of 5 and a sell of 3 gives "buy", while a sell of 5
            // keeps "sell".
            if (!(currentPosition.quantity - currentQt < 0.00001)) {
                newDirection = currentPosition.direction
            }
        }
        return newDirection
    }

    fun getNfaIfDones(marketId: Int, tradingAccount: String): ApiIfDoneDTO? {
        return Controller.getInstance().getNfaIfDones(marketId, tradingAccount)
    }

    fun isOptionMarket(marketInfo: ApiMarketInformationDTO): Boolean {
        return Common.isOptionMarket(marketInfo)
    }

    fun getMarketQuantities(marketId: String): String? {
        return Controller.getInstance().getMarketQuantities(marketId)
    }

    fun isConnected(): Boolean {
        return Controller.getInstance().isConnected()
    }

    fun isExpandClosingOrders(): Boolean {
        return Controller.getInstance().isExpandClosingOrders()
    }

    fun requestKnockoutMinDistance(marketId: Int, listener: KnockoutMinDistanceListener) {
        // When offline, this posts the waiting-for-network state and returns without calling the
        // listener, so the caller gets no callback for this request.
        if (!Controller.getInstance().isConnected()) {
            connectionLiveData.value = "STATE_CONNECTION_WAITING_FOR_NETWORK"
            return
        }
        Controller.getInstance().requestKnockoutMinDistance(marketId, listener)
    }

    fun simulateTrade(
        orderRequest: NewTradeOrderRequestDTO,
        listener: SimulateTradeResultListener
    ) {
        Controller.getInstance().requestSimulateTrade(orderRequest, listener)
    }

    fun requestMargin(quantity: Double, marketInfo: ApiMarketInformationDTO, direction: String) {
        // Both flags are cleared first, so a quantity outside the thresholds leaves the margin
        // hidden and no simulation requested. Nothing in this method sets marginVisibleLiveData to
        // true.
        marginVisibleLiveData.value = false
        needSimulateLiveData.value = false

        // The quantity must lie inside the market's low threshold and its direction-dependent high
        // threshold, both ends inclusive.
        if (quantity < Common.getQuantityLowThreshold(marketInfo) || quantity > Common.getQuantityHighThreshold(
                direction, marketInfo
            )
        ) return
        needSimulateLiveData.value = true
    }

    fun setSLDirection(slDirection: String) {
        // "buy" is matched case-insensitively; the posted event carries the offer price for buy
        // and the bid price for any other value.
        val isPriceBuy = "buy".equals(slDirection, ignoreCase = true)
        val slOfferPrice = if (isPriceBuy) offerPrice else bidPrice
        val slBidPrice = if (isPriceBuy) offerPrice else bidPrice
        provideSlDirectionLiveData().value = SLEvents.SlEditorChange(slDirection, slOfferPrice, slBidPrice)
    }


    fun setSLDirectionForNFA(
        isSellDirection: Boolean, marketInfo: ApiMarketInformationDTO, quantity: Double
    ) {
        val direction = if (isSellDirection) "sell" else "buy"
        val nfaDirection = getNFADirection(marketInfo.marketId, direction, quantity)
        // The stop-loss side is the opposite of the effective NFA direction: an effective "buy"
        // gives getSLDirection(false), which is "sell", and an effective "sell" gives "buy".
        setSLDirection(getSLDirection(!"buy".equals(nfaDirection, ignoreCase = true)))
    }

    fun updateAssociatedOrdersInfo(marketId: Int) {
        val nfaIfDones = getNfaIfDones(marketId, tradingAccount.tradingAccountId.toString())
        // When there are no NFA if-done orders, the stop-loss LiveData is left untouched and keeps
        // its previous event.
        nfaIfDones?.let {
            provideSlOrdersLiveData().value = TradeKoEvent.updateSlOrders(it)
        }
    }

    fun updateTradingAccount(
        newAccountId: String,
        marketInfo: ApiMarketInformationDTO,
        isSellDirection: Boolean,
        quantity: Double
    ) {
        // This resets to the default account for the market's settings type first; newAccountId
        // overrides it only when multiple accounts exist and the id is found.
        tradingAccount = getTradingAccount(marketInfo.marketSettingsTypeId)
        if (isMultipleAccount()) {
            val newTradingAccount = findTradingAccountById(newAccountId)
            if (newTradingAccount != null) {
                tradingAccount = newTradingAccount
            }
        }

        // The account has to be settled before these calls, because both read tradingAccount to
        // look up the NFA data.
        if (isAssociatedOrdersAllowed()) {
            updateAssociatedOrdersInfo(marketInfo.marketId)
            setSLDirectionForNFA(isSellDirection, marketInfo, quantity)
        }
    }

    fun toggleDirection(
        isSellDirection: Boolean, marketInfo: ApiMarketInformationDTO, quantity: Double
    ) {
        // With associated orders, the stop-loss side follows the netted NFA direction. Otherwise
        // knockout markets always use "sell", and other markets take the opposite of the trade
        // side.
        if (isAssociatedOrdersAllowed()) {
            setSLDirectionForNFA(isSellDirection, marketInfo, quantity)
        } else {
            if (marketInfo.isKnockout) {
                setSLDirection("sell")
            } else {
                setSLDirection(getSLDirection(isSellDirection))
            }
        }

        provideOpenCloseToggleTradeDirectionLiveData().value = isSellDirection
        // Each toggle re-checks the quantity limits for the new side, because the high threshold
        // depends on the direction.
        requestMargin(quantity, marketInfo, if (isSellDirection) "sell" else "buy")
    }

    fun requestOpenPositions(updateNfaPositionsListener: OpenPositionsListener) {
        Controller.getInstance().requestOpenPositions(
            tradingAccount.tradingAccountId.toString(), updateNfaPositionsListener
        )
    }

    fun getAssociatedOrders(marketId: Int): ApiIfDoneDTO? {
        return Controller.getInstance().getNfaIfDones(
            marketId, tradingAccount.tradingAccountId.toString()
        )
    }

    fun nfaAllowsToDeleteOrder(
        marketId: Int, isSellDirection: Boolean, quantity: Double
    ): Boolean {
        // True when there is no position, when the trade is on the position's side, or when the
        // position covers the trade within 0.00001. Example: a buy position of 2 against a sell of
        // 3 gives 2 - 3 = -1, so false.
        val position = getNfaPosition(marketId, tradingAccount.tradingAccountId.toString()) ?: return true
        return (if (isSellDirection) "sell" else "buy").equals(position.direction, ignoreCase = true) || position.quantity - quantity >= -0.00001
    }

    fun requestDeleteOrder(orderid: Int, tradingAccountId: String, isDma: Boolean, deleteNfaOrderListener: OrderResultListener) {
        Controller.getInstance().requestDeleteOrder(orderid, tradingAccountId, isDma, deleteNfaOrderListener)
    }

    fun requestNewTradeOrder(
        orderRequestDTO: NewTradeOrderRequestDTO, isDma: Boolean, listener: OrderResultListener
    ) {
        Controller.getInstance().requestNewTradeOrder(orderRequestDTO, isDma, listener)
    }

    fun startPerformanceMeasuring(type: AppMetric.Type) {
        Controller.getInstance().startPerformanceMeasuring(type)
    }

    fun stopPerformanceMeasuring(type: AppMetric.Type) {
        Controller.getInstance().stopPerformanceMeasuring(type)
    }

    fun putMarketQuantity(marketId: String, quantity: String) {
        Controller.getInstance().putMarketQuantity(marketId, quantity)
    }

    fun getPrice(
        direction: String, streamingPriceBean: StreamingPriceDTO, marketInfo: ApiMarketInformationDTO
    ): Double {
        // On knockout markets the trade direction is ignored: up markets take the offer and others
        // take the bid. On other markets a sell takes the bid and a buy takes the offer.
        return if (marketInfo.isKnockout) {
            if (KnockoutUtil.isUpMarket(marketInfo)) streamingPriceBean.offer
            else streamingPriceBean.bid
        } else {
            if ("sell".equals(direction, ignoreCase = true)) streamingPriceBean.bid else streamingPriceBean.offer
        }
    }

    fun getEstimatedPrice(
        direction: String, streamingPriceBean: StreamingPriceDTO, marketInfo: ApiMarketInformationDTO
    ): Double {
        // Follows the same side-selection rules as getPrice.
        return if (marketInfo.isKnockout) {
            if (KnockoutUtil.isUpMarket(marketInfo)) streamingPriceBean.offer
            else streamingPriceBean.bid
        } else {
            if ("sell".equals(direction, ignoreCase = true)) streamingPriceBean.bid else streamingPriceBean.offer
        }
    }

    fun trackUtilsSendTradeEvent(
        marketInfo: ApiMarketInformationDTO,
        orderRequestDTO: NewTradeOrderRequestDTO,
        response: ApiTradeOrderResponseDTO
    ) {
        TrackingUtils.sendTradeEvent(marketInfo, orderRequestDTO, Controller.getInstance().legalPartyUniqueReference, response)
    }

    fun isQuantityLotLabelEnable(currentMarketInfo: ApiMarketInformationDTO): Boolean {
        return Common.isQuantityLotLabelEnable(currentMarketInfo)
    }

    fun generateKoLevels(
        price: Double,
        info: ApiMarketInformationDTO,
        koMinDistance: KnockoutMinDistanceResponseDTO?
    ) {
        koLevels = KnockoutUtil.generateKOLevels(price, info, koMinDistance)
        // The level resets to the first generated level, or to 0.0 when none are produced, unless
        // the current level equals userSetKOLevel; the assignment also goes through koLevel's
        // LiveData setter.
        if (koLevel != userSetKOLevel) {
            koLevel = koLevels.firstOrNull() ?: 0.0
        }
    }

    fun getQuantityLowThresholdAsString(marketInfo: ApiMarketInformationDTO): String {
        return Common.getQuantityLowThresholdAsString(marketInfo)
    }

    fun getQuantityHighThresholdAsString(direction: String, marketInfo: ApiMarketInformationDTO): String {
        return Common.getQuantityHighThresholdAsString(direction, marketInfo)
    }

    fun getPremiumRequired(price: Double, quantity: Double, marketInfo: ApiMarketInformationDTO): Double {
        // Uses the current koLevel field. Example: if calculateKnockoutPrice returns 0.5 and the
        // quantity is 2, JPY non-index markets give 0.5 * 2 * 100 = 100, and other markets give
        // 0.5 * 2 = 1.0.
        var multiplierQt = quantity
        val knockoutPrice: Double
        if (KnockoutUtil.isJPYNotIndex(marketInfo)) {
            multiplierQt = 100.0
            knockoutPrice = KnockoutUtil.calculateKnockoutPrice(price, koLevel, marketInfo) * quantity
        } else {
            knockoutPrice = KnockoutUtil.calculateKnockoutPrice(price, koLevel, marketInfo)
        }
        return knockoutPrice * multiplierQt
    }

    fun createStringWithCurrency(
        premium: Double, marketInfo: ApiMarketInformationDTO, direction: String
    ): String {
        // The premium is always shown in the market currency first.
        var formatMoneyWithCurrencyCode = Common.formatMoneyWithCurrencyCode(
            Common.getCurrency(marketInfo.marketCurrencyId), premium
        )

        // When the market currency differs from the client account currency, the premium is
        // converted with the trade direction, and the result is appended after a slash, giving
        // "<market amount>/<client amount>".
        if (marketInfo.marketCurrencyId != Common.getCurrencyId(Controller.getInstance().clientAccountCurrency)) {
            val marketCurrencyId = marketInfo.marketCurrencyId
            val clientCurrencyId = Common.getCurrencyId(Controller.getInstance().clientAccountCurrency)
            val conversionRateDTO = Controller.getInstance().getConversionRateInfo(marketCurrencyId, clientCurrencyId)
            val converted =
                Common.convertFX(conversionRateDTO, premium, direction, marketCurrencyId, clientCurrencyId)
            val convertedByLot =
                Common.formatMoneyWithCurrencyCode(Common.getCurrency(clientCurrencyId), converted)
            formatMoneyWithCurrencyCode = "$formatMoneyWithCurrencyCode/$convertedByLot"
        }

        return formatMoneyWithCurrencyCode
    }

    /**
     * Nothing is returned; the result is delivered through provideMarketsLiveData. tradingAccount
     * must already be set.
     */
    suspend fun requestMarketInformation(markets: IntArray) {
        tradeRepository.requestMarketsInfo(
            MarketInformationRequest(markets, tradingAccount.tradingAccountId.toString())
        )
    }

    fun provideMarketsLiveData(): LiveData<Resource<ListMarketInformationResponseDTO>> {
        return tradeRepository.marketInformationLiveData
    }

    fun getCachedMarketInfo(marketId: Int): ApiMarketInformationDTO? {
        return MarketHelper.getCachedMarketInfo(marketId)
    }

    fun getSLDirection(isSellDirection: Boolean): String {
        // The stop-loss side is always the opposite of the trade side: a sell trade gives "buy"
        // and a buy trade gives "sell".
        return if (isSellDirection) "buy" else "sell"
    }
}
