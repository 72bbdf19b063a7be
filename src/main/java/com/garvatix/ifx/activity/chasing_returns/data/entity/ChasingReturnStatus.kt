/*
 * Holds the current link, token, client account id, active flag and registration date, with a
 * readiness check and a reset to defaults.
 */
package com.garvatix.ifx.activity.chasing_returns.data.entity

class ChasingReturnStatus {
    var link = ""
    var token = ""
    var clientAccountId: Int =  0
    var active: Boolean = false
    var registrationDate: String = ""

    /**
     * Ready only when both link and token are non-empty; the account id, active flag and date are
     * not checked.
     */
    val isReadyToUse: Boolean
        get() = link.isNotEmpty() && token.isNotEmpty()

    fun clearStatus() {
        link = ""
        token = ""
        clientAccountId = 0
        active = false
        registrationDate = ""
    }
}
