/*
 * Parses one comma-separated trade match record into typed fields. Both constructors call set,
 * which splits the string, reads each field by the position of its MatchField constant and records
 * in isValid whether parsing succeeded. Check isValid before using the parsed fields.
 */
package com.rensavia.rensavia.domain;

import com.rensavia.rensavia.utils.LearnerUtils;

public class MatchInfo {
    public Float price;
    public Long volume, total;
    public String yyyyMMdd;
    public String kkmm;
    public Float bestBuy;
    public Float bestSell;
    public String origin;
    public String[] matchs;
    public int seq;
    /**
     * Stays true if parsing stops before the SEQ field is read, and is set true again when that
     * field is exactly "-1".
     */
    public boolean isFakeSeq = true;
    private boolean isValid = false;

    public MatchInfo(String s) {
        set(s, false);
    }

    public MatchInfo(String s, boolean v) {
        set(s, v);
    }

    /**
     * Parses a comma-separated match record whose fields follow the order of {@link MatchField}.
     */
    private boolean set(String s, boolean v) {
        if (!LearnerUtils.isEmptyValue(s)) {
            // String.split drops trailing empty fields, so "1,2,3,4,5,6,7," gives 7 parts and
            // fails the length check below.
            String[] parts = s.split(",");
            isValid = parts.length >= 8;
            if (isValid) {
                origin = s;
                matchs = parts;
                try {
                    // Fields parsed before a failure keep their values even though isValid becomes
                    // false.
                    price = Float.valueOf(get(MatchField.PRICE));
                    volume = Long.valueOf(get(MatchField.VOLUME));
                    total = Long.valueOf(get(MatchField.TOTAL));
                    isFakeSeq = MatchSeq.Fake.seq.equals(get(MatchField.SEQ));
                    // TIME must have at least 12 characters: the first 8 go to yyyyMMdd and the
                    // next 4 to kkmm. A shorter value throws here and marks the record invalid.
                    yyyyMMdd = get(MatchField.TIME).substring(0, 8);
                    kkmm = get(MatchField.TIME).substring(8, 12);
                    bestBuy = Float.valueOf(get(MatchField.BEST_BUY));
                    bestSell = Float.valueOf(get(MatchField.BEST_SELL));
                    seq = Integer.valueOf(get(MatchField.SEQ));
                } catch (Exception ex) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    public String get(MatchField t) {
        // Uses the enum order as the field position, so reordering MatchField changes which field
        // is read.
        return matchs[t.ordinal()];
    }

    public boolean isValid() {
        return isValid;
    }

    public enum MatchField {
        PRICE,
        VOLUME,
        TOTAL,
        OPEN,
        TIME,
        BEST_BUY,
        BEST_SELL,
        SEQ,
    }

    public enum MatchSeq {
        Fake("-1");

        String seq;

        MatchSeq(String seq) {
            this.seq = seq;
        }
    }
}
