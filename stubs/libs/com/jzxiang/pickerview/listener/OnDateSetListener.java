/*
 * Stand-in for the TimePickerDialog library (com.jzxiang.pickerview), which no package registry
 * serves: what "sure" reports.
 */
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
