/*
 * Holds a table of stock rows as lists of strings, with a parallel title list that names each
 * column, and reads cells by header text rather than by fixed position. getIndex turns a header
 * into a column number by scanning Title and caching hits in index. Every named getter calls it,
 * parses the cell and returns a fixed default when any step throws. Rows arrive through addItem,
 * setData or updateItem, and mergeLastkData folds a fresh quote into the last row using preAmount
 * from earlier calls. A title must be set before any lookup can succeed.
 */
package com.talrevex.graphview;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemOwlData {

    /**
     * Rows of cells whose positions line up with Title. Created lazily by addItem through
     * getArrayList, or replaced wholesale by setData.
     */
    private List<ArrayList<String>> Data;
    private ArrayList<String> Title;
    /**
     * Cache from header text to column number, filled on the first successful lookup of each
     * header and kept for the life of the object.
     */
    private Map<String,Integer> index =new HashMap<>();
    /**
     * Rows keyed by an integer, read by the getMapValue overloads; the String overload parses the
     * symbol to get that key.
     */
    private SparseArray<ArrayList<String>> listData;
    /**
     * Last raw volume value seen, set by addItem and mergeLastkData; mergeLastkData subtracts it
     * so only the new part of a running total is added.
     */
    public long preAmount = 0;
    /**
     * Only read when addItem creates Data, so it must be set before the first addItem to take
     * effect.
     */
    public boolean syncSafe = false;


    /**
     * Appends without checking the row length against Title. A missing title, missing volume
     * column or unparsable volume is swallowed and leaves preAmount unchanged.
     */
    public void addItem(ArrayList<String> item) {
        if(Data == null)
            Data = getArrayList();
        Data.add(item);
        try {
            // Skipping the -1 case leaves preAmount alone when there is no volume column.
            if (getIndex("成交量") !=-1)
                preAmount = Long.valueOf(item.get(getIndex("成交量")));
        }catch (Exception e){
        }
    }

    public void addTitle(String data){
        if(Title==null)
            Title=new ArrayList<>();
        Title.add(data);
    }

    /**
     * Like the other numeric getters, an absent header gives index -1, and get(-1) throws; that, a
     * bad position, a null Data or text that does not parse all return 0.
     */
    public Float getADX(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("ADX(14)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public long getAmount(int position) {
        try {
            return Long.valueOf(Data.get(position).get(getIndex("成交量")));
        } catch (Exception e) {
            return 0;
        }
    }

    public long getAmount(ArrayList<String> item) {
        try {
            return Long.valueOf(item.get(getIndex("成交量")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Raw return type, so addItem can assign it to Data without a cast.
     */
    public List getArrayList(){
        if(syncSafe)
            return new CopyOnWriteArrayList<ArrayList<String>>();
        else
            return new ArrayList<ArrayList<String>>();
    }

    public float getAvg(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("平均價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public Float getBOLL_DOWN(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("保力加通道–底部(20)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public Float getBOLL_UP(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("保力加通道–頂部(20)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public float getClose(int position) {
        try {
            return Float.valueOf(Data.get(position).get(getIndex("收盤價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public float getClose(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("收盤價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getCount() {
        return Data == null ? 0 : Data.size();
    }

    public Float getD9(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("D(9)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    /**
     * Picks the monthly column if the title has one, else the weekly, else the plain DIF column; a
     * null Title throws inside the try and returns "".
     */
    public String getDIF(int position){
        try {
            if(Title.contains("月DIF"))
                return Data.get(position).get(getIndex("月DIF"));
            else if(Title.contains("週DIF"))
                return Data.get(position).get(getIndex("週DIF"));
            else
                return  Data.get(position).get(getIndex("DIF"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDIFMACD(int position){
        try {
            if(Title.contains("月DIF-月MACD"))
                return Data.get(position).get(getIndex("月DIF-月MACD"));
            else if(Title.contains("週DIF-週MACD"))
                return Data.get(position).get(getIndex("週DIF-週MACD"));
            else
                return  Data.get(position).get(getIndex("DIF-MACD"));
        } catch (Exception e) {
            return "";
        }
    }

    public Float getDI_LESS(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("-DI(14)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public Float getDI_PLUS(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("+DI(14)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public Float getDM_LESS(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("-DM(14)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public Float getDM_PLUS(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("+DM(14)")));
        } catch (Exception e) {
            return 0F;
        }
    }

    public List<ArrayList<String>> getData() {
        return Data;
    }

    public String getDate(int position) {
        try {
            return Data.get(position).get(getIndex("日期"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDate(ArrayList<String> item) {
        try {
            return item.get(getIndex("日期"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the named getters, these generic getters return null instead of 0 when the header,
     * row or number is bad.
     */
    public Double getDoubleValue(int position,String item){
        try {
            return Double.valueOf(Data.get(position).get(getIndex(item)));
        }catch (Exception e){
        }
        return null;
    }

    public Float getFloatValue(int position,String item){
        try {
            return Float.valueOf(Data.get(position).get(getIndex(item)));
        }catch (Exception e){
        }
        return null;
    }

    public float getHeight(int position) {
        try {
            return Float.valueOf(Data.get(position).get(getIndex("最高價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public float getHeight(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("最高價")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Linear scan of Title in which the first match wins, so with duplicate headers only the
     * leftmost is used. Misses return -1 and are not cached, so each miss rescans. The exception
     * for a null Title is why every caller wraps this in try.
     */
    public int getIndex(String item) throws Exception {
        if(index == null)
            index=new HashMap<>();
        if(index.containsKey(item))
            return index.get(item);
        else{
            if(Title==null)
                throw new Exception("Title Null Error");
            for (int i = 0; i < Title.size(); i++) {
                if (item.equals(Title.get(i))) {
                    index.put(item,i);
                    return i;
                }
            }
            return -1;
        }
    }

    public Integer getIntValue(int position,String item){
        try {
            return Integer.valueOf(Data.get(position).get(getIndex(item)));
        }catch (Exception e){
        }
        return null;
    }

    /**
     * Scans Title directly without the cache, and the first of the three K headers in title order
     * wins. This differs from getDIF, which prefers the monthly column whatever its position.
     */
    public Float getK9(int position){
        try {
            for (int i=0;i<Title.size();i++){
                String item = Title.get(i);
                switch (item){
                    case "K(9)":
                    case "週K(9)":
                    case "月K(9)":
                        return Float.valueOf(Data.get(position).get(i));
                }
            }
        } catch (Exception e) {
        }
        return 0F;
    }

    public Long getLongValue(int position,String item){
        try {
            return Long.valueOf(Data.get(position).get(getIndex(item)));
        }catch (Exception e){
        }
        return null;
    }

    public float getLow(int position) {
        try {
            return Float.valueOf(Data.get(position).get(getIndex("最低價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public float getLow(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("最低價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getMACD(int position){
        try {
            if(Title.contains("月MACD"))
                return Data.get(position).get(getIndex("月MACD"));
            else if(Title.contains("週MACD"))
                return Data.get(position).get(getIndex("週MACD"));
            else
                return  Data.get(position).get(getIndex("MACD"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * valueAt walks the SparseArray in ascending key order, so position counts keys from smallest
     * up, not rows in Data. Any failure yields the string "0".
     */
    public String getMapValue(int position,String key){
        try {
            return listData.valueAt(position).get(getIndex(key));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * A non-numeric symbol throws NumberFormatException, and an absent key makes get return null,
     * which then throws; both yield "0".
     */
    public String getMapValue(String symbol,String key){
        try {
            return listData.get(Integer.valueOf(symbol)).get(getIndex(key));
        } catch (Exception e) {
            return "0";
        }
    }

    public String getName(int position) {
        try {
            return Data.get(position).get(getIndex("股票名稱"));
        } catch (Exception e) {
            return "";
        }
    }

    public float getOpen(int position) {
        try {
            return Float.valueOf(Data.get(position).get(getIndex("開盤價")));
        } catch (Exception e) {
            return 0;
        }
    }

    public float getOpen(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("開盤價")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null for positions at or past the end, including every position when Data is null,
     * since the count is then 0.
     */
    public ArrayList<String> getPosition(int position) {
        if(position >= getCount()) return null;
        return Data.get(position);
    }

    /**
     * Linear search returning the first row whose date text matches exactly, or -1.
     */
    public int getPositionByDate(String date) {
        for (int i = 0; i < getCount(); i++) {
            if (getDate(i).equals(date)) {
                return i;
            }
        }
        return -1;
    }

    public float getRate(int position) {
        try {
            return Float.valueOf(Data.get(position).get(getIndex("漲幅")));
        } catch (Exception e) {
            return 0;
        }
    }

    public float getRate(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("漲幅")));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSymbol(int position) {
        try {
            return Data.get(position).get(getIndex("股票代號"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getSymbol(ArrayList<String> item) {
        try {
            return item.get(getIndex("股票代號"));
        } catch (Exception e) {
            return "";
        }
    }

    public Float getTR(int position){
        try {
            return Float.valueOf(Data.get(position).get(getIndex("TR(14)")));
        } catch (Exception e) {
            return 0f;
        }
    }

    public ArrayList<String> getTitle(){
        return Title;
    }

    public float getUpDown(ArrayList<String> item) {
        try {
            return Float.valueOf(item.get(getIndex("漲跌")));
        } catch (Exception e) {
            return 0;
        }
    }

    public String getUpDown(int position) {
        try {
            return Data.get(position).get(getIndex("漲跌"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getValue(int position, String title) {
        try {
            return Data.get(position).get(getIndex(title));
        } catch (Exception e) {
            return null;
        }
    }

    public String getYear(int position) {
        try {
            return Data.get(position).get(getIndex("年月"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getYear(ArrayList<String> item) {
        try {
            return item.get(getIndex("年月"));
        } catch (Exception e) {
            return "";
        }
    }

    public String get主力(int position){
        try {
            return Data.get(position).get(getIndex("主力買賣超"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The source column is in thousands, so the value is scaled by 1000 and truncated to a long,
     * e.g. "12.5" gives "12500"; failure gives "".
     */
    public String get主力金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("主力買賣超金額(千)"))) * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    public String get外資(int position){
        try {
            return Data.get(position).get(getIndex("外資買賣超"));
        } catch (Exception e) {
            return "";
        }
    }

    public long get外資買張(int position){
try {
    return Long.valueOf(Data.get(position).get(getIndex("外資買張")));
} catch (Exception e) {
    return 0;
}

    }

    public String get外資金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("外資買賣超金額(千)"))) * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Source is in millions, so "1.5" becomes "1500000".
     */
    public String get成交金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("成交金額(百萬)"))) * 1000000));
        } catch (Exception e) {
            return "";
        }
    }

    public String get投信(int position){
        try {
            return Data.get(position).get(getIndex("投信買賣超"));
        } catch (Exception e) {
            return "";
        }
    }

    public long get投信買張(int position){
        try {
            return Long.valueOf(Data.get(position).get(getIndex("投信買張")));
        } catch (Exception e) {
            return 0;
        }

    }

    public String get投信金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("投信買賣超金額(千)"))) * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    public String get自營(int position){
        try {
            return Data.get(position).get(getIndex("自營商買賣超"));
        } catch (Exception e) {
            return "";
        }
    }

    public String get自營金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("自營商買賣超金額(千)"))) * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    public long get融資買張(int position){
        try {
            return Long.valueOf(Data.get(position).get(getIndex("資買")));
        } catch (Exception e) {
            return 0;
        }
    }

    public String get避險(int position){
        try {
            return Data.get(position).get(getIndex("自營商買賣超(避險)"));
        } catch (Exception e) {
            return "";
        }
    }

    public String get避險金額(int position){
        try {
            return String.valueOf((long)(Double.valueOf(Data.get(position).get(getIndex("避險買賣超金額(千)"))) * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * getYear returns "" rather than null on failure, so the null test only fails when the stored
     * cell itself is null.
     */
    public boolean haveYear() {
        try {
            return getIndex("年月") != -1 && getYear(0) != null ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges an incoming row into the last row in place, column by column, matching columns by
     * position and Title. Open is kept, low only moves down and high only moves up. Volume is
     * replaced for weekly data and otherwise grows by the change in the running total. An
     * exception stops the loop after earlier columns were already written. With no rows orgData is
     * null and nothing changes.
     */
    public void mergeLastkData(ArrayList<String> data, boolean weeksData) {
        ArrayList<String> orgData = getPosition(getCount() - 1);
        try {
            for (int i=0;i<orgData.size();i++){
                // Assumes Title is at least as long as the stored row.
                String item = Title.get(i);
                if(item == null)
                    continue;
                Object value = null;
                switch (item){
                    case "開盤價":
                        continue;
                    case "最低價":
                        if(Float.valueOf(data.get(i)) < Float.valueOf(orgData.get(i)))
                            value = data.get(i);
                        else
                            continue;
                        break;
                    case "最高價":
                        if(Float.valueOf(data.get(i)) > Float.valueOf(orgData.get(i)))
                            value = data.get(i);
                        else
                            continue;
                        break;
                    case "成交量":
                        if(weeksData)
                            value = data.get(i);
                        else {
                            // Example: stored 1000, preAmount 800, incoming 900 gives 1000 + 900 -
                            // 800 = 1100, and preAmount becomes 900 for the next merge.
                            orgData.set(i, String.valueOf
                                    (Long.valueOf(orgData.get(i)) +
                                            Long.valueOf(data.get(i)) - preAmount));
                            preAmount = Long.valueOf(data.get(i));
                            continue;
                        }
                        break;
                    case "主力買賣超":
                    case "外資買賣超":
                    case "投信買賣超":
                    case "自營商買賣超":
                    case "自營商買賣超(避險)":
                    case "外資持股成本":
                    case "投信持股成本":
                    case "主力成本線":
                    case "融資成本(推估)":
                        value = data.get(i);
                        // Blank institutional or cost values keep the stored cell instead of
                        // wiping it.
                        if(value==null || "".equals(value))
                            continue;
                        break;
                    default:

                        // A shorter incoming row leaves trailing columns untouched.
                        if(i>=data.size())
                            continue;
                        value = data.get(i);
                }
                orgData.set(i, (String) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this so calls can chain; unlike updateItem, a null Data is not guarded.
     */
    public ItemOwlData remove(int position) {
        Data.remove(position);
        return this;
    }

    public void reverse() {
        if(Data == null ) return;
        Collections.reverse(Data);
    }

    /**
     * The given list is used as is, so syncSafe has no effect on it.
     */
    public void setData(ArrayList<ArrayList<String>> data) {
        this.Data = data;
    }

    public void setMapData(SparseArray<ArrayList<String>> data) {
        this.listData = data;
    }

    /**
     * The index cache is kept, so headers resolved before this call keep their old column numbers.
     */
    public void setTitle(ArrayList<String> data){
        Title=data;
    }

    /**
     * Silently ignored when no rows exist; an out-of-range position still throws.
     */
    public void updateItem(int position,ArrayList<String> item) {
        if(Data==null)
            return;
        Data.set(position, item);
    }
}
