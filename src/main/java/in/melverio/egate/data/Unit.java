/*
 * Room entity for a flat, keyed by id, parsed from JSON and shown as block-name.
 */
package in.melverio.egate.data;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flat or unit of the community.
 */
@Entity(tableName = "unit")
public class Unit implements Serializable {
    public static final String TAG = "Unit";

    @PrimaryKey
    public long id;
    public String block;
    public String name;
    public String intercom;

    public Unit() {
    }

    @Ignore
    public Unit(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A blank block gives the name alone; block "B" and name "201" give "B-201".
     */
    public String displayName() {
        if (StringUtils.isBlank(block)) {
            return name;
        }
        return block + "-" + name;
    }

    public static Unit parse(JSONObject json) throws JSONException {
        Unit unit = new Unit();
        unit.id = json.getLong("id");
        // isNull is true for both a missing key and JSON null, so block and intercom become empty
        // text in those cases; id and name must be present or parsing throws.
        unit.block = json.isNull("block") ? "" : json.getString("block");
        unit.name = json.getString("name");
        unit.intercom = json.isNull("intercom") ? "" : json.getString("intercom");
        return unit;
    }

    public static List<Unit> parseList(JSONArray json) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", json.length()));
        List<Unit> units = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            units.add(parse(json.getJSONObject(i)));
        }
        return units;
    }
}
