/*
 * Groups an account's creation date with two regulatory flags; LinkedClientAccount holds one.
 */
package com.garvatix.signals.data.entity.client_account

data class Regulatory(
    val ClientAccountCreationDate: String,
    val IsMiFIDRegulator: Boolean,
    val IsPiisProvided: Boolean
)
