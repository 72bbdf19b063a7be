package com.garvatix.ciapi.core.dto

import com.google.gson.annotations.SerializedName

/**
 * A DMA order in FIX terms: side "1" buy / "2" sell, orderType "1" market / "2" limit / "3" stop,
 * timeInForce "0" GFD / "1" GTC / "6" GTD / "9" otherwise; dates in UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
 * Price is null for stop orders, stopPrice null for market and limit orders.
 */
data class DmaNewOrderDTO(
    @SerializedName("TradingAccountId") val tradingAccountId: Int,
    @SerializedName("MarketId") val marketId: Int,
    @SerializedName("Side") val side: String,
    @SerializedName("OrderType") val orderType: String?,
    @SerializedName("Price") val price: Double?,
    @SerializedName("Pe") val pe: Int?,
    @SerializedName("StopPrice") val stopPrice: Double?,
    @SerializedName("TimeInForce") val timeInForce: String,
    @SerializedName("TransactionDateTime") val transactionDateTime: String,
    @SerializedName("ExpireDateTime") val expireDateTime: String?,
    @SerializedName("OrderQty") val orderQty: Double,
    @SerializedName("PositionMethodId") val positionMethodId: Int?,
    @SerializedName("ClOrdId") val clOrdId: String
)
