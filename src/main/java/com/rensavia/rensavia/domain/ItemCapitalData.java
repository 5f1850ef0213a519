/*
 * Models a response envelope with result, message, passwordKey and an untyped datas payload, plus
 * non-static inner classes for the payload shapes. These cover login and accounts, order replies,
 * day trading summaries and details, unrealized and realized positions with details, order
 * alteration, and per-stock order rules. Every value in every class is a String, so numbers such
 * as prices, quantities and ratios must be parsed before any arithmetic. The inner classes are not
 * static, so creating one directly needs an ItemCapitalData instance.
 */
package com.rensavia.rensavia.domain;

import java.util.List;

public class ItemCapitalData {

    public String result;
    public String message;
    public String passwordKey;
    /**
     * Typed as Object, so one envelope can carry any of the payload shapes below. Nothing in this
     * class converts it to one of them.
     */
    public Object datas;


    /**
     * Login payload: a token with its expiredTime, an errTimes count kept as a string, and the
     * accounts list.
     */
    public class LoginData{
        public String token;
        public String expiredTime;
        public String errTimes;
        public List<AccountData> accounts;
    }

    /**
     * Unlike the other inner classes, every field here starts as an empty string rather than null,
     * so reading an unset field gives "".
     */
    public class AccountData{
        public String unitName = "";
        public String brokerId = "";
        public String acno = "";
        public String market = "";
        public String custName = "";
        public String text = "";
    }

    /**
     * One order reply record. Prices come split into numerator/denominator string pairs
     * (opNumerator/opDenominator, tpNumerator/tpDenominator, apNumerator/apDenominator). The
     * tandem fields come in parallel sets suffixed 1 and 2. keyNo and orderNo are the same
     * identifiers that AlterOrderData carries.
     */
    public class ReplyData{
        public String keyNo;
        public String orderMode;
        public String priceMark;
        public String market;
        public String errorStatus;
        public String mark;
        public String orderNo;
        public String seller;
        public String subAcno;
        public String branchId;
        public String opNumerator;
        public String opDenominator;
        public String tpNumerator;
        public String tpDenominator;
        public String apNumerator;
        public String apDenominator;
        public String orderDate;
        public String orderTime;
        public String orderEffectiveDate;
        public String currency;
        public String acno;
        public String bs;
        public String price;
        public String qty;
        public String productType;
        public String productCode;
        public String fee;
        public String orderCondition;

        public String tax;  // 交易稅
        public String orderStatus;   //委託書類別
        public String averagePrice;  //平均成交價
        public String txQty;   //成交股數
        public String remainingQty; //剩餘量
        public String tflag;
        public String closeTime;
        public String orderCate;  //委託單類別
        public String triggerPrice;  //觸發價
        public String closeDate;
        public String closeNo;
        public String exchange;
        public String errorMessage;
        public String condition;
        public String exchMessage;
        public String originalQty;
        public String chargebackPrice;
        public String tandemPrice1;
        public String tradingUnitShares;
        public String ibno;
        public String originalPrice;
        public String tandemPrice2;
        public String originalKeyNo;
        public String productName;
        public String callPut;
        public String tandemProductCode1;
        public String tandemContract1;
        public String tandemProductCode2;
        public String tandemContract2;
        public String tandemStrikePrice1;
        public String tandemStrikePrice2;
        public String source;
        public String transactionVestingDate;

    }

    /**
     * Per-stock day trading summary. Unfilled counts are kept apart by side in undealNosB and
     * undealNosS, and profit is split into realProfit and unrealProfit.
     */
    public class DayTradingData{
        public String stockId;
        public String seqno;
        public String kind;
        public String stockName;
        public String offNos;
        public String undealNosB;
        public String nos;
        public String undealNosS;
        public String cost;
        public String price;
        public String amt;
        public String bfee;
        public String tax;
        public String bCurrency;
        public String marketPrice;
        public String marketValue;
        public String chgPrice;
        public String ratio;
        public String detail;
        public String profit;
        public String realProfit;
        public String unrealProfit;
        public String netValue;   //淨值
        public String cansellNos;
        public String note;
        public String preCharge;  //冲销手续费
        public String preTax;   //冲销证交税
    }
    /**
     * Detail line under a day trading summary, linked by stockId and carrying its own orderno,
     * costs, tax and pre-charge fields.
     */
    public class DayTradingDetail{
        public String stockName;
        public String stockId;
        public String orderno;
        public String nos;
        public String offNos;
        public String price;
        public String cost;
        public String charge;
        public String payamt;
        public String tax;
        public String preCharge;
        public String preTax;
    }

    /**
     * Unrealized position summary. loanMort applies to financed positions and selfSecu to the ones
     * marked 融券, as the section comments show.
     */
    public class UnRealizedData{
        public String seqno;
        public String kind;
        public String stockId;
        public String stockName;
        public String currency;
        public String tradeKind;
        public String stockNos;
        public String unknowNos;
        public String amt;
        public String cost;
        public String marketPrice;
        public String marketPriceChg;
        public String marketValue;
        public String avgPrice;
        public String dividends;
        public String charge;
        public String tax;
        public String interest;
        public String ratio;
        public String note;
        public String profit;
        public String detial;
        public String preCharge;  //冲销手续费
        public String preTax;   //冲销证交税
        public String bep;
        public String netValue;

        //融資
        public String loanMort;   //融資抵充
        //融券
        public String selfSecu; //自備款 / 權證履約自備款
    }

    /**
     * Unrealized position detail, which adds loan charge and interest fields next to loanMort,
     * plus payamt for warrants.
     */
    public class UnRealizedDetail{
        public String seqno;
        public String kind;
        public String stockId;
        public String stockName;
        public String tradeKind;
        public String charge;
        public String stockNos;
        public String offStockNos;
        public String amt;
        public String price;
        public String dealYmd;
        public String dividends;
        public String tax;
        public String ratio;
        public String note;
        public String preCharge;  //冲销手续费
        public String preTax;   //冲销证交税
        public String profit;

        //融資
        public String loanMort;   //融資抵充
        public String loanCharge; //融資手续费
        public String loanInterest; //融資利息

        //融券
        public String selfSecu; //自備款
        //權證
        public String payamt;

    }

    /**
     * Realized profit summary for one account (acno) on one date (ymd), with kind given both as a
     * code and as kindN.
     */
    public class RealizedData{
        public String acno;
        public String ymd;
        public String seqnoS;
        public String stockNos;
        public String seqnorS;
        public String kind;
        public String kindN;
        public String bCompanyNames;
        public String unit;
        public String price;
        public String invest;
        public String profit;
        public String ratio;
        public String note;
        public String currency;
        public String dFlag;
        public String companyNo;
    }

    /**
     * Realized profit detail, which pairs tradeKind with tradeKindN and keeps charge and tax as
     * hCharge and hTax.
     */
    public class RealizedDetail{
        public String companyNo;
        public String seqno;
        public String bs;
        public String ymd;
        public String amt;
        public String loanMort;
        public String loanCharge;
        public String loanInterest;
        public String price;
        public String stockNos;
        public String hCharge;
        public String hTax;
        public String offStockNos;
        public String selfSecu;
        public String tradeKind;
        public String tradeKindN;
        public String payamt;
        public String note;
        public String bCompanyNames;
    }

    /**
     * Carries only orderNo and keyNo, the two identifiers that name an existing order.
     */
    public class AlterOrderData{
        public String orderNo;
        public String keyNo;
    }
    /**
     * Order rules for one companyNo: quota and percent for credit and for lending, stop flags for
     * each, special limit and mark fields, and a group of t78-prefixed fields. contra is "0" or
     * "1", as its comment states.
     */
    public class StockOrderRule{
        public String companyNo;
        public String creditQuota;
        public String creditPercent;
        public String lendQuota;
        public String lendPercent;
        public String specialLimit;
        public String specialMark;
        public String downPercent;
        public String creditStopFlag;
        public String lendStopFlag;
        public String fullAmtMark;
        public String t78PrepayRate;
        public String t78OrdersLimit;
        public String t78OrderLimit;
        public String t78Marku;
        public String t78Markp;
        public String t78Markw;
        public String t78Markt;
        public String t78Markl;
        public String contra; //反委託 0-否 / 1-是
    }
}
