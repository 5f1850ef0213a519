package com.rensavia.rensavia.domain;

public class ItemRealTime {

    /**
     * tradingSession : 31
     * exchange : TAI
     * minPrice : -1.0
     * averagePrice : 64.8655
     * match : 64.85,61,78
     * dayHighLow : 0.0
     * openingPrice : -1.0
     * name : 國泰台灣5G+
     * maxPrice : -1.0
     * reference : 64.8
     * bullBearRefPx : -1.0
     * totalAmount : 2226
     * singleVolume : 1
     * rate : 1.0
     * symbol : 00894
     * type : T
     */
    public String tradingSession;
    public String exchange;
    /**
     * Every value is a string and must be parsed before arithmetic. The sample shows -1.0 in
     * several price fields, and match packs several comma-separated values, e.g. 64.85,61,78.
     */
    public String minPrice;
    public String averagePrice;
    public String match;
    public String dayHighLow;
    public String openingPrice;
    public String name;
    public String maxPrice;
    public String reference;
    public String bullBearRefPx;
    public String totalAmount;
    public String singleVolume;
    public String rate;
    public String symbol;
    public String type;
    public String price;
    public String spread;
    public String updateTime;
}
