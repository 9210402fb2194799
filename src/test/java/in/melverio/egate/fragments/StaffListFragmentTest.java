package in.melverio.egate.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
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

public class StaffListFragmentTest extends AppTestCase {

    public static ListView openStaffList(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_staff);
        waitFor("the staff list", () -> main.findViewById(R.id.staff_list) != null);
        ListView list = (ListView) main.findViewById(R.id.staff_list);
        waitFor("the staff", () -> list.getAdapter().getCount() == 3);
        return list;
    }

    @Test
    public void syncedStaffFilterByInAndSearch() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        MainActivity main = launch(MainActivity.class, null).get();
        ListView list = openStaffList(main);

        assertEquals(List.of("Lakshmi Devi", "Raju Singh", "Mohan Lal"), names(list));
        assertEquals(View.GONE, main.findViewById(R.id.add).getVisibility());
        shadowOf(list).populateItems();
        assertEquals("101 + 1",
                ((TextView) list.getChildAt(0).findViewById(R.id.units)).getText().toString());

        click(main.findViewById(R.id.in));
        waitFor("staff in", () -> names(list).equals(List.of("Lakshmi Devi")));
        click(main.findViewById(R.id.out));
        waitFor("staff out", () -> names(list).equals(List.of("Raju Singh")));
        click(main.findViewById(R.id.all));
        ((EditText) main.findViewById(R.id.search)).setText("garden");
        waitFor("the search", () -> names(list).equals(List.of("Mohan Lal")));

        shadowOf(list).performItemClick(0);
        assertEquals(StaffDetailActivity.class.getName(),
                waitForStarted("the staff member's details").getComponent().getClassName());
    }
}
