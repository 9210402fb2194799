/*
 * Room type converters that store a List of Vehicle as a Gson JSON string and rebuild it. A null
 * column reads back as an immutable empty list. The TypeToken keeps the element type, so Gson
 * builds Vehicle objects.
 */
package in.melverio.egate.utils;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.melverio.egate.data.Vehicle;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class VehicleListConverter {

    static Gson gson = new Gson();

    @TypeConverter
    public static List<Vehicle> listFromStr(String objString) {
        if (objString == null) {
            return Collections.emptyList();
        }

        Type listType = new TypeToken<List<Vehicle>>() {}.getType();
        return gson.fromJson(objString, listType);
    }

    @TypeConverter
    public static String listToStr(List<Vehicle> vehicles) {
        return gson.toJson(vehicles);
    }
}
