/*
 * Converts between nullable epoch-millisecond Long values and Date objects, passing null through
 * in both directions, for the date column.
 */
package com.talrevex.starwave_meta.common.monitor.database;

import java.util.Date;

public class DateConverter {
    public static Date toDate(Long dateLong){
        if(dateLong == null)
            return null;
        else{
            return new Date(dateLong);
        }
    }
    public static Long toTimestamp(Date date){
        if(date == null)
            return null;
        return date.getTime();
    }
}
