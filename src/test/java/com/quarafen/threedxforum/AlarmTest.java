/*
 * Checks the two alarms under Robolectric's shadow AlarmManager: the 30-second status timer of
 * FetchStatusBroadcastReceiver and the fifteen-minute sync alarm. AppHost delivers due alarms to
 * their receivers. The helpers here read which receiver the next alarm targets and set which
 * activity is reported on top.
 */
package com.quarafen.threedxforum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;

import com.quarafen.threedxforum.BCCMEvent.AlarmManagerBroadcastReceiver;
import com.quarafen.threedxforum.BCCMEvent.FetchStatusBroadcastReceiver;
import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;
import com.quarafen.threedxforum.CommonUse.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final ShadowAlarmManager alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));

    /**
     * Short class name of the receiver the next scheduled alarm broadcasts to, or null when none
     * is scheduled.
     */
    private String scheduled() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName();
    }

    /**
     * Makes ActivityManager report one running task whose top activity is the named one, for
     * receivers that check which screen is showing.
     */
    private void topActivity(String name) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(AppHost.app(), name);
        shadowOf(AppHost.app().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /**
     * The status timer's first trigger is at or before now, so it fires on the next check. It
     * repeats every 30000 ms, CancelAlarm removes it, and resetAlarm leaves exactly one alarm.
     */
    @Test
    public void statusTimerFiresNowEvery30sAndCancels() {
        new FetchStatusBroadcastReceiver().SetAlarm(AppHost.app(), false);
        long now = System.currentTimeMillis();
        assertEquals(".BCCMEvent.FetchStatusBroadcastReceiver", scheduled());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() <= now);
        assertEquals(30000, alarms.peekNextScheduledAlarm().getIntervalMs());
        new FetchStatusBroadcastReceiver().CancelAlarm(AppHost.app());
        assertNull(scheduled());
        FetchStatusBroadcastReceiver.resetAlarm(AppHost.app());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Before Finished, a tick with the fetch screen on top opens nothing and the timer stays. Once
     * STATUS is Finished, a tick stops the fetch service, leaves the sync alarm as the only alarm
     * and opens LoginActivity. With LoginActivity already on top, a tick opens nothing.
     */
    @Test
    public void timerTickAfterFetchStopsItSetsSyncAndLeavesFetchScreen() throws Exception {
        SessionManager session = new SessionManager(AppHost.app());
        new FetchStatusBroadcastReceiver().SetAlarm(AppHost.app(), false);
        topActivity("com.quarafen.threedxforum.BCCMEvent.FetchActivity");
        AppHost.fireDueAlarms();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(".BCCMEvent.FetchStatusBroadcastReceiver", scheduled());

        session.setSTATUS("Finished");
        AppHost.fireDueAlarms();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(".BCCMEvent.AlarmManagerBroadcastReceiver", scheduled());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(".Login.LoginActivity", shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getShortClassName());

        new FetchStatusBroadcastReceiver().SetAlarm(AppHost.app(), false);
        topActivity("com.quarafen.threedxforum.Login.LoginActivity");
        AppHost.fireDueAlarms();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /**
     * The sync alarm's first trigger lies one interval ahead, so no alarm is due yet; delivering
     * it by hand must start RegistrationIntentService.
     */
    @Test
    public void syncAlarmTickStartsTheFetch() throws Exception {
        new AlarmManagerBroadcastReceiver().SetAlarm(AppHost.app(), false);
        assertEquals(".BCCMEvent.AlarmManagerBroadcastReceiver", scheduled());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals(0, AppHost.fireDueAlarms());
        AppHost.deliver(alarms.peekNextScheduledAlarm());
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }
}
