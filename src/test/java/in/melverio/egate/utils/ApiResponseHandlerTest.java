/*
 * Checks ApiResponseHandler, the callback that sorts service replies into success, client errors
 * and other failures. Each test builds a handler on a plain Robolectric activity; its
 * processSuccess and processClientError record into seen, and its client-error answer is fixed per
 * handler. ErrorActivity starts are read back from the application shadow. The tests also check
 * how getErrors flattens the _errors object into messages.
 */
package in.melverio.egate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import in.melverio.egate.activities.ErrorActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseHandlerTest {
    private Activity activity;
    /**
     * Filled by the handlers' callbacks; each test checks it to see which callback ran.
     */
    private final List<String> seen = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ApiResponseHandler handler(boolean handlesClientErrors) {
        // Built on the test activity with no second argument, and with a fallback message that
        // appears as a toast when a 200 reply is not a success.
        return new ApiResponseHandler(activity, null, "Couldn't do it") {
            @Override
            public void processSuccess(JSONObject response) {
                seen.add("success");
            }

            @Override
            public boolean processClientError(int statusCode, List<String> errors) {
                seen.addAll(errors);
                // Returning true means the handler took the errors and no error screen opens;
                // false lets the error screen open.
                return handlesClientErrors;
            }
        };
    }

    private Intent errorScreen() {
        // Takes the next started activity, which must be ErrorActivity; Robolectric removes it
        // from the queue, so each call sees a new start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void getErrorsReadsFieldAndFormErrors() throws Exception {
        // A reply with no _errors key gives null, not an empty list.
        assertNull(ApiResponseHandler.getErrors(new JSONObject("{\"_status\": \"ERROR\"}")));
        List<String> errors = ApiResponseHandler.getErrors(new JSONObject(
                "{\"_errors\": {\"__all__\": [\"Bad form\"], \"mobile\": [\"Too short\", \"Not a number\"]}}"));
        // __all__ messages stay bare, while field messages get the field name with a capital first
        // letter, as in "Mobile: Too short"; containsAll is used so the order of keys does not
        // matter.
        assertTrue(errors.containsAll(Arrays.asList("Bad form", "Mobile: Too short", "Mobile: Not a number")));
        assertEquals(3, errors.size());
        // A plain string instead of an array gives one message, and here the field name keeps its
        // lower case.
        assertEquals(Arrays.asList("name: Required"),
                ApiResponseHandler.getErrors(new JSONObject("{\"_errors\": {\"name\": \"Required\"}}")));
    }

    @Test
    public void successOnlyWithSuccessStatus() throws Exception {
        // Only a _status of SUCCESS reaches processSuccess.
        handler(true).onSuccess(200, null, new JSONObject("{\"_status\": \"SUCCESS\"}"));
        assertEquals(Arrays.asList("success"), seen);

        // A 200 reply with ERROR status calls neither callback and shows the fallback message as a
        // toast.
        handler(true).onSuccess(200, null, new JSONObject("{\"_status\": \"ERROR\"}"));
        assertEquals(1, seen.size());
        assertEquals("Couldn't do it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientErrorsGoToTheHandlerThatTakesThem() throws Exception {
        JSONObject refusal = new JSONObject("{\"_status\": \"ERROR\", \"_errors\": {\"__all__\": [\"No\"]}}");

        // A 400 goes to processClientError with the __all__ messages; because it returns true, no
        // activity starts.
        handler(true).onFailure(400, null, null, refusal);
        assertEquals(Arrays.asList("No"), seen);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // When the handler declines, ErrorActivity opens with the status code and with the reply's
        // _status as OSCode.
        handler(false).onFailure(400, null, null, refusal);
        Intent error = errorScreen();
        assertEquals(400, error.getIntExtra("StatusCode", 0));
        assertEquals("ERROR", error.getStringExtra("OSCode"));
    }

    @Test
    public void otherFailuresOpenTheErrorScreenUnlessHandledInBackground() throws Exception {
        // A 503 opens the error screen even though this handler would take client errors, and
        // processClientError is not called.
        handler(true).onFailure(503, null, new RuntimeException(), new JSONObject("{\"_errors\": {}}"));
        assertEquals(503, errorScreen().getIntExtra("StatusCode", 0));

        handler(true).onFailure(0, null, "", new java.net.SocketTimeoutException());
        // A timeout that arrives with status 0 is reported to the error screen as -200.
        assertEquals(-200, errorScreen().getIntExtra("StatusCode", 0));

        ApiResponseHandler background = handler(true);
        // With background handling on, a 500 starts no screen.
        background.setHandleErrorInBackground(true);
        background.onFailure(500, null, "", new RuntimeException());
        // A handler built on the application, with no message, also starts no screen on a 500.
        new ApiResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void processSuccess(JSONObject response) {
            }
        }.onFailure(500, null, "", new RuntimeException());
        // Neither background failure started an activity or reached processClientError.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(seen.isEmpty());
    }
}
