/*
 * One day's time range and check flag; times start at -1, the day unchecked.
 */
package com.quavelio.ppwn.model;

public class Schedule {

    public int startTimeHour = -1;
    public int endTimeHour = -1;
    public int startTimeMinute = -1;
    public int endTimeMinute = -1;
    public int position;
    public boolean dayCheck = false;


}
