package com.rensavia.rensavia.domain;

/**
 * Type and image-mode codes are strings; per the comments, "1" means real time and "0" daily.
 */
public class ItemBot extends StockItem {
    public int rebotType;
    public String startPrice; //開盤
    public String endPrice; //收盤
    public String startTime; //開始
    public String images;   //多方走勢圖
    public String imagesType;   //多方走勢圖  1-即時  0-日線
    public String lineImages;  //多方即時線圖
    public String lineType;    //多方即時線圖 1-即時  0-日線
    public String count;
    public int status;
    public String content; //走勢圖即時線內容
    public String realtimeType;   //即時線圖轉成日線圖  1-即時  0-日線

}
