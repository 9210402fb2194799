/*
 * A login form whose button is enabled only while both user id and password are non-empty. On
 * click it sends both through the API client. On success it fills the Account from the response
 * and starts the main activity. Login and forgot-password clicks share one listener that
 * dispatches on view id. The terms link and forgot-password link each open a web page.
 * FormResponseHandler is handed this fragment, whose getErrorText and getSubmitButtons expose the
 * error label and the login button.
 */
package in.melverio.egate.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.melverio.egate.R;
import in.melverio.egate.activities.LoginActivity;
import in.melverio.egate.data.Account;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.FormResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for app login
 */
public class LoginFragment extends FormFragment {

    public static final String TAG = "LoginFragment";
    private EditText useridInput;
    private EditText passwordInput;
    private TextView forgotPasswordText;
    private TextView progressText;
    private TextView errorText;
    private Button loginButton;

    private View rootView;

    /**
     * Set only through newInstance.
     */
    private LoginActivity loginActivity;

    /**
     * A factory method
     * @param activity the login activity
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(LoginActivity activity) {
        LoginFragment fragment = new LoginFragment();
        fragment.loginActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        progressText = (TextView) rootView.findViewById(R.id.progress);
        errorText = (TextView) rootView.findViewById(R.id.error);
        useridInput = (EditText) rootView.findViewById(R.id.userid_input);
        passwordInput = (EditText) rootView.findViewById(R.id.password_input);
        loginButton = (Button) rootView.findViewById(R.id.login_btn);
        forgotPasswordText = (TextView) rootView.findViewById(R.id.forgot_password);

        // One watcher serves both fields and rechecks both values on every edit. Only length is
        // tested, so whitespace counts: "a" with " " enables the button.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String userid = useridInput.getText().toString();
                String password = passwordInput.getText().toString();
                boolean enabled = (userid.length() > 0 && password.length() > 0);
                loginButton.setEnabled(enabled);
            }
        };

        useridInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
            }
        };

        View[] clickableLinks = {
                loginButton,
                forgotPasswordText
        };

        for (View link : clickableLinks) {
            link.setOnClickListener(listener);
        }

        TextView terms = (TextView)rootView.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.openWebPage(getContext(), apiClient.TERMS_OF_USE_WEB_URL);
            }
        });

        return rootView;
    }

    public void onActionClick(View view) {
        int resourceId = view.getId();

        // Clicks from any other view id fall through and are ignored.
        switch (resourceId) {
            case R.id.forgot_password:
                onForgotPasswordClick();
                break;
            case R.id.login_btn:
                onLoginClick();
                break;
        }
    }

    public void onLoginClick() {
        // With no client the click is dropped silently, before any UI state changes.
        if (apiClient == null) {
            return;
        }

        // Final because the success callback logs it after the request returns.
        final String userid = useridInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The button is disabled and progress shown before dispatch, so it cannot be tapped again
        // while the request is out.
        loginButton.setEnabled(false);
        progressText.setVisibility(View.VISIBLE);

        FormResponseHandler handler = new FormResponseHandler(this, null, "Couldn't login") {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                Log.d("FormResponseHandler", "Logged in " + userid);
                Account account = Account.instance();
                // The Account from Account.instance is filled before handleSuccess starts the main
                // activity.
                account.parse(response);
                LoginFragment.this.handleSuccess();
            }
        };
        // Dispatch request
        apiClient.login(userid, password, handler);
    }

    public void onForgotPasswordClick() {
        if (apiClient == null) {
            Log.d(TAG, "API client not initialized");
            return;
        }
        String forgotPasswordWebUrl = apiClient.FORGOT_PASSWORD_WEB_URL;
        UiUtils.openWebPage(getContext(), forgotPasswordWebUrl);
    }

    public void handleSuccess() {
        UiUtils.startMainActivity(getActivity());
    }

    @Override
    public View[] getSubmitButtons() {
        // A fresh array on each call, holding only the login button.
        return new View[]{loginButton};
    }

    @Override
    public TextView getErrorText() {
        return errorText;
    }
}
