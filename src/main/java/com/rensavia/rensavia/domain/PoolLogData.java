/*
 * Holds a list of StockItem entries that starts empty.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class PoolLogData {
    public List<StockItem> stocks = new ArrayList<>();
}
