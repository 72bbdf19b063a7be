/*
 * Both calls return nothing, so results must be published elsewhere.
 */
package com.garvatix.ifx.activity.chasing_returns.data

interface ChasingReturnsRepository {
    suspend fun getChasingReturnsId(id: Int)
    suspend fun getChasingReturnsToken(id: Int, sessionToken: String)
}
