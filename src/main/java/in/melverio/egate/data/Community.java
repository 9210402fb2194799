/*
 * Describes one community the user belongs to: its id, name, code, gates, the user's roles there,
 * and boolean feature flags. parse builds it from JSON, handing gates to Gate and roles to the
 * nested Role. The role and flag queries read only those parsed lists and the config map. Because
 * Community is Serializable, the nested Role and the config values must be too.
 */
package in.melverio.egate.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a community.
 */
public class Community implements Serializable {
    private String name;
    private String code;
    private long id;
    private List<Gate> gates = new ArrayList<>();
    private List<Role> roles = new ArrayList<>();
    /**
     * Values are typed Serializable so the object stays serializable. parse only ever puts Boolean
     * values here.
     */
    private Map<String, Serializable> config = new TreeMap<>();

    // Config variables
    private static final String CALL_RESIDENT_CONFIG = "egate_call_resident";
    private static final String SELECT_LANGUAGE_CONFIG = "egate_select_language";

    Community() {
    }

    /**
     * Exact, case-sensitive match on the role name, ignoring categories.
     */
    public boolean hasRole(String roleName) {
        for (Role r : roles) {
            if (StringUtils.equals(roleName, r.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a role with this name that also lists at least one of the given categories. With no
     * categories given, it always returns false.
     */
    public boolean hasRole(String roleName, String... categories) {
        for (Role r : roles) {
            if (StringUtils.equals(roleName, r.name)) {
                for (String category : categories) {
                    if (r.categories.contains(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Absent keys count as disabled, so a community parsed without a config object has every flag
     * off.
     */
    public boolean isConfigEnabled(String key) {
        if (!config.containsKey(key)) {
            return false;
        }
        return (Boolean) config.get(key);
    }

    public boolean canCallResident() {
        return isConfigEnabled(CALL_RESIDENT_CONFIG);
    }

    public boolean canSelectLanguage() {
        return isConfigEnabled(SELECT_LANGUAGE_CONFIG);
    }

    public static Community parse(JSONObject object) throws JSONException {
        Community community = new Community();
        community.id = object.getLong("id");
        community.name = object.getString("name");
        community.code = object.getString("code");
        // gates is required: getJSONArray throws if the key is missing or not an array. roles and
        // config are optional.
        community.gates = Gate.parseList(object.getJSONArray("gates"));

        if (object.has("roles") && !object.isNull("roles")) {
            community.roles = Community.Role.parseList(object.getJSONArray("roles"));
        }
        if (object.has("config") && !object.isNull("config")) {
            JSONObject obj = object.getJSONObject("config");
            // A flag missing inside config defaults to false. Once config exists, both keys are
            // always stored.
            Boolean callResident = obj.optBoolean(CALL_RESIDENT_CONFIG, false);
            community.config.put(CALL_RESIDENT_CONFIG, callResident);
            Boolean selectLanguage = obj.optBoolean(SELECT_LANGUAGE_CONFIG, false);
            community.config.put(SELECT_LANGUAGE_CONFIG, selectLanguage);
        }
        return community;
    }

    public static List<Community> parseList(JSONArray arr) throws JSONException {
        List<Community> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cObj = arr.getJSONObject(i);
            list.add(Community.parse(cObj));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public List<Gate> getGates() {
        return gates;
    }

    /**
     * Admin wins over any other role. Otherwise the first category of the first professional role
     * is used, e.g. categories ["guard","manager"] give "guard". If neither applies, the result is
     * "Unknown".
     */
    public String getDesignation() {
        if (hasRole("admin")) {
            return "Admin";
        }
        Role professionalRole = null;
        for (Role r : roles) {
            // Unlike hasRole, this name match ignores case.
            if ("professional".equalsIgnoreCase(r.name)) {
                professionalRole = r;
                break;
            }
        }
        if (professionalRole != null && !professionalRole.categories.isEmpty()) {
            return professionalRole.categories.get(0);
        }
        return "Unknown";
    }

    public static class Role implements Serializable {
        String name;
        List<String> categories = new ArrayList<>();

        public static Role parse(JSONObject obj) throws JSONException {
            Role role = new Role();

            role.name = obj.getString("name");
            // A missing or null categories array leaves an empty list, so the role matches no
            // category in hasRole.
            if (obj.has("categories") && !obj.isNull("categories")) {
                JSONArray catObjs = obj.getJSONArray("categories");
                for (int i = 0; i < catObjs.length(); i++) {
                    role.categories.add(catObjs.getString(i));
                }
            }

            return role;
        }

        public static List<Role> parseList(JSONArray arr) throws JSONException {
            List<Role> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject cObj = arr.getJSONObject(i);
                list.add(Role.parse(cObj));
            }
            return list;
        }
    }
}
