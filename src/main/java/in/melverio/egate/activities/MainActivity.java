/*
 * Hosts the main screen, where a bottom navigation bar swaps one content container between
 * visitor, resident and staff lists, or placeholder messages when no current community is set.
 * onCreate marks any notification from the launching intent as read, then calls initialize.
 * initialize builds the fragments, shows visitors, and, if the account lacks a current community
 * or gate, collects community–gate pairs from communities where the user has a gate role. A single
 * pair is applied at once, and several open a selection dialog. Applying a pair calls the server,
 * clears the local database in the background and reruns initialize, which rebuilds the fragments
 * for the new selection.
 */
package in.melverio.egate.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Community;
import in.melverio.egate.data.Gate;
import in.melverio.egate.data.Notification;
import in.melverio.egate.fragments.PlaceholderFragment;
import in.melverio.egate.fragments.ResidentListFragment;
import in.melverio.egate.fragments.StaffListFragment;
import in.melverio.egate.fragments.VisitorListFragment;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Rebuilt by createFragments on every initialize call. The navigation listener only switches
     * among these three instances, so it always shows the set made for the latest community state.
     */
    private Fragment visitorListFragment, residentListFragment, staffListFragment;
    /**
     * The shared account singleton, taken in onCreate. createFragments, initialize and the server
     * response handler all read or update it.
     */
    private Account account;

    /**
     * Maps each navigation item id to its prebuilt fragment and tag. Returning true marks the item
     * as selected, while an unknown id returns false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_visitors:
                    switchFragment(visitorListFragment, "Visitors");
                    return true;
                case R.id.navigation_residents:
                    switchFragment(residentListFragment, "Residents");
                    return true;
                case R.id.navigation_staff:
                    switchFragment(staffListFragment, "Staff");
                    return true;
            }
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_top, menu);
        return true;
    }

    /**
     * Opens ProfileActivity for the profile action. Every item, matched or not, is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
            startActivity(intent);

            return true;
        }

        return true;
    }

    /**
     * Picks fragment content from the account state. With a current community the three real lists
     * are created. Without one, placeholders explain whether the user has communities but none
     * selected, or belongs to none.
     */
    private void createFragments() {
        List<Community> communities = account.getCommunities();
        if (account.getCurCommunity() != null) {
            visitorListFragment = new VisitorListFragment();
            residentListFragment = new ResidentListFragment();
            staffListFragment = new StaffListFragment();
        } else {
            if (!communities.isEmpty()) {
                visitorListFragment = PlaceholderFragment.newInstance("You haven't selected any community");
                residentListFragment = PlaceholderFragment.newInstance("You haven't selected any community");
                staffListFragment = PlaceholderFragment.newInstance("You haven't selected any community");
            } else {
                visitorListFragment = PlaceholderFragment.newInstance("You are not part of any community");
                residentListFragment = PlaceholderFragment.newInstance("You are not part of any community");
                staffListFragment = PlaceholderFragment.newInstance("You are not part of any community");
            }
        }
    }

    /**
     * Replaces whatever is in the content container. commitAllowingStateLoss lets this run from
     * callbacks such as onPostExecute that can arrive after the activity has saved its state; such
     * a change is not kept if the state is restored.
     */
    private void switchFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * For example, a user with the security role in community A, whose gates are G1 and G2, and
     * only other roles elsewhere yields two pairs, so the dialog opens. With only G1 the pair is
     * set without asking, and with no pairs the placeholders stay on screen.
     */
    private void initialize() {

        createFragments();

        switchFragment(visitorListFragment, "Visitors");

        // Nothing needs choosing once both current values are set. After setCurCommunityGate
        // succeeds and clearDb calls initialize again, this check ends the cycle when the account
        // then reports both values.
        if (account.getCurCommunity() != null && account.getCurGate() != null) {
            return;
        }

        List<Community> communities = account.getCommunities();

        // Collect the gates of every community where the user has a gate role
        List<Pair<Community, Gate>> communityGates = new ArrayList<>();

        for (Community community : communities) {
            // Only communities where the user holds one of these roles contribute gates, and each
            // of their gates becomes a separate pair.
            if (community.hasRole("professional", "manager", "security-supervisor", "security")
                    || community.hasRole("admin")) {
                for (Gate gate : community.getGates()) {
                    communityGates.add(new Pair<>(community, gate));
                }
            }
        }

        if (communityGates.size() == 1) {
            // We need to set the community and gate
            setCurCommunityGate(communityGates.get(0).first, communityGates.get(0).second);
        } else if (communityGates.size() > 1) {
            // We need to ask the user to select the community
            selectCommunityAndGate(communityGates);
        }
    }

    /**
     * Builds the labels in list order as "community - gate", so the index the dialog reports maps
     * straight back into communityGates.
     */
    public void selectCommunityAndGate(final List<Pair<Community, Gate>> communityGates) {
        String[] items = new String[communityGates.size()];
        for (int i = 0; i < communityGates.size(); i++) {
            items[i] = communityGates.get(i).first.getName() + " - " + communityGates.get(i).second.getName();
        }

        UiUtils.showSelectionDialog(
                this, items, "Select Community and Gate",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Pair<Community, Gate> communityGate = communityGates.get(which);
                        setCurCommunityGate(communityGate.first, communityGate.second);
                    }
                }
        );
    }

    /**
     * Sends the community code and gate name to the server. The account is updated and the
     * database cleared only in processSuccess, so a failed request leaves the previous selection
     * in place.
     */
    private void setCurCommunityGate(final Community community, final Gate gate) {
        ApiClient apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            return;
        }

        Log.d(TAG, "Setting community " + community.getName());
        final ProgressDialog waitDialog = UiUtils.createWaitDialog(this, false);
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, waitDialog, "Couldn't set community") {

            @Override
            public void processSuccess(final JSONObject response) throws JSONException {
                account.setCurCommunityGate(community, gate);
                clearDb();
            }
        };

        waitDialog.show();
        apiClient.setCurCommunityGate(community.getCode(), gate.getName(), responseHandler);
    }

    /**
     * Wipes local data off the main thread with the false flag; ProfileActivity's logout passes
     * true. onPostExecute runs on the main thread after the wipe, so initialize rebuilds the
     * fragments only once the old data is gone.
     */
    private void clearDb() {
        Log.d(TAG, "Clearing local db");

        final AppDatabase database = AppDatabase.getDatabase(this);
        AsyncTask<Void, Void, Void> clearDbTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Utils.clearDb(database, false);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                initialize();
            }
        };

        clearDbTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without an ApiClient, setup stops here, so the account and the navigation listener are
        // never set.
        ApiClient apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            return;
        }

        account = Account.instance();
        Utils.logCrashlyticsUser();
        // A notification carried by the launching intent is marked read as soon as this screen
        // opens.
        Notification notification = (Notification) getIntent().getSerializableExtra(Notification.ARG_NOTIFICATION);
        if (notification != null) {
            notification.markRead(this);
        }

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The listener is attached first, so the navigation bar already works with the fragments
        // that initialize creates.
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps a community and gate chosen in this session if the process is
        // later killed.
        Account.instance().toSharedPreferences(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity and the ones below it in the task, so the user cannot go back
        // to the splash or login screens.
        finishAffinity();
    }
}
