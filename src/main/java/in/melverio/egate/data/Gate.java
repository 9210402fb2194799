/*
 * Holds a gate's name, read from a JSON object, either singly or from an array.
 */
package in.melverio.egate.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gate of a community.
 */
public class Gate implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    /**
     * getString throws JSONException when "name" is absent.
     */
    public static Gate parse(JSONObject object) throws JSONException {
        Gate gate = new Gate();
        gate.name = object.getString("name");
        return gate;
    }

    /**
     * One bad element stops the whole parse with its exception; no partial list is returned.
     */
    public static List<Gate> parseList(JSONArray arr) throws JSONException {
        List<Gate> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            list.add(Gate.parse(arr.getJSONObject(i)));
        }
        return list;
    }
}
