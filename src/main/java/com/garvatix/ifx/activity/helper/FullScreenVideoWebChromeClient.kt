/*
 * Shows web content's full-screen view, usually a video, over the whole activity window.
 * onShowCustomView adds the supplied view to the window's decor FrameLayout. It saves the current
 * system UI flags and orientation, then hides the status and navigation bars. onHideCustomView
 * removes that view, restores the saved flags and notifies the web view's callback. The four
 * private fields carry state between the show and hide calls, and mCustomView being non-null means
 * a full-screen view is currently displayed.
 */
package com.garvatix.ifx.activity.helper

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity

class FullScreenVideoWebChromeClient(val main: ThemeLanguageAwareActivity) : WebChromeClient() {

    /**
     * Non-null only between a show and the matching hide.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: CustomViewCallback? = null
    private var mOriginalSystemUiVisibility = 0
    private var mOriginalOrientation = 0

    /**
     * Returns a new 10x10 bitmap, whose pixels start fully transparent, as the poster for videos
     * that have not started.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    override fun onHideCustomView() {
        (main.window.decorView as FrameLayout).removeView(mCustomView)
        mCustomView = null
        main.window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
        main.requestedOrientation = mOriginalOrientation
        // Tells the web view the custom view is gone; the callback is then dropped so it is not
        // called twice.
        mCustomViewCallback?.onCustomViewHidden()
        mCustomViewCallback = null
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
        // A second show request while a view is already displayed hides the current one and does
        // not show the new view.
        if (mCustomView != null) {
            onHideCustomView()
            return
        }
        mCustomView = paramView
        // Saved before the flags are changed so that onHideCustomView can put them back.
        mOriginalSystemUiVisibility = main.window.decorView.systemUiVisibility
        mOriginalOrientation = main.requestedOrientation
        mCustomViewCallback = paramCustomViewCallback
        (main.window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(-1, -1))
        main.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        // Locks the orientation the screen has at this moment for as long as the video is full
        // screen.
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // When the system bars come back, for example after a user touch, updateControls hides
        // them again.
        mCustomView?.setOnSystemUiVisibilityChangeListener { this.updateControls() }
    }

    private fun updateControls() {
        // The listener is set only on mCustomView, which holds a view whenever the listener fires.
        val params = mCustomView?.layoutParams as FrameLayout.LayoutParams
        params.bottomMargin = 0
        params.topMargin = 0
        params.leftMargin = 0
        params.rightMargin = 0
        // -1 is MATCH_PARENT, so the view fills the decor view with no margins.
        params.height = -1
        params.width = -1
        mCustomView?.layoutParams = params
        main.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
