/*
 * Groups an exchange, a symbol and a list of price-match strings, set together by one call.
 */
package com.talrevex.graphview;

import java.util.ArrayList;
import java.util.List;

public class ItemPriceMatch {
    public String exchange;
    public String symbol;
    public List<String> match = new ArrayList<String>();
    public boolean hasWriteData = false;

    /**
     * Stores the caller's list itself, so later changes to that list show up in match.
     */
    public void setItemPriceMatch(String exchange, String symbol, List<String> data){
        this.exchange = exchange;
        this.symbol = symbol;
        this.match = data;
    }
}
