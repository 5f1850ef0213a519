/*
 * Gathers live quote state for one stock around an RFStockPrice, mixing string prices with float
 * indicator values. Several fields start at sentinel values rather than zero, so check for them
 * before using a value.
 */
package com.rensavia.rensavia.domain;

import android.util.SparseArray;

import com.talrevex.starwave_meta.params.RFStockPrice;

public class ItemSocket {
    public RFStockPrice itemPC;
    public String openingPrice;//開盤價
    public String totalAmount;//成交量
    public String singleVolume;//成交量單量
    public String rate;//幅度
    public String diffPrice;//漲跌
    public String updateTime;//更新時間

    public float bullBearBuy;//牛熊證買
    public float bullBearSell;//牛熊證賣

    /**
     * Starts at 180, the top of the 0 to 180 range.
     */
    public float angle = 180;//模擬指針角度 相對水平線右偏/正 0~180
    /**
     * Starts as NaN; every comparison with NaN is false, so test it with Float.isNaN.
     */
    public float codeTable = Float.NaN;

    /**
     * -1 lies outside the 0 to 5 range.
     */
    public int battery = -1;//模擬電量 0~5
    public int batteryLogic = 0;//模擬電量一定為5格所使用的辨別值


    /**
     * Starts at Float.MAX_VALUE, as do averagePrice and fivekHigh below.
     */
    public float amountOfYesterday = Float.MAX_VALUE;//昨日總量
    public float averagePrice = Float.MAX_VALUE;//均價

    public float fivekHigh = Float.MAX_VALUE;//五K之最高點
    public String stockNum;

    public float macd5 = 0f;
    public float macd15 = 0f;
    public float macd30 = 0f;
    public float macd60 = 0f;

    public float sell = 0f;//賣量
    public float buy = 0f;//買量
    public float total = 0f;//單量

    public String stockName;

    /**
     * Null until assigned; SparseArray maps int keys to arrays of boxed Floats.
     */
    public SparseArray<Float[]> ma;

    public int resBG;//DotLineTabs 的背景 (表排型信號)


    /**
     * These price strings default to "0" rather than null.
     */
    public String price = "0";
    public String maxPrice = "0";
    public String minPrice = "0";

    public String reference = "0";

    public String spread = "0";

    public String stockPrice;//股價


}
