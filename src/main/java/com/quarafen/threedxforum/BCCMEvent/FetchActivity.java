/*
 * Shows a full-screen loading screen while a background service downloads the app's data, then
 * moves the user on to the next screen. onCreate either goes straight to proceed when launched
 * with From "Service", or checks the storage permission and then calls startFetch, which starts a
 * repeating status timer and the fetch service. Results arrive two ways: broadcasts with action
 * MY_ACTION handled by MyReceiver, and a STATUS value in SessionManager that onResume checks. Both
 * paths end in proceed on success or showError on failure. proceed stops the service, arms another
 * alarm and routes the user either by the notification's target extras or through gotoActivity.
 */
package com.quarafen.threedxforum.BCCMEvent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.quarafen.threedxforum.CommonUse.ProgressBarCircle;
import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;
import com.quarafen.threedxforum.CommonUse.SessionManager;
import com.quarafen.threedxforum.CommonUse.Utils.CommonData;
import com.quarafen.threedxforum.DataBase.EventIconsDB;
import com.quarafen.threedxforum.DataBase.EventsDB;
import com.quarafen.threedxforum.Login.LoginActivity;
import com.quarafen.threedxforum.Login.SelectEventActivity;
import com.quarafen.threedxforum.R;
import com.quarafen.threedxforum.RetrofitAPI.API;
import com.natasa.progresspercent.LineProgress;

import java.io.File;
import java.util.List;

import retrofit.RestAdapter;

public class FetchActivity extends AppCompatActivity {

    LineProgress line;
    MyReceiver myReceiver;
    RestAdapter restAdapter;
    ProgressBarCircle progress;
    Intent intentActivity;
    private API api;
    File SDCardRoot, path;
    TextView percent, text;
    String status;
    private AlarmManagerBroadcastReceiver alarm;
    /**
     * Number of STATUS broadcasts counted as a full fetch. Each broadcast adds count*100/35
     * percent, so after 7 broadcasts the display shows 7*100/35 = 20%.
     */
    private final int TOTAL_TASKS_COUNT = 35;
    /**
     * STATUS updates received since the fetch last started. It is reset to 0 in startFetch and
     * after an error broadcast.
     */
    int count = 0;
    /**
     * Launch source read from the From extra. "Service" skips the permission step, and
     * "notification" makes proceed route by the to extra.
     */
    String from = "";
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so the title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch);
        percent = findViewById(R.id.percent);
        sessionManager = new SessionManager(this);
        Log.e("In Fetch", "Checking permission ");
        Log.e("Prevoius Time::-", sessionManager.getPrevTime() + "----");
        try {
            intentActivity = getIntent();
            from = intentActivity.getStringExtra("From");
            Log.e("In Fetch", "From:- " + from);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the exact value "Service" skips the permission step. Null, empty or any other value
        // goes through checkStoragePermission, and every branch of that method ends in startFetch.
        if (from != null && !from.isEmpty()) {
            if (from.equals("Service")) {
                // proceed runs here before the views below are looked up, so line is still null at
                // this point; that is why proceed checks line for null.
                proceed();
            } else {
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }

        // Keeps the screen on for the whole fetch; proceed clears this flag before leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myReceiver = new MyReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MY_ACTION");
        try {
            // The receiver is registered here and unregistered in onStop. While the activity is
            // stopped, broadcasts are not handled, and onResume picks up the outcome from the
            // stored STATUS instead.
            registerReceiver(myReceiver, intentFilter);
        } catch (Exception e) {
        }
        text = findViewById(R.id.text);
        text.setTextColor(Color.BLACK);
        text.setText(String.format(getString(R.string.fetchLoadMsg), getString(R.string.app_name)));
        line = findViewById(R.id.line);
        progress = findViewById(R.id.progress);
        ImageView iv = findViewById(R.id.loginbg);
        ImageView logo_image = findViewById(R.id.logo_image);
        percent.setVisibility(View.VISIBLE);
        // At start only the percent text shows progress. The line bar stays hidden, although its
        // progress is still updated.
        line.setVisibility(View.GONE);
        CommonData.initUiv(this).displayImage("drawable://" + R.drawable.splash_logo, logo_image, CommonData.noPlaceholder());
        // The third entry of the stored URL list is the splash background, if any
        if (sessionManager.getLoaded()) {
            Log.e("Splash Url", "Found");
            String urls = sessionManager.getURLS();
            // Example: urls "a.png,b.png,c.png" gives list[2] = "c.png", which is loaded from
            // getPATH() + "c.png". A single space in that slot, or fewer than three entries, falls
            // back to the bundled splash_bg.
            String[] list = urls.split(",");
            if (list.length > 2) {
                String splash = list[2];
                Log.e("Session Url", "" + urls);
                Log.e("Splash Url", "" + splash);
                if (splash.equals(" ")) {
                    Log.e("Splash Url", "Not Found");
                    CommonData.initUiv(FetchActivity.this).displayImage("drawable://" + R.drawable.splash_bg, iv, CommonData.noPlaceholder());
                } else {
                    CommonData.initUiv(FetchActivity.this).displayImage("file://" + Uri.parse(sessionManager.getPATH() + splash), iv, CommonData.noPlaceholder());
                }
            } else {
                Log.e("Splash Url", "Not Found");
                CommonData.initUiv(FetchActivity.this).displayImage("drawable://" + R.drawable.splash_bg, iv, CommonData.noPlaceholder());
            }

        } else {
            Log.e("Splash Url", "Not Found");
            CommonData.initUiv(FetchActivity.this).displayImage("drawable://" + R.drawable.splash_bg, iv, CommonData.noPlaceholder());
        }
    }

    // Starts the status timer and the data fetch service
    public void startFetch() {
        Log.e("Time", "Will call fetch timer");
        FetchStatusBroadcastReceiver fetchAlarm = new FetchStatusBroadcastReceiver();
        if (fetchAlarm != null) {
            Log.e("Time", "Calling Fetch timer ");
            // Starts the 30-second repeating poll in FetchStatusBroadcastReceiver, which watches
            // for STATUS "Finished".
            fetchAlarm.SetAlarm(getApplicationContext(), false);
        }
        // Setting STATUS to "Called" before starting the service means onResume neither proceeds
        // nor shows an error until the service stores a new value.
        sessionManager.setSTATUS("Called");
        Intent intent = new Intent(FetchActivity.this, RegistrationIntentService.class);
        startService(intent);
        // Progress restarts at 0% each time a fetch is started.
        count = 0;
        percent.setText("0%");
        percent.setTextColor(Color.BLACK);
        percent.setVisibility(View.VISIBLE);
    }

    private void checkStoragePermission() {
        Log.e("In Fetch", "Build Version" + Build.VERSION.SDK_INT);
        // On API 23 and above, the storage permission is checked at runtime. Below that, the
        // permission comes with the install, so the fetch starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                Log.e("In Fetch", "Not granted");
                // The explanation dialog appears only when the system would not show its own
                // rationale. OK asks for the permission and the fetch starts once it is answered;
                // Cancel starts the fetch at once.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel("You need to allow access to Storage",
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            123);
                                }
                            });
                } else {
                    // As with OK in the dialog, the fetch starts once the request is answered.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                }
            } else {
                startFetch();
            }
        } else {
            startFetch();
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startFetch();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage request is answered, granted or not: the fetch starts now.
        if (requestCode == 123) {
            startFetch();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A second onStop without a new onCreate finds the receiver already unregistered.
            // unregisterReceiver then throws IllegalArgumentException, which is ignored.
            unregisterReceiver(myReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Adds one to count and shows count*100/35 percent on both the text and the line. Unlike the
     * STATUS branch in MyReceiver, it does not cap the value at 99.
     */
    private void setTotalProgress() {

        count = count + 1;
        percent.setText((count * 100 / TOTAL_TASKS_COUNT) + "%");
        Log.e("@@Count", (count * 100 / TOTAL_TASKS_COUNT) + "");
        line.setProgress(count * 100 / TOTAL_TASKS_COUNT);
    }

    /**
     * Hides the loading views and shows status, the last Status extra stored by MyReceiver (null
     * unless a broadcast has set it), in an error dialog. Confirming resets STATUS to "Called" and
     * restarts the service, but leaves count unchanged.
     */
    public void showError() {
        progress.setVisibility(View.GONE);
        text.setVisibility(View.GONE);
        percent.setVisibility(View.GONE);
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Error")
                .setContentText(status)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        progress.setVisibility(View.VISIBLE);
                        text.setVisibility(View.VISIBLE);
                        percent.setVisibility(View.VISIBLE);
                        sessionManager.setSTATUS("Called");
                        Intent intent = new Intent(FetchActivity.this, RegistrationIntentService.class);
                        startService(intent);
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        // Handles a fetch that finished or failed while the receiver was unregistered. STATUS is
        // cleared to "" before acting, so a later resume does not handle the same outcome twice.
        super.onResume();
        Log.e("In", "Fetch");
        if (sessionManager != null) {
            Log.e("Status:: ", "From FetchActivity: " + sessionManager.getSTATUS());
            if (sessionManager.getSTATUS().equals("Finished")) {
                sessionManager.setSTATUS("");
                proceed();
            } else if (sessionManager.getSTATUS().equals("Error")) {
                sessionManager.setSTATUS("");
                showError();
            }
        }
    }

    /**
     * Fills the bar to 100. Then, 50 ms later on the main thread, it stops the fetch service, arms
     * AlarmManagerBroadcastReceiver's alarm and opens the next screen.
     */
    private void proceed() {
        try {
            if (line != null) {
                line.setProgress(98);
                line.setProgress(99);
                line.setProgress(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopService(new Intent(FetchActivity.this, RegistrationIntentService.class));
                AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
                if (alarm != null) {
                    Log.e("Alarm Receiver", "Calling alarm");
                    alarm.SetAlarm(getApplicationContext(), false);
                }

                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                }
                // For a notification launch, the to extra picks the target, and that target's
                // extras are copied from the launching intent. A null, empty or unlisted to value
                // starts nothing and leaves this activity open.
                if (from != null && !from.isEmpty() && from.equals("notification")) {
                    String to = intentActivity.getStringExtra("to");
                    if (to != null && !to.isEmpty()) {
                        switch (to) {
                            case "BCCMEventActivity":
                                Intent intent = new Intent(FetchActivity.this, BCCMEventActivity.class);
                                intent.putExtra("EventsDB Id", intentActivity.getStringExtra("EventsDB Id"));
                                intent.putExtra("Theme Id", intentActivity.getStringExtra("Theme Id"));
                                intent.putExtra("notification_id", intentActivity.getStringExtra("notification_id"));
                                intent.putExtra("time", intentActivity.getStringExtra("time"));
                                intent.putExtra("page", intentActivity.getStringExtra("page"));
                                intent.putExtra("From", "notification");
                                startActivity(intent);
                                finish();
                                break;
                            // Opens the same BCCMEventActivity as above, but passes sender_id and
                            // member_ids instead of notification_id.
                            case "BCCMEventActivityChat":
                                Intent intent1 = new Intent(FetchActivity.this, BCCMEventActivity.class);
                                intent1.putExtra("EventsDB Id", intentActivity.getStringExtra("EventsDB Id"));
                                intent1.putExtra("Theme Id", intentActivity.getStringExtra("Theme Id"));
                                intent1.putExtra("sender_id", intentActivity.getStringExtra("sender_id"));
                                intent1.putExtra("member_ids", intentActivity.getStringExtra("member_ids"));
                                intent1.putExtra("time", intentActivity.getStringExtra("time"));
                                intent1.putExtra("page", intentActivity.getStringExtra("page"));
                                intent1.putExtra("From", "notification");
                                startActivity(intent1);
                                finish();
                                break;
                            // Only eventId and notification_id are passed on to the event list.
                            case "SelectEventActivity":
                                Intent intent2 = new Intent(FetchActivity.this, SelectEventActivity.class);
                                intent2.putExtra("eventId", intentActivity.getStringExtra("eventId"));
                                intent2.putExtra("notification_id", intentActivity.getStringExtra("notification_id"));
                                intent2.putExtra("From", "notification");
                                startActivity(intent2);
                                finish();
                                break;
                            case "HighlightActivity":
                                Intent intent3 = new Intent(FetchActivity.this, HighlightActivity.class);
                                intent3.putExtra("EventsDB Id", intentActivity.getStringExtra("EventsDB Id"));
                                intent3.putExtra("Theme Id", intentActivity.getStringExtra("Theme Id"));
                                intent3.putExtra("notification_id", intentActivity.getStringExtra("notification_id"));
                                intent3.putExtra("time", intentActivity.getStringExtra("time"));
                                intent3.putExtra("page", intentActivity.getStringExtra("page"));
                                intent3.putExtra("From", "notification");
                                startActivity(intent3);
                                finish();
                                break;
                        }
                    }
                } else {
                    // Launches not made from a notification use the shared routing.
                    FetchActivity.gotoActivity(sessionManager, FetchActivity.this);
                }
            }
        }, 50);
    }

    /**
     * Static and given its Activity as a parameter, so any screen can route with it. For type
     * "single event" (any case) it uses the first stored EventsDB row. It opens the login screen
     * when loginAt is "After Splash"; otherwise it opens HighlightActivity if the event has an
     * active event_highlights icon, and BCCMEventActivity if not. Any other type goes to
     * SelectEventActivity.
     */
    public static void gotoActivity(SessionManager sessionManager, Activity activity) {
        Log.e("App Type in session", "--" + sessionManager.getTYPE() + "---");
        if (sessionManager.getTYPE().equalsIgnoreCase("single event")) {
            List<EventsDB> list = EventsDB.listAll(EventsDB.class);
            // Needs at least one stored event; list.get(0) throws IndexOutOfBoundsException when
            // the table is empty.
            EventsDB eventsDB = list.get(0);
            if (eventsDB.loginAt.equals("After Splash")) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
                sessionManager.setLOGIN_AFTER_SPLASH("Yes");
            } else {
                // Looks for rows matching this event's id, the name event_highlights and status
                // active; only the count of matches is used.
                List<EventIconsDB> icons = EventIconsDB.find(EventIconsDB.class, "event_id=? AND name=? AND status=?", eventsDB.pId + "", "event_highlights", "active");
                Log.e("Event Size::", icons.size() + "");
                Log.e("Event ID::", eventsDB.pId + "");
                if (icons.size() > 0) {
                    Intent intent = new Intent(activity, HighlightActivity.class);
                    intent.putExtra("EventsDB Id", eventsDB.pId + "");
                    intent.putExtra("Theme Id", eventsDB.theme_id + "");
                    Log.e("In Highlight activity::", eventsDB.pId + "");
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    Intent intent = new Intent(activity, BCCMEventActivity.class);
                    intent.putExtra("EventsDB Id", eventsDB.pId + "");
                    intent.putExtra("Theme Id", eventsDB.theme_id + "");
                    Log.e("In BCCMEVENT activity::", eventsDB.pId + "");
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        } else {
            Intent intent = new Intent(activity, SelectEventActivity.class);
            activity.startActivity(intent);
            Log.e("In selectEvent::", "");
            activity.finish();
        }
    }

    // Receives progress, completion and error updates from the fetch service
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extra keys end with the app name, for example "DATAPASSED" + app_name, so only
            // a sender that builds the same keys is understood.
            String dataPassed = intent.getStringExtra("DATAPASSED" + getResources().getString(R.string.app_name));
            status = intent.getStringExtra("Status" + getResources().getString(R.string.app_name));
            Log.e("DATAPASSED:: ", "In Fetch--" + dataPassed);
            // HI_APP means the fetch is done, STATUS is one progress step, and any other non-null
            // value is treated as a failure. A null DATAPASSED is ignored.
            if (dataPassed != null) {
                if (dataPassed.equals("HI_APP")) {
                    proceed();
                } else if (dataPassed.equals("STATUS")) {
                    count = count + 1;
                    int progressCount = count * 100 / TOTAL_TASKS_COUNT;
                    // Caps the display at 99 so that only proceed shows 100. For example, the 35th
                    // STATUS gives 35*100/35 = 100, which is shown as 99%.
                    if (progressCount < 100) {
                        percent.setText(progressCount + "%");
                        Log.e("@@Count", progressCount + "");
                        line.setProgress(progressCount);
                    } else {
                        percent.setText(99 + "%");
                        Log.e("@@Count", "99");
                        line.setProgress(99);
                    }

                } else {
                    // On failure the service is stopped and count is reset, so a retry from the
                    // error dialog counts from 0.
                    stopService(new Intent(FetchActivity.this, RegistrationIntentService.class));
                    count = 0;
                    showError();
                }
            }
        }
    }

}
