package com.garvatix.signals.data.entity

/**
 * A request's state as LiveData observers see it: LOADING first, then SUCCESS with its data or
 * ERROR with the exception that ended it.
 */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val exception: Throwable?
) {

    enum class Status {
        SUCCESS, ERROR, LOADING
    }

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(exception: Throwable): Resource<T> = Resource(Status.ERROR, null, exception)

        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)
    }
}
