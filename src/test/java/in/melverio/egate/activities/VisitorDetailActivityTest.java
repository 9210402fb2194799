/*
 * Tests the visit detail screen: each test logs a guard in at a gate, fetches the visit list
 * through ApiClient, picks one visit by id and opens VisitorDetailActivity with it as the
 * "visitor" extra. One test checks out the visit and checks the result in three places: the
 * activity result, the service and the local database. The other checks that a call is confirmed
 * first and then dials the visitor's number.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.ApiClient;

import java.util.List;

import org.junit.Test;

public class VisitorDetailActivityTest extends AppTestCase {

    /** A visit as the visitors list hands it on. */
    static Visitor visitor(long id) throws Exception {
        List<Visitor> visitors = Visitor.parseList(
                call(handler -> ApiClient.instance().getVisitors(null, handler)).getJSONArray("_data"));
        for (Visitor visitor : visitors) {
            if (visitor.id == id) {
                return visitor;
            }
        }
        // Fails the test here rather than returning null, so a wrong id shows this message instead
        // of a later NullPointerException.
        throw new AssertionError("no visit " + id);
    }

    private VisitorDetailActivity open(long id) throws Exception {
        // The login runs before visitor(id), so the visit list is fetched after the gate has been
        // set.
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        return launch(VisitorDetailActivity.class,
                new Intent(app, VisitorDetailActivity.class).putExtra("visitor", visitor(id))).get();
    }

    @Test
    public void checkOutTurnsTheVisitToOut() throws Exception {
        VisitorDetailActivity activity = open(1);
        assertEquals("Priya Nair", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("IN", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        click(activity.findViewById(R.id.checkout));
        // The asserts below only hold once the screen has finished, so the test waits for
        // isFinishing rather than reading state straight after the click.
        waitFor("the check-out", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Fetching the visit again checks that the status changed at the service, not just on
        // screen.
        assertEquals("out", visitor(1).status);
        // The DAO is read through inBackground, off the main thread, and the first stored row is
        // expected to be this visit.
        List<Visitor> stored = inBackground(() -> database().visitorDao().getVisitors());
        assertEquals("Priya Nair", stored.get(0).name);
        assertEquals("out", stored.get(0).status);
    }

    @Test
    public void callIsConfirmedThenAsksForThePermission() throws Exception {
        VisitorDetailActivity activity = open(1);

        click(activity.findViewById(R.id.call));

        // confirmCall answers the confirmation and returns the dial intent, whose data must be the
        // visitor's tel: number.
        assertEquals("tel:+919877777777", confirmCall(activity).getDataString());
    }
}
