/*
 * Schedules and cancels a repeating wall-clock alarm that broadcasts a fixed action. It first
 * fires one ALARM_REPEAT_TIME after the call, then repeats at that interval.
 */
package com.ralsadex.lehuo.manage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.lehuo.Constants;

public class MyAlarmManager {

    private AlarmManager alarmManager;
    private static MyAlarmManager instance;
    private PendingIntent operation;

    public static MyAlarmManager getInstance() {
        if (instance == null) {
            instance = new MyAlarmManager();
        }
        return instance;
    }

    public void startRepeatAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.ralsadex.lehuo.alrmreciver");
        operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        // RTC does not wake the device; reusing the same PendingIntent replaces any alarm already
        // set with it.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + Constants.ALARM_REPEAT_TIME, Constants.ALARM_REPEAT_TIME, operation);
    }

    /**
     * Works only after startRepeatAlarm, which sets both fields used here.
     */
    public void cancleAlarm() {
        alarmManager.cancel(operation);
    }

}
