/*
 * Defines the two market indexes, each carrying an id, a starwave id, a display name and an
 * exchange code set by the constructor.
 */
package com.rensavia.rensavia.domain;

public enum MarketIndexCate {
    TWSE("TWA00","001","加權指數","TWSE"),
    OTC("TWC00","101","櫃買指數","OTC");


    public String id;
    public String starwaveId;
    public String name;
    public String exchange;

    MarketIndexCate(String id, String starwaveId, String name, String exchange) {
        this.id = id;
        this.starwaveId = starwaveId;
        this.name = name;
        this.exchange = exchange;
    }
}
