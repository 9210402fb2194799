/*
 * Static helpers shared by the screens. They build progress and confirmation dialogs, show a list
 * picker, start MainActivity, open a URL in a browser and check notification actions against
 * Constants.RECOGNIZED_ACTIONS. The wait-dialog overloads chain down to one builder, which sets
 * the message "Please wait" and cancelable true unless the caller gives other values. The other
 * dialog helpers show their dialog before returning it.
 */
package in.melverio.egate.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import in.melverio.egate.activities.MainActivity;
import in.melverio.egate.listeners.ConfirmListener;
import in.melverio.egate.utils.Constants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UiUtils {
    public static final String TAG = "UiUtils";

    public static ProgressDialog createWaitDialog(Context context) {
        return createWaitDialog(context, true);
    }

    public static ProgressDialog createWaitDialog(Context context, boolean cancelable) {
        return createWaitDialog(context, "Please wait", cancelable);
    }

    /**
     * Only builds the dialog; the caller must call show() and later dismiss it.
     */
    public static ProgressDialog createWaitDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void startMainActivity(Activity activity) {
        Log.i(TAG, "Start MainActivity");
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Shows the dialog immediately. "Yes" calls onConfirm and "No" calls onCancel. Dismissing with
     * back or an outside tap calls neither, because no cancel listener is set. A null listener
     * throws when either button is tapped.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                final ConfirmListener confirmListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                // set dialog icon
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onConfirm();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onCancel();
                    }
                })
                .show();
        return dialog;
    }

    /**
     * The listener's which argument is the index of the tapped entry in options. A null, empty or
     * whitespace-only title is left off, so the dialog shows only the list.
     */
    public static AlertDialog showSelectionDialog(Context context, String[] options, String title,
                                                  DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(options, listener);
        if (StringUtils.isNotBlank(title)) {
            builder = builder.setTitle(title);
        }
        AlertDialog dialog = builder.show();
        return dialog;
    }

    public static void openWebPage(Context context, String url) {
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            Log.i(TAG, "Appending http:// to url " + url);
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking for a matching activity first avoids ActivityNotFoundException on devices with
        // no browser; the user gets a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Please install a browser", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ArrayUtils.contains compares with equals, so the match is case-sensitive, and a null action
     * matches only if the array holds a null.
     */
    public static boolean canHandleNotificationAction(String action) {
        return ArrayUtils.contains(Constants.RECOGNIZED_ACTIONS, action);
    }
}
