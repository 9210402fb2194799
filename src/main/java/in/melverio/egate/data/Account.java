/*
 * Holds the signed-in user's profile, communities, and current community and gate in one
 * process-wide instance. parse fills it from a server JSON object and marks it logged in.
 * toJsonStr and the preferences methods save and reload only part of the profile. The communities
 * list is what findCommunity and findGate search, so it must be loaded before the current
 * community and gate are resolved. Role checks delegate to Community.
 */
package in.melverio.egate.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's account.
 */
public class Account {
    public static final String TAG = "Account";

    private String firstName;
    private String lastName;
    private String gender;
    private String email;
    private String inviteUrl = "";
    private String inviteMessage = "";
    private String mobile;

    private String username;
    private List<Community> communities = new ArrayList<>();
    private Community curCommunity;
    private Gate curGate;

    private boolean emailVerified;
    private boolean mobileVerified;
    private Map<String, String> photoUrls;

    private boolean loggedIn = false;

    /**
     * Created eagerly and shared. The private constructor means every caller sees this same
     * mutable object.
     */
    private static Account sAccount = new Account();

    private Account() {
    }

    public static Account instance() {
        return sAccount;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getGenderDisplay() {
        // Any value other than M or Male, compared ignoring case, is shown as Female. This
        // includes null.
        if ("M".equalsIgnoreCase(gender) || "Male".equalsIgnoreCase(gender)) {
            return "Male";
        }
        return "Female";
    }

    /**
     * With clear set, every field is reset first, so keys absent from object leave defaults rather
     * than an earlier account's values. With clear false, absent optional keys keep their old
     * values.
     */
    public void parse(JSONObject object, boolean clear) throws JSONException {
        if (clear) {
            clear();
        }
        this.username = object.optString("username", "");
        // first_name, last_name and email are required: getString throws JSONException when any of
        // them is missing.
        this.firstName = object.getString("first_name");
        this.lastName = object.getString("last_name");

        if (object.has("gender")) {
            // The incoming code is normalized: "M" becomes "Male" and any other value becomes
            // "Female".
            this.gender = "M".equals(object.getString("gender")) ? "Male" : "Female";
        }
        this.email = object.getString("email");
        if (object.has("mobile")) {
            this.mobile = object.getString("mobile");
            // The number is kept only if its first character is a digit or '+': "+91..." stays and
            // "abc" becomes "". An empty number passes, because left returns "" and every string
            // contains "".
            if (!"1234567890+".contains(StringUtils.left(mobile, 1))) {
                this.mobile = "";
            }
        }

        // Communities are parsed before cur_community and cur_gate because both lookups search
        // this list. In any other order they would come out null.
        if (object.has("communities")) {
            this.communities = Community.parseList(object.getJSONArray("communities"));
        }
        if (StringUtils.isNotBlank(object.optString("cur_community"))) {
            this.curCommunity = findCommunity(object.getString("cur_community"));
        }
        if (StringUtils.isNotBlank(object.optString("cur_gate"))) {
            // The gate is looked up inside the community just chosen, so an unknown community also
            // gives a null gate.
            this.curGate = findGate(object.getString("cur_gate"), this.curCommunity);
        }

        if (object.has("email_verified")) {
            this.emailVerified = object.getBoolean("email_verified");
        }
        if (object.has("mobile_verified")) {
            this.mobileVerified = object.getBoolean("mobile_verified");
        }
        if (object.has("photo")) {
            this.photoUrls = parsePhotoUrls(object.getJSONObject("photo"));
        }
        if (object.has("invite_url")) {
            inviteUrl = object.getString("invite_url");
        }
        if (object.has("invite_message")) {
            inviteMessage = object.getString("invite_message");
        }
        loggedIn = true;
    }

    public void parse(JSONObject object) throws JSONException {
        parse(object, true);
    }

    /**
     * Writes only name, gender, email, mobile and email_verified. Gender is written back as F or
     * M, which parse turns into Female or Male again.
     */
    public String toJsonStr() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        if (gender != null) {
            map.put("gender", gender.equals("Female") ? "F" : "M");
        }
        map.put("email", email);
        if (StringUtils.isNotBlank(mobile)) {
            map.put("mobile", mobile);
        }
        map.put("email_verified", emailVerified);
        return new Gson().toJson(map);
    }

    /**
     * A logged-out account stores an empty string, which fromSharedPreferences skips. commit
     * writes synchronously.
     */
    public void toSharedPreferences(Activity activity) {
        String jsonStr = "";
        if (isLoggedIn()) {
            jsonStr = toJsonStr();
        }

        // getPreferences is scoped to the activity's class, so saving and loading must use the
        // same activity class.
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("KEY_ACCOUNT", jsonStr);
        editor.commit();
    }

    public void fromSharedPreferences(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String defaultValue = "";
        String accountStr = sharedPref.getString("KEY_ACCOUNT", defaultValue);
        if (StringUtils.isNotBlank(accountStr)) {
            try {
                JSONObject json = new JSONObject(accountStr);
                // parse clears the account before reading, so communities and other unsaved fields
                // are empty afterwards. A JSONException partway through leaves only the fields
                // read before it.
                parse(json);
            } catch (JSONException e) {
                Log.e(TAG, "Error loading account information\n" + e);
            }
        }
    }

    public boolean hasProfile() {
        // Uses the same first-character rule as parse, but a blank number returns false.
        return StringUtils.isNotBlank(this.mobile) && "1234567890+".contains(mobile.substring(0, 1));
    }

    public void clear() {
        this.username = null;
        this.firstName = null;
        this.lastName = null;
        this.gender = null;
        this.email = null;
        this.emailVerified = false;
        this.mobile = null;
        this.mobileVerified = false;
        this.photoUrls = null;
        this.inviteUrl = "";
        this.inviteMessage = "";
        // The list is emptied in place, so a caller still holding the list from getCommunities
        // sees it empty too.
        this.communities.clear();
        this.curCommunity = null;
        this.curGate = null;
        this.loggedIn = false;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isMobileVerified() {
        return mobileVerified;
    }

    public boolean isProfileVerified() {
        return emailVerified && mobileVerified;
    }

    public String getPhotoUrl(String size) {
        if (this.photoUrls == null) {
            return null;
        }
        return this.photoUrls.get(size);
    }

    public boolean hasPhoto() {
        return (this.photoUrls != null && !this.photoUrls.isEmpty());
    }

    /**
     * The TreeMap keeps entries sorted by key. getPhotoUrl then looks up one size, such as
     * "medium", in it.
     */
    public static Map<String, String> parsePhotoUrls(JSONObject obj) throws JSONException {
        Map<String, String> urls = new TreeMap<>();
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String url = obj.getString(key);
            urls.put(key, url);
        }
        return urls;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public List<Community> getCommunities() {
        return communities;
    }

    public void setCurCommunityGate(Community community, Gate gate) {
        this.curCommunity = community;
        this.curGate = gate;
    }

    public Community getCurCommunity() {
        return curCommunity;
    }

    public Gate getCurGate() {
        return curGate;
    }

    public String getUsername() {
        return username;
    }

    /**
     * True for a professional role with any of the three listed categories, or for an admin role.
     */
    public boolean canManageStaff(Community community) {
        return community.hasRole("professional", "manager", "security-supervisor") ||
                community.hasRole("admin");
    }

    /**
     * Exact, case-sensitive code match. The first hit wins, and null is returned if none matches.
     */
    public Community findCommunity(String code) {
        for (Community c : getCommunities()) {
            if (StringUtils.equals(c.getCode(), code)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Matches the community by id within this account's list and the gate by name, ignoring case.
     * Returns null when the community, the name or a matching gate is missing.
     */
    public Gate findGate(String gate, Community community) {
        if (community == null || StringUtils.isBlank(gate)) {
            return null;
        }
        for (Community c : this.communities) {
            if (c.getId() == community.getId()) {
                for (Gate g : c.getGates()) {
                    if (StringUtils.equalsIgnoreCase(g.getName(), gate)) {
                        return g;
                    }
                }
            }
        }
        return null;
    }
}
