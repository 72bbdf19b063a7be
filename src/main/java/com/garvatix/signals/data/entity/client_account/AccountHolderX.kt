/*
 * Has the same two fields as AccountHolder but is a distinct type.
 */
package com.garvatix.signals.data.entity.client_account

data class AccountHolderX(
    val LegalPartyId: Int,
    val Name: String
)
