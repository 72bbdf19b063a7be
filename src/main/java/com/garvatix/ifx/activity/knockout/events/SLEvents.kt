package com.garvatix.ifx.activity.knockout.events

/**
 * Only the two factories build instances. Both accept null data and leave exception and
 * errorString null.
 */
class SLEvents<out T> private constructor(
    val status: Status,
    val data: T?,
    val exception: Throwable?,
    val errorString: String?

) {
    companion object {

        fun <T> setStopOrder(data: T?): SLEvents<T> {
            return SLEvents(Status.SET_STOP_ORDER, data, null, null)
        }

        fun <T> setLimitOrder(data: T?): SLEvents<T> {
            return SLEvents(Status.SET_LIMIT_ORDER, data, null, null)
        }
    }

    enum class Status {
        SET_STOP_ORDER,
        SET_LIMIT_ORDER

    }

    class SlEditorChange (
        val slDirection: String,
        val price: Double,
        val estimate: Double
    )
}
