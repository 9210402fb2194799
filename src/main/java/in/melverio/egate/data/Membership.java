/*
 * Reads a membership record from JSON: its id, category, status and the display name of its unit.
 * parseList passes each array element through parse in order.
 */
package in.melverio.egate.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Membership implements Serializable {
    public long id;
    public String category;
    public String status;
    public String unitName;

    public static Membership parse(JSONObject obj) throws JSONException {
        Membership membership = new Membership();
        membership.id = obj.getLong("id");
        membership.category = obj.getString("category");
        membership.status = obj.getString("status");
        // unit is optional: when it is absent or JSON null, unitName stays null. Only the unit's
        // display name is kept, not the whole unit.
        if (obj.has("unit") && !obj.isNull("unit")) {
            Unit unit = Unit.parse(obj.getJSONObject("unit"));
            membership.unitName = unit.displayName();
        }
        return membership;
    }

    public static List<Membership> parseList(JSONArray arr) throws JSONException {
        List<Membership> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cObj = arr.getJSONObject(i);
            list.add(Membership.parse(cObj));
        }
        return list;
    }
}
