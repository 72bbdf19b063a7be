/*
 * Serializable knockout settings, keyed by the field names as they stand, with a derived
 * direction.
 */
package com.garvatix.ciapi.core.dto

import java.io.Serializable

data class ApiKnockoutDTO(
    val BullBear: String,
    val KnockoutIncrement: Double,
    val KnockoutIncrementUnits: Int,
    val KnockoutLevels: Int,
    val KnockoutMinDistance: Double,
    val KnockoutMinDistanceUnits: Int,
    val PairedMarket: Int
) : Serializable {

    enum class Direction { UP, DOWN }

    /**
     * Only the exact, case-sensitive "Bull" gives UP; any other value gives DOWN.
     */
    val direction: Direction
        get() =
            if (BullBear == "Bull") Direction.UP else Direction.DOWN
}
