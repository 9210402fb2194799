/*
 * Shows a filterable list of staff from the local database and keeps it in step with the server.
 * onCreateView wires the filter buttons, search box, list and swipe-to-refresh, then loads rows
 * from the database with a server refresh chained after. getStaffFromDb picks one of four DAO
 * queries from curStatus and queryText, and updateStaff swaps the rows into the objects list
 * behind the adapter. refreshStaff fetches from the API and passes non-empty results to
 * saveStaffToDb, which reloads through the current filter. queryInProgress stops typing from
 * starting a second search while one runs, and updateStaff catches up on text typed meanwhile.
 */
package in.melverio.egate.fragments;

import android.app.Activity;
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
import in.melverio.egate.activities.AddEditStaffActivity;
import in.melverio.egate.activities.StaffDetailActivity;
import in.melverio.egate.adapters.StaffAdapter;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Staff;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffListFragment extends FragmentBase {
  public static final String TAG = "SLFragment";

  private View rootView;

  private Button allBtn, inBtn, outBtn, addBtn;
  private EditText searchText;
  private StaffAdapter adapter;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Shared with the adapter and changed in place, never reassigned, so the adapter always sees the
   * current rows.
   */
  private final List<Staff> objects = new ArrayList<>();

  private AppDatabase database;
  /**
   * Empty means all staff; onBtnClick sets "in" or "out", which getStaffFromDb maps to an isInside
   * flag.
   */
  private String curStatus = "";
  private String queryText = "";
  /**
   * Set when a query starts and cleared in updateStaff; while true, edits only change the box and
   * are picked up afterwards.
   */
  private boolean queryInProgress = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_staff_list,
        container, false);

    allBtn = (Button) rootView.findViewById(R.id.all);
    inBtn = (Button) rootView.findViewById(R.id.in);
    outBtn = (Button) rootView.findViewById(R.id.out);
    addBtn = (Button) rootView.findViewById(R.id.add);
    Button[] btns = {allBtn, inBtn, outBtn, addBtn};
    for (Button btn : btns) {
      btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onBtnClick(v);
        }
      });
    }
    Account account = Account.instance();
    // The add button is shown only when the account may manage staff in its current community.
    if (account.canManageStaff(account.getCurCommunity())) {
      addBtn.setVisibility(View.VISIBLE);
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
        // Skipping here loses nothing, because updateStaff compares queryText with the box and
        // queries again if they differ.
        if (queryInProgress) {
          return;
        }
        queryInProgress = true;
        queryText = editable.toString();
        Log.d(TAG, "Querying for " + queryText + " query");
        getStaffFromDb(false);
      }
    });
    // Stays disabled until the first database load reaches updateStaff.
    searchText.setEnabled(false);

    adapter = new StaffAdapter(getContext(), objects);
    final ListView listView = (ListView) rootView.findViewById(R.id.staff_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes objects directly, which is the same list the adapter draws.
        Staff staff = objects.get(position);
        Intent intent = new Intent(getContext(), StaffDetailActivity.class);
        intent.putExtra("staff", staff);
        // onActivityResult refreshes for this request whatever the result code.
        startActivityForResult(intent, Constants.REQUEST_CHECK_IN_OUT);
      }
    });

    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshStaff();
      }
    });


    // Load database
    database = AppDatabase.getDatabase(getContext().getApplicationContext());
    // A disabled filter button marks the active filter, matching the empty curStatus.
    allBtn.setEnabled(false);
    // true so that a server refresh follows once the local rows are shown.
    getStaffFromDb(true);

    return rootView;
  }

  private void getStaffFromDb(final boolean refresh) {
    new AsyncTask<Void, Void, List<Staff>>() {
      @Override
      protected List<Staff> doInBackground(Void... voids) {
        List<Staff> staffList = new ArrayList<>();
        // Blank text, including whitespace only, gives an empty parameter and the unfiltered
        // queries; otherwise the text is wrapped in % wildcards, e.g. "ram" becomes "%ram%".
        String queryParam = StringUtils.isBlank(queryText) ? "" : "%" + queryText + "%";
        if (StringUtils.isBlank(curStatus)) {
          if (StringUtils.isBlank(queryParam)) {
            staffList = database.staffDao().getStaffList();
          } else {
            staffList = database.staffDao().getStaffListWithQuery(queryParam);
          }
        } else {
          // "in" gives 1; anything else, in practice only "out", gives 0.
          int isInside = curStatus.equals("in") ? 1 : 0;
          if (StringUtils.isBlank(queryParam)) {
            staffList = database.staffDao().getStaffListWithStatus(isInside);
          } else {
            staffList = database.staffDao().getStaffListWithQueryStatus(queryParam, isInside);
          }
        }
        return staffList;
      }

      @Override
      protected void onPostExecute(List<Staff> staff) {
        Log.d(TAG, String.format("Got %d staff from db", staff.size()));
        updateStaff(staff);
        // Only the first load chains a refresh; reloads after a save pass false, so fetch, save
        // and reload do not loop.
        if (refresh) {
          refreshStaff();
        }
      }
    }.execute();
  }

  private void saveStaffToDb(final List<Staff> records) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        database.staffDao().insertAll(records);
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // Reloading runs the saved rows through the current filter and search instead of showing
        // them raw.
        getStaffFromDb(false);
      }
    }.execute();
  }

  private void refreshStaff() {
    swipeRefreshLayout.setRefreshing(true);
    ApiResponseHandler responseHandler = new ApiResponseHandler(getActivity(),
        null, "Couldn't get visitor data") {
      @Override
      public void processSuccess(final JSONObject response)
          throws JSONException {
        JSONArray staffArray = response.getJSONArray("_data");
        List<Staff> staffList = Staff.parseList(staffArray);
        // An empty response skips the save and reload, so the list keeps its current rows.
        if (staffList.size() > 0) {
          saveStaffToDb(staffList);
        }
        // The spinner stops once the response is parsed, before the save and reload finish.
        if (swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }
      }
    };
    apiClient.getProfessionals(responseHandler);
  }

  private void updateStaff(List<Staff> list) {
    objects.clear();
    objects.addAll(list);
    adapter.notifyDataSetChanged();
    searchText.setEnabled(true);
    queryInProgress = false;
    // Typed while the query ran
    if (!queryText.equals(searchText.getText().toString())) {
      queryInProgress = true;
      queryText = searchText.getText().toString();
      getStaffFromDb(false);
    }
  }

  private void onBtnClick(View v) {
    switch (v.getId()) {
      case R.id.add: {
        Intent intent = new Intent(getContext(), AddEditStaffActivity.class);
        intent.putExtra("action", "add");
        startActivityForResult(intent, Constants.REQUEST_ADD_STAFF);
        return;
      }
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
    // addBtn is left out; the clicked filter is disabled and the other two enabled.
    Button[] btns = {allBtn, inBtn, outBtn};
    for (Button btn : btns) {
      btn.setEnabled(btn.getId() != v.getId());
    }
    getStaffFromDb(false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only results from the add screen and the detail screen are handled.
    if (requestCode != Constants.REQUEST_ADD_STAFF && requestCode != Constants.REQUEST_CHECK_IN_OUT) {
      return;
    }
    // A cancelled add is ignored, but any return from the detail screen refreshes.
    if (requestCode == Constants.REQUEST_ADD_STAFF && resultCode != Activity.RESULT_OK) {
      return;
    }
    Log.d(TAG, "Refreshing staff");
    refreshStaff();
    // Starts a server refresh, then resets the search and selects the all filter, which also
    // reloads from the database.
    queryText = "";
    searchText.setText("");
    onBtnClick(allBtn);
  }
}
