/*
 * Exercises the login screen. Good credentials start the main screen and fill the account, while
 * wrong ones show the service's message on the form and leave the session empty. The
 * forgot-password and terms links open web pages. The browser test first registers an activity for
 * http VIEW intents, since the links are sent as ACTION_VIEW intents that need somewhere to
 * resolve.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

    /**
     * Launches a fresh login screen and types the two values straight into their fields without
     * pressing the button.
     */
    private LoginActivity fillForm(String user, String password) {
        LoginActivity activity = launch(LoginActivity.class, null).get();
        ((EditText) activity.findViewById(R.id.userid_input)).setText(user);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        return activity;
    }

    @Test
    public void goodCredentialsReachMain() {
        LoginActivity activity = fillForm("guard1", "guard123");

        View login = activity.findViewById(R.id.login_btn);
        assertTrue(login.isEnabled());
        click(login);

        assertEquals(MainActivity.class.getName(),
                waitForStarted("the main screen").getComponent().getClassName());
        // The account's full name comes from the service's answer for this user.
        assertEquals("Ravi Kumar", Account.instance().getFullName());
    }

    @Test
    public void badCredentialsShowTheServiceErrorOnTheForm() {
        LoginActivity activity = fillForm("guard1", "wrong");
        click(activity.findViewById(R.id.login_btn));

        TextView error = (TextView) activity.findViewById(R.id.error);
        waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid user id or password", error.getText().toString());
        assertTrue(activity.findViewById(R.id.login_btn).isEnabled());
        // No screen was started and the account stays logged out.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Account.instance().isLoggedIn());
    }

    @Test
    public void forgotPasswordAndTermsOpenTheBrowser() {
        // the phone has a browser
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        // Registers a component that accepts VIEW with the default category and the http scheme,
        // so both links resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        LoginActivity activity = launch(LoginActivity.class, null).get();

        click(activity.findViewById(R.id.forgot_password));
        // Each link is the local service address on port 8931 plus its own path.
        assertEquals("http://localhost:8931/forgot-password/", nextBrowsed());
        click(activity.findViewById(R.id.terms));
        assertEquals("http://localhost:8931/page/terms-of-use/", nextBrowsed());
    }

    private String nextBrowsed() {
        // Returns the URL of the next started intent after asserting it is a VIEW; if nothing was
        // started, the null intent makes this throw.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
