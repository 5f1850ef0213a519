/*
 * Static checks that classify a quote's trading state from two clock readings in the fixed GMT+8
 * zone: the current four-digit hour-minute time and today's yyyyMMdd. These are compared with the
 * quote's updateTime and tradingSession fields. The checks read time and date through the
 * TradingSession passed in rather than calling the helpers here directly.
 */
package com.rensavia.rensavia.utils;

import com.talrevex.starwave_meta.params.RFStockPrice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class TradingSessions {
	public static int parseUpdateTime(TradingSession tradingSession, RFStockPrice rFStockPriceData) {
		final String updateTime = rFStockPriceData.updateTime;
		// Characters 8 to 11 of updateTime hold a four-digit time, so "0930" at that position
		// gives 930. A failed verify_updateTime yields 0, which the checks below treat as earlier
		// than 900.
		if (rFStockPriceData.verify_updateTime())
			return Integer.valueOf(updateTime.substring(8, 12));
		return 0;
	}

	public static String getTodayDate(TradingSession tradingSession) {
		SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMdd");
		dateSdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		Calendar now = Calendar.getInstance();
		return dateSdf.format(now.getTime());
	}

	public static int getCurrentHhmm(TradingSession tradingSession) {
		// The "kk" pattern numbers hours 1 to 24, so 00:15 becomes 2415 rather than 15 and falls
		// outside every daytime window below.
		SimpleDateFormat hhmm = new SimpleDateFormat("kkmm");
		hhmm.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		Calendar now = Calendar.getInstance();
		return Integer.valueOf(hhmm.format(now.getTime()));
	}

	public static boolean isHalted(TradingSession tradingSession, RFStockPrice rFStockPriceData) {
		boolean result = false;
		if (null != rFStockPriceData && rFStockPriceData.verify_tradingSession()) {
			int updateTime = tradingSession.getTradingTime(rFStockPriceData);
			int curTime = tradingSession.getNowTime();
			boolean isTodayTradable = tradingSession.isTradable(rFStockPriceData);
			// A quote counts as halted when the time now is 825–829, or now is 900–1324 while the
			// quote's time is still before 900, or now is outside 825–1332 with session "1",
			// unless the session is "3". A quote whose totalAmount and singleVolume are both "0"
			// also counts. Example: at 910 with an update time of 0, isOpening is true, so the
			// quote is halted.
			boolean isPreOpening = (curTime >= 825 && curTime < 830);
			boolean isOpening = (curTime >= 900 && curTime < 1325) && (updateTime < 900);
			boolean isCalling = !(curTime >= 825 && curTime < 1333) && "1".equals(rFStockPriceData.tradingSession);
			boolean isHalt = (isPreOpening || isOpening || isCalling) && (!"3".equals(rFStockPriceData.tradingSession));

			boolean isDeal = "0".equals(rFStockPriceData.totalAmount) && "0".equals(rFStockPriceData.singleVolume); // 根據累計張數與累計金額是否為空
			result = isHalt || isDeal;
		}
		return result;
	}

	public static boolean isContinuousTrading(TradingSession tradingSession, RFStockPrice rFStockPriceData) {
		boolean result = false;
		if (null != rFStockPriceData && rFStockPriceData.verify_tradingSession()) {
			int updateTime = tradingSession.getTradingTime(rFStockPriceData);
			boolean isTradable = tradingSession.isTradable(rFStockPriceData);
			// Needs an update time from today between 900 and 1324 with session "1". The current
			// clock is not consulted.
			boolean isOpening = updateTime >= 900 && updateTime < 1325 && "1".equals(rFStockPriceData.tradingSession);
			result = isTradable && isOpening;
		}
		return result;
	}

	public static boolean isCallAuction(TradingSession tradingSession, RFStockPrice rFStockPriceData) {
		int curTime = tradingSession.getNowTime();
		boolean result = false;
		if (null != rFStockPriceData && rFStockPriceData.verify_tradingSession()) {
			int updateTime = tradingSession.getTradingTime(rFStockPriceData);
			boolean isTodayTradable = tradingSession.isTradable(rFStockPriceData);

			// Pre-trading depends only on the current time falling in 830–859. After-trading
			// depends on the quote's own time falling in 1325–1332, and that time must be from
			// today. Both need session "1".
			boolean isPreTrading = curTime >= 830 && curTime < 900 && "1".equals(rFStockPriceData.tradingSession);
			boolean isAfterTrading = updateTime >= 1325 && updateTime < 1333 && "1".equals(rFStockPriceData.tradingSession) && isTodayTradable;

			result = (isPreTrading || isAfterTrading) && (!"3".equals(rFStockPriceData.tradingSession));
		}
		return result;
	}

	public static boolean isUpdatedToday(TradingSession tradingSession, RFStockPrice rFStockPriceData) {
		// The && order makes substring run only after verify_updateTime passes. The first eight
		// characters must then equal today's date in GMT+8.
		return rFStockPriceData.verify_updateTime() &&
				tradingSession.getNowDate().equals(rFStockPriceData.updateTime.substring(0, 8));
	}
}
