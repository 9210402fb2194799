/*
 * Lists residents from the local database, filters them by search text, refreshes them from the
 * server and lets the user call a resident after confirming. On first view it loads from the
 * database. If that returns nothing, it fetches from the server, replaces the stored rows and
 * reloads. queryInProgress lets only one search query run at a time. Edits made meanwhile are
 * picked up afterwards in updateResidents, which compares the field with the last queried text. A
 * call needs confirmation and the CALL_PHONE permission, then logs an audit entry and dials the
 * resident held in residentToCall.
 */
package in.melverio.egate.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.adapters.ResidentAdapter;
import in.melverio.egate.data.AuditLog;
import in.melverio.egate.data.Resident;
import in.melverio.egate.listeners.ConfirmListener;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentListFragment extends FragmentBase {

    private ResidentAdapter adapter;
    private final List<Resident> residents = new ArrayList<>();
    private View rootView;
    private EditText searchText;
    public static final String TAG = "RLFragment";
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Text of the last query started. updateResidents compares it with the field to detect edits
     * made during that query.
     */
    private String queryText = "";
    /**
     * True from the start of a database query until updateResidents handles its result.
     */
    private boolean queryInProgress = false;

    /**
     * Kept across the confirm dialog and the permission request, since callResident runs later
     * from those callbacks.
     */
    private Resident residentToCall;

    private AppDatabase database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_resident_list, container, false);

        searchText = (EditText)rootView.findViewById(R.id.search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While a query runs, this edit is not queried. updateResidents catches it once
                // the running query finishes.
                if (queryInProgress) {
                    return;
                }

                queryInProgress = true;
                queryText = editable.toString();
                Log.d(TAG, "Querying for " + queryText + " query");
                getResidentsFromDb(false);
            }
        });
        // Enabled only by updateResidents, once the first load has finished.
        searchText.setEnabled(false);

        // Create adapter
        ResidentAdapter.ResidentActionListener listener = new ResidentAdapter.ResidentActionListener() {
            @Override
            public void onCallClick(Resident resident) {
                promptCallResident(resident);
            }
        };
        adapter = new ResidentAdapter(this.getContext(), residents, listener);
        // Attach adapter to ListView
        ListView listView = (ListView)rootView.findViewById(R.id.resident_list);
        listView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshResidents();
            }
        });

        database = AppDatabase.getDatabase(getContext().getApplicationContext());

        // Marks the first load as busy so search edits wait for it rather than starting a parallel
        // query.
        queryInProgress = true;

        swipeRefreshLayout.setRefreshing(true);
        /* Fetch data */
        getResidentsFromDb(true);

        return rootView;
    }

    /**
     * refresh is true only for the first load: an empty result then triggers a server fetch. From
     * searches and reloads, an empty result is simply shown.
     */
    private void getResidentsFromDb(final boolean refresh) {

        AsyncTask<Void, Void, List<Resident>> task = new AsyncTask<Void, Void, List<Resident>>() {
            @Override
            protected List<Resident> doInBackground(Void... params) {
                List<Resident> residentList = new ArrayList<>();

                String queryParam = "";

                // Whitespace-only text counts as blank and lists everyone. Otherwise the text is
                // wrapped in % wildcards, so "ab" becomes "%ab%".
                if (StringUtils.isBlank(queryText)) {
                    queryParam = "";
                } else {
                    queryParam = "%" + queryText + "%";
                }

                if (StringUtils.isBlank(queryParam)) {
                    residentList = database.residentDao().getResidents();
                } else {
                    residentList = database.residentDao().getResidentsWithQuery(queryParam);
                }

                return residentList;
            }

            @Override
            protected void onPostExecute(List<Resident> result) {
                Log.d(TAG, String.format("Got %d residents from db", result.size()));
                updateResidents(result);
                // Falls back to the server only when the initial database load came back empty.
                if (result.size() == 0 && refresh) {
                    swipeRefreshLayout.setRefreshing(true);
                    refreshResidents();
                }
            }
        };

        task.execute();
    };

    private void saveResidentsToDb(final List<Resident> objects) {
        // Deletes all stored residents and inserts the fetched ones, so the table ends up holding
        // only the server's list. The reload passes refresh false, so an empty result cannot
        // trigger another server fetch.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                database.residentDao().deleteAll();
                database.residentDao().insertAll(objects);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Query and update
                getResidentsFromDb(false);
            }
        };

        task.execute();
    }

    private void refreshResidents() {
        ApiResponseHandler handler = new ApiResponseHandler(getActivity(), null, "Couldn't get resident data") {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                // The resident array is read from the "_data" key of the response.
                JSONArray data = response.getJSONArray("_data");
                final List<Resident> objects = Resident.parseList(data);
                // An empty server list leaves the stored rows untouched and just stops the
                // spinner.
                if (objects.size() > 0) {
                    saveResidentsToDb(objects);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        apiClient.getResidents(handler);
    }

    /**
     * Changes the list in place because the adapter was built on this same final list, then
     * re-enables search and stops the spinner.
     */
    private void updateResidents(List<Resident> objects) {
        residents.clear();
        residents.addAll(objects);
        adapter.notifyDataSetChanged();
        searchText.setEnabled(true);
        queryInProgress = false;
        swipeRefreshLayout.setRefreshing(false);
        // Typed while the query ran
        if (!queryText.equals(searchText.getText().toString())) {
            queryInProgress = true;
            queryText = searchText.getText().toString();
            getResidentsFromDb(false);
        }
    }

    private void promptCallResident(Resident resident) {
        residentToCall = resident;
        UiUtils.showConfirmDialog(getContext(), "Call resident?", "Really call resident? This will be reported.", new ConfirmListener() {
            @Override
            public void onConfirm() {
                checkCallResident();
            }
        });
    }

    private void checkCallResident() {

        // If the permission is missing it is requested; the answer arrives in
        // onRequestPermissionsResult under the same request code.
        if (Utils.hasPermission(getContext(), Manifest.permission.CALL_PHONE)) {
            callResident();
        } else {
            String[] permissions = new String[] { Manifest.permission.CALL_PHONE };
            requestPermissions(permissions, Constants.PERMISSION_CALL_PHONE);
        }
    }

    private void callResident() {
        TreeMap<String, Object> logData = new TreeMap<>();
        // The audit entry records the resident's name and id and is added before the call is
        // placed.
        logData.put("resident_name", residentToCall.name);

        // Call
        AuditLog auditLog = new AuditLog("call.resident", residentToCall.id, "community", logData);
        Utils.addAuditLog(auditLog, getContext(), apiClient);
        Utils.makeCall(getContext(), residentToCall.mobile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_CALL_PHONE:
                // An empty result array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callResident();
                } else {
                    Log.d(TAG, "Call permission not granted");
                    Toast.makeText(getContext(), "Call permission not given", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
