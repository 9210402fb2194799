/*
 * Shared constants: API status strings such as SUCCESS, which ApiResponseHandler compares with a
 * response's "_status"; vehicle-type labels with their paired values; intent action names; gender
 * labels; and numeric permission and activity request codes. The numeric groups are built by
 * offsets from a base value.
 */
package in.melverio.egate.utils;

public class Constants {
    public static final String ERROR = "ERROR";
    public static final String ERR_NOT_LOGGED = "ERR_NO_LOGGED_USER";
    public static final String ERR_APP_UNSUPPORTED = "ERR_APP_UNSUPPORTED";
    public static final String SUCCESS = "SUCCESS";
    public static final String CANCELLED = "CANCELLED";
    public static final String PAYMENT_PENDING = "PAYMENT_PENDING";

    /**
     * Index-parallel with VEHICLE_TYPE_VALUES: the label at index i pairs with the value at index
     * i, e.g. "Two Wheeler" with "2w", and "None" with the empty string, so both arrays must
     * change together.
     */
    public static final String[] VEHICLE_TYPES = {
            "None", "Two Wheeler", "Four Wheeler"
    };
    public static final String[] VEHICLE_TYPE_VALUES = {
            "", "2w", "4w"
    };
    public static final String VEHICLE_TYPE_2W = "Two Wheeler";


    public static final String ACTION_ADD_MONEY = "ACTION_ADD_MONEY";
    public static final String ACTION_FIND_TRIP = "ACTION_FIND_TRIP";
    public static final String ACTION_OFFER_RIDE = "ACTION_OFFER_RIDE";
    public static final String ACTION_OPEN_PROFILE = "ACTION_OPEN_PROFILE";
    public static final String ACTION_OPEN_REG_RIDE = "ACTION_OPEN_REG_RIDE";
    public static final String ACTION_OPEN_RIDE = "ACTION_OPEN_RIDE";
    public static final String ACTION_OPEN_TRIP_LIST = "ACTION_OPEN_TRIP_LIST";
    public static final String ACTION_OPEN_RIDE_LIST = "ACTION_OPEN_RIDE_LIST";
    public static final String ACTION_OPEN_REG_TRIP = "ACTION_OPEN_REG_TRIP";
    public static final String ACTION_OPEN_TRIP = "ACTION_OPEN_TRIP";
    public static final String ACTION_OPEN_URL = "ACTION_OPEN_URL";
    public static final String ACTION_OPEN_VEHICLES = "ACTION_OPEN_VEHICLES";
    public static final String ACTION_OPEN_WALLET = "ACTION_OPEN_WALLET";
    public static final String ACTION_VERIFY_EMAIL_MOBILE = "ACTION_VERIFY_EMAIL_MOBILE";
    /**
     * Holds 12 of the 14 ACTION_ constants; ACTION_OPEN_TRIP_LIST and ACTION_OPEN_RIDE_LIST are
     * not in it, so a membership check against this array does not find them.
     */
    public static final String[] RECOGNIZED_ACTIONS = {
            ACTION_ADD_MONEY, ACTION_FIND_TRIP, ACTION_OFFER_RIDE, ACTION_OPEN_PROFILE,
            ACTION_OPEN_REG_RIDE, ACTION_OPEN_RIDE, ACTION_OPEN_REG_TRIP, ACTION_OPEN_TRIP,
            ACTION_OPEN_URL, ACTION_OPEN_VEHICLES, ACTION_OPEN_WALLET, ACTION_VERIFY_EMAIL_MOBILE
    };

    public static final String MALE = "Male";
    public static final String FEMALE = "Female";

    /**
     * Permission request codes run from 50 to 55, each one the previous plus one, so inserting a
     * new one shifts every later value.
     */
    public static final int PERMISSION_GET_LOCATION = 50;
    public static final int PERMISSION_READ_CONTACTS = PERMISSION_GET_LOCATION + 1;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE = PERMISSION_READ_CONTACTS + 1;
    public static final int PERMISSION_CALL_PHONE = PERMISSION_READ_EXTERNAL_STORAGE + 1;
    public static final int PERMISSION_GET_ACCOUNTS = PERMISSION_CALL_PHONE + 1;
    public static final int PERMISSION_CAMERA = PERMISSION_GET_ACCOUNTS + 1;

    /**
     * Activity request codes resolve to 100, 101, 102, 110, 120, 125, 126, 130, 131, 140, 141,
     * 142, 143 and 144. The +10, +5, +4 and +9 steps leave gaps, and none of these codes overlaps
     * the 50–55 permission codes.
     */
    public static final int REQUEST_LOCATION = 100;
    public static final int REQUEST_LOCATION_SRC = REQUEST_LOCATION + 1;
    public static final int REQUEST_LOCATION_DEST = REQUEST_LOCATION_SRC + 1;
    public static final int REQUEST_PLACE_PICKER = REQUEST_LOCATION + 10;
    public static final int REQUEST_ROUTE = REQUEST_PLACE_PICKER + 10;
    public static final int REQUEST_CAMERA = REQUEST_ROUTE + 5;
    public static final int REQUEST_GALLERY = REQUEST_CAMERA + 1;
    public static final int REQUEST_GOOGLE_SIGN_IN = REQUEST_GALLERY + 4;
    public static final int REQUEST_SEND_INVITE = REQUEST_GOOGLE_SIGN_IN + 1;
    public static final int REQUEST_CHECK_IN = REQUEST_SEND_INVITE + 9;
    public static final int REQUEST_CHECK_OUT = REQUEST_CHECK_IN + 1;
    public static final int REQUEST_CHECK_IN_OUT = REQUEST_CHECK_OUT + 1;
    public static final int REQUEST_ADD_STAFF = REQUEST_CHECK_IN_OUT + 1;
    public static final int REQUEST_EDIT_STAFF = REQUEST_ADD_STAFF + 1;

    public static final String LOCATION_RESULT_ARG = "LocationResult";
    public static final String ROUTE_RESULT_ARG = "RouteResult";
    public static final String CUR_LOCATION_STR = "Current Location";
    /**
     * Unicode escape for U+20B9, the Indian rupee sign.
     */
    public static final String RUPEE = "\u20B9";

    public static final int MIN_TIME_MINUTES = 9;
}
