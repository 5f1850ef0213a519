/*
 * Base stock record with a number, a name and an industry. Both setters return this, so calls can
 * be chained, as in new StockItem().set(no, name).setIndustry(id, name).
 */
package com.rensavia.rensavia.domain;

public class StockItem {
    public String stockNo;
    public String stockName;
    public String industryName;
    public String industryId;

    public StockItem() {
    }

    public StockItem set(String no, String name) {
        this.stockNo = no;
        this.stockName = name;
        return this;
    }

    public StockItem setIndustry(String industryId, String industryName) {
        this.industryId = industryId;
        this.industryName = industryName;
        return this;
    }
}
