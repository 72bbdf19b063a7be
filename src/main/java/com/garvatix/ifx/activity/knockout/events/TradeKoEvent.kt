/*
 * Pairs a status with optional data or an error string; the private constructor leaves the four
 * companion factories as the only way to build one, and all of them leave exception null.
 */
package com.garvatix.ifx.activity.knockout.events

class TradeKoEvent<out T> private constructor(
    val status: Status,
    val data: T?,
    val exception: Throwable?,
    val errorString: String?

) {
    companion object {

        fun <T> valid(data: T?): TradeKoEvent<T> {
            return TradeKoEvent(Status.VALID, data, null, null)
        }

        fun <T> invalid(data: T?): TradeKoEvent<T> {
            return TradeKoEvent(Status.INVALID, data, null, null)
        }

        /**
         * This is the only factory that sets errorString, and it leaves data null, so
         * QUANTITY_ERROR carries its message there instead.
         */
        fun <T> quantityError(error: String?): TradeKoEvent<T> {
            return TradeKoEvent(Status.QUANTITY_ERROR, null, null, error)
        }

        fun <T> updateSlOrders(data: T?): TradeKoEvent<T> {
            return TradeKoEvent(Status.UPDATE_SL_ORDERS, data, null, null)
        }
    }

    enum class Status {
        VALID,
        INVALID,
        QUANTITY_ERROR,
        UPDATE_SL_ORDERS
    }
}
