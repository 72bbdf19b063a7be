/*
 * Toggles visibility for several views at once and holds the system UI flag set used for
 * full-screen display.
 */
package com.garvatix.signals.utils

import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import com.garvatix.signals.utils.ext.setVisible as setViewVisible
import com.garvatix.signals.utils.ext.setGone as setViewGone

object ViewHelper {
    fun setVisible(vararg items: View?) {
        // Null entries are skipped.
        items.forEach { it?.setViewVisible() }
    }

    fun setGone(vararg items: View?) {
        items.forEach { it?.setViewGone() }
    }

    /**
     * The layout flags lay content out as if the status and navigation bars were hidden, the hide
     * flags hide them, and IMMERSIVE keeps them hidden until the user swipes.
     */
    const val FULL_SCREEN_SETTING =
        (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE)

}
