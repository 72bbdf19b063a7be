/*
 * Describes an add, remove or update of a favourite signal; responseType is a var, so the outcome
 * can change after creation.
 */
package com.garvatix.signals.data.entity

import com.garvatix.signals.ui.entities.UISignal

data class FavoriteEvent(
        val eventType: FavoriteEventType,
        val signal: UISignal,
        var responseType: FavoriteEventResponse
) {

    enum class FavoriteEventType {
        ADD, REMOVE, UPDATE
    }

    enum class FavoriteEventResponse {
        SUCCESS, ERROR, CLEAR
    }
}
