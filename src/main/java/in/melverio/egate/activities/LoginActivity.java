package in.melverio.egate.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.fragments.LoginFragment;
import in.melverio.egate.utils.ApiClient;

/***
 * Login activity used for logging in to eGate using credentials provided by the user.
 */

public class LoginActivity extends FragmentActivity {
    public static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ApiClient apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            return;
        }

        Account account = Account.instance();
        if (account.isLoggedIn() && account.hasProfile()) {
            // Logged in, so just close this activity
            // The parent will handle showing the main activity
            finish();
            return;
        }

        showLogin(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Account account = Account.instance();
        if (account.isLoggedIn() && account.hasProfile()) {
            // Logged in, so just close this activity
            // The parent will handle showing the main activity
            finish();
            return;
        }
    }

    public void showLogin(final boolean addToBackStack) {

        LoginFragment loginFragment = LoginFragment.newInstance(this);

        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate("LoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.container, loginFragment, "LoginFragment");
        if (addToBackStack) {
            transaction = transaction.addToBackStack("LoginFragment");
        }
        transaction.commit();

    }

}
