/*
 * Room type converters that store a List<String> as JSON text through one shared Gson instance,
 * e.g. the list a, b is stored as ["a","b"]; a null column reads back as an empty, unmodifiable
 * list.
 */
package in.melverio.egate.utils;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class StringListConverter {
    static Gson gson = new Gson();
    @TypeConverter
    public static List<String> listFromStr(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        // The TypeToken captures List<String> so Gson knows the element type when parsing.
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        return gson.fromJson(value, listType);
    }

    @TypeConverter
    public static String listToStr(List<String> list) {
        return gson.toJson(list);
    }
}
