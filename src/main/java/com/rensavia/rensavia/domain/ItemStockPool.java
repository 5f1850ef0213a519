package com.rensavia.rensavia.domain;

/**
 * Stock number and name come from StockItem and its set method; tag starts at 0 and isNew at
 * false.
 */
public class ItemStockPool extends StockItem {
    public String pxSpreadRate;//與基準指數差距 (%)
    public String pxSpread;//與基準指數差距
    public String price;//股票價格
    public String battery;//電量(訊號強度)
    public String spreadType;

    public String time;
    public int tag;

    /**
     * 是否增加到池子 true : 增加池子
     *               false : 收池子
     */
    public boolean isNew = false;
}
