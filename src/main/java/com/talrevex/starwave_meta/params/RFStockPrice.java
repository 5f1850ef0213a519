package com.talrevex.starwave_meta.params;

import com.rensavia.rensavia.domain.ItemRealTime;

/**
 * One quote of the price feed (/topic/stock0 and /owl2-api/api/stock/match). The fields shared
 * with the app's real-time record are inherited from ItemRealTime; this adds the ones the feed
 * and LearnerUtils.parseStockPrice fill in.
 */
public class RFStockPrice extends ItemRealTime {
    public String seq;
    public String bestBuy;
    public String bestSell;
    public float bullBearBuy;
    public float bullBearSell;

    /**
     * True when a trading session code is present.
     */
    public boolean verify_tradingSession() {
        return tradingSession != null && !tradingSession.isEmpty();
    }

    /**
     * True when updateTime starts with yyyyMMddHHmm, the part TradingSessions cuts out.
     */
    public boolean verify_updateTime() {
        return updateTime != null && updateTime.matches("\\d{12}.*");
    }
}
