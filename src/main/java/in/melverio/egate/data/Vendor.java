/*
 * Turns vendor JSON from the server into Serializable objects holding an id, name and status,
 * either one object through parse or a whole array through parseList, which keeps array order.
 */
package in.melverio.egate.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vendor implements Serializable {
    public static final String TAG = "Vendor";

    public long id;
    public String name;
    public String status;

    public static Vendor parse(JSONObject json) throws JSONException {
        Vendor vendor = new Vendor();
        // All three keys are required; a missing one throws JSONException.
        vendor.id = json.getLong("id");
        vendor.name = json.getString("name");
        vendor.status = json.getString("status");
        return vendor;
    }

    public static List<Vendor> parseList(JSONArray json) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", json.length()));
        // The list is sized to the array length up front; a failure on any element propagates and
        // the list is discarded.
        List<Vendor> vendorList = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            JSONObject vendorJson = json.getJSONObject(i);
            vendorList.add(parse(vendorJson));
        }
        return vendorList;
    }
}
