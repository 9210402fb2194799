/*
 * Parses vehicle records from server JSON into plain Serializable objects. parse reads one object
 * and parseList applies it to each element of an array, keeping array order. Unlike Staff it
 * carries no Room annotations.
 */
package in.melverio.egate.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Serializable {
    public static final String TAG = "Vehicle";

    public long id;
    public String category;
    public String make;
    public String color;
    public String regNo;

    public static Vehicle parse(JSONObject json) throws JSONException {
        Vehicle vehicle = new Vehicle();
        // Every field uses a get call, so any missing key makes parse throw JSONException.
        vehicle.id = json.getLong("id");
        vehicle.category = json.getString("category");
        vehicle.make = json.getString("make");
        vehicle.color = json.getString("color");
        vehicle.regNo = json.getString("reg_no");
        return vehicle;
    }

    public static List<Vehicle> parseList(JSONArray json) throws JSONException {
        Log.d(TAG, String.format("Parsing %d objects", json.length()));
        List<Vehicle> vehicles = new ArrayList<>(json.length());
        // One element that fails to parse aborts the whole list with its exception.
        for (int i = 0; i < json.length(); i++) {
            JSONObject vehicleJson = json.getJSONObject(i);
            vehicles.add(parse(vehicleJson));
        }
        return vehicles;
    }
}
