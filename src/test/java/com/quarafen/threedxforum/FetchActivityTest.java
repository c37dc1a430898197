/*
 * Drives FetchActivity under Robolectric to pin down the fetch screen's behaviour: the storage
 * permission flow, the status timer and fetch start, progress from STATUS broadcasts, error
 * handling, and which screen it opens with which extras. Fetch broadcasts are faked with the same
 * action and keys that RegistrationIntentService uses. Services and activities that the screen
 * starts are read back from Robolectric's queues and are not run. RegistrationIntentServiceTest
 * reuses the static helpers.
 */
package com.quarafen.threedxforum;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.natasa.progresspercent.LineProgress;
import com.quarafen.threedxforum.BCCMEvent.FetchActivity;
import com.quarafen.threedxforum.BCCMEvent.FetchStatusBroadcastReceiver;
import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;
import com.quarafen.threedxforum.CommonUse.SessionManager;
import com.quarafen.threedxforum.DataBase.EventIconsDB;
import com.quarafen.threedxforum.DataBase.EventsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FetchActivityTest {

    private final SessionManager session = new SessionManager(AppHost.app());

    /**
     * Grants storage only when asked and adds extras as key, value pairs; an odd count throws on
     * the missing value. setup creates, starts and resumes the activity.
     */
    static ActivityController<FetchActivity> launch(boolean granted, String... extras) {
        if (granted) {
            shadowOf(AppHost.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(AppHost.app(), FetchActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(FetchActivity.class, intent).setup();
    }

    /**
     * Uses the same action and app-suffixed keys as the service's send; idling lets the registered
     * receiver run before the test checks the screen.
     */
    static void broadcast(String data, String message) {
        String app = AppHost.app().getString(R.string.app_name);
        AppHost.app().sendBroadcast(new Intent("MY_ACTION").putExtra("DATAPASSED" + app, data).putExtra("Status" + app, message));
        AppHost.idle();
    }

    /**
     * Pops the next started service, so each call consumes one start; null when none is queued.
     */
    static String startedService() {
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    /**
     * Idles first so that starts posted to the main thread are recorded, then pops the next
     * started activity, or null.
     */
    static Intent opened() {
        AppHost.idle();
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /**
     * Expects an activity to have been opened; with none it fails on the null intent.
     */
    static String openedScreen() {
        return opened().getComponent().getShortClassName();
    }

    /**
     * The event in the gotoActivity test has pId 5 and theme_id 9, which must arrive as the string
     * extras EventsDB Id and Theme Id.
     */
    private static void assertEvent(Intent intent, String screen) {
        assertEquals(screen, intent.getComponent().getShortClassName());
        assertEquals("5", intent.getStringExtra("EventsDB Id"));
        assertEquals("9", intent.getStringExtra("Theme Id"));
    }

    // Waits for the image loader to show an image in the view; returns the image's width
    static int shownWidth(ImageView view) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds, because the image loader loads in the
        // background; if the view is still empty the cast fails.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void opensWithMessageLogoAndBundledBackground() throws Exception {
        FetchActivity activity = launch(true).get();
        assertEquals("Loading 3DX Forum data…", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        // The widths identify the images: the bundled background is 9 pixels wide, while
        // RegistrationIntentServiceTest expects 10 once the splash is downloaded.
        assertEquals(48, shownWidth(activity.findViewById(R.id.logo_image)));
        assertEquals(9, shownWidth(activity.findViewById(R.id.loginbg)));
    }

    // Answers the storage request as the system would; the fetch starts only then
    static void answer(FetchActivity activity) {
        // Checks that the request was for storage and that no fetch began before the answer, then
        // delivers a grant with request code 123 and expects the fetch to start.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(startedService());
        activity.onRequestPermissionsResult(123, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RegistrationIntentService.class.getName(), startedService());
    }

    /**
     * Without the permission, a dialog explains the need; OK leads to the system request and the
     * fetch starts after the grant. Cancel on a second launch starts the fetch straight away
     * without asking.
     */
    @Test
    public void storageDialogOkStartsFetchOnceAnsweredAndCancelAtOnce() {
        FetchActivity activity = launch(false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to Storage", shadowOf(dialog).getMessage().toString());
        assertNull(startedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        answer(activity);
        launch(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(RegistrationIntentService.class.getName(), startedService());
    }

    /**
     * When the system says a rationale should be shown, the screen skips its own dialog and asks
     * directly.
     */
    @Test
    public void refusedBeforeAsksAgainAndStartsFetchOnceAnswered() {
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        FetchActivity activity = launch(false).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answer(activity);
    }

    /**
     * With storage already granted, the launch alone schedules the status timer at
     * FetchStatusBroadcastReceiver, sets STATUS to Called, starts the fetch and shows 0%.
     */
    @Test
    public void grantedStartsTimerAndFetchAtOnce() {
        FetchActivity activity = launch(true).get();
        ShadowAlarmManager.ScheduledAlarm timer = shadowOf(AppHost.app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(FetchStatusBroadcastReceiver.class.getName(), shadowOf(timer.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Called", session.getSTATUS());
        assertEquals(RegistrationIntentService.class.getName(), startedService());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.percent)).getText().toString());
    }

    @Test
    public void progressClimbsHoldsAt99AndRoutesOnHiApp() {
        FetchActivity activity = launch(true).get();
        TextView percent = activity.findViewById(R.id.percent);
        LineProgress line = activity.findViewById(R.id.line);
        for (int i = 0; i < 7; i++) {
            broadcast("STATUS", null);
        }
        assertEquals("20%", percent.getText().toString());
        assertEquals(20, line.getProgress());
        // After thirty more steps the display stops at 99 and nothing opens until HI_APP; with no
        // TYPE stored, HI_APP opens SelectEventActivity.
        for (int i = 0; i < 30; i++) {
            broadcast("STATUS", null);
        }
        assertEquals("99%", percent.getText().toString());
        assertEquals(99, line.getProgress());
        assertNull(opened());
        broadcast("HI_APP", null);
        assertEquals(".Login.SelectEventActivity", openedScreen());
    }

    @Test
    public void errorShowsMessageAndRetryRestartsFetch() {
        launch(true);
        // Consumes the first fetch start so that the retry's start is the next one read.
        startedService();
        broadcast("ERROR", "Connection refused");
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection refused", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        // STATUS is set to Error as the failed service would leave it, so the confirm button's
        // reset to Called can be seen.
        session.setSTATUS("Error");
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals("Called", session.getSTATUS());
        assertEquals(RegistrationIntentService.class.getName(), startedService());
    }

    @Test
    public void notificationOpensTheScreenItNamesWithItsExtras() {
        // Each row gives the to extra, the screen it must open, then the keys that screen must
        // receive with their sent values.
        String[][] cases = {
                {"BCCMEventActivity", ".BCCMEvent.BCCMEventActivity", "EventsDB Id", "Theme Id", "notification_id", "time", "page"},
                {"BCCMEventActivityChat", ".BCCMEvent.BCCMEventActivity", "EventsDB Id", "Theme Id", "sender_id", "member_ids", "time", "page"},
                {"SelectEventActivity", ".Login.SelectEventActivity", "eventId", "notification_id"},
                {"HighlightActivity", ".BCCMEvent.HighlightActivity", "EventsDB Id", "Theme Id", "notification_id", "time", "page"}};
        for (String[] c : cases) {
            String[] extras = {"From", "notification", "to", c[0], "EventsDB Id", "1", "Theme Id", "2", "notification_id", "3",
                    "time", "4", "page", "5", "sender_id", "6", "member_ids", "7", "eventId", "8"};
            launch(true, extras);
            broadcast("HI_APP", null);
            Intent intent = opened();
            assertEquals(c[1], intent.getComponent().getShortClassName());
            assertEquals("notification", intent.getStringExtra("From"));
            // The intent must hold From plus the listed keys and nothing else: the first row has
            // length 7, minus the two leading columns gives five keys, and From makes six.
            assertEquals(c.length - 1, intent.getExtras().size());
            for (int i = 2; i < c.length; i++) {
                // Finds the sent value for each key in the flat extras array, where each key sits
                // right before its value.
                assertEquals(extras[java.util.Arrays.asList(extras).indexOf(c[i]) + 1], intent.getStringExtra(c[i]));
            }
        }
    }

    @Test
    public void serviceLaunchRoutesAtOnceWithoutPermissionOrFetch() {
        // A launch from the service routes at once: no dialog, no permission request and no fetch.
        launch(false, "From", "Service");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(startedService());
        assertEquals(".Login.SelectEventActivity", openedScreen());
    }

    @Test
    public void resumeRoutesWhenFinishedAndShowsErrorWhenFailed() {
        // Resuming reads STATUS again: Finished routes on, while Error shows the error dialog and
        // clears STATUS to an empty string.
        ActivityController<FetchActivity> controller = launch(true);
        session.setSTATUS("Finished");
        controller.pause().resume();
        assertEquals(".Login.SelectEventActivity", openedScreen());
        controller = launch(true);
        session.setSTATUS("Error");
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("", session.getSTATUS());
    }

    @Test
    public void gotoActivityRoutesByTypeLoginAndHighlights() {
        FetchActivity activity = launch(true).get();
        // gotoActivity routes by the stored TYPE, the event's loginAt and its event_highlights
        // icon. Single event with After Splash opens LoginActivity and writes LOGIN_AFTER_SPLASH
        // Yes into the session file. Before Login opens BCCMEventActivity, or HighlightActivity
        // when that icon is active. Multi event opens SelectEventActivity.
        session.setTYPE("single event");
        EventsDB event = new EventsDB();
        event.pId = 5;
        event.theme_id = 9;
        event.loginAt = "After Splash";
        event.save();
        FetchActivity.gotoActivity(session, activity);
        assertEquals(".Login.LoginActivity", openedScreen());
        assertEquals("Yes", AppHost.app().getSharedPreferences("session", 0).getString("LOGIN_AFTER_SPLASH", null));

        event.loginAt = "Before Login";
        event.save();
        EventIconsDB icon = new EventIconsDB();
        icon.event_id = 5;
        icon.name = "event_highlights";
        icon.status = "inactive";
        icon.save();
        FetchActivity.gotoActivity(session, activity);
        assertEvent(opened(), ".BCCMEvent.BCCMEventActivity");

        icon.status = "active";
        icon.save();
        FetchActivity.gotoActivity(session, activity);
        assertEvent(opened(), ".BCCMEvent.HighlightActivity");

        session.setTYPE("multi event");
        FetchActivity.gotoActivity(session, activity);
        assertEquals(".Login.SelectEventActivity", openedScreen());
    }
}
