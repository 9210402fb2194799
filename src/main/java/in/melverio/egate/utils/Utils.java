/*
 * Static helpers shared across the app: Joda-Time formatters for parsing compact timestamps and
 * showing dates, money and distance strings, bitmap downscaling, image files exposed through a
 * FileProvider, call and dial intents, colour lookups, weekday summaries, JSON list parsing, a
 * freshness-checked last location, one-way API posts, default shared preferences, database
 * clearing and crash-reporter user details. It keeps no mutable state. The only shared data are
 * immutable formatters and three day arrays, which take a blank at index 0 so that weekday numbers
 * 1 (Monday) to 7 (Sunday) index them directly.
 */
package in.melverio.egate.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.AuditLog;
import in.melverio.egate.data.Event;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String TAG = "Utils";

    // Date Time Formatter
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd MMM hh:mm a");
    public static final DateTimeFormatter DAY_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("EEE, dd MMM hh:mm a");
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("dd MMM YYYY");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("hh:mm a");

    // ICalendar Date Time Pattern
    public static final DateTimeFormatter DT_INPUT_FORMATTER = DateTimeFormat.forPattern("YYYYMMdd'T'HHmmssZ");
    /**
     * Same pattern as the input formatter, so a parsed value prints back as date, literal T,
     * 24-hour time and a numeric offset such as +0530.
     */
    public static final DateTimeFormatter DT_OUTPUT_FORMATTER = DateTimeFormat.forPattern("YYYYMMdd'T'HHmmssZ");
    /**
     * Time only, 24-hour and without separators, e.g. "093000" parses to 09:30:00; used by
     * parseLocalTime.
     */
    public static final DateTimeFormatter TIME_INPUT_FORMATTER = DateTimeFormat.forPattern("HHmmss");

    // Date Day Names
    public static final String[] dayNames = {"", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    public static final String[] dayShortNames = {"", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * The single letters repeat T and S, so they only read correctly in weekday order, which
     * weekDaysStr keeps by sorting first.
     */
    public static final String[] dayCodes = {"", "M", "T", "W", "T", "F", "S", "S"};

    /**
     * Joda throws IllegalArgumentException when the text doesn't match the pattern; the parsed
     * offset fixes the instant, but the returned DateTime is in the default zone.
     */
    public static DateTime parseDateTime(final String dt) {
        return DT_INPUT_FORMATTER.parseDateTime(dt);
    }

    public static LocalTime parseLocalTime(final String str) {
        return TIME_INPUT_FORMATTER.parseLocalTime(str);
    }

    /**
     * One decimal place, e.g. 2.345 gives "2.3 km"; no locale is passed, so the default locale
     * picks the decimal separator.
     */
    public static String distanceStr(double distance) {
        return String.format("%.1f km", distance);
    }

    public static String priceStr(double price) {
        return String.format("₹ %.2f", price);
    }

    /**
     * The int cast truncates toward zero, so 99.99 shows as "₹99".
     */
    public static String shortPriceStr(double price) {
        return String.format("₹%d", (int) price);
    }

    /**
     * Fits the bitmap inside the box while keeping its aspect ratio, using the smaller of the two
     * ratios. E.g. 4000x3000 into 1000x1000 gives ratios 0.25 and 0.333, so scale 0.25 and a
     * 1000x750 result.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float widthRatio = (float) dstWidth / (float) originalWidth;
        float heightRatio = (float) dstHeight / (float) originalHeight;

        float scale = Math.min(widthRatio, heightRatio);

        // Never upscales: when the image already fits, the same instance comes back and nothing is
        // recycled.
        if (scale >= 1.0f) { return bitmap; }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, false);
        // The source is recycled once the copy exists, so after a downscale callers must use only
        // the returned bitmap.
        bitmap.recycle();
        return newBitmap;
    }

    public static File createImageFile(Context context, String prefix) throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = prefix + timeStamp;

        File storageDir = context.getFilesDir();
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // createTempFile puts a random number between the name and ".jpg", so two calls in the
        // same second still get distinct files; the empty file exists on return.
        return File.createTempFile(
                imageFileName,      /* prefix */
                ".jpg",             /* suffix */
                storageDir          /* directory */
        );
    }

    public static Uri createImageUri(Context context, String prefix) throws IOException {
        File imageFile = createImageFile(context, prefix);
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        return FileProvider.getUriForFile(context, "in.melverio.egate.fileprovider", imageFile);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return true; }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void makeCall(Context context, String phoneNumber) {
        if (StringUtils.isBlank(phoneNumber)) {
            Log.e(TAG, "No number given to call");
            return;
        }

        Log.d(TAG, "Making call to " + phoneNumber);
        String uri = "tel:" + phoneNumber;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

        // Without CALL_PHONE the method returns silently, with no call, no log and no permission
        // request.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { return; }

        context.startActivity(callIntent);
    }

    public static void dialNumber(Context context, String phoneNumber) {
        if (StringUtils.isBlank(phoneNumber)) {
            Log.e(TAG, "No number given to dial");
            return;
        }

        Log.d(TAG, "Dialling to " + phoneNumber);
        String uri = "tel:" + phoneNumber;
        // ACTION_DIAL only opens the dialer with the number filled in, so unlike makeCall it needs
        // no permission.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

        context.startActivity(dialIntent);
    }

    public static int statusColor(Context context, String type) {
        // Switching on a null String throws NullPointerException; any unknown type falls back to
        // the default colour.
        switch (type) {
            case "in":
                return context.getResources().getColor(R.color.in_color);
            case "out":
                return context.getResources().getColor(R.color.out_color);
            case "sched":
                return context.getResources().getColor(R.color.scheduled_color);
            default:
                return context.getResources().getColor(R.color.default_status_color);
        }
    }

    public static int linkColor(Context context, boolean enabled) {
        if (enabled) {
            return context.getResources().getColor(R.color.text_link_enabled_color);
        }

        return context.getResources().getColor(R.color.text_link_disabled_color);
    }

    public static String dateTimeStr(ReadableInstant dt) {
        return DATE_TIME_FORMATTER.print(dt);
    }

    public static String dayDateTimeStr(ReadableInstant dt) {
        return DAY_DATE_TIME_FORMATTER.print(dt);
    }

    public static String dateStr(ReadableInstant d) {
        return DATE_FORMATTER.print(d);
    }

    public static String timeStr(LocalTime t) {
        return TIME_FORMATTER.print(t);
    }

    /**
     * Only MutableDateTime and DateTime get the date-and-time format; anything else is cast to
     * LocalTime, so other types throw ClassCastException.
     */
    public static String dtOrTimeStr(Object dtOrTime) {
        if (dtOrTime instanceof MutableDateTime || dtOrTime instanceof DateTime) {
            return DATE_TIME_FORMATTER.print((BaseDateTime) dtOrTime);
        }

        return TIME_FORMATTER.print((LocalTime) dtOrTime);
    }

    /**
     * Same dispatch as dtOrTimeStr, but the full form also shows the weekday.
     */
    public static String dayDateTimeOrTimeStr(Object dtOrTime) {
        if (dtOrTime instanceof MutableDateTime || dtOrTime instanceof DateTime) {
            return DAY_DATE_TIME_FORMATTER.print((BaseDateTime) dtOrTime);
        }

        return TIME_FORMATTER.print((LocalTime) dtOrTime);
    }

    public static String weekDaysStr(List<Integer> days) {
        if (days == null || days.isEmpty()) {
            return "";
        }

        // Duplicates are removed and the days sorted, so the span check below and the output order
        // don't depend on input order.
        List<Integer> daysList = new ArrayList<>(new HashSet<>(days));
        Collections.sort(daysList);

        int d1 = daysList.get(0);
        int d2 = daysList.get(daysList.size() - 1);

        // One day gives its full name, e.g. [3] gives "Wednesday".
        if (daysList.size() == 1) {
            return dayNames[d1];
        }

        // Checked before the range test, so a full week shows "Daily" rather than "Mon - Sun".
        if (daysList.size() == 7) {
            return "Daily";
        }

        // With no duplicates, the span equals count minus one only when there are no gaps. E.g.
        // [2,3,4]: 4-2 = 2 = 3-1, giving "Tue - Thu". Ranges don't wrap, so [6,7,1] sorts to 1,6,7
        // and gives "Mon,Sat,Sun".
        if ((d2 - d1) == daysList.size() - 1) {
            return dayShortNames[d1] + " - " + dayShortNames[d2];
        }

        // Up to three scattered days use short names, e.g. [1,3,5] gives "Mon,Wed,Fri"; four or
        // more use codes, e.g. [1,3,5,7] gives "M,W,F,S". The local array shadows the field of the
        // same name.
        String[] dayNames = daysList.size() < 4 ? dayShortNames : dayCodes;
        List<String> weekDays = new ArrayList<>(daysList.size());
        for (int day : daysList) {
            weekDays.add(dayNames[day]);
        }

        return StringUtils.join(weekDays, ',');
    }

    public static List<Integer> parseIntegerList(JSONObject data, String key) throws JSONException {
        List<Integer> list = new ArrayList<>();
        // A missing key gives an empty list. A value that isn't an array, or an element that can't
        // convert to int, throws JSONException.
        if (!data.has(key)) { return list; }

        JSONArray items = data.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getInt(i));
        }

        return list;
    }

    public static List<Long> parseLongList(JSONObject data, String key) throws JSONException {
        List<Long> list = new ArrayList<>();
        if (!data.has(key)) { return list; }

        JSONArray items = data.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getLong(i));
        }

        return list;
    }

    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            Log.e(TAG, "Couldn't get LocationManager");
            return null;
        }

        // This variable carries the GPS result forward, so it matters what is returned if the
        // network step is skipped.
        Location location = null;
        // Last 10 minutes of location
        long laterThanTime = System.currentTimeMillis() - 10 * 60 * 1000;

        // A GPS fix is used only if it is under ten minutes old; older fixes fall through to the
        // network provider.
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null && location.getTime() > laterThanTime) {
                return location;
            }
        }

        if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The network fix gets no age check and may be null.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // If the GPS fix was stale and coarse permission is missing, that stale GPS fix is still
        // returned; null means no provider had a fix.
        return location;
    }

    /**
     * One-way post of an event: success is only logged and nothing is returned to the caller. The
     * background-error flag is set before addEvent, so it is already on the handler when the
     * client uses it.
     */
    public static void sendEvent(final Event event, final Context context, ApiClient client) {
        // Create the handler
        ApiResponseHandler handler = new ApiResponseHandler(context) {

            @Override
            public void processSuccess(JSONObject data) throws JSONException {
                Log.d("ApiResponseHandler", String.format("Added %s event", event.name));
            }
        };
        // Always handle error in background
        handler.setHandleErrorInBackground(true);

        // Now make the post call
        client.addEvent(event, handler);
    }

    /**
     * Same pattern as sendEvent, for audit log entries posted through addAudit.
     */
    public static void addAuditLog(final AuditLog log, final Context context, ApiClient client) {
        // Create the handler
        ApiResponseHandler handler = new ApiResponseHandler(context) {

            @Override
            public void processSuccess(JSONObject data) throws JSONException {
                Log.d("ApiResponseHandler", String.format("Added %s audit log", log.action));
            }
        };
        // Always handle error in background
        handler.setHandleErrorInBackground(true);

        // Now make the post call
        client.addAudit(log, handler);
    }

    /**
     * Splits a length budget between two strings, with nulls treated as empty. With maxLength 20
     * (half 10): lengths 15 and 3 total 18, so both stay whole; 15 and 12 are both over half, so
     * each is cut to 10; 15 and 6 cut only the first, to 20-6 = 14.
     */
    public static Pair<String, String> abbreviatePair(String str1, String str2, int maxLength) {
        if (str1 == null) {
            str1 = "";
        }

        if (str2 == null) {
            str2 = "";
        }

        // Integer division, so an odd budget such as 21 gives 10 to each side when both are long,
        // using one less than the budget.
        int half = maxLength / 2;

        int l1 = str1.length();
        int l2 = str2.length();
        int max1 = l1;
        int max2 = l2;

        if (l1 + l2 > maxLength) {
            if (l1 > half && l2 > half) {
                // Both are longer than half length
                max1 = half; max2 = half;
            } else if (l1 > half) {
                max1 = maxLength - l2;
            } else {
                // This could be l2 > half or not
                max2 = maxLength - l1;
            }
        }

        // abbreviate ends the text with "..." inside the given width and needs a width of at least
        // 4, so a budget that leaves a side under 4 throws IllegalArgumentException.
        String s1 = max1 < l1 ? StringUtils.abbreviate(str1, max1) : str1;
        String s2 = max2 < l2 ? StringUtils.abbreviate(str2, max2) : str2;

        return new Pair<>(s1, s2);
    }

    public static String unitsDisplay(String scope, List<String> units) {
        switch (scope) {
            case "common": return "All Units";
            case "society": return "Society";
            case "units":
                // For "units", the first unit is followed by a count of the rest, e.g.
                // ["A-101","B-2","C-3"] gives "A-101 + 2". An empty list gives "", and an unknown
                // scope is shown as given.
                if (units.isEmpty()) {
                    return "";
                }

                String str = units.get(0);
                if (units.size() > 1) {
                    str += " + " + (units.size() - 1);
                }

                return str;
            default: return scope;
        }
    }

    public static String getVehicleTypeDisplay(String type) {
        // Null, empty or whitespace-only input gives "None"; unknown codes pass through unchanged.
        if (StringUtils.isBlank(type)) {
            return "None";
        }

        switch (type) {
            case "2w": return "Two Wheeler";
            case "4w": return "Four Wheeler";
            default: return type;
        }
    }

    public static void clearDb(AppDatabase db, boolean cleanup) {
        // Only these four tables are emptied. Room forbids main-thread queries by default, so this
        // must run off the UI thread unless the database allows them.
        db.unitDao().deleteAll();
        db.visitorDao().deleteAll();
        db.staffDao().deleteAll();
        db.residentDao().deleteAll();

        if (cleanup) {
            AppDatabase.destroyInstance();
        }

        Log.i(TAG, "Cleared database");
    }

    @SuppressLint("ApplySharedPref")
    public static void clearDefaultSharedPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.clear();
        // commit writes synchronously, unlike apply, so the store is empty on disk before this
        // returns; the annotation silences the lint warning about that.
        editor.commit();
    }

    public static void saveInPreferences(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);
        // apply updates memory at once and writes to disk later, so a following getPreferences
        // already sees the value.
        editor.apply();
    }

    public static String getPreferences(Context context, String key, String defaultVal) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(key, defaultVal);
    }

    public static void logCrashlyticsUser() {
        Account account = Account.instance();
        String username = account.getUsername();

        try {
            // The identifier is set only for a non-blank username, while email and name are always
            // passed on. Any exception is caught and logged, so reporting user details never
            // throws to the caller.
            if (StringUtils.isNotBlank(username)) {
                Crashlytics.setUserIdentifier(username);
            }

            Crashlytics.setUserEmail(account.getEmail());
            Crashlytics.setUserName(account.getFullName());
        } catch (Exception e) {
            Log.e(TAG, "Exception logging crashlytics user", e);
        }
    }

    public static Map<String, String> parsePhotoUrls(JSONObject photos) throws JSONException {
        // TreeMap orders the entries by key, not by their order in the JSON; a key whose value
        // can't be read as a string throws JSONException.
        Map<String, String> photoUrls = new TreeMap<>();

        Iterator<String> keys = photos.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            photoUrls.put(key, photos.getString(key));
        }

        return photoUrls;
    }
}
