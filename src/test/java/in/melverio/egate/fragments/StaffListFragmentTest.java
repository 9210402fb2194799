/*
 * Drives the staff tab of MainActivity. After logging in at a gate it waits for three staff
 * members and checks their names and unit text. It then filters by in, out and all, pulls to
 * refresh and searches, and finally taps a row to open StaffDetailActivity. openStaffList is
 * public and static so other tests can reach the loaded list the same way, and pullToRefresh
 * triggers a refresh and waits until the adapter reports a change.
 */
package in.melverio.egate.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.activities.MainActivity;
import in.melverio.egate.activities.StaffDetailActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StaffListFragmentTest extends AppTestCase {

    public static ListView openStaffList(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_staff);
        // Two waits in a row: first for the view to exist, then for its adapter to hold all three
        // staff.
        waitFor("the staff list", () -> main.findViewById(R.id.staff_list) != null);
        ListView list = (ListView) main.findViewById(R.id.staff_list);
        waitFor("the staff", () -> list.getAdapter().getCount() == 3);
        return list;
    }

    /** Pulls the list down, and waits for the list that the refresh leaves. */
    private static void pullToRefresh(MainActivity main, ListView list) {
        // A one-element array lets the anonymous observer set a flag that the waiting lambda can
        // read.
        boolean[] changed = {false};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        };
        // Registered before the refresh starts, so a change that arrives quickly is not missed.
        list.getAdapter().registerDataSetObserver(observer);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout);
        // The listener is read from the SwipeRefreshLayout's private mListener field and called
        // directly, as a finished pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor("the refreshed list", () -> changed[0]);
        // Unregistered afterwards so later list changes no longer set this flag.
        list.getAdapter().unregisterDataSetObserver(observer);
    }

    @Test
    public void syncedStaffFilterByInAndSearch() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        MainActivity main = launch(MainActivity.class, null).get();
        ListView list = openStaffList(main);

        assertEquals(List.of("Lakshmi Devi", "Raju Singh", "Mohan Lal"), names(list));
        // The add button stays hidden for this login.
        assertEquals(View.GONE, main.findViewById(R.id.add).getVisibility());
        shadowOf(list).populateItems();
        // The first row's units text is its first unit plus a count of the rest, so two units give
        // "101 + 1".
        assertEquals("101 + 1",
                ((TextView) list.getChildAt(0).findViewById(R.id.units)).getText().toString());

        click(main.findViewById(R.id.in));
        waitFor("staff in", () -> names(list).equals(List.of("Lakshmi Devi")));
        // The in filter still applies after the refresh, so the list keeps the single name.
        pullToRefresh(main, list);
        assertEquals(List.of("Lakshmi Devi"), names(list));
        click(main.findViewById(R.id.out));
        waitFor("staff out", () -> names(list).equals(List.of("Raju Singh")));
        // All clears the status filter before the search narrows the list to one name.
        click(main.findViewById(R.id.all));
        ((EditText) main.findViewById(R.id.search)).setText("g");
        ((EditText) main.findViewById(R.id.search)).setText("garden");
        waitFor("the search", () -> names(list).equals(List.of("Mohan Lal")));

        shadowOf(list).performItemClick(0);
        // waitForStarted returns the next started intent, which must name the detail screen.
        assertEquals(StaffDetailActivity.class.getName(),
                waitForStarted("the staff member's details").getComponent().getClassName());
    }
}
