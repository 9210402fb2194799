/*
 * Holds one visitor entry, stored as a Room row in the "visitor" table and built from server JSON.
 * parse reads required fields with typed getters and optional ones behind has and isNull checks,
 * leaving defaults such as -1 ids, null times and an empty code when they are absent. For each
 * linked unit it appends the id, display name and approval text to three parallel lists, which
 * approvalStatus later searches by unit id. The display helpers turn status and vehicle codes into
 * labels.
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

@Entity(tableName = "visitor")
public class Visitor implements Serializable {
    public static final String TAG = "Visitor";

    /**
     * Status codes as stored in status; getStatusDisplay maps each to its label and shows any
     * other value as an empty string.
     */
    public static final String SCHEDULED = "sched";
    public static final String IN = "in";
    public static final String OUT = "out";
    public static final String EXPIRED = "expired";

    @PrimaryKey
    public long id;
    @ColumnInfo(name = "name")
    public String name;
    public String mobile;
    public String gender;
    /**
     * -1 means no photo id. parse replaces it only when a photo URL was found and photo_id is
     * present and not null.
     */
    public long photoId = -1;
    public String photoUrl;
    public String status;
    public String category;
    public String reason;
    @ColumnInfo(name = "professional_id")
    public long professionalId = -1;

    @ColumnInfo(name = "unit_ids")
    @TypeConverters(LongListConverter.class)
    public List<Long> unitIds = new ArrayList<>();

    @ColumnInfo(name = "unit_names")
    @TypeConverters(StringListConverter.class)
    public List<String> unitNames = new ArrayList<>();
    public String unitFor;

    /**
     * Parallel to unitIds and unitNames: entry i is the approval text for unit i, or an empty
     * string when that unit's JSON had no approval key.
     */
    @ColumnInfo(name = "approval_list")
    @TypeConverters(StringListConverter.class)
    public List<String> approvalList = new ArrayList<>();

    @ColumnInfo(name = "in_time")
    @TypeConverters(DateTimeConverter.class)
    public DateTime inTime;
    /**
     * inGate and inRecBy are filled only together with inTime; outGate and outRecBy follow outTime
     * the same way.
     */
    public String inGate;
    public String inRecBy;

    @ColumnInfo(name = "photo_time")
    @TypeConverters(DateTimeConverter.class)
    public DateTime photoTime;

    @ColumnInfo(name = "out_time")
    @TypeConverters(DateTimeConverter.class)
    public DateTime outTime;
    public String outGate;
    public String outRecBy;

    @ColumnInfo(name = "updated_at")
    @TypeConverters(DateTimeConverter.class)
    public DateTime updatedAt;

    public String getStatusDisplay() {
        if (status == null) {
            return "";
        }
        switch (status) {
            case IN:
                return "IN";
            case OUT:
                return "OUT";
            case SCHEDULED:
                return "SCHED";
            case EXPIRED:
                return "NOT VISITED";
            default:
                return "";
        }
    }

    public String getName() {
        return name;
    }

    public String vehicleType;
    public String vehicleNo;
    public String notes;
    public String comingFrom;
    /**
     * Starts as an empty string and is replaced only by a non-null code from the JSON, so parsed
     * visitors never hold a null code.
     */
    public String code = "";

    public String getVehicleTypeDisplay() {
        // isBlank treats null, empty and whitespace-only values alike, so all show "None"; parse
        // stores a JSON null vehicle_type as an empty string.
        if (StringUtils.isBlank(vehicleType)) {
            return "None";
        }
        switch (vehicleType) {
            case "4w":
                return "Four Wheeler";
            case "2w":
                return "Two Wheeler";
            default:
                return vehicleType;
        }
    }

    public static Visitor parse(JSONObject json) throws JSONException {
        Visitor visitor = new Visitor();
        visitor.id = json.getLong("id");
        visitor.name = json.getString("name");
        visitor.mobile = json.getString("mobile");
        visitor.gender = json.getString("gender");
        visitor.status = json.getString("status");
        visitor.category = json.getString("category");
        visitor.reason = json.getString("reason");
        if (json.has("professional_id") && !json.isNull("professional_id")) {
            visitor.professionalId = json.getLong("professional_id");
        }
        visitor.unitFor = json.getString("unit_for");

        if (json.has("units")) {
            JSONArray units = json.getJSONArray("units");
            for (int i = 0; i < units.length(); i++) {
                JSONObject unitJson = units.getJSONObject(i);
                // The name list gets Unit.displayName rather than a raw field, so it holds the
                // label that is shown.
                Unit unit = Unit.parse(unitJson);
                visitor.unitIds.add(unit.id);
                visitor.unitNames.add(unit.displayName());
                // optString yields an empty string when a unit has no approval key, which keeps
                // the three lists the same length.
                visitor.approvalList.add(unitJson.optString("approval"));
            }
        }

        if (json.has("in_time") && !json.isNull("in_time")) {
            visitor.inTime = Utils.parseDateTime(json.getString("in_time"));
            // in_gate and in_rec_by are required once in_time is present and not null; a missing
            // one throws JSONException.
            visitor.inGate = json.getString("in_gate");
            visitor.inRecBy = json.getString("in_rec_by");
        }

        if (json.has("out_time") && !json.isNull("out_time")) {
            visitor.outTime = Utils.parseDateTime(json.getString("out_time"));
            visitor.outGate = json.getString("out_gate");
            visitor.outRecBy = json.getString("out_rec_by");
        }

        // updated_at is parsed unconditionally, so a missing key fails the whole visitor.
        visitor.updatedAt = Utils.parseDateTime(json.getString("updated_at"));
        visitor.vehicleType = json.isNull("vehicle_type") ? "" : json.getString("vehicle_type");
        visitor.vehicleNo = json.getString("vehicle_no");
        visitor.notes = json.getString("notes");
        // coming_from is optional and defaults to an empty string, whereas vehicle_no and notes
        // must be present.
        visitor.comingFrom = json.optString("coming_from", "");
        if (json.has("photo") && !json.isNull("photo")) {
            JSONObject photoJson = json.getJSONObject("photo");
            visitor.photoUrl = photoJson.optString("small", null);
            if (visitor.photoUrl == null) {
                visitor.photoUrl = photoJson.optString("thumbnail", null);
            }
            // photo_id and photo_time are read only when a small or thumbnail URL exists, so a
            // photo object with neither leaves photoId at -1 and photoTime null.
            if (visitor.photoUrl != null) {
                if (json.has("photo_id") && !json.isNull("photo_id")) {
                    visitor.photoId = json.getLong("photo_id");
                }
                if (json.has("photo_time") && !json.isNull("photo_time")) {
                    visitor.photoTime = Utils.parseDateTime(json.getString("photo_time"));
                }
            }
        }

        if (json.has("code") && !json.isNull("code")) {
            visitor.code = json.getString("code");
        }
        return visitor;
    }

    public static List<Visitor> parseList(JSONArray json) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", json.length()));
        List<Visitor> visitorList = new ArrayList<>(json.length());
        // One element that fails to parse aborts the whole list with its exception.
        for (int i = 0; i < json.length(); i++) {
            JSONObject visitorJson = json.getJSONObject(i);
            visitorList.add(parse(visitorJson));
        }
        return visitorList;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderDisplay() {
        if ("F".equals(gender)) {
            return "Female";
        } else if ("M".equals(gender)) {
            return "Male";
        } else {
            return gender;
        }
    }

    public DateTime getInTime() {
        return inTime;
    }

    public String getStatus() {
        return status;
    }

    public DateTime getOutTime() {
        return outTime;
    }

    public String approvalStatus(long unitId) {
        // indexOf boxes unitId to Long and compares with equals, so any entry with the same
        // numeric value matches; with duplicate ids the first wins and an unknown id gives an
        // empty string. For unitIds [7, 9] and approvalList ["A", "B"], approvalStatus(9) returns
        // "B" and approvalStatus(5) returns "".
        int index = unitIds.indexOf(unitId);
        return index != -1 ? approvalList.get(index) : "";
    }

    public String getCode() {
        return code;
    }
}
