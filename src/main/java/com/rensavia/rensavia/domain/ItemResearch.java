/*
 * Holds a research entry with its text, images, title and the stocks it mentions.
 */
package com.rensavia.rensavia.domain;

import java.util.List;

public class ItemResearch {

    /**
     * id : 2158
     * stock : [{"name":"安鑫環能","stock_name":"安鑫環能","stock_no":"3560"}]
     * content : 內容
     * releaseTime : 2018-12-01 01:01:01
     */

    public String id;
    public String content;
    public String releaseTime;
    public String images;
    public String title;
    /**
     * Elements fill name, stock_name and stock_no as in the sample above.
     */
    public List<ItemStockData> stock;
}
