/*
 * Receives the periodic alarm broadcast and passes the work to PingService through
 * startWakefulService, which holds a partial wake lock. PingService releases that lock through
 * completeWakefulIntent once its ping finishes.
 */
package in.melverio.egate.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import in.melverio.egate.services.PingService;

public class PeriodicAlarmReceiver extends WakefulBroadcastReceiver {
    public static final String TAG = "PeriodicAlarmReceiver";
    public static final String ACTION = "in.melverio.egate.alarm";
    public static final int REQUEST_CODE = 26001;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Periodic alarm received");
        Intent serviceIntent = new Intent(context, PingService.class);
        // The service intent carries the wake lock id, so PingService must pass this same intent
        // back to completeWakefulIntent.
        startWakefulService(context, serviceIntent);
    }
}
