package com.garvatix.ifx.controller.listener;

/**
 * This listener is necessary for main menu
 * update(switch) client and (or) trading account
 */

public interface AccountsListener extends BaseListener {
    /**
     * Account identifiers arrive as strings for each switch notification.
     */
    public void clientAccountSwitching(String account);
    public void clientAccountSwitched(String account);
    public void tradingAccountSwitched(String account);
}
