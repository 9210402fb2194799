/*
 * Builds the form that creates a new staff member or edits one passed in the intent, checks it and
 * sends it to the server through ApiClient. Drop-downs are AutoCompleteTextViews that open on tap.
 * The "serves" choice decides whether specific flats must be picked; flats come from the local
 * unit table and are added through SelectFlatDialog into selectedUnits, each with a matching row
 * in selectedFlatsLayout. Vendors are fetched from the server, and their names are matched back to
 * ids when saving. After a successful save, the staff record the server returns is written to the
 * local staff table and the activity finishes with RESULT_OK.
 */
package in.melverio.egate.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Unit;
import in.melverio.egate.data.Vendor;
import in.melverio.egate.dialogs.SelectFlatDialog;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a staff member (action "add") or edits the one given (action "edit", extra "staff").
 */
public class AddEditStaffActivity extends AppCompatActivity implements
        SelectFlatDialog.FlatSelectListener {
    private static final String TAG = "AddEditStaffActivity";

    private ApiClient apiClient;
    private AppDatabase database;
    /**
     * Set only when the intent's action is "edit"; null means a new staff member, and that decides
     * the title, whether the add or edit API call is made, and whether status is sent.
     */
    private Staff staff;
    private View saveBtn;
    private AutoCompleteTextView vendorText;
    private AutoCompleteTextView unitForText;
    private LinearLayout selectedFlatsLayout;

    private View.OnClickListener onClickListenerDropDown;
    /**
     * Maps each form field's view id to the request parameter its text goes into; checkParams
     * walks this map, so any field added here is sent with its raw text.
     */
    private Map<Integer, String> paramIdNames = new TreeMap<>();
    private List<Unit> units = new ArrayList<>();
    private List<Vendor> vendors = new ArrayList<>();
    /**
     * Kept in the same order as the child rows of selectedFlatsLayout, because a row's remove
     * button deletes the unit at that row's index.
     */
    private List<Unit> selectedUnits = new ArrayList<>();
    /**
     * The server value for whom the staff serves, taken from UNITS_FOR_TYPE_VALUES. It is empty
     * until a choice is made, and "units" means specific flats must be selected.
     */
    private String unitFor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null");
            return;
        }

        if ("edit".equals(getIntent().getStringExtra("action"))) {
            staff = (Staff) getIntent().getSerializableExtra("staff");
        }
        database = AppDatabase.getDatabase(getApplicationContext());

        setContentView(R.layout.activity_add_edit_staff);
        setTitle(staff == null ? R.string.add_staff_title : R.string.edit_staff_title);

        // Created before the setupAutocompleteTextView calls below, which attach it; if it were
        // created after them, they would attach null and a tap would no longer open the list.
        onClickListenerDropDown = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ((AutoCompleteTextView) view).showDropDown();
            }
        };

        paramIdNames.put(R.id.first_name, "first_name");
        paramIdNames.put(R.id.last_name, "last_name");
        paramIdNames.put(R.id.mobile, "mobile");
        paramIdNames.put(R.id.gender, "gender");
        paramIdNames.put(R.id.category, "category");
        paramIdNames.put(R.id.unit_for, "unit_for");

        // Passing true removes the key listener, so gender, status, vendor and unit_for can only
        // be filled by picking from the list; category passes false and stays editable for free
        // text.
        setupAutocompleteTextView(new String[]{"Male", "Female"}, R.id.gender, true);
        setupAutocompleteTextView(new String[]{
                "Maid", "Cook", "Driver", "Gardener", "Nanny", "Car Cleaner"
        }, R.id.category, false);
        setupAutocompleteTextView(new String[]{"Active", "Inactive"}, R.id.status, true);
        // Starts with an empty list; loadVendors swaps in the vendor names once the server
        // answers.
        vendorText = setupAutocompleteTextView(new String[0], R.id.vendor, true);
        setupUnitFor();

        saveBtn = findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled until the save ends, so a second tap can't send the form twice; each
                // path that doesn't finish the activity turns it back on.
                view.setEnabled(false);
                onSaveClick();
            }
        });

        // Runs after the views are set up, because fillStaffData uses vendorText, unitForText and
        // the flats layout.
        if (staff != null) {
            fillStaffData();
        }
        loadUnits();
        loadVendors();
    }

    private AutoCompleteTextView setupAutocompleteTextView(String[] items, int id, boolean keyListener) {
        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(id);
        textView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        if (keyListener) {
            textView.setKeyListener(null);
        }
        textView.setOnClickListener(onClickListenerDropDown);
        return textView;
    }

    private void setupUnitFor() {
        selectedFlatsLayout = (LinearLayout) findViewById(R.id.selected_flats);
        final View selectFlat = findViewById(R.id.select_flat);
        unitForText = setupAutocompleteTextView(AddVisitorActivity.UNITS_FOR_TYPES, R.id.unit_for, true);
        unitForText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked display text is looked up in UNITS_FOR_TYPES and its index is used in
                // UNITS_FOR_TYPE_VALUES, so the two arrays must stay in the same order.
                int index = ArrayUtils.indexOf(AddVisitorActivity.UNITS_FOR_TYPES, parent.getItemAtPosition(position));
                setUnitFor(AddVisitorActivity.UNITS_FOR_TYPE_VALUES[index]);
            }
        });

        final SelectFlatDialog.FlatSelectListener selectListener = this;
        selectFlat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most ten flats can be added through this button: with 10 already selected,
                // the dialog isn't opened.
                if (selectedUnits.size() >= 10) {
                    Toast.makeText(getApplicationContext(),
                            "Max 10 flats/units can be selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                SelectFlatDialog dialog = new SelectFlatDialog();
                dialog.setUnits(units);
                dialog.setFlatSelectListener(selectListener);
                dialog.show(getSupportFragmentManager(), "SelectFlat");
            }
        });
    }

    /**
     * Any value other than "units" hides the flat picker and drops every selected flat and its
     * row, so switching away and back again starts with none.
     */
    private void setUnitFor(String value) {
        unitFor = value;
        boolean someUnits = "units".equals(value);
        findViewById(R.id.select_flat).setVisibility(someUnits ? View.VISIBLE : View.GONE);
        if (!someUnits) {
            selectedFlatsLayout.removeAllViews();
            selectedUnits.clear();
        }
    }

    private void fillStaffData() {
        ((TextView) findViewById(R.id.first_name)).setText(staff.firstName);
        ((TextView) findViewById(R.id.last_name)).setText(staff.lastName);
        ((TextView) findViewById(R.id.mobile)).setText(staff.mobile);
        ((AutoCompleteTextView) findViewById(R.id.gender)).setText(staff.getGenderDisplay(), false);
        if (!staff.categories.isEmpty()) {
            ((AutoCompleteTextView) findViewById(R.id.category)).setText(staff.categories.get(0), false);
        }
        vendorText.setText(staff.vendor, false);

        // The stored value is mapped back to its display text. An unknown value (index -1) leaves
        // both the field and unitFor empty. setUnitFor runs before the flats are added, so its
        // clearing can't remove them.
        int index = ArrayUtils.indexOf(AddVisitorActivity.UNITS_FOR_TYPE_VALUES, staff.unitFor);
        if (index >= 0) {
            unitForText.setText(AddVisitorActivity.UNITS_FOR_TYPES[index], false);
            setUnitFor(staff.unitFor);
        }
        // Goes through onFlatSelect so each flat gets its row and remove button, and any duplicate
        // id is skipped.
        for (Unit unit : staff.getUnits()) {
            onFlatSelect(unit);
        }

        AutoCompleteTextView statusText = (AutoCompleteTextView) findViewById(R.id.status);
        statusText.setText(staff.statusDisplay(), false);
        statusText.setVisibility(View.VISIBLE);
    }

    private void loadUnits() {
        new AsyncTask<Void, Void, List<Unit>>() {
            @Override
            protected List<Unit> doInBackground(Void... params) {
                // Read off the main thread; the result is appended to units, the same list that is
                // handed to each SelectFlatDialog.
                return database.unitDao().getUnits();
            }

            @Override
            protected void onPostExecute(List<Unit> unitList) {
                units.addAll(unitList);
            }
        }.execute();
    }

    private void loadVendors() {
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, null, "Couldn't get vendors") {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                // The vendor list is replaced as a whole, and the adapter is rebuilt from the
                // vendors' names in the same order.
                vendors = Vendor.parseList(response.getJSONArray("_data"));
                List<String> names = new ArrayList<>();
                for (Vendor vendor : vendors) {
                    names.add(vendor.name);
                }
                vendorText.setAdapter(new ArrayAdapter<>(AddEditStaffActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, names));
                // the vendor's name is sent as its id, so saving waits for the vendors
                saveBtn.setEnabled(true);
            }
        };
        apiClient.getVendors(responseHandler);
    }

    /**
     * Returns null if params are invalid
     */
    private RequestParams checkParams() {
        // Reads the text of every mapped field, keyed by parameter name; for example, the gender
        // field's "Female" is stored under "gender".
        Map<String, String> values = new TreeMap<>();
        for (int id : paramIdNames.keySet()) {
            values.put(paramIdNames.get(id), ((TextView) findViewById(id)).getText().toString());
        }

        String[] reqParams = {"first_name", "last_name", "mobile", "gender", "category", "unit_for"};
        String[] reqParamNames = {"First name", "Last name", "Mobile", "Gender", "Category", "Serves"};
        // Stops at the first blank field in this order and names it in a toast; the two arrays
        // pair up by index.
        for (int i = 0; i < reqParams.length; i++) {
            if (StringUtils.isBlank(values.get(reqParams[i]))) {
                Toast.makeText(getApplicationContext(), reqParamNames[i] + " is required", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Choosing "units" without any flat fails, even though the unit_for text itself is filled.
        if ("units".equals(unitFor) && selectedUnits.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Flat/Unit is required", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Gender passed the blank check above, so it has a first character: "Female" becomes "F".
        values.put("gender", values.get("gender").substring(0, 1));
        // Replaces the display text read from the field with the server value that setUnitFor
        // stored.
        values.put("unit_for", unitFor);
        // Vendor is optional. The typed or picked name is compared with every fetched vendor, and
        // the id of the last exact match is sent; if nothing matches, an empty string is sent.
        values.put("vendor", "");
        for (Vendor vendor : vendors) {
            if (vendor.name.equals(vendorText.getText().toString())) {
                values.put("vendor", Long.toString(vendor.id));
            }
        }
        // Status is sent only when editing, in lower case; for example, "Inactive" becomes
        // "inactive".
        if (staff != null) {
            String status = ((TextView) findViewById(R.id.status)).getText().toString();
            values.put("status", StringUtils.lowerCase(status));
        }

        RequestParams params = new RequestParams(values);
        // Unit ids are sent as a set, so each id appears once.
        if ("units".equals(unitFor)) {
            Set<Long> unitIds = new HashSet<>();
            for (Unit unit : selectedUnits) {
                unitIds.add(unit.id);
            }
            params.put("units", unitIds);
        }
        return params;
    }

    private void onSaveClick() {
        RequestParams params = checkParams();
        if (params == null) {
            // Re-enabled here because the click handler disabled the button and nothing was sent.
            saveBtn.setEnabled(true);
            return;
        }

        ProgressDialog waitDialog = UiUtils.createWaitDialog(this, false);
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, waitDialog, "Couldn't save staff") {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                // The server's reply is parsed as the saved staff, so the local copy matches what
                // the server returned.
                saveStaff(Staff.parse(response));
            }

            @Override
            public void processFailure(int statusCode, String responseStr, Throwable exception) {
                // The button is turned back on so the person can try again; the base class then
                // does its own failure handling.
                saveBtn.setEnabled(true);
                super.processFailure(statusCode, responseStr, exception);
            }

            @Override
            public boolean processClientError(int statusCode, List<String> errors) {
                // Shows the server's error lines joined by newlines and lets the form be sent
                // again.
                Toast.makeText(context, StringUtils.join(errors, '\n'), Toast.LENGTH_SHORT).show();
                saveBtn.setEnabled(true);
                return true;
            }
        };

        // Shown before the request starts; the same dialog was handed to the response handler.
        waitDialog.show();
        if (staff == null) {
            apiClient.addProfessional(params, responseHandler);
        } else {
            apiClient.editProfessional(staff.id, params, responseHandler);
        }
    }

    private void saveStaff(final Staff saved) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The insert is INSERT OR REPLACE, so an edit overwrites the old local row with
                // the same id. The result and finish wait in onPostExecute until the write ends.
                database.staffDao().insert(saved);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                setResult(Activity.RESULT_OK);
                Toast.makeText(getApplicationContext(), "Saved staff", Toast.LENGTH_SHORT).show();
                finish();
            }
        }.execute();
    }

    @Override
    public void onFlatSelect(Unit unit) {
        // Rejects a flat whose id is already selected and shows a toast; ids are compared, not
        // objects.
        for (Unit selectedUnit : selectedUnits) {
            if (selectedUnit.id == unit.id) {
                Toast.makeText(getApplicationContext(),
                        "Flat/Unit is already selected", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        selectedUnits.add(unit);
        final View flatView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.item_selected_flat, selectedFlatsLayout, false);
        ((TextView) flatView.findViewById(R.id.flat_no)).setText(unit.displayName());
        flatView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's index is looked up at tap time, because earlier removals shift
                // positions; the same index removes the unit from selectedUnits.
                int pos = selectedFlatsLayout.indexOfChild(flatView);
                selectedFlatsLayout.removeViewAt(pos);
                selectedUnits.remove(pos);
            }
        });
        selectedFlatsLayout.addView(flatView);
    }
}
