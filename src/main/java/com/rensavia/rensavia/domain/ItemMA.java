/*
 * Holds four numbered values plus a day value, all as strings. Each has a matching Count field, so
 * mv5 pairs with mv5Count and mvDay pairs with mvDayCount.
 */
package com.rensavia.rensavia.domain;

public class ItemMA {
    public String mv5;              // 第一個值
    public String mv15;             // 第二個值
    public String mv30;             // 第三個值
    public String mv60;             // 第四個值
    public String mvDay;

    public String mv5Count;         // 第一個值週期
    public String mv15Count;        // 第二個值週期
    public String mv30Count;        // 第三個值週期
    public String mv60Count;        // 第四個值週期
    public String mvDayCount;
}
