/*
 * Daily exchange trading figures as strings. previousPrice starts as an empty string, while the
 * other fields start as null.
 */
package com.rensavia.rensavia.domain;

public class ItemExchange {
    public String previousPrice = "";   // 昨日收盤價
    public String date;
    public String diffPrice;
    public String diffPrice100;
    public String sum;
    public String count;
    public String num;
    public String priceSum; //成交金額 ;

}
