/*
 * Holds a list of ItemStockPool entries that starts empty.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class RFPoolStocks {
    public List<ItemStockPool> stocks = new ArrayList<>();
}
