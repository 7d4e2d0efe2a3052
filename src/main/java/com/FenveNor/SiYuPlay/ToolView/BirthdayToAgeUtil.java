/*
 * Turns a yyyy-MM-dd birth date into completed years as a string, returning "" for null or
 * unparseable input.
 */
package com.FenveNor.SiYuPlay.ToolView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 生日转年龄
 */
public class BirthdayToAgeUtil {

    /**
     * @param birthday 出生日期 yyyy-MM-dd
     * @return 整岁年龄的文本；无法解析时返回 ""
     */
    public static String BirthdayToAge(String birthday) {
        if (birthday == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible dates such as month 13, instead of rolling them
        // into the next year.
        format.setLenient(false);
        Date date;
        try {
            date = format.parse(birthday);
        } catch (ParseException e) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        // For example, a year difference of 24, with today in the birth month but on day 19
        // against a birth day of 20, goes through the check below and gives 23.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // 今年生日还没到，少算一岁
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }
}
