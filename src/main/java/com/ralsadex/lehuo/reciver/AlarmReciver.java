/*
 * On any broadcast it receives, ignores the intent and asks the MyLocationManager singleton to
 * fetch a location with the receiving context.
 */
package com.ralsadex.lehuo.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.lehuo.manage.MyLocationManager;

public class AlarmReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLocationManager locationManager = MyLocationManager.getInstance();
        locationManager.getLocation(context);
    }
}
