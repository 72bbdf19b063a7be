/*
 * Reads account details from the shared controller and builds market information requests for one
 * or several market ids.
 */
package com.garvatix.signals.utils

import com.garvatix.ifx.controller.Controller
import com.garvatix.signals.data.requests.MarketInformationRequest

object UserHelper {

    fun hasMultipleAccounts(): Boolean {
        return Controller.getInstance().isMultipleAccount
    }

    fun getAccountTradingId(): String {
        return Controller.getInstance().application.sessionSettings.currentAccountId
    }

    /**
     * The account id is sent only for multiple-account users; single-account requests carry null.
     */
    fun getMarketInfoAccountId(): String? {
        return if (Controller.getInstance().isMultipleAccount) {
            getAccountTradingId()
        } else null
    }

    fun createMarketInfoRequest(marketIds: IntArray): MarketInformationRequest {
        return MarketInformationRequest(marketIds, getMarketInfoAccountId())
    }

    fun createMarketInfoRequest(marketId: Int) = MarketInformationRequest(
            intArrayOf(marketId),
            getMarketInfoAccountId()
    )
}
