/*
 * Checks that the profile screen shows the logged-in guard's name, role, community, gate and app
 * version. It also checks that logging out clears the session, the local flats and the ApiClient,
 * then restarts from the splash screen. A flat is stored before launch, so the empty store after
 * logout shows that it was cleared.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Unit;
import in.melverio.egate.utils.ApiClient;

import java.util.Collections;

import org.junit.Test;

public class ProfileActivityTest extends AppTestCase {

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGuardThenLogsOut() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        inBackground(() -> {
            // One flat, 101, so the store is not empty before logout.
            database().unitDao().insertAll(Collections.singletonList(new Unit(101, "101")));
            return null;
        });
        ProfileActivity activity = launch(ProfileActivity.class, null).get();

        assertEquals("Ravi Kumar", text(activity, R.id.name));
        assertEquals("security", text(activity, R.id.designation));
        assertEquals("Green Meadows", text(activity, R.id.community_name));
        assertEquals("Main Gate", text(activity, R.id.gate));
        assertEquals("eGate Version 2.5", text(activity, R.id.version));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lang_sel_layout).getVisibility());

        click(activity.findViewById(R.id.logout));
        assertEquals(SplashScreenActivity.class.getName(),
                waitForStarted("the app's restart").getComponent().getClassName());
        assertFalse(Account.instance().isLoggedIn());
        // The store is read in the background, since Room does not allow queries on the main
        // thread by default, and it must now be empty.
        assertTrue(inBackground(() -> database().unitDao().getUnits().isEmpty()));
        assertFalse(ApiClient.isInitialized());
    }
}
