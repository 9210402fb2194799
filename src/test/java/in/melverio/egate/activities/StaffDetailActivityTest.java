/*
 * Checks a staff member's gate visit from the details screen: a check-in with a vehicle, then a
 * check-out on a freshly opened screen. The staff helper looks a member up by id in the service's
 * staff list. The staff form tests also use it to read back what they saved.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StaffDetailActivityTest extends AppTestCase {

    /** A staff member as the staff list hands them on. */
    static Staff staff(long id) throws Exception {
        for (Staff staff : Staff.parseList(
                call(handler -> ApiClient.instance().getProfessionals(handler)).getJSONArray("_data"))) {
            if (staff.id == id) {
                return staff;
            }
        }
        throw new AssertionError("no staff " + id);
    }

    private StaffDetailActivity open(Staff staff) {
        return launch(StaffDetailActivity.class,
                new Intent(app, StaffDetailActivity.class).putExtra("staff", staff)).get();
    }

    @Test
    public void checkInThenCheckOut() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        Staff mohan = staff(3);
        // isIn is null for Mohan before the visit, and false rather than null after the check-out.
        assertNull(mohan.isIn);
        StaffDetailActivity activity = open(mohan);
        assertEquals("Mohan Lal", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vehicle_layout).getVisibility());

        // Index 1 is stored as vehicle type "2w", and once a vehicle type is picked the vehicle
        // number is required.
        pick((AutoCompleteTextView) activity.findViewById(R.id.vehicle_type), 1);
        click(activity.findViewById(R.id.checkin));
        assertEquals("Vehicle number is required", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.vehicle_no, "KA01AB1234");
        click(activity.findViewById(R.id.checkin));
        waitFor("the check-in", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(staff(3).isIn);
        // Finds Mohan's visit in the service's visitor list by professionalId 3 to check that the
        // vehicle fields were sent.
        Visitor visit = Visitor.parseList(call(handler -> ApiClient.instance().getVisitors(null, handler))
                .getJSONArray("_data")).stream().filter(v -> v.professionalId == 3).findFirst().get();
        assertEquals("2w", visit.vehicleType);
        assertEquals("KA01AB1234", visit.vehicleNo);

        // Reopened with fresh data, the screen loads the last visit before it shows the checkout
        // button and the in gate.
        StaffDetailActivity again = open(staff(3));
        View checkout = again.findViewById(R.id.checkout);
        waitFor("the last visit", () -> checkout.getVisibility() == View.VISIBLE);
        assertEquals("Main Gate", ((TextView) again.findViewById(R.id.in_gate)).getText().toString());
        click(checkout);
        waitFor("the check-out", again::isFinishing);
        assertEquals(false, staff(3).isIn);
    }
}
