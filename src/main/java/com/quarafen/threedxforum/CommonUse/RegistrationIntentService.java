/*
 * Runs one full data fetch on the IntentService worker thread. After a connectivity check it pulls
 * settings, events, icons and images from the server at api_url, stores them through Sugar and
 * SessionManager, and broadcasts STATUS after each finished step. Success ends with Loaded,
 * PrevTime and STATUS Finished written, then HI_APP. Any exception lands in one catch, which
 * writes STATUS Error and broadcasts ERROR with the message.
 */
package com.quarafen.threedxforum.CommonUse;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.orm.SugarRecord;
import com.quarafen.threedxforum.CommonUse.Utils.InternetConnectionDetector;
import com.quarafen.threedxforum.DataBase.EventIconsDB;
import com.quarafen.threedxforum.DataBase.EventsDB;
import com.quarafen.threedxforum.R;
import com.quarafen.threedxforum.RetrofitAPI.API;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import retrofit.RestAdapter;

// The data fetch: downloads the app's data from its server, stores it and reports each step
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SessionManager sessionManager = new SessionManager(this);
        try {
            // Throwing here sends the offline case through the same catch, so the screen gets
            // ERROR with the text No internet connection.
            if (!new InternetConnectionDetector(this).isConnectingToInternet()) {
                throw new Exception("No internet connection");
            }
            // Retrofit 1 methods declared without a callback run synchronously and report failure
            // by throwing, so the steps can run one after another inside one try.
            API api = new RestAdapter.Builder().setEndpoint(getString(R.string.api_url)).build().create(API.class);
            API.Settings settings = api.getSettings();
            sessionManager.setTYPE(settings.type);
            sessionManager.setURLS(settings.urls);
            send("STATUS", null);
            List<EventsDB> events = api.getEvents();
            // Old rows are deleted only after the download has succeeded, so a failed request
            // leaves the previous events in place.
            SugarRecord.deleteAll(EventsDB.class);
            SugarRecord.saveInTx(events);
            send("STATUS", null);
            List<EventIconsDB> icons = api.getEventIcons();
            SugarRecord.deleteAll(EventIconsDB.class);
            SugarRecord.saveInTx(icons);
            send("STATUS", null);
            File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
            dir.mkdirs();
            // PATH ends with the separator so readers can append a bare image name.
            sessionManager.setPATH(dir.getPath() + File.separator);
            // Split keeps the spaces, so urls " , ,splash.png" gives " ", " " and "splash.png";
            // the two " " entries are skipped and only splash.png is downloaded.
            for (String name : settings.urls.split(",")) {
                if (!name.equals(" ")) {
                    try (InputStream in = api.getImage(name).getBody().in();
                         OutputStream out = new FileOutputStream(new File(dir, name))) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // One STATUS per downloaded image, so a run broadcasts three plus the number
                    // of images; the example above gives four.
                    send("STATUS", null);
                }
            }
            // State is written before HI_APP so a screen that missed the broadcast still finds
            // Finished when it resumes.
            sessionManager.setLoaded(true);
            sessionManager.setPrevTime(System.currentTimeMillis() + "");
            sessionManager.setSTATUS("Finished");
            send("HI_APP", null);
        } catch (Exception e) {
            Log.e("Fetch", "failed", e);
            sessionManager.setSTATUS("Error");
            send("ERROR", e.getMessage());
        }
    }

    // Reports a step to the fetch screen, which reads the extras named after the app
    private void send(String data, String message) {
        String app = getString(R.string.app_name);
        sendBroadcast(new Intent("MY_ACTION").putExtra("DATAPASSED" + app, data).putExtra("Status" + app, message));
    }
}
