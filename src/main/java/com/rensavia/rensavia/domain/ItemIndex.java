/*
 * Holds four percent values plus high, multi and nil figures, all as strings.
 */
package com.rensavia.rensavia.domain;

public class ItemIndex {
    public String percent1;
    public String percent2;
    public String percent3;
    public String percent4;
    public String high; //最高
    public String multi; //多方
    public String nil;  //持平
}
