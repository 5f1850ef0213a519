/*
 * One industry entry: id, title and a float rate.
 */
package com.rensavia.rensavia.domain;

public class ItemIndustryStock {
    public String id;    //! 產業id
    public String title;    //! 產業名稱
    public float rate;    //! 漲跌幅
}
