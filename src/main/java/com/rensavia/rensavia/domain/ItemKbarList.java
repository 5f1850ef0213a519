/*
 * Holds a list of ItemPriceKbar bars that starts out empty.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemKbarList {
    public List<ItemPriceKbar> listKbar = new ArrayList<ItemPriceKbar>();

}
