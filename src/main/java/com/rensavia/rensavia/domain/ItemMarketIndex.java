/*
 * Market index snapshot holding the raw details and data strings, the current index, previous
 * close, open, high, low and seq. IndexData and IndexDetail are non-static inner classes that fill
 * their fields from a string array, and each expects a different field order. isTotalMode reports
 * whether details is set.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemMarketIndex {

    public String details;          //* IndexData 歷史資料
    public String data;             //* IndexData 即時資料
    /**
     * Starts at "3", which maps to 價格穩定 in the list on this line, until a value is assigned.
     */
    public String tradingSession = "3";    //* 0:連續 1:盤後定盤 2:盤中零股 3:價格穩定 4:盤後零股 5:盤後試搓合

    public String index;            //* 當前指數
    public String previousClose;    //* 昨收
    public String open;             //* 開盤
    public String high;             //* 最高
    public String low;              //* 最低
    public String seq;              //* 同open

    public List<IndexDetail> detailData = new ArrayList<>();
    public IndexDetail itemData;

    /**
     * Only a non-null details string counts, so a snapshot that has only data is not in total
     * mode.
     */
    public boolean isTotalMode() {
        return details != null;
    }

    public class IndexData {
        public String date;
        public String preIndex;     //現價-昨收
        public String index;        //上市指數
        public String sum;          //震幅
        public String count;        //股票數(家數)
        public String money;        //* 成交額

        /**
         * Needs at least six values. With null or fewer than six, every field stays null, and
         * values past the sixth are ignored. Values map in order to index, sum, count, money, date
         * and preIndex.
         */
        public IndexData(String... datas) {
            if (datas != null && datas.length >= 6) {
                int i = 0;
                index = datas[i++];
                sum = datas[i++];
                count = datas[i++];
                money = datas[i++];
                date = datas[i++];
                preIndex = datas[i++];
            }
        }
    }

    public class IndexDetail extends IndexData {
        public String seq;

        /**
         * super() passes an empty array, so the parent sets nothing. Values then map in a
         * different order: for a,b,c,d,e,f it sets date=a, index=b, sum=c, count=d, money=e and
         * seq=f, and preIndex stays null.
         */
        public IndexDetail(String... datas) {
            super();
            if (datas != null && datas.length >= 6) {
                int i = 0;
                date = datas[i++];
                index = datas[i++];
                sum = datas[i++];
                count = datas[i++];
                money = datas[i++];
                seq = datas[i++];
            }
        }
    }

    public MarketIndexCate market;  //* 當前類別
}
