/*
 * One bar with a time, open, high, low and close, volume and prices, all as strings. lastTotal and
 * refTotal are longs, so they read 0 when a payload leaves them out.
 */
package com.rensavia.rensavia.domain;

public class ItemKBar {
    public String hhmm;             //hhmm,
    public String open;             //開盤價,
    public String high;             //最高
    public String low;              //最低
    public String close;            //收盤價
    public String volume;           //成交量
    public String price;
    public String avgPrice;         //實際交易價格
    public String date;             //"20180313",
    public long lastTotal;          //"當日總量，即時資訊才會有",
    public long refTotal;           //"參考總量，即時資訊才會有"
}
