/*
 * Wraps a quantity check result as a status with optional data; only the companion factories build
 * instances, and each leaves exception and errorString null.
 */
package com.garvatix.ifx.activity.knockout.events

class QuantityEvents<out T> private constructor(
    val status: Status,
    val data: T?,
    val exception: Throwable?,
    val errorString: String?

    ) {
    companion object {

        /**
         * Unlike the other two factories, this one requires non-null data.
         */
        fun <T> setErrorLow(data: T): QuantityEvents<T> {
            return QuantityEvents(Status.QUANTITY_LOW, data, null, null)
        }

        fun <T> setErrorHigh(data: T?): QuantityEvents<T> {
            return QuantityEvents(Status.QUANTITY_HIGH, data, null, null)
        }

        fun <T> setErrorEmpty(data: T?): QuantityEvents<T> {
            return QuantityEvents(Status.ERROR_EMPTY, data, null, null)
        }
    }

    enum class Status {
        QUANTITY_LOW,
        QUANTITY_HIGH,
        ERROR_EMPTY

    }
}
