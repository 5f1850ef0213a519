/*
 * Each default method forwards to the matching TradingSessions static helper, passing this. Those
 * helpers read the clock, date and update time back through these methods, so an implementation
 * that overrides getNowTime or getNowDate changes every session check. isExpired returns
 * isCallAuction, isSettled returns isHalted, and isOutdated returns isContinuousTrading.
 */
package com.rensavia.rensavia.utils;

import com.talrevex.starwave_meta.params.RFStockPrice;

public interface TradingSession {
    default String getNowDate() {
        return TradingSessions.getTodayDate(this);
    }

    default int getNowTime() {
        return TradingSessions.getCurrentHhmm(this);
    }

    default int getTradingTime(RFStockPrice rFStockPriceData) {
        return TradingSessions.parseUpdateTime(this, rFStockPriceData);
    }

    default boolean isTradable(RFStockPrice rFStockPriceData) {
        return TradingSessions.isUpdatedToday(this, rFStockPriceData);
    }

    default boolean isExpired(RFStockPrice rFStockPriceData) {
        return TradingSessions.isCallAuction(this, rFStockPriceData);
    }

    default boolean isSettled(RFStockPrice rFStockPriceData) {
        return TradingSessions.isHalted(this, rFStockPriceData);
    }

    default boolean isOutdated(RFStockPrice rFStockPriceData) {
        return TradingSessions.isContinuousTrading(this, rFStockPriceData);
    }
}
