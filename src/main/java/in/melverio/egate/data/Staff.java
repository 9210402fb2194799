/*
 * Holds one staff record that is both a Room row in the "staff" table and a value parsed from a
 * server JSON object. parse fills the fields from one object, parseList applies it to each element
 * of an array in order, and the display helpers turn stored codes into labels. Unit ids and names
 * are kept as two parallel lists so Room can store them through the list converters, and getUnits
 * pairs them back into Unit objects.
 */
package in.melverio.egate.data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.util.Log;

import in.melverio.egate.utils.DateTimeConverter;
import in.melverio.egate.utils.LongListConverter;
import in.melverio.egate.utils.StringListConverter;
import in.melverio.egate.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "staff")
public class Staff implements Serializable {
    public static final String TAG = "Staff";

    @PrimaryKey
    public long id;
    public String name;
    public String firstName;
    public String lastName;
    public String mobile;
    public String gender;
    public String vendor;
    public String status;
    public String unitFor;
    public String photoUrl;

    /**
     * Index i of unitIds and of unitNames describe the same unit. parse appends to both in the
     * same loop step, and getUnits relies on the two lists having equal length.
     */
    @ColumnInfo(name = "unit_ids")
    @TypeConverters(LongListConverter.class)
    public List<Long> unitIds = new ArrayList<>();

    @ColumnInfo(name = "unit_names")
    @TypeConverters(StringListConverter.class)
    public List<String> unitNames = new ArrayList<>();

    @ColumnInfo(name = "categories")
    @TypeConverters(StringListConverter.class)
    public List<String> categories = new ArrayList<>();

    /**
     * Has three states: null when the server sent no is_in or sent a JSON null, otherwise true for
     * in and false for out. presenceDisplay shows the null state as an empty string.
     */
    public Boolean isIn = null;

    @ColumnInfo(name = "seen_at")
    @TypeConverters(DateTimeConverter.class)
    public DateTime seenAt;

    public String presenceDisplay() {
        if (isIn == null) {
            return "";
        }
        return isIn ? "IN" : "OUT";
    }

    public String statusDisplay() {
        // StringUtils.capitalize upper-cases only the first character and returns null for a null
        // status, so "active" becomes "Active".
        return StringUtils.capitalize(status);
    }

    public static Staff parse(JSONObject json) throws JSONException {
        Staff staff = new Staff();
        // Each get call throws JSONException when its key is missing, so these fields are
        // required. vendor_name is read with optString and becomes an empty string when absent.
        staff.id = json.getLong("id");
        staff.name = json.getString("name");
        staff.firstName = json.getString("first_name");
        staff.lastName = json.getString("last_name");
        staff.mobile = json.getString("mobile");
        staff.gender = json.getString("gender");
        staff.vendor = json.optString("vendor_name");
        staff.status = json.getString("status");
        staff.unitFor = json.getString("unit_for");

        if (json.has("units")) {
            JSONArray units = json.getJSONArray("units");
            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                staff.unitIds.add(unit.getLong("id"));
                staff.unitNames.add(unit.getString("name"));
            }
        }

        if (json.has("categories")) {
            JSONArray categories = json.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                staff.categories.add(categories.getString(i));
            }
        }

        // Both has and isNull are checked, so a key sent as JSON null leaves the field at its
        // default instead of reaching the typed getter.
        if (json.has("is_in") && !json.isNull("is_in")) {
            staff.isIn = json.getBoolean("is_in");
        }
        if (json.has("seen_at") && !json.isNull("seen_at")) {
            staff.seenAt = Utils.parseDateTime(json.getString("seen_at"));
        }

        if (json.has("photo") && !json.isNull("photo")) {
            JSONObject photoJson = json.getJSONObject("photo");
            // Prefers the "small" image and falls back to "thumbnail"; with neither, photoUrl
            // stays null.
            staff.photoUrl = photoJson.optString("small", null);
            if (staff.photoUrl == null) {
                staff.photoUrl = photoJson.optString("thumbnail", null);
            }
        }
        return staff;
    }

    public static List<Staff> parseList(JSONArray json) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", json.length()));
        List<Staff> staffList = new ArrayList<>(json.length());
        // A JSONException from any element aborts the whole call, so no partial list is returned.
        for (int i = 0; i < json.length(); i++) {
            JSONObject staffJson = json.getJSONObject(i);
            staffList.add(parse(staffJson));
        }
        return staffList;
    }

    public String getGenderDisplay() {
        // Maps "M" and "F" to words; any other code, including null, is returned unchanged.
        if ("F".equals(gender)) {
            return "Female";
        } else if ("M".equals(gender)) {
            return "Male";
        } else {
            return gender;
        }
    }

    public List<Unit> getUnits() {
        List<Unit> units = new ArrayList<>();
        // Builds new Unit objects on each call, so changing them does not alter the stored lists.
        for (int i = 0; i < unitIds.size(); i++) {
            Unit unit = new Unit();
            unit.id = unitIds.get(i);
            unit.name = unitNames.get(i);
            units.add(unit);
        }
        return units;
    }
}
