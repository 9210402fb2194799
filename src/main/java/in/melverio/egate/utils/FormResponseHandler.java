/*
 * Response handler for form fragments that shows API errors inline. When a JSON failure body has
 * "_errors", the lines are joined with newlines into the fragment's error text, the dialog and
 * wait view are hidden, and the submit buttons are re-enabled. Any other failure goes to
 * ApiResponseHandler.onFailure.
 */
package in.melverio.egate.utils;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import in.melverio.egate.fragments.FormFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormResponseHandler extends ApiResponseHandler {
    public static final String TAG = "FormResponseHandler";

    protected FormFragment fragment;

    public FormResponseHandler(FormFragment fragment, ProgressDialog progressDialog, String errorMessage) {
        // The fragment's host activity becomes the context used for toasts and ErrorActivity.
        super(fragment.getActivity(), progressDialog, errorMessage);
        this.fragment = fragment;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        try {
            if (errorResponse != null && errorResponse.has("_errors")) {
                List<String> apiErrs = getErrors(errorResponse);
                String errMsg = TextUtils.join("\n", apiErrs);
                TextView errTextView = fragment.getErrorText();
                errTextView.setText(errMsg);
                errTextView.setVisibility(View.VISIBLE);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                View waitView = fragment.getWaitView();
                if (waitView != null) {
                    waitView.setVisibility(View.GONE);
                }
                fragment.enableSubmitButtons(true);
                // Returning here skips the base handler, so processError and processFailure never
                // run for bodies that contain "_errors".
                return;
            }
        } catch (JSONException jse) {
            // A JSONException while building the error text is logged, and then the base handler
            // takes over.
            Log.w(TAG, String.format("Exception: %s\n", jse), throwable);
        }
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }
}
