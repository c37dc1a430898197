/*
 * Runs a repeating 30-second alarm that checks the fetch status stored in SessionManager. SetAlarm
 * arms it, CancelAlarm removes it, and resetAlarm does both in turn. Each tick holds a partial
 * wake lock while onReceive checks whether STATUS is "Finished". Once it is, the tick cancels its
 * own alarm, stops the fetch service and arms AlarmManagerBroadcastReceiver's alarm. It also opens
 * the login screen if the fetch screen is on top.
 */
package com.quarafen.threedxforum.BCCMEvent;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;
import com.quarafen.threedxforum.CommonUse.SessionManager;
import com.quarafen.threedxforum.CommonUse.Utils.InternetConnectionDetector;
import com.quarafen.threedxforum.Login.LoginActivity;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FetchStatusBroadcastReceiver extends BroadcastReceiver {

    /**
     * Seconds between the status timer's ticks.
     */
    private static final int TIME_INTERVAL = 30;
    // just a tag that I can use to check in my other components
    // whether the intent was launched from my timer or not
    public static final String ONE_TIME = "onetime";
    public static Intent serviceIntent;

    private SessionManager sessionManager;
    private InternetConnectionDetector icd;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the CPU running through the status check and is released at the end
        // of onReceive.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        //Acquire the lock
        wakeLock.acquire();
        // get data from bundle
        Bundle extras = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();
        sessionManager = new SessionManager(context);

        if (extras != null && extras.getBoolean(ONE_TIME, Boolean.FALSE)) {
            msgStr.append("One time Timer : ");
        }
        Format formatter = new SimpleDateFormat("hh:mm:ss a");
        msgStr.append(formatter.format(new Date()));
        Log.e("Timer", " STATUS " + sessionManager.getSTATUS());
        // once the fetch has finished, stop polling and leave the fetch screen
        if (sessionManager.getSTATUS().equalsIgnoreCase("Finished")) {
            // The alarm is cancelled before anything else, so later ticks do not repeat these
            // steps.
            CancelAlarm(context);
            context.stopService(new Intent(context, RegistrationIntentService.class));
            AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
            if (alarm != null) {
                Log.e("Timer", "Calling RIS alarm");
                alarm.SetAlarm(context, false);
            }
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Reads the top activity of the most recent task. A class name containing
                // "fetchactivity", in any case, means the loading screen is still showing.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                Log.d("TIMER 1", "CURRENT Activity ::"
                        + taskInfo.get(0).topActivity.getShortClassName() + "   Package Name :  " + componentInfo.getPackageName());
                if (taskInfo.get(0).topActivity.getShortClassName().toLowerCase().contains("fetchactivity")) {
                    Intent intent1 = new Intent(context, LoginActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
                    // context such as this receiver's.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TIMER 2", "CURRENT Activity");
                Intent intent1 = new Intent(context, LoginActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
        }
        // Release the lock
        wakeLock.release();
    }

    /**
     * The first tick fires at once (nextTime is now), then repeats every 30 * 1000 ms and wakes
     * the device (RTC_WAKEUP). Calling it again with the same PendingIntent replaces the existing
     * alarm rather than adding a second one.
     */
    public void SetAlarm(Context context, boolean sync) {
        long interval, nextTime;
        interval = TIME_INTERVAL;
        nextTime = System.currentTimeMillis();
        Log.e("Alarm", "in else  NOW = " + System.currentTimeMillis()
                + " NXT = " + nextTime);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(context, FetchStatusBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.FALSE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, nextTime, interval * 1000,
                pendingIntent);
    }

    public void CancelAlarm(Context context) {
        Log.e("Timer", "Alarm Cancelled");
        intent = new Intent(context, FetchStatusBroadcastReceiver.class);
        // This matches the PendingIntent from SetAlarm, because PendingIntent equality ignores
        // extras: the same receiver class and request code 0 are enough.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Cancels and then re-arms the alarm, so the 30-second cycle restarts from now. Any exception
     * is printed and otherwise ignored.
     */
    public static void resetAlarm(Context context) {
        try {
            FetchStatusBroadcastReceiver alarm = new FetchStatusBroadcastReceiver();
            if (alarm != null) {
                Log.e("Timer", "Reset");
                alarm.CancelAlarm(context);
                alarm.SetAlarm(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
