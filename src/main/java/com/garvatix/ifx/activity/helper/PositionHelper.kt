/*
 * Works out display values for an open position, with different handling for knockout positions. A
 * bean with a knockOutLevel is treated as knockout. Its prices go through KnockoutUtil, its
 * direction is always shown as buy and it uses 1 decimal place.
 */
package com.garvatix.ifx.activity.helper

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO
import com.garvatix.ifx.util.KnockoutUtil

object PositionHelper {

    /**
     * Returns -1.0 as a "no price" marker when the bean is null or when there is no knockout
     * conversion and the price is -1 or lower. A knockout price is computed only when the market
     * information is also present; without it the raw current price is used.
     */
    fun getCurrentPrice(market: ApiMarketInformationDTO?, bean: OpenPositionsAdapterDTO?): Double {
        return if (bean == null) {
            -1.0
        } else if (market != null && bean.knockOutLevel != null) {
            KnockoutUtil.calculateKnockoutPrice(bean.currentPrice, bean.knockOutLevel!!, market)
        } else if (bean.currentPrice > -1) {
            bean.currentPrice
        } else {
            -1.0
        }
    }

    /**
     * Follows the same rules as getCurrentPrice, but starts from the opening price.
     */
    fun getOpenPrice(market: ApiMarketInformationDTO?, bean: OpenPositionsAdapterDTO?): Double {
        return if (bean == null) {
            -1.0
        } else if (market != null && bean.knockOutLevel != null) {
            KnockoutUtil.calculateKnockoutPrice(bean.priceDouble, bean.knockOutLevel!!, market)
        } else if (bean.priceDouble > -1) {
            bean.priceDouble
        } else {
            -1.0
        }
    }

    fun getDirection(bean: OpenPositionsAdapterDTO?): Int {
        // Shows sell only when the bean is not knockout and its direction is not exactly "buy". A
        // null bean gives buy.
        return if (bean != null && bean.knockOutLevel == null && bean.direction != "buy") {
            R.string.sell
        } else {
            R.string.buy
        }
    }

    fun getDecimalPlaces(bean: OpenPositionsAdapterDTO?): Int {
        if (bean == null) {
            return 0
        } else if (bean.knockOutLevel != null) {
            return 1
        }
        return bean.priceDecimalPlaces
    }
}
