/*
 * Extends StockItem with quote, bull/bear and spread fields. Java serialization writes only the
 * fields declared here, because StockItem is not Serializable and its fields are reset through its
 * no-arg constructor on reading.
 */
package com.rensavia.rensavia.domain;

import java.io.Serializable;

public class ItemStockData extends StockItem implements Serializable {

    public String type;

    public float bullBearSell;//牛熊證賣
    public float bullBearBuy;//牛熊證買

    public float reference;
    public String price;
    public String id;
    public String name;
    public String stock_name;
    public String stock_no;
    public String information;
    public String fraction;//牛熊證分數
    public String marketType;
    public int totalAmount;

    public String pxSpread;//與基準指數差距
    public String pxSpreadRate;//與基準指數差距 (換算為%)
    public String spreads;//價格格線

    /**
     * Defaults to -1 rather than 0.
     */
    public int infoPosition = -1;

}
