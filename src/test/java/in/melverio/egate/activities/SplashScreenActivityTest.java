/*
 * Checks how the splash screen starts up. It schedules a repeating alarm and asks for location
 * permission. It then goes to login with no session, or to main with one, and finishes when
 * location is refused.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.utils.Constants;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class SplashScreenActivityTest extends AppTestCase {

    @Test
    public void withoutSessionItAsksForLocationThenShowsLogin() {
        ActivityController<SplashScreenActivity> splash = launch(SplashScreenActivity.class, null);

        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The repeating alarm uses the fifteen-minute interval.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

        // The next screen starts only once the permission is granted.
        allowPermissions(splash.get());
        assertEquals(LoginActivity.class.getName(),
                waitForStarted("the login screen").getComponent().getClassName());
    }

    @Test
    public void withSessionItShowsMain() throws Exception {
        logIn("guard1", "guard123");

        ActivityController<SplashScreenActivity> splash = launch(SplashScreenActivity.class, null);
        allowPermissions(splash.get());

        assertEquals(MainActivity.class.getName(),
                waitForStarted("the main screen").getComponent().getClassName());
    }

    @Test
    public void deniedLocationEndsTheApp() {
        ActivityController<SplashScreenActivity> splash = launch(SplashScreenActivity.class, null);

        // Calls the permission callback directly with one of the two results denied; a single
        // refusal is enough for the screen to finish.
        splash.get().onRequestPermissionsResult(Constants.PERMISSION_GET_LOCATION, new String[]{"coarse", "fine"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertTrue(splash.get().isFinishing());
    }
}
