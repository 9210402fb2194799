/*
 * Shows the signed-in user's name, the current community's designation and name, and the current
 * gate, together with a language picker and a logout button. Choosing a language stores "English"
 * or "Hindi" under the curLang preference and applies the matching locale to this context;
 * SplashScreenActivity reads the same preference at startup. The picker is shown only when the
 * current community allows language selection. Logout calls the server, and only on success does
 * it clear the account, the default shared preferences and the local database, then sets RESULT_OK
 * and reinitialises ApiClient.
 */
package in.melverio.egate.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Community;
import in.melverio.egate.data.Gate;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = "ProfileActivity";
    /**
     * Disabled while the logout request is in flight and re-enabled on either failure path, so a
     * second request cannot start meanwhile.
     */
    private Button logoutButton;
    private Account account;
    private ApiClient apiClient = null;
    private View.OnTouchListener onTouchListener;
    private AppDatabase database;
    private AutoCompleteTextView languageTextView;
    /**
     * Locale last picked in the dropdown: position 0 gives English and any other position gives
     * Hindi.
     */
    private Locale selectedLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no ApiClient the activity returns before setContentView, so none of its
        // views are set up.
        apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null");
            return;
        }

        account = Account.instance();
        database = AppDatabase.getDatabase(getApplicationContext());

        setContentView(R.layout.activity_profile);
        setTitle(R.string.profile_title);

        logoutButton = (Button)findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        setupLanguage();
        setupData();

    }

    /**
     * The shown text comes from the stored preference: the exact value "English" shows English,
     * and any other stored value, including "Hindi", shows hindi_string. A touch opens the
     * dropdown, and onTouch returns false so normal touch handling still runs.
     */
    private void setupLanguage() {
        final String hindi_string = StringEscapeUtils.unescapeJava("\u0939\u093f\u0902\u0926\u0940");
        final Locale locale_eng = new Locale("en");
        final Locale locale_hindi = new Locale("hi");
        final String[] names = {"English", hindi_string};
        final AutoCompleteTextView languageTextView = (AutoCompleteTextView)findViewById(R.id.language);
        setupLang(names);

        String curlang = Utils.getPreferences(getApplicationContext(), "curLang", "English");
        String def_lang = "English";
        if (def_lang.equals(curlang)) {
            languageTextView.setText("English");
        }
        else {
            languageTextView.setText(hindi_string);
        }

        languageTextView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // Removing the key listener stops the keyboard from editing the field, so it behaves as a
        // picker only.
        languageTextView.setKeyListener(null);
        languageTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                view.showDropDown();
                return false;
            }
        });
        languageTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow the order of the names array, so position 0 is English and
                // position 1 is the other entry.
                selectedLocale = i == 0 ? locale_eng : locale_hindi;
                String lang = i == 0 ? "English" : "Hindi";
                // The choice is saved before it is applied, so the next app start uses it even if
                // this screen closes first.
                Utils.saveInPreferences(getApplicationContext(), "curLang", lang);
                setUpLocale(selectedLocale);
            }
        });

        Community curCommunity = account.getCurCommunity();
        // Hidden unless there is a current community that allows language choice. GONE also
        // removes the row from the layout.
        findViewById(R.id.lang_sel_layout).setVisibility(curCommunity != null && curCommunity.canSelectLanguage() ? View.VISIBLE: View.GONE);
    }
    /**
     * Attaches a dropdown adapter of items to the view with the given id. When disable is set,
     * typing is blocked by removing the key listener.
     */
    private AutoCompleteTextView setupAutocompleteTextView(String[] items, int viewId, boolean disable) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        AutoCompleteTextView view = (AutoCompleteTextView)findViewById(viewId);

        view.setAdapter(adapter);
        if (disable) {
            view.setKeyListener(null);
        }

        view.setOnTouchListener(onTouchListener);
        return view;
    }
    private void setupLang(String[] items) {

        setupAutocompleteTextView(items, R.id.language, true);
    }

    /**
     * Sets the process default locale and updates the base context's resource configuration, so
     * later resource lookups in this process use the chosen language.
     */
    private void setUpLocale(Locale currentLocal) {
        Locale.setDefault(currentLocal);
        Configuration config = new Configuration();
        config.locale = currentLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    /**
     * The community and gate fields are filled only when those values exist; otherwise the
     * layout's own text stays.
     */
    private void setupData() {
        if (account == null) {
            return;
        }

        ((TextView)findViewById(R.id.name)).setText(account.getFullName());

        Community community = account.getCurCommunity();
        if (community != null) {
            ((TextView)findViewById(R.id.designation)).setText(community.getDesignation());
            ((TextView)findViewById(R.id.community_name)).setText(community.getName());
        }

        Gate gate = account.getCurGate();
        if (gate != null) {
            ((TextView)findViewById(R.id.gate)).setText(gate.getName());
        }

        ((TextView)findViewById(R.id.version)).setText(String.format("eGate Version %s", "2.5"));
    }

    /**
     * The button is disabled before the request is sent. On success control moves to clearDb, and
     * both error handlers re-enable the button; a client error shows its messages in a toast, one
     * per line.
     */
    private void logout() {
        final ProgressDialog waitDialog = UiUtils.createWaitDialog(getApplicationContext(), false);
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, waitDialog, "Couldn't logout") {

            @Override
            public void processSuccess(final JSONObject response) throws JSONException {
                Account.instance().clear();
                clearDb();
            }

            @Override
            public void processFailure(int statusCode, String responseString, Throwable throwable) {
                logoutButton.setEnabled(true);
                super.processFailure(statusCode, responseString, throwable);
            }

            @Override
            public boolean processClientError(int statusCode, List<String> errMessages) {
                Toast.makeText(context, StringUtils.join(errMessages, '\n'), Toast.LENGTH_SHORT).show();
                logoutButton.setEnabled(true);
                return true;
            }
        };

        logoutButton.setEnabled(false);

        apiClient.logout(responseHandler);
    }

    /**
     * The default shared preferences are cleared at once on the main thread, and the database wipe
     * then runs in the background. The result code, the toast and ApiClient.reinit wait for
     * onPostExecute. The activity is captured in a variable because inside the task, this refers
     * to the AsyncTask.
     */
    private void clearDb() {
        Utils.clearDefaultSharedPreferences(this);
        final Activity activity = this;

        AsyncTask<Void, Void, Void> clearDbTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Utils.clearDb(database, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                setResult(Activity.RESULT_OK);
                Toast.makeText(getApplicationContext(), "Logged out", Toast.LENGTH_SHORT).show();
                ApiClient.reinit(activity);
            }
        };

        clearDbTask.execute();
    }
}
