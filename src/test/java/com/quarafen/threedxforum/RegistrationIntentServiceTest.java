/*
 * Runs RegistrationIntentService to completion on the test thread and checks what it stores and
 * broadcasts. One test runs it against a ForumServer started as a separate process, the other with
 * nothing reachable. Results are read back from SessionManager, the Sugar tables, the downloaded
 * file and Robolectric's record of sent broadcasts.
 */
package com.quarafen.threedxforum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.quarafen.threedxforum.CommonUse.RegistrationIntentService;
import com.quarafen.threedxforum.CommonUse.SessionManager;
import com.quarafen.threedxforum.DataBase.EventIconsDB;
import com.quarafen.threedxforum.DataBase.EventsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private final SessionManager session = new SessionManager(AppHost.app());
    private final String app = AppHost.app().getString(R.string.app_name);

    /**
     * Queues the start, then AppHost runs it to its end synchronously.
     */
    private void fetch() throws Exception {
        AppHost.app().startService(new Intent(AppHost.app(), RegistrationIntentService.class));
        AppHost.runServices();
    }

    /**
     * The data extra of every broadcast sent so far, in the order sent.
     */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            sent.add(intent.getStringExtra("DATAPASSED" + app));
        }
        return sent;
    }

    @Test
    public void fetchesStoresAndReportsThenSplashIsTheBackground() throws Exception {
        // ForumServer listens on port 8089. The loop waits up to 100 tries of 100 ms for a
        // connection, and finally stops the process even if the fetch throws.
        Process server = new ProcessBuilder("java", "stubs/server/ForumServer.java", "stubs/server/data", "8089").inheritIO().start();
        try {
            for (int i = 0; i < 100; i++) {
                try (Socket ignored = new Socket("localhost", 8089)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            fetch();
        } finally {
            server.destroy();
        }
        // Settings, events and icons give three STATUS; of the urls " , ,splash.png" the two " "
        // entries are skipped, so one image adds a fourth before HI_APP.
        assertEquals(List.of("STATUS", "STATUS", "STATUS", "STATUS", "HI_APP"), broadcasts());
        assertEquals("Finished", session.getSTATUS());
        assertEquals("single event", session.getTYPE());
        assertEquals(" , ,splash.png", session.getURLS());
        assertTrue(session.getLoaded());
        assertTrue(session.getPATH().endsWith(File.separator));
        assertTrue(new File(session.getPATH() + "splash.png").isFile());
        EventsDB event = EventsDB.first(EventsDB.class);
        assertEquals(7, event.pId);
        assertEquals(3, event.theme_id);
        assertEquals("Before Login", event.loginAt);
        // Exactly one active event_highlights icon for event 7, out of two icons stored.
        assertEquals(1, EventIconsDB.find(EventIconsDB.class, "event_id=? AND name=? AND status=?", "7", "event_highlights", "active").size());
        assertEquals(2, EventIconsDB.count(EventIconsDB.class));

        FetchActivityTest.broadcast("HI_APP", null);
        // A fetch screen launched after the download shows the 10-pixel splash instead of the
        // 9-pixel bundled background.
        assertEquals(10, FetchActivityTest.shownWidth(FetchActivityTest.launch(true).get().findViewById(R.id.loginbg)));
    }

    @Test
    public void failureSetsErrorAndReportsItsMessage() throws Exception {
        // No ForumServer runs in this test, so the first request fails with a refused connection
        // and the only broadcast is ERROR with that message.
        fetch();
        assertEquals("Error", session.getSTATUS());
        Intent error = shadowOf(AppHost.app()).getBroadcastIntents().get(0);
        assertEquals("ERROR", error.getStringExtra("DATAPASSED" + app));
        assertTrue(error.getStringExtra("Status" + app).contains("refused"));

        // With no active network the service stops before any request, and both runs broadcast
        // only ERROR.
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fetch();
        assertEquals("No internet connection", shadowOf(AppHost.app()).getBroadcastIntents().get(1).getStringExtra("Status" + app));
        assertEquals(List.of("ERROR", "ERROR"), broadcasts());
    }
}
