/*
 * The phone's part in running eGate here, where Robolectric is the app's host: it starts the
 * stand-in web service from stubs/server, launches the manifest's launcher activity, answers
 * each permission request as a person tapping "Allow" would, lets the main looper run until the
 * calls are answered, follows each activity that is started, and prints the screen it reaches.
 * It is run by the README's start command (mvn -Pstart test). Not part of the app, not a test.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stubserver.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The screen counts as reached when nothing has happened for this long. */
    private static final long QUIET_MILLIS = 3000;
    private static final long LIMIT_MILLIS = 60000;
    /** What an app starts to ask for permissions (PackageManager.ACTION_REQUEST_PERMISSIONS). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        CommunityServer server = CommunityServer.start(CommunityServer.DEFAULT_PORT,
                Paths.get(CommunityServer.DEFAULT_DATA));
        try {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            long begin = System.currentTimeMillis();
            long last = begin;
            while (System.currentTimeMillis() - last < QUIET_MILLIS
                    && System.currentTimeMillis() - begin < LIMIT_MILLIS) {
                shadowOf(Looper.getMainLooper()).idle();
                if (step()) {
                    last = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
            Activity top = stack.peek().get();
            System.out.println("Screen: " + top.getClass().getName() + " \"" + top.getTitle() + "\"");
            print(top.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Does what the phone does next; true when something happened. */
    private boolean step() throws ClassNotFoundException {
        Activity top = stack.peek().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && REQUEST_PERMISSIONS.equals(next.getAction())) {
            allow(top, shadowOf(top).getLastRequestedPermission());
            return true;
        }
        if (next != null) {
            start(next);
            return true;
        }
        if (top.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().start().resume();
            return true;
        }
        return false;
    }

    /** The permission dialog: the person taps "Allow". */
    private void allow(Activity activity, PermissionsRequest request) {
        System.out.println("Allow: " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("Handed to another app: " + intent);
            return;
        }
        System.out.println("Start: " + intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(activityClass, intent).setup());
        if (previous != null) {
            previous.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean empty = text.getText().length() == 0;
            CharSequence shown = empty ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println(String.format("  %s%s: %s", view.getClass().getSimpleName(),
                        empty ? " (hint)" : "", shown));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
