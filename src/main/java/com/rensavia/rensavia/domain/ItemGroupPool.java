/*
 * A named, Serializable group of stocks whose list starts empty. The two-argument constructor
 * stores only groupName.
 */
package com.rensavia.rensavia.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemGroupPool implements Serializable {
    public String groupName;
    public List<StockItem> stocks = new ArrayList<>();

    public ItemGroupPool() {
    }

    public ItemGroupPool(String channel, String groupName) {
        this.groupName = groupName;
    }
}
