/*
 * Serializable holder for a list of ItemGroupPool combinations.
 */
package com.rensavia.rensavia.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 推薦池股票
 */

public class ItemPool implements Serializable{

    public List<ItemGroupPool> combinationList;


}
