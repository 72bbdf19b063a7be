/*
 * Fixes each of the seven rows to an adapter position from 0 to 6 and a view type; TAKE_PROFIT and
 * STOP_LOSS both use view type 5, and no entry uses 4.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

/**
 * Positions of current adapter elements
 */
enum class SignalDetailPerformanceViewHolders(val position: Int, val viewType: Int) {

    PIPS(position = 0, viewType = 0),
    PUBLISHED(position = 1, viewType = 1),
    ENTRY(position = 2, viewType = 2),
    EXIT(position = 3, viewType = 3),
    TAKE_PROFIT(position = 4, viewType = 5),
    STOP_LOSS(position = 5, viewType = 5),
    FOOTER(position = 6, viewType = 6);
}
