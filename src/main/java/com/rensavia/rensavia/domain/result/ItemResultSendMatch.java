/*
 * Names a market and a symbol along with compressedTillNow, plus an offset and a count that
 * default to zero.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultSendMatch {
    public String exchange;//市場
    public String symbol;//商品代碼
    public String compressedTillNow;
    public int offset;
    public int count;
}
