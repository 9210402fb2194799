/*
 * Room type converters that store Joda DateTime values as text, using Utils' parser and
 * DT_INPUT_FORMATTER. A null DateTime is stored as an empty string, and blank or unparseable text
 * reads back as null, so the empty value round-trips to null.
 */
package in.melverio.egate.utils;

import android.arch.persistence.room.TypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class DateTimeConverter {
    @TypeConverter
    public static DateTime fromTimestamp(String value) {
        if (StringUtils.isNotBlank(value)) {
            try {
                return Utils.parseDateTime(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @TypeConverter
    public static String toTimestamp(DateTime dt) {
        if (dt != null) {
            return Utils.DT_INPUT_FORMATTER.print(dt);
        }
        return "";
    }
}
