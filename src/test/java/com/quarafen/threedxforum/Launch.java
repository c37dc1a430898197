/*
 * Runs the fetch screen end to end as a manual check and prints what happens. Unlike the unit
 * tests, it runs the fetch service for real, so it reaches the server at api_url. It answers the
 * storage dialog with OK and a granted permission.
 */
package com.quarafen.threedxforum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.quarafen.threedxforum.BCCMEvent.FetchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Starts the app as its launcher would, with Robolectric as the host:
 * mvn test -Dtest=Launch [-Dextras=From=notification,to=HighlightActivity,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(AppHost.app(), FetchActivity.class);
        // Extras come from the extras system property as key=value pairs separated by commas. Each
        // pair splits at its first '='; a pair without one, including the empty default, is
        // skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        FetchActivity activity = Robolectric.buildActivity(FetchActivity.class, intent).setup().get();
        TextView percent = activity.findViewById(R.id.percent);
        System.out.println("screen: FetchActivity, message: " + ((TextView) activity.findViewById(R.id.text)).getText());
        String shown = "";
        // Each of up to 100 steps prints the percent when it changes, then stops at the first
        // opened screen or shown error dialog. Otherwise it answers a showing storage dialog, or
        // fires due alarms, runs started services and idles.
        for (int step = 0; step < 100; step++) {
            if (!shown.equals(percent.getText().toString())) {
                shown = percent.getText().toString();
                System.out.println("percent: " + shown);
            }
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            // A started intent without a component is popped and ignored.
            if (next != null && next.getComponent() != null) {
                System.out.println("opens: " + next.getComponent().getShortClassName() + " extras: " + next.getExtras());
                return;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
                System.out.println("error dialog: " + ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText());
                return;
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                // OK leads to the system request; the test grants what was asked and passes the
                // grant back as the system would, then loops again without running services.
                System.out.println("dialog: " + shadowOf(alert).getMessage() + " -> OK");
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppHost.idle();
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                shadowOf(AppHost.app()).grantPermissions(asked.requestedPermissions);
                System.out.println("permission: granted");
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                continue;
            }
            AppHost.fireDueAlarms();
            AppHost.runServices();
            AppHost.idle();
        }
    }
}
