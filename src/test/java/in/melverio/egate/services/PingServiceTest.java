package in.melverio.egate.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.activities.SplashScreenActivity;
import in.melverio.egate.receivers.PeriodicAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PingServiceTest extends AppTestCase {

    @Test
    public void alarmStartsThePingAndItsFirstNotificationIsPosted() throws Exception {
        logIn("guard1", "guard123");

        new PeriodicAlarmReceiver().onReceive(app, new Intent(app, PeriodicAlarmReceiver.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(PingService.class, started).create().get().onHandleIntent(started);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water supply", shadowOf(notification).getContentTitle().toString());
        assertEquals("Water supply will be off from 2 to 4 pm", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Water supply",
                ((in.melverio.egate.data.Notification) open.getSerializableExtra("notification")).getTitle());
    }
}
