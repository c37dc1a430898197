/*
 * Keeps the data fresh in the background: SetAlarm registers a repeating wake-up alarm aimed back
 * at this receiver, and each delivery starts RegistrationIntentService.
 */
package com.quarafen.threedxforum.BCCMEvent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;

// The sync alarm: each tick fetches the app's data again
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    public void SetAlarm(Context context, boolean sync) {
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same explicit intent give an equal PendingIntent on every call,
        // so AlarmManager replaces an earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmManagerBroadcastReceiver.class), 0);
        // The first tick comes one interval, fifteen minutes, from now, so nothing fires at once.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                pendingIntent);
    }
}
