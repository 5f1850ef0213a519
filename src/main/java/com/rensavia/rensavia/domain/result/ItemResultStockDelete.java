/*
 * Adds a list of ItemStockData entries to the member request, and the list starts null.
 */
package com.rensavia.rensavia.domain.result;

import com.rensavia.rensavia.domain.ItemStockData;

import java.util.List;

public class ItemResultStockDelete extends ItemResultMember {
    public List<ItemStockData> stockIds;
}
