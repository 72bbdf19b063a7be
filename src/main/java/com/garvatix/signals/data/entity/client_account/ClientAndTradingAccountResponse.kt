/*
 * Describes one client account as a flat record of identity, currency, culture, demo expiry and
 * feature flags, with nested lists of holders, linked client accounts and trading accounts.
 */
package com.garvatix.signals.data.entity.client_account

/**
 * IsFifo is typed Any, so callers must check its runtime type.
 */
data class ClientAndTradingAccountResponse(
    val AccountHolders: List<AccountHolder>,
    val AccountOperatorId: Int,
    val ClientAccountCurrency: String,
    val ClientAccountId: Int,
    val ClientTypeId: Int,
    val CultureId: Int,
    val DaysUntilExpiryForDemo: Double,
    val HasMultipleEmailAddresses: Boolean,
    val Is2FAEnabledAO: Boolean,
    val IsDMAClient: Boolean,
    val IsFifo: Any,
    val IsNfaEnabledClient: Boolean,
    val LegalPartyUniqueReference: Int,
    val LinkedClientAccounts: List<LinkedClientAccount>,
    val LogonUserName: String,
    val PersonalEmailAddress: String,
    val Regulatory: RegulatoryX,
    val TradingAccounts: List<TradingAccountX>
)
