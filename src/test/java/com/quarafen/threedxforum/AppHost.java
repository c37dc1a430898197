package com.quarafen.threedxforum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

// The host's part that Robolectric leaves to a test: runs the services the app starts and fires
// its due alarms, then lets the main thread run what they posted.
public class AppHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs main-thread work due within the next 100 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Runs each started service to its end
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        // Loops until the queue is empty, so services started while others run are handled too.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent on this thread, so the service has finished before
            // the next step.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            idle();
        }
    }

    // Fires each alarm that is due now; returns how many fired
    public static int fireDueAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        // Manual delivery never moves a trigger time, so an alarm due now fires again on every
        // call.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Compared with the wall clock, so an alarm set 15 minutes ahead is skipped.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                deliver(alarm);
                fired++;
            }
        }
        return fired;
    }

    // Sends the alarm's broadcast to the receiver the manifest names, as the system does
    public static void deliver(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app(), intent);
        idle();
    }
}
