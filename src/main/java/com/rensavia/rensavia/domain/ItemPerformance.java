/*
 * Carries a rebotType number with week, month and season rates, all three rates kept as strings.
 */
package com.rensavia.rensavia.domain;

public class ItemPerformance {

    /**
     * rebotType : 0
     * weekRate : 2
     * monthRate : 2
     * seasonRate : 2
     */

    public int rebotType;
    public String weekRate;
    public String monthRate;
    public String seasonRate;
}
