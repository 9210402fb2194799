/*
 * Drives the staff form through a manager session. One test adds a staff member from the staff
 * list and checks the stored record; the other edits an existing member from the details screen
 * and checks the reloaded name. Each test launches the form from the intent the calling screen
 * started, so the form gets the same extras a real tap would give it. The test then passes
 * RESULT_OK back to the calling screen through receiveResult, which is what makes that screen
 * reload.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Staff;
import in.melverio.egate.fragments.StaffListFragmentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddEditStaffActivityTest extends AppTestCase {

    @Test
    public void addedStaffAppearsInTheList() throws Exception {
        logInAtGate("manager1", "manager123", "GRNM", "Main Gate");
        MainActivity main = launch(MainActivity.class, null).get();
        ListView list = StaffListFragmentTest.openStaffList(main);
        View add = main.findViewById(R.id.add);
        assertEquals(View.VISIBLE, add.getVisibility());
        click(add);
        Intent addIntent = waitForStarted("the staff form");
        assertEquals("add", addIntent.getStringExtra("action"));
        AddEditStaffActivity activity = launch(AddEditStaffActivity.class, addIntent).get();
        AutoCompleteTextView vendor = (AutoCompleteTextView) activity.findViewById(R.id.vendor);
        // The form is filled only after the vendor choices have loaded; picking vendor index 1
        // below needs both entries in the adapter.
        waitFor("the vendors", () -> vendor.getAdapter().getCount() == 2);

        type(activity, R.id.first_name, "Geeta");
        // Saving with only a first name is refused, and the toast names the last name, so that
        // field is checked before mobile and the rest.
        click(activity.findViewById(R.id.save));
        assertEquals("Last name is required", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.last_name, "Bai");
        type(activity, R.id.mobile, "9876500000");
        pick((AutoCompleteTextView) activity.findViewById(R.id.gender), 1);
        type(activity, R.id.category, "Cook");
        pick(vendor, 1);
        pick((AutoCompleteTextView) activity.findViewById(R.id.unit_for), 1);
        click(activity.findViewById(R.id.save));
        waitFor("the save", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Robolectric does not hand the result back to main by itself, so it is passed here by
        // hand, and the list reloads only after this.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor("the new staff member", () -> names(list).contains("Geeta Bai"));
        // Record 4 is the one the save created; index 1 picks in gender, vendor and unit-for come
        // back from the service as "F", "QuickClean" and "common".
        Staff geeta = StaffDetailActivityTest.staff(4);
        assertEquals("QuickClean", geeta.vendor);
        assertEquals("common", geeta.unitFor);
        assertEquals("F", geeta.gender);
    }

    @Test
    public void editChangesWhatTheDetailsShow() throws Exception {
        logInAtGate("manager1", "manager123", "GRNM", "Main Gate");
        StaffDetailActivity detail = launch(StaffDetailActivity.class, new Intent(app, StaffDetailActivity.class)
                .putExtra("staff", StaffDetailActivityTest.staff(1))).get();
        click(detail.findViewById(R.id.edit));
        Intent editIntent = waitForStarted("the staff form");
        AddEditStaffActivity activity = launch(AddEditStaffActivity.class, editIntent).get();
        // An enabled save button is taken as the sign that the form has loaded its choices for
        // editing.
        waitFor("the vendors", () -> activity.findViewById(R.id.save).isEnabled());

        assertEquals("Lakshmi", ((TextView) activity.findViewById(R.id.first_name)).getText().toString());
        // Record 1's two existing flats are shown, and the save keeps them, as the check on flat
        // 102 at the end confirms.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.selected_flats)).getChildCount());
        assertEquals("Active", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        type(activity, R.id.last_name, "Kumari");
        click(activity.findViewById(R.id.save));
        waitFor("the save", activity::isFinishing);

        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, null);
        TextView name = (TextView) detail.findViewById(R.id.name);
        waitFor("the reloaded details", () -> name.getText().toString().equals("Lakshmi Kumari"));
        assertTrue(StaffDetailActivityTest.staff(1).unitIds.contains(102L));
    }
}
