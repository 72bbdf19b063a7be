/*
 * Converts between a market price and a knockout price for a given knockout level, builds the list
 * of knockout levels a user can pick, formats levels and prices, reads the knockout level from an
 * order's guaranteed if-done stop, and derives keys and titles for open positions. The two price
 * conversions mirror each other. JPY non-index markets scale by pointFactorDivisor, and other
 * markets scale by betPer. Direction decides which side of the price the knockout level sits on.
 * Level generation relies on PNLCalculations to turn point distances into price offsets.
 */
package com.garvatix.ifx.util

import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO
import com.garvatix.ciapi.core.dto.ApiKnockoutDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object KnockoutUtil {

	const val KNOCKOUT_DIVIDER_WORKAROUND = 100

	const val KNOCKOUT_LEVEL_MIN_DECIMAL_PLACES = 1
	const val KNOCKOUT_LEVEL_FX_JPY_DECIMAL_PLACES = 2

	const val KNOCKOUT_PRICE_DECIMAL_PLACES = 1
	private const val JPY_MARKET_CURRENCY_ID = 8

	/*
		if price and KO level are known, get KO price
	 */
	fun calculateKnockoutPrice(currentPrice: Double?, knockoutLevel: Double?, market: ApiMarketInformationDTO): Double {
		val adjustedPrice: BigDecimal
		// A null, NaN or infinite price counts as 0.0, because BigDecimal.valueOf rejects NaN and
		// infinity. A null knockout level counts as 0.0.
		val realPrice = currentPrice ?: 0.0
		val bPrice = BigDecimal.valueOf(if (realPrice.isNaN() || realPrice.isInfinite()) 0.0 else realPrice)
		val bKnockoutLevel = BigDecimal.valueOf(knockoutLevel ?: 0.0)

		// Up markets use price minus level and down markets use level minus price, so the result
		// is positive while the price is on the far side of the level. For example, up, price
		// 1.2050, level 1.2000 and betPer 0.0001 give 0.0050 / 0.0001 = 50.
		if (isJPYNotIndex(market)) {
			val divider = BigDecimal(market.pointFactorDivisor)
			if (isUpMarket(market)) {
				adjustedPrice = (bPrice - bKnockoutLevel).multiply(divider)
			} else {
				adjustedPrice = (bKnockoutLevel - bPrice).multiply(divider)
			}
		} else {
			val betPer = market.betPer ?: 1.0
			val bBetPer = BigDecimal.valueOf(betPer)
			if (isUpMarket(market)) {
				adjustedPrice = (bPrice - bKnockoutLevel).divide(bBetPer, MathContext.DECIMAL64)
			} else {
				adjustedPrice = (bKnockoutLevel - bPrice).divide(bBetPer, MathContext.DECIMAL64)
			}
		}
		// The result is rounded HALF_UP to 8 decimals before it is converted back to Double.
		return adjustedPrice.setScale(8, RoundingMode.HALF_UP).toDouble()
	}

	/**
	 * Undoes calculateKnockoutPrice. For example, up, knockout price 50, level 1.2000 and betPer
	 * 0.0001 give 50 * 0.0001 + 1.2000 = 1.2050.
	 */
	fun calculateFromKnockoutPrice(nockoutPrice: Double, knockoutLevel: Double, market: ApiMarketInformationDTO): Double {
		val adjustedPrice: BigDecimal
		val bKnockoutPrice = BigDecimal.valueOf(nockoutPrice)
		val bKnockoutLevel = BigDecimal.valueOf(knockoutLevel)

		if (isJPYNotIndex(market)) {
			val divider = BigDecimal(market.pointFactorDivisor)
			if (isUpMarket(market)) {
				adjustedPrice = bKnockoutPrice.divide(divider, MathContext.DECIMAL64) + bKnockoutLevel
			} else {
				adjustedPrice = bKnockoutLevel - bKnockoutPrice.divide(divider, MathContext.DECIMAL64)
			}
		} else {
			// A missing betPer falls back to 1.0, the same as in calculateKnockoutPrice, so the
			// two conversions stay inverse.
			val betPer = market.betPer ?: 1.0
			val bBetPer = BigDecimal.valueOf(betPer)
			if (isUpMarket(market)) {
				adjustedPrice = bKnockoutPrice.multiply(bBetPer) + bKnockoutLevel
			} else {
				adjustedPrice = bKnockoutLevel - bKnockoutPrice.multiply(bBetPer)
			}
		}

		return adjustedPrice.setScale(8, RoundingMode.HALF_UP).toDouble()
	}

	fun isUpMarket(market: ApiMarketInformationDTO): Boolean {
		return ApiKnockoutDTO.Direction.UP == market.knockout.direction
	}

	// underlying type 2 is an index market
	fun isJPYNotIndex(market: ApiMarketInformationDTO): Boolean {
		return isJPY(market) && 2 != market.marketUnderlyingTypeId
	}

	fun isJPY(market: ApiMarketInformationDTO): Boolean {
		return JPY_MARKET_CURRENCY_ID == market.marketCurrencyId
	}

	/*
		 KO levels are based on KO min distance and KO level increment
	 */
	fun generateKOLevels(
		price: Double,
		info: ApiMarketInformationDTO,
		knockoutMinDistance: KnockoutMinDistanceResponseDTO?
	): List<Double> {
		val decimalPlacesForKnockoutLevel = extractKnockoutLevelDecimalPlaces(info)

		val priceDecimal = BigDecimal.valueOf(price)
		val knockout = info.knockout

		// prefer the min distance from the given response, fall back to the market's knockout info
		val minDecimal = BigDecimal.valueOf(
			PNLCalculations.calculatePriceFromPoints(
				0.0,
				knockoutMinDistance?.knockoutMinDistance ?: knockout.KnockoutMinDistance,
				info,
				PNLCalculations.StopLimitType.STOP,
				PNLCalculations.Direction.SELL
			)
		)
		val incrementDecimal = BigDecimal.valueOf(
			PNLCalculations.calculatePriceFromPoints(
				0.0,
				knockout.KnockoutIncrement,
				info,
				PNLCalculations.StopLimitType.STOP,
				PNLCalculations.Direction.SELL
			)
		)

		val levels = ArrayList<Double>()
		val marketIsUp = isUpMarket(info)
		// A count of zero or less produces an empty list.
		val numberOfLevelsToGenerate = knockout.KnockoutLevels

		if (marketIsUp) {
			// The price is moved by the minimum distance and then snapped to a multiple of the
			// increment toward the knockout side. The quotient keeps offsetPrice's scale. Example:
			// price 1.2345, min 0.0050 and increment 0.0010 give 1.2295 / 0.0010 = 1229.5, cut
			// down to 1229, so the base is 1.2290. The levels are then 1.2290, 1.2280, and so on.
			val offsetPrice = priceDecimal.subtract(minDecimal)
			val leveledPrice = offsetPrice.divide(incrementDecimal, RoundingMode.HALF_EVEN)
			val cleanedPrice = leveledPrice.setScale(0, RoundingMode.DOWN)
			val basePrice = cleanedPrice.multiply(incrementDecimal)

			for (i in 0 until numberOfLevelsToGenerate) {
				val KOLevel = basePrice.subtract(incrementDecimal.multiply(BigDecimal.valueOf(i.toLong())))
				levels.add(KOLevel.setScale(decimalPlacesForKnockoutLevel, RoundingMode.HALF_UP).toDouble())
			}
		} else {
			// For down markets the levels lie above the price. The quotient is rounded up, so the
			// base is the first increment multiple at or beyond price plus min, and each further
			// level adds one increment.
			val offsetPrice = priceDecimal.add(minDecimal)
			val leveledPrice = offsetPrice.divide(incrementDecimal, RoundingMode.HALF_EVEN)
			val cleanedPrice = leveledPrice.setScale(0, RoundingMode.UP)
			val basePrice = cleanedPrice.multiply(incrementDecimal)

			for (i in 0 until numberOfLevelsToGenerate) {
				val KOLevel = basePrice.add(incrementDecimal.multiply(BigDecimal.valueOf(i.toLong())))
				levels.add(KOLevel.setScale(decimalPlacesForKnockoutLevel, RoundingMode.HALF_UP).toDouble())
			}
		}

		return levels
	}

	// format KO level; it's pretty much a regular price but it may have its own break points like it is for JPY
	fun formatKnockoutLevel(level: Double?, info: ApiMarketInformationDTO): String {
		val decimalPlacesForKnockoutLevel = extractKnockoutLevelDecimalPlaces(info)
		// A null level, or a null result from the formatter, yields an empty string.
		return if (level == null) {
			""
		} else Common.format(level, decimalPlacesForKnockoutLevel, decimalPlacesForKnockoutLevel)
			?: ""
	}

	fun getKOLevelFromOrder(order: ApiActiveOrderDTO?): Double? {
		return if (order?.tradeOrder?.ifDone == null) {
			null
		} else getKOLevelFromIfDone(order.tradeOrder.ifDone)
	}

	// the KO level is taken from the first if-done order with a guaranteed stop
	fun getKOLevelFromIfDone(ifDone: Array<ApiIfDoneDTO>?): Double? {
		var kOLevel: Double? = null

		if (ifDone != null) {
			var ifDoneStopOrder: ApiIfDoneDTO? = null

			for (orderOrder in ifDone) {
				// Only the first guaranteed stop counts, and any later ones are ignored. The
				// result is null when no entry has a guaranteed stop.
				if (orderOrder.stop != null && orderOrder.stop.isGuaranteed()) {
					ifDoneStopOrder = orderOrder
					break
				}
			}

			if (ifDoneStopOrder == null) {
				return kOLevel
			}

			if (ifDoneStopOrder.stop == null) {
				return kOLevel
			}


			kOLevel = ifDoneStopOrder.stop.knockOutLevel
		}
		return kOLevel
	}


	/**
	 * Does the same as getKOLevelFromOrder, starting from the trade order. It returns null when
	 * the order or its ifDone array is missing.
	 */
	fun getKOLevel(tradeOrder: ApiTradeOrderDTO?): Double? {
		var kOLevel: Double? = null

		if (tradeOrder != null) {
			if (tradeOrder.ifDone != null) {
				kOLevel = getKOLevelFromIfDone(tradeOrder.ifDone)
			}
		}

		return kOLevel
	}

	fun extractKnockoutLevelDecimalPlaces(info: ApiMarketInformationDTO?): Int {
		// JPY FX markets use a fixed number of decimal places
		if (null != info && isJPY(info) && Common.isFXMarket(info)) {
			return KNOCKOUT_LEVEL_FX_JPY_DECIMAL_PLACES
		}


		//  base the number of decimal places on the betPer value
		val betPer = info?.betPer ?: 0.0
		// The decimal places follow betPer's significant fraction digits. For example, 0.0001
		// gives scale 4. A betPer of 5 or 100 gives scale 0 or -2, and a null info gives 0.0, so
		// each of these falls back to the minimum of 1.
		val betPerPlaces = BigDecimal.valueOf(betPer).stripTrailingZeros()
		val scale = betPerPlaces.scale()

		return if (scale > 0) scale else KNOCKOUT_LEVEL_MIN_DECIMAL_PLACES
	}

	fun formatKnockoutPrice(knockoutPrice: Double): String {
		return Common.formatPrice(knockoutPrice, KNOCKOUT_PRICE_DECIMAL_PLACES, KNOCKOUT_PRICE_DECIMAL_PLACES)
	}

	fun calculateFormattedKnockoutPrice(currentPrice: Double?, knockoutLevel: Double?, market: ApiMarketInformationDTO): String {
		return formatKnockoutPrice(KnockoutUtil.calculateKnockoutPrice(currentPrice, knockoutLevel, market))
	}

	fun calculateKnockoutDistance(order: ActiveOrdersAdapterDTO, market: ApiMarketInformationDTO): Double {
		val knockoutLevel = order.knockOutLevel
		val triggerPrice = order.triggerPrice
		val currentPrice = order.currentPrice

		// Both knockout prices share the same level, so the level cancels out. The distance is the
		// gap between trigger and current price in knockout-price units, with null prices counted
		// as 0.0.
		return Math.abs(
			calculateKnockoutPrice(triggerPrice, knockoutLevel, market) -
				calculateKnockoutPrice(currentPrice, knockoutLevel, market)
		)
	}

	/**
	 *
	 * ((m + l) * (m + l + 1)) / 2 + l
	 *
	 *
	 */
	private fun generateUnicFromTwoNumbers(m: BigDecimal, l: BigDecimal): BigDecimal {
		// Cantor pairing: distinct non-negative integer pairs give distinct results. For example,
		// m 3 and l 4 give 7 * 8 / 2 + 4 = 32. Kotlin's "/" on BigDecimal rounds HALF_EVEN at the
		// dividend's scale.
		return (m + l) * (m + l + BigDecimal.valueOf(1)) / BigDecimal.valueOf(2) + l
	}

	fun generateUniqueId(openPosition: OpenPositionsAdapterDTO): Long {
		val knockOutLevel = openPosition.knockOutLevel
		return knockOutLevel?.let {
			val marketId = BigDecimal.valueOf(openPosition.marketId.toLong())
			// The level is scaled by 100000 so that five decimal places become integer digits
			// before pairing. The later toLong drops any remaining fraction.
			val kol = BigDecimal("${(knockOutLevel * 100_000)}")
			generateUnicFromTwoNumbers(marketId, kol).toLong()
		} ?: openPosition.marketId.toLong()
	}

	/**
	 * Uses the Double hash of the knockout level when there is one, and the market id otherwise.
	 */
	fun createMarketKey(openPosition: OpenPositionsAdapterDTO): Int = openPosition.knockOutLevel?.hashCode() ?: openPosition.marketId

	fun widgetCreatePositionKey(openPosition: OpenPositionsAdapterDTO): Int {
		val knockOutLevel = openPosition.knockOutLevel
		return knockOutLevel?.let {
			val marketId = BigDecimal.valueOf(openPosition.marketId.toLong())
			val kol = BigDecimal("${(knockOutLevel * 100_000)}")
			// Uses the same pairing as generateUniqueId, but toInt keeps only the low 32 bits when
			// the value exceeds Int range.
			generateUnicFromTwoNumbers(marketId, kol).toInt()
		} ?: openPosition.marketId
	}

	fun widgetCreatePositionTitle(info: ApiMarketInformationDTO?, openPosition: OpenPositionsAdapterDTO?): String {
		return info?.let { marketInfo ->
			var newName: String? = null
			// The name gets the formatted level appended only when the position has a knockout
			// level. A null info yields an empty title.
			openPosition?.knockOutLevel?.let { knockOutLevel ->
				newName = marketInfo.name + " " + KnockoutUtil.formatKnockoutLevel(knockOutLevel, marketInfo)
			} ?: run {
				newName = marketInfo.name
			}
			newName
		} ?: run {
			""
		}
	}


}
