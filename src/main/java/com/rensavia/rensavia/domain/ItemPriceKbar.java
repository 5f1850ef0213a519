package com.rensavia.rensavia.domain;

public class ItemPriceKbar {


    /**
     * exchange : TAI
     * symbol : /MXF1
     * kbar : 093051,309.0,309.0,309.0,309.0,3
     * kbars : ["093051,309.0,309.0,309.0,309.0,3","093152,309.0,309.0,309.0,309.0,4","093200,309.0,309.0,309.0,309.0,7","093246,309.0,309.0,309.0,308.0,6","093408,308.0,309.0,308.0,309.0,5"]
     */

    public String exchange;//市場 TAI
    public String symbol;//商品代碼
    /**
     * Each bar is comma-separated: a time such as 093051, four prices, then a final integer.
     */
    public String kbar;//最新資料
    public String kbars;
}
