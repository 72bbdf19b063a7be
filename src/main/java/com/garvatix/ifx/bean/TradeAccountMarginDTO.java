/*
 * Extends the client account margin DTO with a trading account id, held as a plain int with a
 * getter and setter.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;

public class TradeAccountMarginDTO extends ClientAccountMarginDTO {

    private int TradingAccountId;

    public void setTradingAccountId(int tradingAccountId) {
        TradingAccountId = tradingAccountId;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }
}
