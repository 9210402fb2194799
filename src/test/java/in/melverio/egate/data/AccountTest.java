/*
 * Checks how Account parses the logged-in user's JSON and how Community reads roles, config flags
 * and designation. The helper builds a user object with one community, adds whatever extra fields
 * a test needs and parses it into the same Account.instance() each time. The tests cover matching
 * the current community and gate, when a profile counts as complete, saving an account without a
 * gender, and role checks with and without categories.
 */
package in.melverio.egate.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One community with code GRNM and one gate. It has a professional role with two categories
     * and calling residents switched on, and the asserts below depend on each of these values.
     */
    private static final String COMMUNITY = "{\"id\": 1, \"name\": \"Green Meadows\", \"code\": \"GRNM\","
            + " \"gates\": [{\"id\": 1, \"name\": \"Main Gate\"}],"
            + " \"roles\": [{\"name\": \"professional\", \"categories\": [\"security\", \"manager\"]}],"
            + " \"config\": {\"egate_call_resident\": true}}";

    /**
     * extra is spliced in just before the closing brace, so it must be empty or start with a
     * comma, for example ", \"mobile\": \"9800000001\"".
     */
    private static Account parse(String extra) throws Exception {
        Account account = Account.instance();
        account.parse(new JSONObject("{\"username\": \"guard1\", \"first_name\": \"Ravi\", \"last_name\": \"Kumar\","
                + " \"email\": \"ravi@example.com\", \"gender\": \"M\", \"communities\": [" + COMMUNITY + "]" + extra + "}"));
        return account;
    }

    @Test
    public void parseFindsTheCurrentCommunityAndGate() throws Exception {
        // cur_gate is given in lower case yet the gate named "Main Gate" is found, so the gate
        // match ignores case; cur_community is matched against the community code.
        Account account = parse(", \"mobile\": \"+919800000001\", \"cur_community\": \"GRNM\", \"cur_gate\": \"main gate\"");

        assertTrue(account.isLoggedIn());
        assertEquals("Male", account.getGender());
        assertEquals("Green Meadows", account.getCurCommunity().getName());
        assertEquals("Main Gate", account.getCurGate().getName());
        assertTrue(account.hasProfile());

        // An unknown community code leaves both community and gate null, even though the gate name
        // on its own would match.
        account = parse(", \"cur_community\": \"OTHER\", \"cur_gate\": \"Main Gate\"");
        assertNull(account.getCurCommunity());
        assertNull(account.getCurGate());
    }

    @Test
    public void profileNeedsAMobileNumber() throws Exception {
        // No mobile, the literal "none" and an empty string all count as no profile; after the
        // empty one getMobile returns "".
        assertFalse(parse("").hasProfile());
        assertFalse(parse(", \"mobile\": \"none\"").hasProfile());
        assertFalse(parse(", \"mobile\": \"\"").hasProfile());
        assertEquals("", Account.instance().getMobile());
        // A number without the country prefix is enough for a profile.
        assertTrue(parse(", \"mobile\": \"9800000001\"").hasProfile());
    }

    @Test
    public void accountWithoutAGenderIsSaved() throws Exception {
        Account account = Account.instance();
        // No username, gender or communities: toJsonStr must still work, and its output leaves
        // gender out.
        account.parse(new JSONObject("{\"first_name\": \"Ravi\", \"last_name\": \"Kumar\", \"email\": \"ravi@example.com\"}"));

        JSONObject saved = new JSONObject(account.toJsonStr());

        assertEquals("Ravi", saved.getString("first_name"));
        assertFalse(saved.has("gender"));
    }

    @Test
    public void rolesAndTheirCategories() throws Exception {
        Community community = Community.parse(new JSONObject(COMMUNITY));

        assertTrue(community.hasRole("professional"));
        assertFalse(community.hasRole("admin"));
        // With categories, the role matches when any one of them is listed: "manager" is listed,
        // so the check passes though "guard" is not.
        assertTrue(community.hasRole("professional", "guard", "manager"));
        assertFalse(community.hasRole("professional", "security-supervisor"));
        assertFalse(community.hasRole("resident", "security"));
        assertTrue(Account.instance().canManageStaff(community));
        assertTrue(community.canCallResident());
        assertFalse(community.canSelectLanguage());
        // Comes out as "security", the first of the two listed categories.
        assertEquals("security", community.getDesignation());
        // Writing to an ObjectOutputStream throws unless Community and everything it holds are
        // serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(community);
    }
}
