/*
 * Runs the periodic ping the way the alarm would and checks the notification flow. ping() fires
 * PeriodicAlarmReceiver, runs the PingService it starts directly on the test thread, and returns
 * what the NotificationManager then shows. The test logs in, pings, and checks the first
 * notification and its tap intent. It opens the splash screen with that intent, follows it to
 * MainActivity and waits until the server marks the notification read; a second ping then shows
 * nothing.
 */
package in.melverio.egate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.activities.MainActivity;
import in.melverio.egate.activities.SplashScreenActivity;
import in.melverio.egate.receivers.PeriodicAlarmReceiver;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PingServiceTest extends AppTestCase {

    /** The alarm goes off and the ping it starts runs; the notifications then shown. */
    private List<Notification> ping() {
        new PeriodicAlarmReceiver().onReceive(app, new Intent(app, PeriodicAlarmReceiver.class));
        // The receiver must have started PingService, and its intent is reused to build and run
        // the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly, so the ping has finished before the notifications are
        // read.
        Robolectric.buildIntentService(PingService.class, started).create().get().onHandleIntent(started);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void alarmPostsTheFirstNotificationAndTappingItMarksItRead() throws Exception {
        logIn("guard1", "guard123");

        Notification posted = ping().get(0);
        assertEquals("Water supply", shadowOf(posted).getContentTitle().toString());
        assertEquals("Water supply will be off from 2 to 4 pm", shadowOf(posted).getContentText().toString());
        // The saved intent inside the content intent shows where a tap would lead.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());

        // The tap: the notification goes and the splash screen opens with it, then hands it on.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // allowPermissions grants what the splash screen asks for; the splash screen then starts
        // the main screen and passes the intent on.
        allowPermissions(launch(SplashScreenActivity.class, open).get());
        Intent main = waitForStarted("the main screen");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        launch(MainActivity.class, main);

        // read_at turns from JSON null to a value once MainActivity has reported the notification
        // as read.
        waitFor("the notification to be read", () -> !server().notification("guard1", 1).get("read_at").isJsonNull());
        // cancelAll above cleared the shown notification, so an empty list means the read
        // notification was not posted again.
        assertTrue(ping().isEmpty());
    }
}
