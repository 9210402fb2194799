/*
 * Handler variant that shows 4xx responses with "_errors" as one toast, one error per line, and
 * counts them as handled, so processFailure and the error screen are skipped.
 */
package in.melverio.egate.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Response4xxHandler extends ApiResponseHandler {
    public Response4xxHandler(Activity context, ProgressDialog progressDialog, String errorMessage) {
        super(context, progressDialog, errorMessage);
    }

    @Override
    public boolean processClientError(int statusCode, List<String> errors) {
        String msg = StringUtils.join(errors, '\n');
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        return true;
    }
}
