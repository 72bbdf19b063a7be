/*
 * Builds and maps direct-market-access order data. createDmaRequest first picks an order type from
 * the trade flag, direction, optional price and live bid/offer, then derives price, pe, stop price
 * and time in force from those inputs. Other helpers convert DMA orders and streaming updates into
 * other DTOs, parsing numeric id strings with -1 as the fallback. Private helpers produce UTC
 * timestamps and client order ids from the current time.
 */
package com.garvatix.ifx.util

import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO
import com.garvatix.ciapi.core.dto.DmaNewOrderDTO
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO
import com.garvatix.ciapi.core.dto.DmaOrderDTO
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.lightstreamer.ls_client.UpdateInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DmaUtils {

    /**
     * Uses the device's default time zone and an "android." prefix, so ids made within the same
     * millisecond are identical.
     */
    fun getCancelClientOrderId(): String {
        val timeFormat = "yyMMddHHmmssSSS"
        val clientOrderId = SimpleDateFormat(timeFormat, Locale.ENGLISH).format(Calendar.getInstance().time)
        return "android.$clientOrderId"
    }

    /**
     * The id is "AN." followed by the UTC time in yyMMddHHmmssSSS.
     */
    private fun createClientOrderId(): String {
        val timeFormat = "yyMMddHHmmssSSS"
        val sdf = SimpleDateFormat(timeFormat, Locale.ENGLISH)
        // Without the UTC zone, the digits would follow the device's local time.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val formattedDate = sdf.format(Date())

        return "AN.${sdf.format(Date())}"
    }

    /**
     * Gives the current instant with milliseconds, e.g. 2020-06-11T10:09:32.705Z; the literal Z is
     * correct only because the zone is set to UTC.
     */
    private fun createTransactionDateTime(): String {
        val timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val sdf = SimpleDateFormat(timeFormat, Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        return sdf.format(Date())
    }

    private fun createExpireDateTime(date: Date?): String? {
        // A null expiry yields null, so the request carries no expireDateTime.
        date ?: return null

        val timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        val sdf = SimpleDateFormat(timeFormat, Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        return sdf.format(date)
    }

    /**
     * Any buySell other than "1" becomes sell, a missing quantity becomes 0.0, and price takes
     * precedence over stopPrice as the trigger.
     */
    fun mapToStopLimitOrder(dmaOrder: ApiDmaOrderDTO): ApiStopLimitOrderDTO {
        val stopLimitOrder = ApiStopLimitOrderDTO()
        stopLimitOrder.dmaOrder = true
        stopLimitOrder.dmaOrderId = dmaOrder.clientOrderId
        // A non-numeric id gives -1; BigInteger.toInt keeps only the low 32 bits, so ids outside
        // the Int range wrap.
        stopLimitOrder.orderId = dmaOrder.orderId.toBigIntegerOrNull()?.toInt() ?: -1
        stopLimitOrder.marketId = dmaOrder.marketId

        // "1" is buy while "2" is sell
        if (dmaOrder.buySell == "1") {
            stopLimitOrder.direction = "buy"
        } else {
            stopLimitOrder.direction = "sell"
        }

        stopLimitOrder.quantity = dmaOrder.orderQty ?: 0.0

        if (dmaOrder.price != null) { stopLimitOrder.triggerPrice = dmaOrder.price
        } else { stopLimitOrder.triggerPrice = dmaOrder.stopPrice }

        stopLimitOrder.tradingAccountId = dmaOrder.tradingAccountId
        // A non-numeric order type gives -1.
        stopLimitOrder.typeId = dmaOrder.orderType.toIntOrNull() ?: -1

        // 0 means new
        if (dmaOrder.orderStatus == "0") {
            // Any other status leaves statusId at the DTO's default.
            stopLimitOrder.statusId = 2
        }

        return stopLimitOrder
    }

    /**
     * Reads only the OrderId and OrderStatus fields of the update; an unparsable OrderId becomes
     * -1, and all other fields keep their defaults.
     */
    fun fromUpdateInfo(update: UpdateInfo): DmaOrderDTO {
        val dmaOrder = DmaOrderDTO()
        dmaOrder.orderId = update.getNewValue("OrderId").toBigIntegerOrNull()?.toInt() ?: -1
        dmaOrder.orderStatus = update.getNewValue("OrderStatus")
        return dmaOrder
    }

    /**
     * Null or non-numeric input gives -1, while "12345" gives 12345.
     */
    fun orderIdToInt(id: String?): Int {
        id?.let { return it.toBigIntegerOrNull()?.toInt() ?: -1 }
        return -1
    }

    /**
     * Returns a fixed market sell request with hardcoded ids, price and timestamp; pe 3000 matches
     * what createDmaRequest sets for market orders.
     */
    fun createTestDmaRequest(): DmaNewOrderRequestDTO {
        val date = "2020-06-11T10:09:32.705Z"
        val order = DmaNewOrderDTO(
                tradingAccountId = 401692221,
                marketId = 401091562,
                side = "2",
                orderType = "1",
                price = 0.89805,
                pe = 3000,
                stopPrice = null,
                timeInForce = "9",
                transactionDateTime = date,
                expireDateTime = null,
                orderQty = 120000.0,
                positionMethodId = 1,
                clOrdId = "AN.200611100932705")

        return DmaNewOrderRequestDTO(
                0,
                order)
    }

    fun createDmaRequest(
        isTrade: Boolean,
        direction: String,
        orderPrice: Double?,
        bean: StreamingPriceDTO,
        tradingAccount: Int,
        marketId: Int,
        orderQty: Double,
        timeInForce: String?,
        expireDateTime: Date?,
        positionMethodId: Int?
    ): DmaNewOrderRequestDTO {
        // Limit, stop, market
        val orderType = generateOrderType(isTrade, direction, orderPrice, bean)

        // Example: a buy at 1.10 with the offer at 1.05 gives type "3", price null, stopPrice 1.10
        // and pe null.
        val order = DmaNewOrderDTO(
                tradingAccountId = tradingAccount,
                marketId = marketId.toInt(),
                side = if (direction == "buy") "1" else "2",
                orderQty = orderQty,
                price = generatePriceValue(orderType, direction, orderPrice, bean),
                pe = if (orderType == "1") 3000 else null,
                stopPrice = generateStopPriceValue(direction, orderPrice, bean),
                timeInForce = generateTimeInForce(timeInForce),
                orderType = orderType,
                expireDateTime = createExpireDateTime(expireDateTime),
                transactionDateTime = createTransactionDateTime(),
                positionMethodId = positionMethodId,
                clOrdId = createClientOrderId())

        return DmaNewOrderRequestDTO(
                0,
                order)
    }

    /**
     * A trade is always market. Otherwise, a buy at or below the offer, or a sell above the bid,
     * is a limit; a buy above the offer, or a sell below the bid, is a stop.
     */
    private fun generateOrderType(isTrade: Boolean, direction: String, orderPrice: Double?, bean: StreamingPriceDTO): String? {
        when {
            isTrade -> return "1" // market
            orderPrice != null -> {
                if ((direction == "buy" && orderPrice <= bean.offer) ||
                        (direction == "sell" && bean.bid < orderPrice)) {
                    return "2" // limit
                }
                if ((direction == "buy" && orderPrice > bean.offer) ||
                        (direction == "sell" && orderPrice < bean.bid)) {
                    return "3" // stop
                }
            }
            else -> return null
        }
        // Reached when a priced order fits neither rule, e.g. a sell at 1.20 with the bid at 1.20,
        // or a direction other than buy/sell.
        return null
    }

    /**
     * GFD, GTC and GTD map to "0", "1" and "6"; null or any other value gives "9".
     */
    private fun generateTimeInForce(type: String?): String {
        when (type) {
            "GFD" -> return "0"
            "GTC" -> return "1"
            "GTD" -> return "6"
        }
        return  "9"
    }

    /**
     * Market orders take the offer for buys and the bid for anything else, and limit orders use
     * the entered price. A stop or null type gets null.
     */
    private fun generatePriceValue(orderType: String?, direction: String,
            orderPrice: Double?, bean: StreamingPriceDTO): Double? {
        when (orderType) {
            "1" -> return if (direction == "buy") bean.offer else bean.bid // market
            "2" -> return orderPrice // limit
        }
        return null
    }

    /**
     * Ignores isTrade, so any buy priced above the offer, or sell priced below the bid, carries
     * this stop price even when the order type is market.
     */
    private fun generateStopPriceValue(direction: String, orderPrice: Double?, bean: StreamingPriceDTO): Double? {
        if (orderPrice != null){
            if ((direction == "buy" && orderPrice > bean.offer) ||
                    (direction == "sell" && bean.bid > orderPrice)) {
                return orderPrice
            }
        }
        return null
    }
}
