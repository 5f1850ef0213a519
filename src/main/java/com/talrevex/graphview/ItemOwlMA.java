/*
 * Holds moving-average rows whose columns sit at fixed positions, in the order date, symbol, name,
 * then 5-, 20- and 60-day averages. Getters read cells by those positions with no parsing or error
 * handling.
 */
package com.talrevex.graphview;

import java.util.ArrayList;
import java.util.Collections;

public class ItemOwlMA {
    /**
     * Column numbers that every getter relies on; each row must have at least six cells.
     */
    private final int 日期 = 0;
    private final int 股票代號 = 1;
    private final int 股票名稱 = 2;
    private final int 五日均價 = 3;
    private final int 二十日均價 = 4;
    private final int 六十日均價 = 5;

    /**
     * Null until assigned, so getCount, reverse and the position getters throw until rows are
     * present.
     */
    private ArrayList<ArrayList<String>> Data;
    private ArrayList<String> Title;

    public String get20MA(int postion) {
        return Data.get(postion).get(二十日均價);
    }

    public String get20MA(ArrayList<String> item) {
        return item.get(二十日均價);
    }

    public String get5MA(int postion) {
        return Data.get(postion).get(五日均價);
    }

    public String get5MA(ArrayList<String> item) {
        return item.get(五日均價);
    }

    public String get60MA(int postion) {
        return Data.get(postion).get(六十日均價);
    }

    public String get60MA(ArrayList<String> item) {
        return item.get(六十日均價);
    }

    public int getCount() {
        return Data.size();
    }

    public String getDate(int postion) {
        return Data.get(postion).get(日期);
    }

    public String getName(int postion) {
        return Data.get(postion).get(股票名稱);
    }

    public ArrayList<String> getPosition(int postion) {
        return Data.get(postion);
    }

    public String getSymbol(int postion) {
        return Data.get(postion).get(股票代號);
    }

    /**
     * Reverses row order in place, so positions used afterwards refer to the opposite end.
     */
    public void reverse() {
        Collections.reverse(Data);
    }
}
