/*
 * Wraps an array of trade history entries, passed by reference through the getter and setter.
 */
package com.garvatix.ciapi.core.dto;

public class ListTradeHistoryResponseDTO {

  private ApiTradeHistoryDTO[] TradeHistory;
  
  public ListTradeHistoryResponseDTO() {
  }

  public ApiTradeHistoryDTO[] getTradeHistory() {
    return TradeHistory;
  }

  public void setTradeHistory(ApiTradeHistoryDTO[] tradeHistory) {
    TradeHistory = tradeHistory;
  }
}
