/*
 * Room type converters that store a List<Long> as JSON text through one shared Gson instance, e.g.
 * [3, 7] is stored as "[3,7]"; a null column reads back as an empty list.
 */
package in.melverio.egate.utils;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class LongListConverter {
    static Gson gson = new Gson();
    @TypeConverter
    public static List<Long> listFromStr(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        // The TypeToken subclass keeps the Long element type at runtime; without it Gson would
        // produce Double values.
        Type listType = new TypeToken<List<Long>>() {
        }.getType();

        return gson.fromJson(value, listType);
    }

    @TypeConverter
    public static String listToStr(List<Long> list) {
        return gson.toJson(list);
    }
}
