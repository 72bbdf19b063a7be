/*
 * Same three fields as Regulatory, yet a distinct type that never converts implicitly.
 */
package com.garvatix.signals.data.entity.client_account

data class RegulatoryX(
    val ClientAccountCreationDate: String,
    val IsMiFIDRegulator: Boolean,
    val IsPiisProvided: Boolean
)
