/*
 * Checks how the main screen sets the current gate. A guard with one gate gets it set straight
 * away, in the local account and in the service profile, and can switch to the staff tab and open
 * the profile. A manager with several gates sees an empty-state message and a picker dialog. The
 * chosen entry is sent to the service and stored locally before the visitor list appears.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.fragments.StaffListFragment;
import in.melverio.egate.fragments.VisitorListFragment;
import in.melverio.egate.utils.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    /**
     * Reads the profile from the service, whose cur_community and cur_gate show what the app last
     * sent.
     */
    private static JSONObject profile() {
        return call(handler -> ApiClient.instance().getProfile(handler));
    }

    @Test
    public void oneGateIsSetAtOnce() throws Exception {
        logIn("guard1", "guard123");
        MainActivity main = launch(MainActivity.class, null).get();

        waitFor("the visitors list", () ->
                main.getSupportFragmentManager().findFragmentByTag("Visitors") instanceof VisitorListFragment);
        // With one gate no dialog is needed; the account and the service both already hold it.
        assertEquals("Main Gate", Account.instance().getCurGate().getName());
        assertEquals("GRNM", profile().getString("cur_community"));
        assertEquals("Main Gate", profile().getString("cur_gate"));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_staff);
        waitFor("the staff list", () ->
                main.getSupportFragmentManager().findFragmentByTag("Staff") instanceof StaffListFragment);

        shadowOf(main).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), waitForStarted("the profile").getComponent().getClassName());
    }

    @Test
    public void severalGatesGiveTheDialogAndThePickIsSent() throws Exception {
        logIn("manager1", "manager123");
        ActivityController<MainActivity> controller = launch(MainActivity.class, null);
        MainActivity main = controller.get();

        assertEquals("You haven't selected any community",
                ((TextView) main.findViewById(R.id.message)).getText().toString());
        // The dialog lists one entry per gate as "community - gate", in the order asserted below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertArrayEquals(new String[]{"Green Meadows - Main Gate", "Lake View - North Gate",
                "Lake View - South Gate"}, items);

        // Item 2 is "Lake View - South Gate", so the community becomes LKVW and the gate South
        // Gate.
        shadowOf(dialog).clickOnItem(2);
        // The pick must still be applied after the activity is paused, stopped and has saved its
        // state.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor("the gate", () -> Account.instance().getCurGate() != null);
        assertEquals("South Gate", Account.instance().getCurGate().getName());
        assertEquals("LKVW", profile().getString("cur_community"));
        assertEquals("South Gate", profile().getString("cur_gate"));
        waitFor("the visitors list", () ->
                main.getSupportFragmentManager().findFragmentByTag("Visitors") instanceof VisitorListFragment);
        assertTrue(Account.instance().isLoggedIn());
    }
}
