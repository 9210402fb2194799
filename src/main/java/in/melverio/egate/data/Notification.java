/*
 * Models a user notification with a title, message, creation time and optional read time. parse
 * and toJson convert to and from JSON using the date parser and formatter in Utils. markRead
 * reports the read to the server through ApiClient.
 */
package in.melverio.egate.data;

import android.app.Activity;
import android.util.Log;

import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable {
    public static final String TAG = "Notification";
    public static final String ARG_NOTIFICATION = "notification";
    public static final String ARG_ACTION = "action";

    /**
     * -1 marks an instance not built by parse. The two-argument constructor keeps this value.
     */
    protected long id = -1l;
    protected String title;
    protected String message;
    protected DateTime createdAt;
    protected DateTime readAt;

    public Notification() {
    }

    public Notification(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Sends the request without waiting for it. Success only logs, and the handler deals with
     * errors in the background. This object's readAt is not changed here.
     */
    public void markRead(Activity activity) {
        ApiResponseHandler handler = new ApiResponseHandler(activity, null, null) {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                Log.d("ApiResponseHandler", "Marked notification " + Notification.this.title + " as read");
            }
        };
        handler.setHandleErrorInBackground(true);
        ApiClient.instance().markNotificationRead(this.id, handler);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("title", title);
        obj.put("message", message);
        obj.put("created_at", Utils.DT_INPUT_FORMATTER.print(createdAt));
        // read_at is written only when set. This matches parse, which leaves readAt null when the
        // key is absent or JSON null.
        if (readAt != null) {
            obj.put("read_at", Utils.DT_INPUT_FORMATTER.print(readAt));
        }
        return obj;
    }

    public static Notification parse(JSONObject obj) throws JSONException {
        Notification notification = new Notification();
        notification.id = obj.getLong("id");
        notification.title = obj.getString("title");
        notification.message = obj.getString("message");
        notification.createdAt = Utils.parseDateTime(obj.getString("created_at"));
        if (obj.has("read_at") && !obj.isNull("read_at")) {
            notification.readAt = Utils.parseDateTime(obj.getString("read_at"));
        }
        return notification;
    }

    public static List<Notification> parseList(JSONArray arr) throws JSONException {
        List<Notification> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject cObj = arr.getJSONObject(i);
            list.add(Notification.parse(cObj));
        }
        // Logged after the loop, so a bad element throws before any count is logged.
        Log.d(TAG, String.format("Parsed %d notifications", list.size()));

        return list;
    }

    public DateTime getReadAt() {
        return readAt;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }
}
