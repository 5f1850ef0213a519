/*
 * Static helpers that format a numeric string with thousands separators and parse a yyyyMMdd
 * string into a Date; on bad input each prints the stack trace and returns a fallback instead of
 * throwing.
 */
package com.rensavia.rensavia.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

	public FormatUtils() {
		new SimpleDateFormat("MM-dd\nyyyy");
		new DecimalFormat("###,###");
	}

	/**
	 * 數字格式(含千分位逗號)
	 */
	public static String formatNumber(String src) {
		DecimalFormat formatter = new DecimalFormat("###,###,###");
		try {
			// "1234567" becomes "1,234,567"; non-numeric input such as "12a" is returned
			// unchanged.
			src = formatter.format(Long.valueOf(src));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return src;
	}

	public static Date parseDate(String src) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			return dateFormat.parse(src);
		} catch (Exception e) {
			e.printStackTrace();
			// Unparseable or null input gives null, so callers must check before using the Date.
			return null;
		}
	}
}
