/*
 * Holds one trading account's code, numeric id, status and type.
 */
package com.garvatix.signals.data.entity.client_account

data class TradingAccountX(
    val TradingAccountCode: String,
    val TradingAccountId: Int,
    val TradingAccountStatus: String,
    val TradingAccountType: String
)
