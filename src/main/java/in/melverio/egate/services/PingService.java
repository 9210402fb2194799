/*
 * Does the work that PeriodicAlarmReceiver triggers on the IntentService worker thread. It makes
 * sure the shared ApiClient exists and sends a synchronous ping. If the reply has a
 * "notifications" object, it parses that object's "_data" array and posts a system notification
 * for the first entry only. The wake lock taken by the receiver is released in a finally block, so
 * it is freed whether the ping succeeds or throws.
 */
package in.melverio.egate.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import in.melverio.egate.R;
import in.melverio.egate.activities.SplashScreenActivity;
import in.melverio.egate.data.Notification;
import in.melverio.egate.receivers.PeriodicAlarmReceiver;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PingService extends IntentService {
    public static final String TAG = "PingService";

    /**
     * Android creates services through the public no-argument constructor, which names the worker
     * thread after the class.
     */
    public PingService() {
        this(PingService.class.getSimpleName());
    }

    public PingService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The PeriodicAlarmReceiver service holds a partial wake lock which
        // will be released when we call completeWakefulIntent
        try {
            final Context context = getApplicationContext();
            // The alarm can start this service in a process where no activity has run, so the
            // singleton may not have been created yet.
            if (!ApiClient.isInitialized()) {
                ApiClient.create(context);
            }
            ApiClient client = ApiClient.instance();
            ApiResponseHandler handler = new ApiResponseHandler(context) {
                @Override
                public void processSuccess(JSONObject response) throws JSONException {
                    Log.v(PingService.TAG, "Pinged server");
                    if (response.has("notifications")) {
                        // The notifications value must be an object holding a "_data" array,
                        // otherwise getJSONObject or getJSONArray throws JSONException, which
                        // processSuccess declares.
                        List<Notification> notifications = Notification.parseList(response.getJSONObject("notifications").getJSONArray("_data"));
                        showNotifications(notifications);
                    }
                }
            };
            handler.setHandleErrorInBackground(true);
            // Null params are accepted because syncPost swaps them for empty params carrying the
            // CSRF field. The sync client blocks this thread until the handler has run, so the
            // finally block runs only after the response is processed.
            client.syncPing(null, handler);
        } finally {
            // Runs even when client creation or the request throws, so the receiver's wake lock is
            // never left held.
            PeriodicAlarmReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Builds one auto-cancelling notification from the first list entry; tapping it opens
     * SplashScreenActivity with that entry as the "notification" extra.
     */
    private void showNotifications(List<Notification> notifications) {
        // For now only show the first one
        if (notifications.isEmpty()) {
            return;
        }
        Context context = getApplicationContext();
        Notification first = notifications.get(0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(first.getTitle())
                .setContentText(first.getMessage());
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra("notification", first);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always delivers the most recent notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new ping notification replace the previous one instead of
        // stacking.
        manager.notify(1, builder.build());
    }
}
