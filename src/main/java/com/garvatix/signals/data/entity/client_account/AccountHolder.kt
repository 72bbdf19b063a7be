/*
 * Pairs an integer legal party id with a name, without serialization annotations.
 */
package com.garvatix.signals.data.entity.client_account

data class AccountHolder(
    val LegalPartyId: Int,
    val Name: String
)
