/*
 * Holds a code list and a one-day period {1,0,0,0}, which is copied into the four unit fields when
 * an instance is created.
 */
package com.rensavia.rensavia.utils.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPeriodConfig {

    private List<String> codes = new CopyOnWriteArrayList<>();
    private final int[] periods = new int[] { 1, 0, 0, 0 };

    private int DAY = periods[0];
    private int HOUR = periods[1];
    private int MINUTE = periods[2];
    private int SCEOND = periods[3];


}
