/*
 * Stores a resident both as a Room row in the resident table and as a Serializable object built
 * from server JSON. parse flattens the nested unit into its display name and intercom, and picks
 * one photo URL. It also keeps the vehicle list, which VehicleListConverter stores in a single
 * column. parseList applies parse to each element in order.
 */
package in.melverio.egate.data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.util.Log;

import in.melverio.egate.utils.Utils;
import in.melverio.egate.utils.VehicleListConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "resident")
public class Resident implements Serializable {
    public static final String TAG = "Resident";

    @PrimaryKey
    public long id;

    @ColumnInfo(name = "name")
    public String name;

    public String mobile;
    public String unit;
    public String intercom;
    public String category;
    public String gender;
    public String photoUrl;

    @ColumnInfo(name = "vehicles")
    @TypeConverters(VehicleListConverter.class)
    public List<Vehicle> vehicles = new ArrayList<>();

    public static Resident parse(JSONObject obj) throws JSONException {
        Resident resident = new Resident();
        resident.id = obj.getLong("id");
        resident.name = obj.getString("name");
        resident.mobile = obj.getString("mobile");
        resident.gender = obj.getString("gender");
        resident.category = obj.getString("category");
        // unit is required here, unlike in Membership: getJSONObject throws when it is missing.
        Unit unit = Unit.parse(obj.getJSONObject("unit"));
        resident.unit = unit.displayName();
        resident.intercom = unit.intercom;

        // Without a vehicles key the list stays empty rather than null.
        if (obj.has("vehicles")) {
            resident.vehicles = Vehicle.parseList(obj.getJSONArray("vehicles"));
        }
        if (obj.has("photo") && !obj.isNull("photo")) {
            Map<String, String> photoUrls = Utils.parsePhotoUrls(obj.getJSONObject("photo"));
            // Prefers the medium photo, then small. If both are blank, photoUrl stays null.
            if (StringUtils.isNotBlank(photoUrls.get("medium"))) {
                resident.photoUrl = photoUrls.get("medium");
            } else if (StringUtils.isNotBlank(photoUrls.get("small"))) {
                resident.photoUrl = photoUrls.get("small");
            }
        }
        return resident;
    }

    /**
     * Only the first letter is upper-cased, e.g. "owner" becomes "Owner". A null category returns
     * null.
     */
    public String categoryDisplay() {
        return StringUtils.capitalize(category);
    }

    public static List<Resident> parseList(JSONArray arr) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", arr.length()));
        List<Resident> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cObj = arr.getJSONObject(i);
            list.add(Resident.parse(cObj));
        }
        return list;
    }
}
