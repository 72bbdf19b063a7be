/*
 * One trading account under a client, keyed by numeric id, with code, status and type.
 */
package com.garvatix.signals.data.entity.client_account

data class TradingAccount(
    val TradingAccountCode: String,
    val TradingAccountId: Int,
    val TradingAccountStatus: String,
    val TradingAccountType: String
)
