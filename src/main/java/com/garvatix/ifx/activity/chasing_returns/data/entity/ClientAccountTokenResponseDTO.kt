package com.garvatix.ifx.activity.chasing_returns.data.entity

/**
 * Session token for the performance-analytics pages of one client account.
 */
data class ClientAccountTokenResponseDTO(
    val token: String
)
