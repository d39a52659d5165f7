/*
 * Stand-in for the TimePickerDialog library (com.jzxiang.pickerview), which no package registry
 * serves: the fields a picker shows.
 */
package com.jzxiang.pickerview.data;

public enum Type {
    YEAR_MONTH_DAY,
    HOURS_MINS
}
