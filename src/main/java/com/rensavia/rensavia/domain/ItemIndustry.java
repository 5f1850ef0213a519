package com.rensavia.rensavia.domain;

/**
 * real_time and history hold true or false as text, not as booleans.
 */
public class ItemIndustry {
    public String first_id; //! 產業id
    public String second_id;    //! 母產業id
    public String title;    //! 產業名稱
    public float diff;    //! 現價
    public float rate;    //! 漲跌幅
    public String real_time;//    true:即時 / false:昨收
    public String history;//    true:開啟 / false:關閉
}
