/*
 * Shows a message for a failed server call, built from the status code and optional server code
 * that the intent carries, and closes when back is tapped.
 */
package in.melverio.egate.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import in.melverio.egate.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the person that a call to the server failed, and why.
 */
public class ErrorActivity extends AppCompatActivity {
    private static final String TAG = "ErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setTitle(R.string.error_title);

        // Missing extras give 0 and null, which fall through to the general message.
        int statusCode = getIntent().getIntExtra("StatusCode", 0);
        String code = getIntent().getStringExtra("OSCode");
        Log.w(TAG, String.format("Showing error, status code: %d, code: %s", statusCode, code));
        ((TextView) findViewById(R.id.message)).setText(errorMessage(statusCode, code));

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Checks run in this order, so codes of 500 and above are caught before the 4xx branch. For
     * example, 503 gives the server-problem text, 404 with code "X" gives "(error 404: X)", a
     * blank code gives just "(error 404)", and 0 or any other value reaches the last line.
     */
    private static String errorMessage(int statusCode, String code) {
        // -100 and -200 are matched exactly before any range test.
        if (statusCode == -100) {
            return "No network connection. Please check your connection and try again.";
        }
        if (statusCode == -200) {
            return "The server took too long to answer. Please try again.";
        }
        if (statusCode >= 500) {
            return String.format("The server had a problem (error %d). Please try again later.", statusCode);
        }
        if (statusCode >= 400) {
            String reason = StringUtils.isBlank(code) ? "" : ": " + code;
            return String.format("The server refused the request (error %d%s).", statusCode, reason);
        }
        return "Couldn't reach the server. Please try again later.";
    }
}
