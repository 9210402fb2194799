/*
 * Drives the visitors list that MainActivity shows after a guard logs in at a gate. It waits for
 * the two synced visits and the four flats, then reads one row's status. It runs the in, out and
 * all filters, searches by name and opens VisitorDetailActivity from the remaining row.
 */
package in.melverio.egate.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.activities.MainActivity;
import in.melverio.egate.activities.VisitorDetailActivity;

import java.util.List;

import org.junit.Test;

public class VisitorListFragmentTest extends AppTestCase {

    @Test
    public void syncedVisitorsShowAndFilter() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        MainActivity main = launch(MainActivity.class, null).get();
        // The list is found without selecting a tab, so it is present as soon as MainActivity
        // launches.
        ListView list = (ListView) main.findViewById(R.id.visitor_list);

        waitFor("the visitors", () -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Priya Nair", "Karan Joshi"), names(list));
        // Also waits for the flats before the rows are laid out.
        waitFor("the flats", () -> unitCount() == 4);
        shadowOf(list).populateItems();
        TextView status = (TextView) list.getChildAt(1).findViewById(R.id.status);
        // The second visit's status is out, shown upper-cased.
        assertEquals("OUT", status.getText().toString());

        click(main.findViewById(R.id.in));
        waitFor("visitors in", () -> names(list).equals(List.of("Priya Nair")));
        click(main.findViewById(R.id.out));
        waitFor("visitors out", () -> names(list).equals(List.of("Karan Joshi")));
        click(main.findViewById(R.id.all));
        // All brings both visits back before the search starts.
        waitFor("all visitors", () -> list.getAdapter().getCount() == 2);

        ((EditText) main.findViewById(R.id.search)).setText("a");
        ((EditText) main.findViewById(R.id.search)).setText("kar");
        // The shorter query is set first and then the longer one; only the final query's result is
        // waited for.
        waitFor("the search", () -> names(list).equals(List.of("Karan Joshi")));

        shadowOf(list).performItemClick(0);
        assertEquals(VisitorDetailActivity.class.getName(),
                waitForStarted("the visitor's details").getComponent().getClassName());
    }
}
