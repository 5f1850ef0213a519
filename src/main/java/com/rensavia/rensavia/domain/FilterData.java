/*
 * Builds a fixed table of filter definitions and loads it into the ItemOwlData base: six column
 * titles first, then one row per filter. Each row is copied from the static array into its own
 * ArrayList. getNameIndex looks up a row by its display name with a linear search and returns its
 * position.
 */
package com.rensavia.rensavia.domain;

import com.talrevex.graphview.ItemOwlData;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterData extends ItemOwlData {
    /**
     * These six strings are the column titles, and getIndex uses them to find column positions, so
     * each title must match an entry passed to setTitle.
     */
    public final String iName = "漏斗名稱", iSubInfo = "訂閱", clickPage = "前往頁面", clickStock = "前往個股",
            clickSingle = "單排", clickDouble = "雙排";

    /**
     * Each row holds six values in title order: display name, topic path, a page string, then
     * three click strings. Each non-empty string is "page,..." or "click,..." followed by an
     * identifier and a label. Empty strings mark columns a filter lacks. The last three rows reuse
     * the name in place of a path, and row order sets the index that getNameIndex returns.
     */
    private String filters[][] = {
            {"漲幅5%以上標的", "/topic/raise.1", "page,optionalFunnelUp,自選漏斗漲幅", "click,optionalFunnelUpStock,自選漏斗漲幅個股", "click,optionalFunnelUpBattery,自選漏斗漲幅電池", "click,optionalFunnelUpBlock,自選漏斗漲幅雙排"},
            {"跌幅5%以上標的", "/topic/raise.2", "page,optionalFunnelDown,自選漏斗跌幅", "click,optionalFunnelDownStock,自選漏斗跌幅個股", "click,optionalFunnelDownBattery,自選漏斗跌幅電池", "click,optionalFunnelDownBlock,自選漏斗跌幅雙排"},
            {"大學堂股池一覽 - 多方", "/topic/poolHistory", "page,optionalFunnelList,大學堂股池一覽", "click,optionalFunnelListStock,大學堂股池一覽個股", "click,optionalFunnelListBattery,大學堂股池一覽電池", "click,optionalFunnelListBlock,大學堂股池一覽雙排"},
            {"大學堂股池一覽 - 空方", "/topic/shortPoolHistory", "page,optionalFunnelList,大學堂股池一覽", "click,optionalFunnelListStock,大學堂股池一覽個股", "click,optionalFunnelListBattery,大學堂股池一覽電池", "click,optionalFunnelListBlock,大學堂股池一覽雙排"},
            {"檢測極多", "/topic/batteryUp", "page,optionalFunnelFull,檢測極多", "click,optionalFunnelFullStock,檢測極多個股", "", ""},
            {"檢測極空", "/topic/batteryDown", "page,optionalFunnelEmpty,檢測極空", "click,optionalFunnelEmptyStock,檢測極空個股", "", ""},
            {"MACD同步向上", "/topic/macdUp", "page,optionalFunnelMACDup,MACD同步向上", "click,optionalFunnelMACDupStock,MACD同步向上個股", "", ""},
            {"MACD同步向下", "/topic/macdDown", "page,optionalFunnelMACDdown,MACD同步向下", "click,optionalFunnelMACDdownStock,MACD同步向下個股", "", ""},
            {"強勢標的", "/topic/pool.4", "page,optionalFunnelStrong,強勢標的", "click,optionalFunnelStrongStock,強勢標的個股", "", ""},
            {"弱勢標的", "/topic/shortPool.4", "page,optionalFunnelStrong,弱勢標的", "click,optionalFunnelStrongStock,強勢標的個股", "", ""},
            {"跳空開高", "/topic/gapHigh", "", "", "", ""},
            {"跳空開低", "/topic/gapLow", "", "", "", ""},
            {"多方站上上軌2", "/topic/bollinger.2", "", "", "", ""},
            {"多方站上上軌1", "/topic/bollinger.1", "", "", "", ""},
            {"空方跌破下軌1", "/topic/bollingerEmpty.1", "", "", "", ""},
            {"空方跌破下軌2", "/topic/bollingerEmpty.2", "", "", "", ""},
            {"注意股票", "注意股票", "", "", "", ""},
            {"交易所警示股", "交易所警示股", "", "", "", ""},
            {"可轉債清單", "可轉債清單", "", "", "", ""},
    };

    public FilterData() {
        ArrayList<ArrayList<String>> dArr = new ArrayList<>();
        // The title order here sets the column order, and it must line up with the order of values
        // in every filters row.
        setTitle(new ArrayList<>(Arrays.asList(iName, iSubInfo, clickPage, clickStock, clickSingle, clickDouble)));

        for (String[] fi : filters) {
            // Arrays.asList gives a fixed-size view, so wrapping it in an ArrayList makes each row
            // resizable.
            ArrayList<String> data = new ArrayList<>(Arrays.asList(fi));
            dArr.add(data);
        }
        setData(dArr);
    }

    /**
     * Returns the index of the first row whose name column equals name. For example, "跌幅5%以上標的"
     * gives 1. If nothing matches, or an exception is thrown (such as a null name failing on
     * equals), it returns 0, the same value as the first row.
     */
    public int getNameIndex(String name){
        try{
            int nameIdx = getIndex(iName);
            for (int i = 0; i < getCount(); i++) {
                ArrayList<String> data = getPosition(i);
                if(name.equals(data.get(nameIdx))){
                    return i;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
