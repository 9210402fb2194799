/*
 * Checks how failed service calls reach the error screen and what that screen says. The first test
 * stops the server so that a checkout call fails. The second feeds status and code extras straight
 * into the screen to check each message. The third shows that a refusal on the check-in form stays
 * on the form as a toast. Each message helper call launches a fresh ErrorActivity and reads its
 * message view.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Unit;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ErrorActivityTest extends AppTestCase {

    private String message(Intent intent) {
        ErrorActivity activity = launch(ErrorActivity.class, intent).get();
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Builds the intent with the "StatusCode" int and "OSCode" string extras the screen reads; the
     * code may be null.
     */
    private String message(int statusCode, String code) {
        return message(new Intent(app, ErrorActivity.class).putExtra("StatusCode", statusCode).putExtra("OSCode", code));
    }

    @Test
    public void failedCallOpensItWithTheMessageForItsCode() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        VisitorDetailActivity detail = launch(VisitorDetailActivity.class, new Intent(app, VisitorDetailActivity.class)
                .putExtra("visitor", VisitorDetailActivityTest.visitor(1))).get();
        // The server is stopped after the details screen is open, so only the checkout call fails.
        stopServer();

        click(detail.findViewById(R.id.checkout));
        Intent error = waitForStarted("the error screen");

        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Couldn't reach the server. Please try again later.", message(error));
        // The checkout button is enabled again after the failure, so it can be retried.
        assertTrue(detail.findViewById(R.id.checkout).isEnabled());
    }

    @Test
    public void messageForEachKindOfFailure() {
        // -100 gives the no-network message and -200 the timeout one; 503 is a server problem and
        // 4xx a refusal, with the OSCode added after a colon only when one is given.
        assertEquals("No network connection. Please check your connection and try again.", message(-100, null));
        assertEquals("The server took too long to answer. Please try again.", message(-200, null));
        assertEquals("The server had a problem (error 503). Please try again later.", message(503, null));
        assertEquals("The server refused the request (error 403: ERR_NO_LOGGED_USER).",
                message(403, "ERR_NO_LOGGED_USER"));
        assertEquals("The server refused the request (error 404).", message(404, null));

        // With no extras at all the screen still opens, and its back button finishes it.
        ErrorActivity activity = launch(ErrorActivity.class, new Intent(app, ErrorActivity.class)).get();
        click(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalOfTheCheckInFormStaysOnTheForm() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        // a flat that the local store still holds but the service no longer has
        inBackground(() -> {
            Unit stale = new Unit(999, "999");
            stale.block = "Z";
            database().unitDao().insertAll(Collections.singletonList(stale));
            return null;
        });
        AddVisitorActivity form = AddVisitorActivityTest.openForm(null);
        AddVisitorActivityTest.fillForm(form);
        AddVisitorActivityTest.selectFlat(form, 0, 0);

        click(form.findViewById(R.id.add));
        // The add button being enabled again marks the end of the refused call.
        waitFor("the refusal", () -> form.findViewById(R.id.add).isEnabled());

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Units: "));
        // A refusal on this form shows a toast starting "Units: " and starts no error screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
