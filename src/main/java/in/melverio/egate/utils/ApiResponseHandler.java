/*
 * Base handler for JSON API calls made through the async HTTP client. Success bodies whose
 * "_status" equals Constants.SUCCESS go to the subclass's processSuccess, and other outcomes
 * become a toast, a client-error hook or an ErrorActivity launch. Both the success and failure
 * callbacks dismiss the optional progress dialog first. On a JSON failure, getErrors flattens
 * "_errors" and hands the list to processError, which routes only 4xx codes to processClientError.
 * If that declines, processFailure maps missing status codes to network or timeout codes and
 * starts ErrorActivity, unless background handling is set or the context is not an Activity.
 */
package in.melverio.egate.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import in.melverio.egate.activities.ErrorActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponseHandler extends JsonHttpResponseHandler {
    public static final String TAG = "ApiResponseHandler";

    /**
     * Used for toasts, the connectivity service and starting ErrorActivity; the error screen opens
     * only when this is an Activity.
     */
    protected Context context;
    protected ProgressDialog progressDialog = null;
    /**
     * Toast text shown when a success callback does not yield a usable SUCCESS body; null shows
     * nothing.
     */
    protected String errorMessage = null;
    /**
     * When true, processFailure only logs and returns, so no error screen opens.
     */
    protected boolean handleErrorInBackground = false;

    public ApiResponseHandler(Activity context, ProgressDialog progressDialog, String errorMessage) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.errorMessage = errorMessage;
    }

    public ApiResponseHandler(Context context) {
        this.context = context;
    }

    public void setHandleErrorInBackground(boolean handleErrorInBackground) {
        this.handleErrorInBackground = handleErrorInBackground;
    }

    public abstract void processSuccess(JSONObject response) throws JSONException;

    /**
     * Hook for 4xx responses that carried "_errors"; returning true marks the error as handled and
     * stops processFailure.
     */
    public boolean processClientError(int statusCode, List<String> errors) {
        return false;
    }

    /**
     * Example: 422 with errors calls processClientError; 500 returns false at once, so onFailure
     * falls through to processFailure.
     */
    public boolean processError(int responseCode, List<String> errors) {
        return responseCode >= 400 && responseCode < 500 &&
                processClientError(responseCode, errors);
    }

    private void dismissDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Exception dismissing dialog: " + e);
            }
        }
    }

    private void showErrorMessage() {
        if (this.errorMessage == null) {
            return;
        }
        try {
            Toast.makeText(context, this.errorMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error displaying error message: " + e);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
        // The finally block dismisses the dialog on every path, including the early return after
        // processSuccess.
        try {
            // A non-2xx status, a "_status" other than SUCCESS, a missing "_status" or a
            // JSONException thrown by processSuccess all end at showErrorMessage below.
            if (statusCode >= 200 && statusCode < 300) {
                if (Constants.SUCCESS.equals(response.getString("_status"))) {
                    processSuccess(response);
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON response", e);
        } finally {
            dismissDialog();
        }
        showErrorMessage();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        String errorMessage = null;
        String code = null;
        List<String> errors = null;
        // errors stays null unless the body has "_errors"; a JSONException partway through leaves
        // the later fields null.
        if (errorResponse != null) {
            try {
                errorMessage = errorResponse.has("_message") ? errorResponse.getString("_message") : null;
                code = errorResponse.has("_status") ? errorResponse.getString("_status") : null;
                errors = getErrors(errorResponse);
            } catch (JSONException jse) {
                Log.w(TAG, String.format("Exception: %s\n", jse), throwable);
            }
        }
        if (errorMessage != null) {
            Log.w(TAG, String.format("Error, code: %d, melverio code: %s, message: %s", statusCode, code, errorMessage));
            Log.w(TAG, String.format("Throwable: %s\n", throwable), throwable);
        } else {
            Log.w(TAG, String.format("Error, code: %d, throwable: %s\n", statusCode, throwable), throwable);
        }
        dismissDialog();
        // Ends here only for a 4xx with parsed errors and a subclass that accepts them; everything
        // else reaches processFailure with the body's "_status" as code.
        if (errors != null && processError(statusCode, errors)) {
            return;
        }
        processFailure(statusCode, code, throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
        Log.w(TAG, String.format("Error, code: %d, throwable: %s\n", statusCode, throwable), throwable);
        dismissDialog();
        processFailure(statusCode, null, throwable);
    }

    /**
     * Follows getCause until it runs out; a wrapper around an IOException caused by a
     * SocketTimeoutException returns the SocketTimeoutException.
     */
    private Throwable getRootException(Throwable exception) {
        Throwable throwable = exception;
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }

    /**
     * True if any network the ConnectivityManager reports is CONNECTED; a missing service or a
     * null list counts as offline.
     */
    private boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] netinfos = cm.getAllNetworkInfo();
        if (netinfos == null) {
            return false;
        }
        for (int i = 0; i < netinfos.length; i++) {
            if (netinfos[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public void processFailure(int statusCode, String code, Throwable throwable) {
        if (handleErrorInBackground) {
            Log.e(TAG, "Handling API error in background");
            return;
        }
        if (!(context instanceof Activity)) {
            Log.e(TAG,"Context is not activity, skipping showing ErrorActivity");
            return;
        }
        // Example: status 0 with a SocketTimeoutException while a network is up becomes -200; with
        // no connected network it becomes -100 whatever the throwable; otherwise 0 is kept.
        if (statusCode <= 0) {
            // no HTTP status: -100 for no network, -200 for a timeout
            if (!isConnected()) {
                statusCode = -100;
            } else if (throwable instanceof SocketTimeoutException) {
                statusCode = -200;
            }
        }

        // ErrorActivity receives the possibly remapped status and the body's "_status" string,
        // which is null when none was parsed.
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("StatusCode", statusCode);
        intent.putExtra("OSCode", code);
        context.startActivity(intent);
    }

    /**
     * Flattens "_errors" into display lines in the order keys() yields them; returns null when the
     * body or the key is absent, and throws if "_errors" is not an object.
     */
    public static List<String> getErrors(JSONObject response) throws JSONException {
        if (response == null || !response.has("_errors")) {
            return null;
        }

        List<String> errors = new ArrayList<>();
        JSONObject jsonErrors = response.getJSONObject("_errors");
        Iterator<String> it = jsonErrors.keys();
        while(it.hasNext()) {
            String key = it.next();
            Object element = jsonErrors.get(key);
            // Example: {"__all__": ["Bad request"], "email": ["is invalid"]} gives "Bad request"
            // and "Email: is invalid", with each array entry on its own line.
            if (element instanceof JSONArray) {
                JSONArray elementArray = (JSONArray) element;
                for (int i = 0; i < elementArray.length(); i++) {
                    String value = elementArray.getString(i);
                    if ("__all__".equals(key)) {
                        errors.add(value);
                    } else {
                        errors.add(String.format("%s: %s", StringUtils.capitalize(key), value));
                    }
                }
            } else {
                // A non-array value gives one line, and here the key is not capitalized, e.g.
                // "email: is invalid".
                String value = jsonErrors.getString(key);
                if ("__all__".equals(key)) {
                    errors.add(value);
                } else {
                    errors.add(String.format("%s: %s", key, value));
                }
            }
        }
        return errors;
    }
}
