/*
 * Drives the residents tab of MainActivity after a guard logs in at a gate. It waits for the list,
 * searches by a vehicle number and taps the call button on the match. It then checks the dial
 * intent and the audit log entry the server records for the call.
 */
package in.melverio.egate.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.activities.MainActivity;

import java.util.List;

import org.junit.Test;

public class ResidentListFragmentTest extends AppTestCase {

    @Test
    public void residentsShowAreFoundByVehicleAndACallIsLogged() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        MainActivity main = launch(MainActivity.class, null).get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_residents);
        // The list view does not exist until the tab has been shown, so it is looked up only once
        // it appears.
        waitFor("the residents list", () -> main.findViewById(R.id.resident_list) != null);
        ListView list = (ListView) main.findViewById(R.id.resident_list);
        // Waits for all three residents to load before reading their names.
        waitFor("the residents", () -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Anil Mehta", "Sunita Rao", "Farhan Ali"), names(list));

        ((EditText) main.findViewById(R.id.search)).setText("KA");
        ((EditText) main.findViewById(R.id.search)).setText("KA05");
        // Two queries are set in turn, the second longer; the wait holds until only the resident
        // matching the final query remains.
        waitFor("the search", () -> names(list).equals(List.of("Farhan Ali")));

        // populateItems lays out the rows so that getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        View call = list.getChildAt(0).findViewById(R.id.call);
        assertEquals(View.VISIBLE, call.getVisibility());
        click(call);

        assertEquals("tel:+919833333333", confirmCall(main).getDataString());
        // The audit entry arrives after the call is confirmed, so the test waits for it before
        // reading the first log.
        waitFor("the audit log", () -> !server().auditLogs().isEmpty());
        JsonObject log = server().auditLogs().get(0);
        assertEquals("call.resident", log.get("action").getAsString());
        // obj_id carries the resident's id as a string.
        assertEquals("3", log.get("obj_id").getAsString());
        assertEquals("Farhan Ali", log.getAsJsonObject("extra").get("resident_name").getAsString());
    }
}
