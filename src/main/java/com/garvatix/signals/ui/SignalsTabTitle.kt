package com.garvatix.signals.ui

/**
 * Implemented by the activity that hosts the signal tabs, so a page can put its item count into
 * its tab's title.
 */
interface SignalsTabTitle {
    fun updateFavouritesTitle(count: Int)
}
