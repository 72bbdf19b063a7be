/*
 * Callbacks from tour pages: plain navigation or going to the app, for each side.
 */
package com.garvatix.tour.fragments.listeners;

public interface OnTourFragmentClickListener {
    void onLeftButtonClick();
    void onRightButtonClick();
    void onGotoAppLeftClick();
    void onGotoAppRightClick();
}
