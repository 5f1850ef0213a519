/*
 * One bar with open, high, low and close prices and a trading date, as strings.
 */
package com.rensavia.rensavia.domain;

public class ItemMarketValueKbar {
    public String closePrice;
    public String openPrice;
    public String highPrice;
    public String lowPrice;
    public String tradingDate;
}
