// Stand-in for TimePickerDialog's listener (com.jzxiang.pickerview.listener), written for this project
// from its callers: receives the picked moment in milliseconds.
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
