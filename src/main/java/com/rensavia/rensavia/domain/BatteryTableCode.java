/*
 * Holds a code table, a battery value and a stock number, all as strings.
 */
package com.rensavia.rensavia.domain;

public class BatteryTableCode {

    public String codeTable;
    public String battery;
    public String stockNo;
}
