/*
 * Starts the app: it applies the stored language, schedules a repeating background alarm, then
 * requires GPS to be on and location permission to be granted before asking the server for the
 * account profile. A status field carries progress across lifecycle callbacks. It is INITIALIZING
 * at first, PROMPTED_FOR_GPS while the user visits location settings, and CHECKED_GPS once the
 * profile request has been sent. onResume drives the checks and onRequestPermissionsResult
 * re-enters them. The profile response opens MainActivity when a profile exists and LoginActivity
 * otherwise, and the next time this activity resumes it finishes.
 */
package in.melverio.egate.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import cz.msebera.android.httpclient.Header;

import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Notification;
import in.melverio.egate.receivers.PeriodicAlarmReceiver;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public final static String TAG = "SplashScreenActivity";
    public static final int TIME_THRESHOLD = 60 * 60;
    /**
     * Progress markers that let onResume tell apart a first run, a return from location settings
     * and a return after the profile request.
     */
    public static final int STATUS_INITIALIZING = 1;
    public static final int STATUS_PROMPTED_FOR_GPS = 2;
    public static final int STATUS_CHECKED_GPS = 3;

    private Context context;
    private ApiClient apiClient;
    private int status = STATUS_INITIALIZING;

    private Account account;

    private LocationListener locationListener;
    private Handler timeoutHandler;
    private Runnable timeoutCallback;

    private LocationManager locationManager;

    /**
     * Only the GPS provider counts; network-based location being on does not satisfy this check.
     */
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d(TAG, "GPS enabled: " + enabled);
        return enabled;
    }

    /**
     * Below API 23 location permissions are granted at install time, so no runtime check is
     * needed. From 23 on, both fine and coarse location must be granted.
     */
    private boolean hasGPSPermission() {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion < Build.VERSION_CODES.M) {
            Log.d(TAG, "Android SDK < 23, GPS permission: true");
            return true;
        }

        boolean hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, String.format("Android SDK %d, GPS permission: %b", sdkVersion, hasPermission));

        return hasPermission;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under Constants.PERMISSION_GET_LOCATION,
     * listing coarse first and fine second.
     */
    private void getGPSPermission() {
        ActivityCompat.requestPermissions(SplashScreenActivity.this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERMISSION_GET_LOCATION);
    }

    /**
     * Status is set before the dialog appears because onResume runs again when the user returns
     * from the location settings screen, and it must know to check GPS again. The dialog cannot be
     * cancelled with back, and "No" finishes the activity.
     */
    private void promptForGPS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        status = STATUS_PROMPTED_FOR_GPS;

        final Activity parentActivity = this;
        builder.setMessage("This app needs GPS service. Enable GPS?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        parentActivity.finish();
                    }
                }).setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks GPS first and permission second. Only when both pass is the profile requested and the
     * status set to CHECKED_GPS. Each failing branch returns and is picked up again from onResume
     * or onRequestPermissionsResult.
     */
    private void checkGPS() {
        Log.d(TAG, "Checking GPS permission");
        if (!isGPSEnabled()) {
            Log.i(TAG, "GPS is not enabled, prompting to enable it.");
            promptForGPS();
            return;
        }

        if (!hasGPSPermission()) {
            Log.i(TAG, "We don't have GPS permission, requesting.");
            getGPSPermission();
            return;
        }

        getAccountInfo();
        status = STATUS_CHECKED_GPS;
    }

    /**
     * Copies the "notification" extra, if present, into the MainActivity intent under the same
     * key. This activity stays open here and finishes on its next onResume, because the status is
     * already CHECKED_GPS.
     */
    private void handleLoggedUser() {
        Log.d(TAG, "Found logged in user " + Account.instance().getEmail());

        Log.d(TAG, "Showing main activity");
        Intent intent = new Intent(this, MainActivity.class);
        Notification notification = (Notification)getIntent().getSerializableExtra("notification");
        if (notification != null) {
            intent.putExtra("notification", notification);
        }

        startActivity(intent);
    }

    private void handleNonLoggedUser() {
        Log.d(TAG, "Showing login activity");
        showLoginActivity();
    }

    /**
     * No wait dialog is passed. On success, the parsed profile decides the route. Any 4xx
     * response, for example 401, sends the user to login after logging the body's _status when it
     * is present. Other failures, such as a 500, go to the base handler.
     */
    private void getAccountInfo() {
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, null, "Couldn't get account information") {

            @Override
            public void processSuccess(final JSONObject response) throws JSONException {
                Account account = Account.instance();
                account.parse(response);
                if (account.hasProfile()) {
                    handleLoggedUser();
                }
                else {
                    handleNonLoggedUser();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errResponse) {
                if (statusCode >= 400 && statusCode < 500) {
                    String status = "Unknown";
                    try {
                        status = errResponse.getString("_status");
                    } catch (JSONException e) {
                        Log.w(TAG, "Missing _status in response");
                    }
                    Log.i(TAG, "Get profile status: " + status);
                    handleNonLoggedUser();
                } else {
                    super.onFailure(statusCode, headers, throwable, errResponse);
                }
            }
        };

        Log.i(TAG, "Getting user profile");
        apiClient.getProfile(responseHandler);
    }

    /**
     * The receiver's fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent on
     * each launch, and AlarmManager replaces an alarm with a matching intent, so relaunching
     * re-registers one alarm instead of adding another. For a launch at time t, the first wake-up
     * comes near t+3 s and then roughly every 15 minutes, since the timing is inexact.
     */
    private void scheduleAlarm() {
        Context context = getApplicationContext();
        // Construct an intent that will execute the PeriodicAlarmReceiver
        Intent intent = new Intent(context, PeriodicAlarmReceiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, PeriodicAlarmReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup periodic alarm every 15 minutes

        long firstMillis = System.currentTimeMillis() + 3000; // first run of alarm is after 3 seconds
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);

    }

    /**
     * The null check skips layouts that have no version view.
     */
    private void setVersion() {
        TextView versionTextView = (TextView)findViewById(R.id.version);
        if (versionTextView != null) {
            versionTextView.setText("Version 2.5");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash_screen);
        setVersion();

        context = getApplicationContext();
        apiClient = ApiClient.create(context);

        status = STATUS_INITIALIZING;

        // This reads the same preference that ProfileActivity writes. Only the exact value
        // "English" selects en, and any other value selects hi.
        String curlang = Utils.getPreferences(getApplicationContext(), "curLang", "English");
        String def_lang = "English";
        Locale locale;
        if (def_lang.equals(curlang)) {
            locale = new Locale("en");
        }
        else {
            locale = new Locale("hi");
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        scheduleAlarm();
        Log.d(TAG, "Periodic alarm scheduled");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the profile has been requested, coming back here only closes this screen. On a
        // return from settings, if GPS is now on the status becomes CHECKED_GPS and checkGPS runs;
        // if GPS is still off the activity finishes.
        if (status == STATUS_CHECKED_GPS) {
            finish();
            return;
        }

        if (status == STATUS_PROMPTED_FOR_GPS) {
            if (isGPSEnabled()) {
                status = STATUS_CHECKED_GPS;
                checkGPS();
                return;
            }

            finish();
            return;
        }

        checkGPS();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String perms[], int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_GET_LOCATION: {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "GPS permission granted");
                    checkGPS();
                } else {
                    // permission denied,terminate.
                    Log.e(TAG, "GPS permission not granted, terminate the app");
                    finish();
                }
            }
            break;
        }
    }

    private void showLoginActivity() {
        Log.i(TAG, "Starting LoginActivity");

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
