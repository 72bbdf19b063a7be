/*
 * Holds one client account as immutable values: ids, currency, login and email, its holders,
 * regulatory flags and trading accounts, with LinkedClientAccounts nesting further related
 * accounts.
 */
package com.garvatix.signals.data.entity.client_account

/**
 * Fields typed Any take whatever value they are given, so callers must check or cast them before
 * use.
 */
data class LinkedClientAccount(
    val AccountHolders: List<AccountHolderX>,
    val AccountOperatorId: Int,
    val ClientAccountCurrency: String,
    val ClientAccountId: Int,
    val ClientTypeId: Int,
    val CultureId: Int,
    val DaysUntilExpiryForDemo: Any,
    val HasMultipleEmailAddresses: Boolean,
    val Is2FAEnabledAO: Any,
    val IsDMAClient: Boolean,
    val IsFifo: Any,
    val IsNfaEnabledClient: Boolean,
    val LegalPartyUniqueReference: Any,
    val LinkedClientAccounts: List<Any>,
    val LogonUserName: String,
    val PersonalEmailAddress: String,
    val Regulatory: Regulatory,
    val TradingAccounts: List<TradingAccount>
)
