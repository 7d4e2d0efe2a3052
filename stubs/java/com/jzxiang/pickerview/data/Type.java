// Stand-in for TimePickerDialog's Type (com.jzxiang.pickerview.data), written for this project from
// its callers: which fields the picker asks for.
package com.jzxiang.pickerview.data;

public enum Type {
    YEAR_MONTH_DAY,
    HOURS_MINS
}
