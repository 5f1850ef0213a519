package com.talrevex.graphview;

/**
 * One battery/code-table point, filled by Gson from the server's JSON. Values are kept as strings
 * and parsed with Integer.valueOf when drawn.
 */
public class ItemPowerData {
    public String time;
    public String battery;
    public String codeTable;
}
