/*
 * One info entry: a title, a points value and a creation time, as strings.
 */
package com.rensavia.rensavia.domain;

public class ItemGoldInfo {
    public String title;    //資訊
    public String point;    //點數
    public String createTime;   //發佈時間
}
