/*
 * Holds one page of pushed items, with page and page size as strings and a daily list that starts
 * empty.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemPush {

    /**
     * id : 10
     * content : 內容1
     */

    public String pageSize;
    public String page;
    public List<ItemData> daily = new ArrayList<>();

    /**
     * Non-static inner class, so each instance needs an enclosing ItemPush instance.
     */
    public class ItemData {
        public String type;
        public String images;
        public String images1;
        public String images2;
        public String id;
        public String content;
        public String point;
        public String rebot_type;
        public String isBuy;
        public String stock;
        public String releaseTime;
        public String youtube;
    }
}
