/*
 * Body for market-information requests: market ids, optional trading account id.
 */
package com.garvatix.signals.data.requests

class MarketInformationRequest(
    val marketIds : IntArray,
    val tradingAccountId: String?
)
