/*
 * Carries a client account id with its active flag and activation date.
 */
package com.garvatix.ifx.activity.chasing_returns.data.entity

data class ClientAccountIdResponseDTO(
    val clientAccountId: Int,
    val active: Boolean,
    val activationDate: String
)
