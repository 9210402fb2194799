/*
 * Shows visitors from the local database, filtered by status and search text, and keeps them in
 * step with the server. onCreateView wires the controls and checks the unit table, fetching units
 * from the API only when it is empty. onResume loads visitors from the database and chains a
 * server refresh when the last one is over 30 seconds old or has never run. refreshVisitors asks
 * the API for visitors from just before the first listed visitor's times, saves non-empty results,
 * and saveVisitorsToDb reloads through the current filter. The first database load of each
 * instance also deletes visitors older than 60 days, and queryInProgress with the check in
 * updateVisitors keeps typing from starting overlapping queries.
 */
package in.melverio.egate.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.activities.AddVisitorActivity;
import in.melverio.egate.activities.VisitorDetailActivity;
import in.melverio.egate.adapters.VisitorAdapter;
import in.melverio.egate.data.Unit;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListFragment extends FragmentBase {
  public static final String TAG = "VLFragment";

  private View rootView;

  private Button allBtn, inBtn, outBtn;
  private EditText searchText;
  private VisitorAdapter adapter;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Shared with the adapter and changed in place; refreshVisitors also reads its first entry to
   * choose the fetch start time.
   */
  private final List<Visitor> visitors = new ArrayList<>();

  private AppDatabase database;
  private String curStatus = "";
  private String queryText = "";
  private boolean queryInProgress = false;
  /**
   * Cleared on the first background load, so the 60-day purge runs once per fragment instance.
   */
  private boolean deleteOld = true;
  /**
   * Stamped when each refresh starts; null means none has run, so onResume always refreshes.
   */
  private DateTime refreshTime = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_visitor_list,
        container, false);

    allBtn = (Button) rootView.findViewById(R.id.all);
    inBtn = (Button) rootView.findViewById(R.id.in);
    outBtn = (Button) rootView.findViewById(R.id.out);
    Button addBtn = (Button) rootView.findViewById(R.id.add);
    Button[] btns = {allBtn, inBtn, outBtn, addBtn};
    for (Button btn : btns) {
      btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onBtnClick(v);
        }
      });
    }

    searchText = (EditText) rootView.findViewById(R.id.search);
    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (queryInProgress) {
          return;
        }
        queryInProgress = true;
        queryText = editable.toString();
        Log.d(TAG, "Querying for " + queryText + " query");
        getVisitorsFromDb(false);
      }
    });

    adapter = new VisitorAdapter(getContext(), visitors);
    final ListView listView = (ListView) rootView.findViewById(R.id.visitor_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Visitor visitor = visitors.get(position);
        Intent intent = new Intent(getContext(), VisitorDetailActivity.class);
        intent.putExtra("visitor", visitor);
        startActivityForResult(intent, Constants.REQUEST_CHECK_OUT);
      }
    });

    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshVisitors();
      }
    });


    // Load database
    database = AppDatabase.getDatabase(getContext().getApplicationContext());
    allBtn.setEnabled(false);
    // Blocks searches typed before the first load; updateVisitors clears it.
    queryInProgress = true;
    // Visitors are not loaded here; onResume does that, with its 30-second refresh check.
    getUnitsFromDb();

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    DateTime curTime = new DateTime();
    // Shown for the database load; updateVisitors turns it off.
    swipeRefreshLayout.setRefreshing(true);
    // E.g. a refresh 45000 ms ago gives 45000 > 30000 and a server refresh; 20000 ms ago gives
    // only a database load; exactly 30000 does not refresh.
    boolean shouldRefresh = refreshTime == null ||
        (curTime.getMillis() - refreshTime.getMillis() > 30000);
    getVisitorsFromDb(shouldRefresh);
  }

  private void onBtnClick(View v) {
    switch (v.getId()) {
      // Adding changes no filter, so it returns before the button states and reload.
      case R.id.add:
        startActivityForResult(new Intent(getContext(), AddVisitorActivity.class),
            Constants.REQUEST_CHECK_IN);
        return;
      case R.id.in:
        curStatus = "in";
        break;
      case R.id.out:
        curStatus = "out";
        break;
      case R.id.all:
        curStatus = "";
        break;
    }
    Button[] btns = {allBtn, inBtn, outBtn};
    for (Button btn : btns) {
      btn.setEnabled(btn.getId() != v.getId());
    }
    getVisitorsFromDb(false);
  }

  private void getUnitsFromDb() {
    new AsyncTask<Void, Void, List<Unit>>() {
      @Override
      protected List<Unit> doInBackground(Void... voids) {
        return database.unitDao().getUnits();
      }

      @Override
      protected void onPostExecute(List<Unit> units) {
        Log.d(TAG, String.format("Got %d units from db", units.size()));
        // Units are fetched only when the table is empty; existing units are not refreshed here.
        if (units.size() == 0) {
          refreshUnits();
        }
      }
    }.execute();
  }

  private void refreshUnits() {
    ProgressDialog progress = createProgressDialog(false);
    ApiResponseHandler responseHandler = new ApiResponseHandler(getActivity(),
        progress, "Couldn't get flat data") {
      @Override
      public void processSuccess(final JSONObject response)
          throws JSONException {
        JSONArray unitsArray = response.getJSONArray("_data");
        List<Unit> units = Unit.parseList(unitsArray);
        // Every parsed list is saved, even an empty one.
        saveUnits(units);
      }
    };
    apiClient.getUnits(responseHandler);
  }

  private void saveUnits(final List<Unit> units) {
    new AsyncTask<Void, Void, Integer>() {
      @Override
      protected Integer doInBackground(Void... voids) {
        database.unitDao().insertAll(units);
        return units.size();
      }

      @Override
      protected void onPostExecute(Integer count) {
        Log.d(TAG, String.format("Saved %d units to db", count));
      }
    }.execute();
  }

  private void getVisitorsFromDb(final boolean refresh) {
    new AsyncTask<Void, Void, List<Visitor>>() {
      @Override
      protected List<Visitor> doInBackground(Void... voids) {
        // The flag is cleared before the purge. The cutoff is now minus 60 days, formatted with
        // DT_INPUT_FORMATTER and passed to the DAO as a string.
        if (deleteOld) {
          Log.d(TAG, "Deleting old visitors");
          deleteOld = false;
          DateTime oldTime = new DateTime().minusDays(60);
          String oldTimeStr = Utils.DT_INPUT_FORMATTER.print(oldTime);
          database.visitorDao().deleteOldVisitors(oldTimeStr);
        }

        List<Visitor> visitorList = new ArrayList<>();
        // Blank text gives the unfiltered queries; other text is wrapped in % wildcards, e.g.
        // "ram" becomes "%ram%".
        String queryParam = StringUtils.isBlank(queryText) ? "" : "%" + queryText + "%";
        if (StringUtils.isBlank(curStatus)) {
          if (StringUtils.isBlank(queryParam)) {
            visitorList = database.visitorDao().getVisitors();
          } else {
            visitorList = database.visitorDao().getVisitorsWithQuery(queryParam);
          }
        } else {
          if (StringUtils.isBlank(queryParam)) {
            // Unlike the staff list, the status goes to the DAO as the string "in" or "out" rather
            // than a number.
            visitorList = database.visitorDao().getVisitorsWithStatus(curStatus);
          } else {
            visitorList = database.visitorDao().getVisitorsWithQueryStatus(queryParam, curStatus);
          }
        }

        return visitorList;
      }

      @Override
      protected void onPostExecute(List<Visitor> visitors) {
        Log.d(TAG, String.format("Got %d visitors from db", visitors.size()));
        updateVisitors(visitors);
        // Only onResume passes true; reloads after a save pass false, so there is no loop.
        if (refresh) {
          // Turned back on because updateVisitors has just turned it off.
          swipeRefreshLayout.setRefreshing(true);
          refreshVisitors();
        }
      }
    }.execute();
  }

  private void saveVisitorsToDb(final List<Visitor> records) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        database.visitorDao().insertAll(records);
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        getVisitorsFromDb(false);
      }
    }.execute();
  }

  private void refreshVisitors() {
    // Stamped at the start of the request, not on success, so a failed request still counts for
    // the 30-second check in onResume.
    refreshTime = new DateTime();
    // Re-enabled by updateVisitors when the save and reload finish.
    searchText.setEnabled(false);
    DateTime startTime = null;
    ApiResponseHandler responseHandler = new ApiResponseHandler(getActivity(),
        null, "Couldn't get visitor data") {
      @Override
      public void processSuccess(final JSONObject response)
          throws JSONException {
        JSONArray visitorsArray = response.getJSONArray("_data");
        List<Visitor> visitors = Visitor.parseList(visitorsArray);
        // Non-empty results are saved and reloaded, and that reload stops the spinner; an empty
        // result only stops the spinner here.
        if (visitors.size() > 0) {
          saveVisitorsToDb(visitors);
        } else {
          if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
          }
        }
      }
    };
    // With an empty list startTime stays null. Otherwise it is the earlier of the first listed
    // visitor's inTime and updatedAt, minus one minute; e.g. in at 10:00 and updated at 10:30
    // gives 09:59.
    if (!visitors.isEmpty()) {
      Visitor visitor = visitors.get(0);
      DateTime inStart = visitor.inTime.minusMinutes(1);
      DateTime updStart = visitor.updatedAt.minusMinutes(1);
      startTime = inStart.isBefore(updStart) ? inStart : updStart;
    }
    apiClient.getVisitors(startTime, responseHandler);
  }

  private void updateVisitors(List<Visitor> visitors) {
    this.visitors.clear();
    this.visitors.addAll(visitors);
    adapter.notifyDataSetChanged();
    searchText.setEnabled(true);
    queryInProgress = false;
    // Typed while the query ran
    if (!queryText.equals(searchText.getText().toString())) {
      queryInProgress = true;
      queryText = searchText.getText().toString();
      getVisitorsFromDb(false);
    }
    // Ends the spinner started by onResume or getVisitorsFromDb.
    if (swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Unlike the staff list, any result other than OK is ignored for both request codes.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    if (requestCode != Constants.REQUEST_CHECK_IN && requestCode != Constants.REQUEST_CHECK_OUT) {
      return;
    }
    Log.d(TAG, "Refreshing visitors");
    // Resets the search and selects the all filter, which reloads from the database; no server
    // refresh is started here.
    queryText = "";
    searchText.setText("");
    onBtnClick(allBtn);
  }
}
