/*
 * Static helpers that turn millisecond timestamps, given as strings or boxed longs, into text in
 * fixed patterns, plus helpers for the current time and for the start of today. Each formatter is
 * built per call with the default locale and time zone, so results follow the device settings.
 * Most converters swallow any parse or format error and return null; getMillToDate6,
 * getMillToDate9 and the pattern overload return an empty string instead. isToday compares
 * calendar fields, not time spans.
 */
package com.ralsadex.lehuo.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * Drops the last three digits of the millisecond clock to get whole seconds: 1234567890123
     * becomes the string 1234567890 and is then parsed back to a long.
     */
    public static long getNowDate() {
        long now = System.currentTimeMillis();
        String nowString = now + "";
        return Long.parseLong(nowString.trim().substring(0,
                nowString.length() - 3));

    }

    /**
     * Long.valueOf throws on null or non-numeric text, and the catch turns that into a null
     * result; the same holds for the other single-pattern string converters.
     */
    public static String getMillToDate(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate8(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate2(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Gives only the two-digit day of the month, for example 07.
     */
    public static String getMillToDate10(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("dd", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate3(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Accepts a Long or a numeric String. Any other type fails the cast and, like bad text, yields
     * null.
     */
    public static String getMillToDate4(Object strtime) {
        String s = null;
        try {
            Date date;
            if (strtime instanceof Long) {
                date = new Date((Long) strtime);
            } else {
                date = new Date(Long.valueOf((String) strtime));
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate5(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate7(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    public static String getMillToDate11(String strtime) {
        String s = null;
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Formats HH:mm, then reads the hour before the colon to choose one of two prefixes. 09:30
     * gets the first prefix, and 12:00 or later gets the second. Two spaces follow the prefix,
     * then the time.
     */
    public static String getMillToDate6(String strtime) {
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String temp = formatter.format(date);
            String hour = temp.split(":")[0];
            String tmpeStr = Integer.valueOf(hour) < 12 ? "上午  " : "下午  ";
            tmpeStr += temp;
            return tmpeStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getMillToDate9(String strtime) {
        String s = "";
        try {
            Date date = new Date(Long.valueOf(strtime).longValue());
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Builds local midnight for today by formatting today's date, appending 00:00:00 and parsing
     * the result back to milliseconds. Returns 0 if that parse or conversion throws.
     */
    public static long getMillToDate12() {
        long str2long = 0;
        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String temp = formatter.format(date) + " 00:00:00";
            str2long = str2long(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str2long;
    }

    /**
     * On a ParseException, date stays null and getTime throws NullPointerException, which the
     * caller's catch absorbs.
     */
    private static long str2long(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = formatter.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public static String getCurrentTime() {
        long currentTimeInMillis = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(currentTimeInMillis);
        return format.format(date);
    }

    /**
     * Null or empty input returns an empty string without any parsing. A bad number or an invalid
     * pattern is also caught and gives an empty string.
     */
    public static String getMillToDate(String strtime, String pattern) {
        String s = "";
        if (!TextUtils.isEmpty(strtime)) {
            try {
                Date date = new Date(Long.valueOf(strtime).longValue());
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
                s = formatter.format(date);
            } catch (Exception e) {
            }
        }
        return s;
    }

    /**
     * Takes the same inputs as getMillToDate4 but formats month, day and time without the year. A
     * String argument resolves to the String overload of getMillToDate11, so this version runs
     * only for non-String static types.
     */
    public static String getMillToDate11(Object strtime) {
        String s = null;
        try {
            Date date;
            if (strtime instanceof Long) {
                date = new Date((Long) strtime);
            } else {
                date = new Date(Long.valueOf((String) strtime));
            }
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
            s = formatter.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Unlike the converters, this has no catch, so an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String getCurrentTime(String format) {
        long currentTimeInMillis = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date date = new Date(currentTimeInMillis);
        return dateFormat.format(date);

    }

    /**
     * Both instants are read in the default time zone. Matching year, month and day returns true
     * whatever the hours are, and the added 1 on months does not change the comparison. Unboxing a
     * null time throws.
     */
    public static boolean isToday(Long time) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date(time));

        int year1 = c1.get(Calendar.YEAR);
        int month1 = c1.get(Calendar.MONTH) + 1;
        int day1 = c1.get(Calendar.DAY_OF_MONTH);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());

        int year2 = c2.get(Calendar.YEAR);
        int month2 = c2.get(Calendar.MONTH) + 1;
        int day2 = c2.get(Calendar.DAY_OF_MONTH);

        if (year1 == year2 && month1 == month2 && day1 == day2) {
            return true;
        }
        return false;
    }

}
