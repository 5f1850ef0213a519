/*
 * Holds a stock number, type and content string lists that both start empty, and a level that
 * starts at zero.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemWaringStock {


    /**
     * type : ["KDisOverSix","KDisUnderSix"]
     * content : ["3481","00646"]
     */
    public String stockNo;
    public List<String> type = new ArrayList<>();
    public List<String> content = new ArrayList<>();
    public int levelST = 0;

}
