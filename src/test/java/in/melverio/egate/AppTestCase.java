package in.melverio.egate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import in.melverio.egate.data.Account;
import in.melverio.egate.data.Resident;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CommunityServer;

/**
 * Runs the app under Robolectric against the web service's stand-in from stubs/server,
 * started once in-process and reset to its seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static CommunityServer server;
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    /** What an app starts to ask for permissions (PackageManager.ACTION_REQUEST_PERMISSIONS). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = CommunityServer.start(CommunityServer.DEFAULT_PORT, Paths.get(CommunityServer.DEFAULT_DATA));
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Account.instance().clear();
        ApiClient.create(app);
    }

    @After
    public void closeDatabase() throws Exception {
        inBackground(() -> {
            try {
                AppDatabase.destroyInstance();
            } catch (NullPointerException noDatabase) {
                // the test opened none
            }
            return null;
        });
    }

    protected static CommunityServer server() {
        return server;
    }

    /** The service goes down; the next test starts it again. */
    protected static void stopServer() {
        server.stop();
        server = null;
    }

    /** Lets the main looper run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread: the database is used from another one, as the app does. */
    protected static <T> T inBackground(Callable<T> work) throws Exception {
        return background.submit(work).get();
    }

    protected AppDatabase database() {
        return AppDatabase.getDatabase(app);
    }

    /** The flats in the local store. */
    protected int unitCount() {
        try {
            return inBackground(() -> database().unitDao().getUnits().size());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The names of the visitors, staff or residents that a list shows. */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Visitor) {
                names.add(((Visitor) item).name);
            } else if (item instanceof Staff) {
                names.add(((Staff) item).name);
            } else {
                names.add(((Resident) item).name);
            }
        }
        return names;
    }

    /** Calls the service through the app's client and waits for the answer. */
    protected static JSONObject call(Consumer<ApiResponseHandler> request) {
        final JSONObject[] answer = new JSONObject[1];
        request.accept(new ApiResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void processSuccess(JSONObject response) {
                answer[0] = response;
            }
        });
        waitFor("the service's answer", () -> answer[0] != null);
        return answer[0];
    }

    /** Logs in as the app's login form does. */
    protected static void logIn(String user, String password) throws Exception {
        JSONObject profile = call(handler -> ApiClient.instance().login(user, password, handler));
        Account.instance().parse(profile);
    }

    /** Logs in and picks the community and gate as the main screen does. */
    protected static void logInAtGate(String user, String password, String community, String gate)
            throws Exception {
        logIn(user, password);
        call(handler -> ApiClient.instance().setCurCommunityGate(community, gate, handler));
        Account.instance().parse(call(handler -> ApiClient.instance().getProfile(handler)));
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Waits until the app starts an activity (the permission dialog aside). */
    protected Intent waitForStarted(String what) {
        final Intent[] started = new Intent[1];
        waitFor(what, () -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && !REQUEST_PERMISSIONS.equals(started[0].getAction());
        });
        return started[0];
    }

    /** The permission dialog that the activity opened: the person taps "Allow". */
    protected void allowPermissions(Activity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("permissions were asked for", request);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Confirms the call in its dialog and allows the phone permission; the call the app then starts. */
    protected Intent confirmCall(Activity activity) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        allowPermissions(activity);
        Intent call = waitForStarted("the call");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens a drop-down list and taps one of its items. */
    protected static void pick(AutoCompleteTextView view, int position) {
        view.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ListPopupWindow popup = ReflectionHelpers.getField(view, "mPopup");
        popup.performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, which only a shown and enabled view takes. */
    protected static void click(View view) {
        assertTrue("can tap " + view, view.isShown() && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
