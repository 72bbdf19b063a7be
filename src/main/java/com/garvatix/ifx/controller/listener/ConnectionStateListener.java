package com.garvatix.ifx.controller.listener;

/**
 * This listener is necessary for content
 * update streaming connection error counter
 */

public interface ConnectionStateListener extends BaseListener {
    /**
     * Both states are bytes; old and new let the receiver detect transitions.
     */
    public void connectionStatusChanged(final byte oldState, final byte newState);
}
