package com.rensavia.rensavia.utils;

import com.talrevex.starwave_meta.params.RFStockPrice;

/**
 * Supplies the current date, the HHmm clock and per-quote checks that TradingSessions combines.
 */
public interface TradingSession {
    String getNowDate();

    int getNowTime();

    int getTradingTime(RFStockPrice rFStockPriceData);

    boolean isTradable(RFStockPrice rFStockPriceData);

    boolean isExpired(RFStockPrice rFStockPriceData);

    boolean isSettled(RFStockPrice rFStockPriceData);

    boolean isOutdated(RFStockPrice rFStockPriceData);
}
