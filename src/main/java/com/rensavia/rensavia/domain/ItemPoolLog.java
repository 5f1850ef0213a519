/*
 * Holds a list of pool log entries, each keeping its price, spread, time and signal fields as
 * strings, with only touchNum parsed as a number.
 */
package com.rensavia.rensavia.domain;

import java.util.List;

public class ItemPoolLog {

    public List<ItemData> stocks;

    /**
     * Non-static inner class, so creating an instance requires an enclosing ItemPoolLog instance.
     */
    public class ItemData {
        /**
         * pxSpreadRate : -0.24
         * stockName : 基準值
         * spreadType : 12
         * pxSpread : -3.50
         * price : 1452.50
         * hhmmss : 123400
         * touchNum : 1
         * yyyyMMdd : 20170712
         * stockNo : 0000
         * battery : -1
         */

        public String pxSpreadRate;
        public String stockName;
        public String spreadType;
        public String pxSpread;
        public String price;
        public String hhmmss;
        public int touchNum;
        public String yyyyMMdd;
        public String stockNo;
        public String battery;
        public String codeTable;
        public String time;
    }
}
