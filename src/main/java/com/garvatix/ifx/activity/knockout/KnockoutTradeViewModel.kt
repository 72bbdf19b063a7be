/*
 * Holds the state of a trade ticket for a knockout or ordinary market (direction, quantity,
 * stop/limit editor state) and builds a NewTradeOrderRequestDTO from it for simulation or
 * submission. Most work goes to a KnockoutTradeModel, which owns the LiveData streams, trading
 * account, knockout level and requests; this class passes it currentMarketInfo and the directions
 * derived here. currentMarketInfo switches between a main market and an optional paired market, so
 * setupMainMarketInfo must run before anything reads it, or the lateinit access throws. A usual
 * flow is validateAndUpdate for button state, then completeFillOrderRequest to build the order,
 * then simulateTrade or requestNewTradeOrder.
 */
package com.garvatix.ifx.activity.knockout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO
import com.garvatix.ciapi.core.dto.ApiKnockoutDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ifx.activity.knockout.events.QuantityEvents
import com.garvatix.ifx.activity.knockout.events.SLEvents
import com.garvatix.ifx.activity.knockout.events.TradeKoEvent
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.CommonController
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OpenPositionsListener
import com.garvatix.ifx.controller.listener.OrderResultListener
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.signals.data.entity.Resource
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class KnockoutTradeViewModel : ViewModel() {

	/**
	 * Optional second market; enablePairedMarketInfo checks isInitialized, but getPairedMarketInfo
	 * throws if this was never set.
	 */
	private lateinit var marketInfoPaired: ApiMarketInformationDTO
	/**
	 * Null until onKnockoutMinDistance stores a response; generateKoLevels passes it on even while
	 * null.
	 */
	private var koMinDistanceDTO: KnockoutMinDistanceResponseDTO? = null
	/**
	 * Points at either marketInfo or marketInfoPaired, and every request and validation in this
	 * class reads it.
	 */
	lateinit var currentMarketInfo: ApiMarketInformationDTO
		private set
	/**
	 * Main market; toggleUpDownMarket judges up/down from this one, not from currentMarketInfo.
	 */
	private lateinit var marketInfo: ApiMarketInformationDTO
	var isSellDirection = false
	/**
	 * Compared as BigDecimal against the market thresholds in validate, but sent to requests as
	 * Double.
	 */
	var tradeQuantity: BigDecimal = BigDecimal(0)
	var autoRollover = false
	var isUpMarket = false
	var isUpToggleChecked = false
	var stopLimitEditorVisibility = false
	/**
	 * Set by onValidationCompleted; validateAndUpdate, simulateTrade and needSimulationRequest all
	 * require it to be true.
	 */
	var slEditorIsValid = false
	var quantityEditTextWasInFocus = false
	/**
	 * Blocks only validateAndUpdate; simulateTrade and needSimulationRequest ignore it.
	 */
	var isMarReqFundsWarnEnabled = false
	/**
	 * Mutated in place by the fill methods; lastOrderRequest holds a clone taken when a simulation
	 * is sent.
	 */
	var orderRequest = NewTradeOrderRequestDTO()
	var lastOrderRequest = NewTradeOrderRequestDTO()
	var streamingPriceBean: StreamingPriceDTO? = null
	/**
	 * While true, validate returns false even for a valid quantity.
	 */
	private var tradeAmendRequested = false
	/**
	 * Stays false until setMarketIsAvailable, so validate fails until then.
	 */
	private var marketsAvailable = false
	var isKoTrade = false
	var isHedge = false
	/**
	 * Checked first in validate; false short-circuits every other check.
	 */
	var isKnockoutLevelValid = true
	var isQuoteMode = false
		private set
	private val knockoutTradeModel = KnockoutTradeModel()

	/**
	 * Index 0 is the stop/limit pair from the editor; completeFillOrderRequest and
	 * resetStopLimitDTO read only index 0.
	 */
	var sLEditorDTO = arrayOf(ApiIfDoneDTO())


	/**
	 * Each provide method hands back the model's own LiveData instance, so values posted here and
	 * in the model reach the same observers.
	 */
	fun provideQuantityErrorLiveData(): MutableLiveData<QuantityEvents<String>> {
		return knockoutTradeModel.provideQuantityErrorLiveData()
	}

	fun provideOrderRequestLiveData(): MutableLiveData<TradeKoEvent<NewTradeOrderRequestDTO>> {
		return knockoutTradeModel.provideOrderRequestLiveData()
	}

	fun provideMarginVisibilityLiveData(): MutableLiveData<Boolean> {
		return knockoutTradeModel.provideMarginVisibilityLiveData()
	}

	fun provideNeedSimulateLiveData(): MutableLiveData<Boolean> {
		return knockoutTradeModel.provideNeedSimulateLiveData()
	}

	fun provideSlDirectionLiveData(): MutableLiveData<SLEvents.SlEditorChange> {
		return knockoutTradeModel.provideSlDirectionLiveData()
	}

	fun provideslOrdersLiveData(): MutableLiveData<TradeKoEvent<ApiIfDoneDTO>> {
		return knockoutTradeModel.provideSlOrdersLiveData()
	}

	fun provideOpenCloseToggleTradeDirectionLiveData(): MutableLiveData<Boolean> {
		return knockoutTradeModel.provideOpenCloseToggleTradeDirectionLiveData()
	}

	fun provideUpDownToggleLiveData(): MutableLiveData<Boolean> {
		return knockoutTradeModel.provideUpDownToggleLiveData()
	}

	fun provideConnectionLiveDataLiveData(): MutableLiveData<String> {
		return knockoutTradeModel.provideConnectionLiveData()
	}


	fun provideslOrdersUpdateLiveData(): MutableLiveData<SLEvents<ApiIfDoneDTO>> {
		return knockoutTradeModel.provideslOrdersUpdateLiveData()
	}

	fun provideKoLevelLiveData(): MutableLiveData<Double> {
		return knockoutTradeModel.provideKoLevelLiveData()
	}

	/**
	 * Reads currentMarketInfo, not info, so a main market must already be set up; isKoTrade is set
	 * true here but never back to false.
	 */
	fun setupMarketInfo(info: ApiMarketInformationDTO) {
		marketInfo = info
		if (currentMarketInfo.isKnockout) {
			isKoTrade = true
			isUpMarket = KnockoutUtil.isUpMarket(currentMarketInfo)
		}
	}

	fun enableButtonIfPossible() {
		validateAndUpdate()
	}

	/**
	 * Copies ticket state into orderRequest; prices, audit id and quote id are not set here but by
	 * refillOrderRequest or refillQuottedOrderRequest.
	 */
	fun completeFillOrderRequest(addPriceTolerance: Boolean = false) {
		// For knockouts the order side follows the market's knockout direction (DOWN gives sell),
		// not the buy/sell toggle.
		orderRequest.direction = if (isKoTrade) orderKnockoutDirection else direction
		orderRequest.autoRollover = autoRollover
		orderRequest.marketId = currentMarketInfo.marketId
		orderRequest.quantity = tradeQuantity.toDouble()
		orderRequest.positionMethodId =
			if (isHedge) Common.ORDER_MODE_HEDGE else Common.ORDER_MODE_NON_HEDGE
		orderRequest.tradingAccountId = knockoutTradeModel.tradingAccount.tradingAccountId

		// With the editor hidden, existing orders (orderId > 0) stay with quantity 0 and new ones
		// are dropped.
		if (!stopLimitEditorVisibility && sLEditorDTO.isNotEmpty()) {
			resetStopLimitDTO(sLEditorDTO)
		}
		if (sLEditorDTO.isNotEmpty()) {
			sLEditorDTO[0].limit?.let {
				sLEditorDTO[0].limit?.tradingAccountId = 0
				sLEditorDTO[0].limit?.applicability = "GTC"
			}
			sLEditorDTO[0].stop?.let {
				sLEditorDTO[0].stop?.tradingAccountId = 0
				sLEditorDTO[0].stop?.applicability = "GTC"
			}
		}
		// The if-done list starts with the generated guaranteed knockout stop, followed by the
		// user's pair with its side flipped; on a DOWN market the order sells and both stop and
		// limit buy.
		if (isKoTrade) {
			val ifDones = ArrayList<ApiIfDoneDTO>()
			val ifDone = createIfDoneForKO()
			ifDones.add(ifDone)
			// Reads index 0 without the isNotEmpty guard used above.
			if (sLEditorDTO[0].stop != null || sLEditorDTO[0].limit != null) {
				for (i in sLEditorDTO.indices) {
					if (sLEditorDTO[i].stop != null) {
						sLEditorDTO[i].stop.direction = slOrderKnockoutDirection
					}
					if (sLEditorDTO[i].limit != null) {
						sLEditorDTO[i].limit.direction = slOrderKnockoutDirection
					}
					ifDones.add(sLEditorDTO[i])
				}
			}
			orderRequest.ifDone = ifDones.toTypedArray()
			// Overwrites any quote id set earlier, so a refill must come after this call to take
			// effect.
			orderRequest.quoteId = "0"
		} else {
			// Assigns the same array object, so later edits to sLEditorDTO show up in
			// orderRequest.
			orderRequest.ifDone = sLEditorDTO
		}
		orderRequest.origin = Controller.getInstance().getOrigin(isHedge)

		// price tolerance only applies to non-DMA markets
		orderRequest.priceTolerance =
			if (addPriceTolerance && !currentMarketInfo.isDma) currentMarketInfo.priceToleranceForTradeRequest else null
	}

	/**
	 * Builds the knockout stop: guaranteed, GTC, same quantity as the trade, opposite side, with
	 * the trigger given by the knockout calculation type and koLevel instead of a trigger price.
	 */
	private fun createIfDoneForKO(): ApiIfDoneDTO {
		val ifDone = ApiIfDoneDTO()
		val stopDTO = ApiStopLimitOrderDTO()
		stopDTO.applicability = "GTC"
		stopDTO.positionMethodId = 0
		stopDTO.typeId = 0
		stopDTO.direction = slOrderKnockoutDirection
		stopDTO.isAssociated = false
		stopDTO.statusId = 0
		stopDTO.isGuaranteed = true
		stopDTO.currencyId = 0
		stopDTO.triggerLevelCalculationTypeId = TRIGGER_LEVEL_CALCULATION_TYPE_ID_KNOCKOUTS
		stopDTO.marketId = 0
		stopDTO.quantity = tradeQuantity.toDouble()
		stopDTO.triggerLevelCalculationValue = knockoutTradeModel.koLevel
		stopDTO.tradingAccountId = 0
		stopDTO.orderId = 0
		stopDTO.triggerPrice = null
		ifDone.stop = stopDTO
		return ifDone
	}

	/**
	 * validate also posts quantity errors as a side effect; the event carries the same
	 * orderRequest object whether valid or not.
	 */
	fun validateAndUpdate() {

		knockoutTradeModel.orderRequestLiveData.value =
			if (validate() && slEditorIsValid && !isMarReqFundsWarnEnabled) {
				TradeKoEvent.valid(orderRequest)
			} else {
				TradeKoEvent.invalid(orderRequest)
			}
	}

	/**
	 * Existing orders cannot just vanish from the request, so they are zeroed;
	 * deleteNfaAssociatedOrdersIfNeed later treats quantity 0 as free.
	 */
	private fun resetStopLimitDTO(ifDoneDTOS: Array<ApiIfDoneDTO>) {
		ifDoneDTOS[0].limit?.also {
			if (it.orderId > 0) {
				it.quantity = 0.0
			} else {
				ifDoneDTOS[0].limit = null
			}
		}
		ifDoneDTOS[0].stop?.also {
			if (it.orderId > 0) {
				it.quantity = 0.0
			} else {
				ifDoneDTOS[0].stop = null
			}
		}
	}

	/**
	 * Order of checks: knockout level, quantity range, stop/limit editor, then market
	 * availability, prices and pending amend.
	 */
	fun validate(): Boolean {

		if (!isKnockoutLevelValid) {
			return false
		}
		
		val quantity = tradeQuantity
		val isQuantityValid =
			quantity >= BigDecimal(Common.getQuantityLowThresholdAsString(currentMarketInfo)) &&
					quantity <= BigDecimal(
						Common.getQuantityHighThresholdAsString(
							direction,
							currentMarketInfo
						)
					)
		// Example: with thresholds 1 and 100, quantity 50 clears the error; 0.5 with the field
		// focused posts a low error, 150 a high error; unfocused, nothing is posted.
		if (isQuantityValid) {
			// Posted as soon as the quantity is in range, even if a later check fails.
			knockoutTradeModel.quantityErrorLiveData.value = QuantityEvents.setErrorEmpty(null)
			if (stopLimitEditorVisibility && !slEditorIsValid) {

				return false
			}
			// Negative bid or offer prices fail the check.
			return marketsAvailable && orderRequest.bidPrice >= 0 && orderRequest.offerPrice >= 0 && !tradeAmendRequested
		} else if (quantityEditTextWasInFocus) {
			// Margin is hidden while the quantity is out of range.
			knockoutTradeModel.marginVisibleLiveData.value = false

			knockoutTradeModel.quantityErrorLiveData.value = if (quantity < BigDecimal(
					Common.getQuantityLowThresholdAsString(currentMarketInfo)
				)
			) {
				QuantityEvents.setErrorLow(knockoutTradeModel.getQuantityLowThresholdAsString(currentMarketInfo))
			} else {
				QuantityEvents.setErrorHigh(
					knockoutTradeModel.getQuantityHighThresholdAsString(
						direction,
						currentMarketInfo
					)
				)
			}
		}
		return false
	}

	/**
	 * The high quantity threshold depends on this, so toggling direction can change validity.
	 */
	val direction: String
		get() = if (isSellDirection) {
			"sell"
		} else {
			"buy"
		}

	/**
	 * DOWN gives sell; any other value, UP included, gives buy. Enum constants are singletons, so
	 * === acts like ==.
	 */
	val orderKnockoutDirection: String
		get() = if (currentMarketInfo.knockout.direction === ApiKnockoutDTO.Direction.DOWN) {
			"sell"
		} else {
			"buy"
		}
	/**
	 * Always the opposite side of orderKnockoutDirection, used for closing stop/limit legs.
	 */
	private val slOrderKnockoutDirection: String
		private get() = if (currentMarketInfo.knockout.direction === ApiKnockoutDTO.Direction.DOWN) {
			"buy"
		} else {
			"sell"
		}

	fun getQuantity(): BigDecimal {
		return tradeQuantity
	}

	fun isOptionMarket(): Boolean {
		return knockoutTradeModel.isOptionMarket(currentMarketInfo)
	}

	val orderQuantity: Double
		get() = knockoutTradeModel.getOrderQuantity(
			currentMarketInfo.marketId,
			getQuantity().toDouble(),
			direction
		)

	fun getNfaPrice(price: Double): Double {
		return knockoutTradeModel.getNfaPrice(
			currentMarketInfo,
			direction,
			price,
			getQuantity().toDouble()
		)
	}

	fun onValidationCompleted(success: Boolean) {
		slEditorIsValid = success
	}

	fun onKnockoutMinDistance(dto: KnockoutMinDistanceResponseDTO) {
		this.koMinDistanceDTO = dto
	}

	fun isAssociatedOrdersAllowed(): Boolean {
		return knockoutTradeModel.isAssociatedOrdersAllowed()
	}

	/**
	 * Uses the current quantity and direction, so callers change those before asking for margin.
	 */
	fun requestMargin() {
		val tradeQuantity =
			tradeQuantity.toDouble()
		knockoutTradeModel.requestMargin(tradeQuantity, currentMarketInfo, direction)
	}

	fun updateTradingAccount(newAccountId: String) {
		knockoutTradeModel.updateTradingAccount(
			newAccountId,
			currentMarketInfo,
			isSellDirection,
			tradeQuantity.toDouble()
		)
	}

	fun getMarketQuantities(): String? {
		return knockoutTradeModel.getMarketQuantities(currentMarketInfo.marketId.toString())
	}

	fun setSLDirectionForNFA() {
		knockoutTradeModel.setSLDirectionForNFA(
			isSellDirection,
			currentMarketInfo,
			tradeQuantity.toDouble()
		)
	}

	/**
	 * The flag is set before validation so the high threshold uses the new direction.
	 */
	fun toggleDirection(isSell: Boolean) {
		isSellDirection = isSell
		enableButtonIfPossible()
		knockoutTradeModel.toggleDirection(
			isSellDirection,
			currentMarketInfo,
			tradeQuantity.toDouble()
		)
	}

	/**
	 * Switches the market first so observers of the toggle see the new currentMarketInfo.
	 */
	fun toggleUpDown(isUpChecked: Boolean) {
		isUpToggleChecked = isUpChecked
		toggleUpDownMarket(isUpChecked)
		provideUpDownToggleLiveData().value = isUpChecked
	}

	/**
	 * When disconnected nothing is sent and the listener is never called.
	 */
	fun requestKnockoutMinDistance(listener: KnockoutMinDistanceListener) {
		if (knockoutTradeModel.isConnected()) {
			knockoutTradeModel.requestKnockoutMinDistance(currentMarketInfo.marketId, listener)
		}
	}

	/**
	 * Sends only when valid and the network is up; the snapshot in lastOrderRequest is taken only
	 * when a request is sent.
	 */
	fun simulateTrade(listener: SimulateTradeResultListener) {
		if (validate() && slEditorIsValid) {
			completeFillOrderRequest()
			if (Controller.getInstance().isNetworkAvailable) {
				knockoutTradeModel.simulateTrade(orderRequest, listener)
				lastOrderRequest = orderRequest.clone()
			}
		}
	}

	/**
	 * With no streaming price yet, the request keeps its previous prices.
	 */
	fun refillOrderRequest() {
		if (streamingPriceBean != null) {
			orderRequest.bidPrice = streamingPriceBean!!.bid
			orderRequest.offerPrice = streamingPriceBean!!.offer
			orderRequest.auditId = streamingPriceBean!!.auditId
		}
	}

	/**
	 * The numeric quote id is stored as text.
	 */
	fun refillQuottedOrderRequest(
		bidPrice: Double, offerPrice: Double, quoteId: Int, savedAuditId: String
	) {
		orderRequest.bidPrice = bidPrice
		orderRequest.offerPrice = offerPrice
		orderRequest.quoteId = "" + quoteId
		orderRequest.auditId = savedAuditId
	}

	fun setQuoteId(id: String) {
		orderRequest.quoteId = id
	}

	fun setMarketIsAvailable() {
		// fails if no market has been set up yet
		currentMarketInfo
		marketsAvailable = true
	}

	val isExpandClosingOrders: Boolean
		get() = knockoutTradeModel.isExpandClosingOrders()

	fun requestOpenPositions(updateNfaPositionsListener: OpenPositionsListener) {
		knockoutTradeModel.requestOpenPositions(updateNfaPositionsListener)
	}

	val associatedOrders: ApiIfDoneDTO?
		get() = knockoutTradeModel.getAssociatedOrders(currentMarketInfo.marketId)

	/**
	 * When associated orders are not allowed there is no NFA restriction, so deletion is
	 * permitted.
	 */
	private fun nfaAllowsToDeleteOrder(): Boolean {
		if (!isAssociatedOrdersAllowed()) {
			return true
		}
		return knockoutTradeModel.nfaAllowsToDeleteOrder(
			currentMarketInfo.marketId,
			isSellDirection,
			tradeQuantity.toDouble()
		)
	}

	/**
	 * Starts at most one deletion per call, stop before limit, and returns true when it does. With
	 * both a stop and a limit and an empty pair, only the stop goes; a later call handles the
	 * limit. Returns false with no associated orders, a null pair, or nothing free.
	 */
	fun deleteNfaAssociatedOrdersIfNeed(
		slOrderPair: Array<ApiIfDoneDTO>?,
		deleteNfaOrderListener: OrderResultListener
	): Boolean {
		val ordersToDelete = associatedOrders
		if (ordersToDelete != null) {
			if (slOrderPair == null) {
				return false
			}
			var curStop: ApiStopLimitOrderDTO? = null
			var curLimit: ApiStopLimitOrderDTO? = null
			if (ordersToDelete.stop != null) {
				curStop = ordersToDelete.stop
			}
			if (ordersToDelete.limit != null) {
				curLimit = ordersToDelete.limit
			}
			// An entry counts as free when absent or zeroed, matching how resetStopLimitDTO marks
			// existing orders.
			val isStopFree =
				!slOrderPair.isNullOrEmpty() && (slOrderPair[0].stop == null || slOrderPair[0].stop.quantity == 0.0)
			val isLimitFree =
				!slOrderPair.isNullOrEmpty() && (slOrderPair[0].limit == null || slOrderPair[0].limit.quantity == 0.0)
			if (curStop != null && isStopFree && nfaAllowsToDeleteOrder()) {
				provideslOrdersUpdateLiveData().value = SLEvents.setStopOrder(null)
				requestDeleteOrder(deleteNfaOrderListener, true)
				return true
			} else if (curLimit != null && isLimitFree && nfaAllowsToDeleteOrder()) {
				provideslOrdersUpdateLiveData().value = SLEvents.setLimitOrder(null)
				requestDeleteOrder(deleteNfaOrderListener, false)
				return true
			}
		}
		return false
	}

	/**
	 * Looks the associated orders up again and returns silently if there are none.
	 */
	fun requestDeleteOrder(deleteNfaOrderListener: OrderResultListener, isStop: Boolean) {
		val ordersToDelete = associatedOrders ?: return
		if (isStop) {
			knockoutTradeModel.requestDeleteOrder(
				ordersToDelete.stop.orderId,
				ordersToDelete.stop.tradingAccountId.toString(),
				currentMarketInfo.isDma,
				deleteNfaOrderListener
			)
		} else {
			knockoutTradeModel.requestDeleteOrder(
				ordersToDelete.limit.orderId,
				ordersToDelete.limit.tradingAccountId.toString(),
				currentMarketInfo.isDma,
				deleteNfaOrderListener
			)
		}
	}

	fun requestNewTradeOrder(listener: OrderResultListener) {
		knockoutTradeModel.requestNewTradeOrder(orderRequest, currentMarketInfo.isDma, listener)
	}

	fun startPerformanceMeasuring(type: AppMetric.Type) {
		knockoutTradeModel.startPerformanceMeasuring(type)
	}

	fun stopPerformanceMeasuring(type: AppMetric.Type) {
		knockoutTradeModel.stopPerformanceMeasuring(type)
	}

	/**
	 * Stored as text keyed by market id; getMarketQuantities reads it back.
	 */
	fun putMarketQuantity() {
		knockoutTradeModel.putMarketQuantity(
			currentMarketInfo.marketId.toString(),
			tradeQuantity.toString()
		
		)
	}

	private fun getNFADirection(): String {
		return knockoutTradeModel.getNFADirection(
			currentMarketInfo.marketId,
			direction,
			tradeQuantity.toDouble()
		)
	}

	/**
	 * Uses the ticket direction when associated orders are allowed, otherwise the model's NFA
	 * direction; null without a streaming price.
	 */
	val price: Double?
		get() {
			val priceDirection = if (isAssociatedOrdersAllowed()) direction else getNFADirection()
			return streamingPriceBean?.let {
				knockoutTradeModel.getPrice(
					priceDirection,
					it,
					currentMarketInfo
				)
			}
		}

	val estimatedPrice: Double?
		get() {
			val priceDirection = if (isAssociatedOrdersAllowed()) direction else getNFADirection()
			return streamingPriceBean?.let {
				knockoutTradeModel.getEstimatedPrice(
					priceDirection,
					it,
					currentMarketInfo
				)
			}
		}

	fun trackUtilsSendTradeEvent(response: ApiTradeOrderResponseDTO) {
		knockoutTradeModel.trackUtilsSendTradeEvent(
			currentMarketInfo,
			orderRequest,
			response
		)
	}

	/**
	 * Fills first so orderRequest is current even when invalid; margin is requested only when
	 * valid.
	 */
	fun needSimulationRequest() {
		completeFillOrderRequest()
		// if no errors
		if (validate() && slEditorIsValid) {
			requestMargin()
		}
	}

	val isQuantityLotLabelEnable: Boolean
		get() = knockoutTradeModel.isQuantityLotLabelEnable(currentMarketInfo)

	fun generateKoLevels(price: Double, info: ApiMarketInformationDTO) {
		knockoutTradeModel.generateKoLevels(price, info, koMinDistanceDTO)
	}

	/**
	 * Records the choice as user-set before updating the level, then refreshes margin for it.
	 */
	var koLevel: Double
		get() = knockoutTradeModel.koLevel
		set(level) {
		knockoutTradeModel.userSetKOLevel = level
		knockoutTradeModel.koLevel = level
		requestMargin()
	}

	val koLevels: List<Double>
		get() = knockoutTradeModel.koLevels

	/**
	 * Unlike the setter, this neither requests margin nor touches userSetKOLevel.
	 */
	fun emptyKoLevel() {
		knockoutTradeModel.koLevel = 0.0
		knockoutTradeModel.koLevels = emptyList()
	}

	fun getBid(): Double {
		return knockoutTradeModel.bidPrice
	}

	fun setBid(bid: Double) {
		knockoutTradeModel.bidPrice = bid
	}

	fun getOffer(): Double {
		return knockoutTradeModel.offerPrice
	}

	fun setOffer(offer: Double) {
		knockoutTradeModel.offerPrice = offer
	}

	/**
	 * Negative quantity counts as 0. The simulation mode picks the figure: off keeps
	 * simulatedPrice, the SG mode uses 1.1 × premium (premium 200 gives 220), any other mode the
	 * premium.
	 */
	fun setupMarginRequiredText(price: Double, simulatedPrice: Double): String {
		val quantity = if (getQuantity().toDouble() < 0) {
			0.0
		} else {
			getQuantity().toDouble()
		}
		val premiumRequired = knockoutTradeModel.getPremiumRequired(
			price,
			quantity, currentMarketInfo
		)
		var marginRequired =
			simulatedPrice // kept as is when the simulation mode is 0

		when (Controller.getInstance().getKoMarginSimulationMode()) {
			CommonController.KO_MARGIN_SIMULATION_FALSE -> {}
			CommonController.KO_MARGIN_SIMULATION_SG -> marginRequired = 1.1 * premiumRequired
			else -> marginRequired = premiumRequired
		}
		return knockoutTradeModel.createStringWithCurrency(
			marginRequired,
			currentMarketInfo,
			direction
		)
	}

	/**
	 * Quantity is clamped at 0; for a JPY non-index knockout it is scaled by 100, so quantity 5
	 * becomes 500. CFD markets then apply the trailing stop factor and convert from market
	 * currency to account currency.
	 */
	fun setupPips(): String {
		val isJpyNotIndex =
			isKoTrade && KnockoutUtil.isJPYNotIndex(currentMarketInfo)
		val currentCurrencyId =
			Common.getCurrencyId(Controller.getInstance().getClientAccountCurrency())
		val currency = Common.getCurrency(currentCurrencyId)

		val quantity: Double =
			if (getQuantity().toDouble() < 0) 0.0 else getQuantity().toDouble()
		var totalOfferPrice = if (isJpyNotIndex) {
			quantity * 100
		} else {
			quantity
		}
		return if (Common.isCFDMarket(currentMarketInfo)) {
			val sourceCurrencyId = currentMarketInfo.marketCurrencyId
			val conversionRates = Controller.getInstance()
				.getConversionRateInfo(sourceCurrencyId, currentCurrencyId)
			totalOfferPrice *= currentMarketInfo.trailingStopConversionFactor
			val totalOfferPriceFx = Common.convertFX(
				conversionRates, totalOfferPrice,
				direction, sourceCurrencyId,
				currentCurrencyId
			)
			Common.formatMoneyWithCurrencyCode(currency, totalOfferPriceFx)
		} else {
			Common.formatMoneyWithCurrencyCode(currency, totalOfferPrice)
		}
	}

	/**
	 * Runs in viewModelScope on the main thread, so it is cancelled when the view model is
	 * cleared; results arrive through getMarketsLiveData.
	 */
	fun requestMarketInformation(markets: IntArray) {
		viewModelScope.launch(Dispatchers.Main) {
			knockoutTradeModel.requestMarketInformation(markets)
		}
	}

	fun getCachedMarketInfo(marketId: Int): ApiMarketInformationDTO? {
		return knockoutTradeModel.getCachedMarketInfo(marketId)
	}

	fun getMarketsLiveData(): LiveData<Resource<ListMarketInformationResponseDTO>> {
		return knockoutTradeModel.provideMarketsLiveData()
	}

	/**
	 * Sets both main and current market; must run before any method reading currentMarketInfo.
	 */
	fun setupMainMarketInfo(info: ApiMarketInformationDTO) {
		this.marketInfo = info
		currentMarketInfo = this.marketInfo
	}

	fun setupPairedMarketInfo(info: ApiMarketInformationDTO) {
		this.marketInfoPaired = info
	}

	/**
	 * Does nothing if no paired market was set, leaving the current market unchanged.
	 */
	fun enablePairedMarketInfo() {
		if (::marketInfoPaired.isInitialized) {
			currentMarketInfo = marketInfoPaired
			if (marketInfoPaired.isKnockout) {
				isKoTrade = true
				isUpMarket = KnockoutUtil.isUpMarket(currentMarketInfo)
			}
		}

	}

	fun enableMainMarketInfo() {
		currentMarketInfo = marketInfo
		if (marketInfo.isKnockout) {
			isKoTrade = true
			isUpMarket = KnockoutUtil.isUpMarket(currentMarketInfo)
		}
	}

	/**
	 * Picks whichever of main or paired matches the requested side, judged from the main market:
	 * if main is down and isUp is true, the paired market becomes current. Non-knockout markets
	 * are left alone.
	 */
	fun toggleUpDownMarket(isUp: Boolean) {
		if (!currentMarketInfo.isKnockout) return
		if (isUp) {
			if (!KnockoutUtil.isUpMarket(marketInfo)){
				enablePairedMarketInfo()
			} else {
				enableMainMarketInfo()
			}
		} else {
			if (KnockoutUtil.isUpMarket(marketInfo))
				enablePairedMarketInfo()
			else {
				enableMainMarketInfo()
			}
		}
	}

	fun getMainMarketInfo(): ApiMarketInformationDTO {
		return marketInfo
	}

	/**
	 * Throws if setupPairedMarketInfo was never called.
	 */
	fun getPairedMarketInfo(): ApiMarketInformationDTO {
		return marketInfoPaired
	}


	companion object {
		/**
		 * Passed as triggerLevelCalculationTypeId of the knockout stop in createIfDoneForKO.
		 */
		private const val TRIGGER_LEVEL_CALCULATION_TYPE_ID_KNOCKOUTS = 5
	}
}
