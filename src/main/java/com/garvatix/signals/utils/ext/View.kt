/*
 * Shortcuts to show a view or hide it without reserving layout space.
 */
package com.garvatix.signals.utils.ext

import android.view.View

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.setGone() {
    this.visibility = View.GONE
}
