/*
 * Small bold white label showing "期", hidden until the futures lookup reports that the bound stock
 * number is a futures item. setStockNo stores the number and asks
 * AppApplication.stockFuturesLoader, whose callback toggles the label's visibility.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.utils.base.ChainableTextView;

public class FuturesView extends ChainableTextView {

	private String stockNo;

	public FuturesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		withTextColor(Color.WHITE);
		withTextSize(8);
		withTypeface(Typeface.DEFAULT_BOLD);
		withText("期");
		setVisibility(GONE);
	}

	/**
	 * An answer for a stock number other than the one currently bound is ignored, so a late reply
	 * for an earlier binding cannot show or hide the label.
	 */
	private void updateVisibility(String stockNo, boolean isFutures) {
		if (this.stockNo.equals(stockNo))
			setVisibility(isFutures ? VISIBLE : GONE);
	}

	public void setStockNo(String stockNo) {
		this.stockNo = stockNo;
		AppApplication.stockFuturesLoader.checkStock(context, this.stockNo, (stockNo1, isFutures) -> updateVisibility(stockNo1, isFutures));
	}

}
