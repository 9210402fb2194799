/*
 * Runs the screen where a gate user checks in a visitor: it fills a form, optionally takes a
 * camera photo, and picks the flats or units being visited. Entering a 10-digit mobile number plus
 * a name, or a 6-digit code, and tapping the mobile field's icon looks up a known visitor and
 * prefills the form. Tapping add validates the form and posts a check-in through ApiClient. The
 * returned Visitor is then stored in the local database, and the activity finishes with RESULT_OK.
 * The fields unitFor, vehicleType, selectedUnits, imageStream, photoId and code carry state
 * between the dropdowns, the lookup, the photo flow and submission.
 */
package in.melverio.egate.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Unit;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.dialogs.SelectFlatDialog;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AddVisitorActivity extends AppCompatActivity implements
        SelectFlatDialog.FlatSelectListener {
    /**
     * Display labels for the "visiting" dropdown, kept parallel by index with
     * UNITS_FOR_TYPE_VALUES. setupBlockUnit maps a picked position to a value, and fillVisitorData
     * maps a value back to a label with indexOf, so reordering one array without the other sends
     * the wrong value.
     */
    public static final String[] UNITS_FOR_TYPES = {
            "Some Units", "All Units", "Society"
    };

    public static final String[] UNITS_FOR_TYPE_VALUES = {
            "units", "common", "society"
    };

    private static final String TAG = "AddVisitorActivity";

    /**
     * Smallest width and height in pixels that changePhoto accepts for a camera image.
     */
    public static final int MIN_IMAGE_DIM = 250;
    private AutoCompleteTextView genderText;
    private AutoCompleteTextView categoryText;
    private AutoCompleteTextView vehicleTypeText;
    private AutoCompleteTextView unitForText;
    private EditText nameText;
    private EditText mobileText;
    private EditText vehicleNoText;
    private EditText comingFromText;

    private AppDatabase database;
    private ApiClient apiClient;
    private LinearLayout selectedFlatsLayout;
    private ImageView imageView;
    private View addBtn;
    private TextView errorText;

    private View.OnClickListener onClickListenerDropDown;
    /**
     * All units read from the local database; these are handed to SelectFlatDialog for picking.
     */
    private List<Unit> units = new ArrayList<>();
    private List<String> blockNames = new ArrayList<>();
    private List<String> unitNames = new ArrayList<>();
    /**
     * Block name to its sorted unit names; as a TreeMap it keeps blocks in key order.
     */
    private Map<String, List<String>> blockUnits = new TreeMap<>();

    /**
     * Maps each form view id to the request parameter name that checkParams puts its text under.
     */
    private Map<Integer, String> paramIdNames = new TreeMap<>();

    /**
     * vehicleType and unitFor hold the value codes chosen in the dropdowns, not the shown labels;
     * they stay empty until a dropdown pick or a lookup sets them.
     */
    private String vehicleType = "";
    private String unitFor = "";
    /**
     * Kept in the same order as the child views of selectedFlatsLayout; onFlatRemove relies on
     * this to remove both at the same index.
     */
    private List<Unit> selectedUnits = new ArrayList<>();
    /**
     * File the camera app writes the full photo to; handleCameraResult reads it back, and a
     * successful check-in deletes it.
     */
    private String imagePath = null;
    /**
     * JPEG bytes of the newly taken photo to upload; when set, it takes precedence over photoId.
     */
    private ByteArrayOutputStream imageStream = null;
    /**
     * Id of an earlier photo accepted during a lookup, sent as photo_id when no new photo exists;
     * -1 means none.
     */
    private long photoId = -1;
    /**
     * Code from a lookup by 6-digit code. When it is not blank, it is sent with the check-in and
     * the remove buttons of selected flats are hidden.
     */
    private String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visitor);
        setTitle(R.string.new_visitor_title);

        // Without an API client the method returns before any view is wired, so the form shows but
        // does nothing.
        apiClient = ApiClient.instance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null");
            return;
        }

        // Shared listener that opens an autocomplete field's dropdown on a plain tap; this matters
        // for fields whose key listener is removed and so cannot be typed into.
        onClickListenerDropDown = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AutoCompleteTextView text = (AutoCompleteTextView) view;
                text.showDropDown();
            }
        };

        database = AppDatabase.getDatabase(getApplicationContext());

        // setupData must run first because it finds the views that the later setup methods and
        // setupBlockUnit use. onClickListenerDropDown is already assigned above because
        // setupAutocompleteTextView attaches it.
        setupData();
        setupGender();
        setupCategory();
        setupVehicle();

        addBtn = findViewById(R.id.add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled to stop double submission. It is enabled again when
                // validation fails or by ResponseHandler on a failure or client error; on success
                // the activity finishes.
                view.setEnabled(false);
                onAddClick();
            }
        });

        imageView = (ImageView) findViewById(R.id.photo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhotoClick();
            }
        });

        // Runs last; the "visiting" dropdown is only wired once the units have loaded in the
        // background.
        loadBlockUnits();
    }

    private void setupData() {
        paramIdNames.put(R.id.name, "name");
        paramIdNames.put(R.id.mobile, "mobile");
        paramIdNames.put(R.id.gender, "gender");
        paramIdNames.put(R.id.category, "category");
        paramIdNames.put(R.id.vehicle_type, "vehicle_type");
        paramIdNames.put(R.id.vehicle_no, "vehicle_no");
        paramIdNames.put(R.id.unit_for, "unit_for");
        paramIdNames.put(R.id.notes, "notes");
        paramIdNames.put(R.id.coming_from, "coming_from");

        mobileText = (EditText) findViewById(R.id.mobile);
        nameText = (EditText) findViewById(R.id.name);
        genderText = (AutoCompleteTextView) findViewById(R.id.gender);
        categoryText = (AutoCompleteTextView) findViewById(R.id.category);
        vehicleTypeText = (AutoCompleteTextView) findViewById(R.id.vehicle_type);
        vehicleNoText = (EditText) findViewById(R.id.vehicle_no);
        unitForText = (AutoCompleteTextView) findViewById(R.id.unit_for);
        comingFromText = (EditText) findViewById(R.id.coming_from);
        errorText = (TextView) findViewById(R.id.error);

        // Touching the right drawable of the mobile field starts a search
        final View.OnTouchListener mobileTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean done = false;
                // Index 2 of the compound drawables is the right-hand drawable. A touch counts as
                // on the icon when its X lies within the icon's width of the right edge. Every
                // event in that zone is consumed so it does not reach the text field, and the
                // search fires only on ACTION_UP.
                if (event.getX() >= (mobileText.getRight() - mobileText.getCompoundDrawables()[2].getBounds().width())) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        AddVisitorActivity.this.onSearch();
                    }
                    done = true;
                }
                return done;
            }
        };
        mobileText.setOnTouchListener(mobileTouchListener);
    }

    /**
     * Loads units of block, stores them in various maps
     */
    private void loadBlockUnits() {
        selectedFlatsLayout = (LinearLayout) findViewById(R.id.selected_flats);

        // The unit query runs in doInBackground off the main thread; onPostExecute runs on the
        // main thread, so units and blockUnits are only changed there.
        new AsyncTask<Void, Void, List<Unit>>() {
            @Override
            protected List<Unit> doInBackground(Void... params) {
                return database.unitDao().getUnits();
            }

            @Override
            protected void onPostExecute(List<Unit> unitList) {
                units.addAll(unitList);
                for (Unit unit : unitList) {
                    // Units with a blank or null block are grouped under the empty string. For
                    // example, A-101 and A-102 in block "A" plus G1 with no block give {"": [G1],
                    // "A": [A-101, A-102]}.
                    String block = StringUtils.isBlank(unit.block) ? "" : unit.block;
                    if (!blockUnits.containsKey(block)) {
                        blockUnits.put(block, new ArrayList<String>());
                    }
                    List<String> units = blockUnits.get(block);
                    units.add(unit.name);
                }
                // Unit names inside each block are sorted as plain strings, so "10" comes before
                // "9".
                for (String block : blockUnits.keySet()) {
                    List<String> units = blockUnits.get(block);
                    Collections.sort(units);
                }
                setupBlockUnit();
            }
        }.execute();
    }

    /**
     * Binds the given items as dropdown suggestions to the view with this id. When keyListener is
     * true, typing is disabled and the value can only come from the list.
     */
    private AutoCompleteTextView setupAutocompleteTextView(String[] items, int id, boolean keyListener) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, items);

        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(id);
        textView.setAdapter(adapter);
        if (keyListener) {
            textView.setKeyListener(null);
        }
        textView.setOnClickListener(onClickListenerDropDown);
        return textView;
    }

    private void setupVehicle() {
        final View vehicleNoLayout = findViewById(R.id.vehicle_no_layout);
        AutoCompleteTextView textView = setupAutocompleteTextView(Constants.VEHICLE_TYPES, R.id.vehicle_type, true);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first vehicle type hides the vehicle number field and any other entry shows
                // it. The stored value comes from Constants.VEHICLE_TYPE_VALUES at the same
                // position.
                int visibility = position == 0 ? View.GONE : View.VISIBLE;
                vehicleNoLayout.setVisibility(visibility);
                vehicleType = Constants.VEHICLE_TYPE_VALUES[position];
            }
        });
    }

    private void setupCategory() {
        String[] items = new String[]{
                "Relative", "Friend", "Courier", "Food Delivery", "Cab Driver", "Tanker"
        };
        // Category keeps its key listener, so free text is allowed besides the suggestions.
        setupAutocompleteTextView(items, R.id.category, false);
    }

    private void setupGender() {
        String[] items = new String[]{"Male", "Female"};
        setupAutocompleteTextView(items, R.id.gender, true);
    }

    private void setupBlockUnit() {
        final View selectFlat = findViewById(R.id.select_flat);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, UNITS_FOR_TYPES);

        unitForText.setAdapter(adapter);
        unitForText.setKeyListener(null);
        unitForText.setOnClickListener(onClickListenerDropDown);

        unitForText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only "Some Units" at position 0 shows the flat picker. Picking another option
                // clears both the chosen units and their views so that stale units are not kept.
                int visibility = position == 0 ? View.VISIBLE : View.GONE;
                selectFlat.setVisibility(visibility);
                if (position != 0) {
                    selectedFlatsLayout.removeAllViews();
                    selectedUnits.clear();
                }
                unitFor = UNITS_FOR_TYPE_VALUES[position];
            }
        });

        // The activity itself receives the unit picked in SelectFlatDialog through onFlatSelect.
        final SelectFlatDialog.FlatSelectListener selectListener = this;

        selectFlat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cap is checked before the dialog opens, so at most 10 units can be chosen
                // this way. Units restored by a code lookup go through onFlatSelect directly and
                // skip this check.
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
     * Returns null if params are invalid
     */
    private Map<String, String> checkParams() {
        // Collects the raw text of every mapped field, including the shown labels of the
        // dropdowns; onAddClick later swaps those labels for value codes.
        Map<String, String> params = new TreeMap<>();
        for (int id : paramIdNames.keySet()) {
            TextView view = (TextView) findViewById(id);
            String value = view.getText().toString();
            params.put(paramIdNames.get(id), value);
        }

        String[] reqParams = {
                "name", "mobile", "gender", "category", "vehicle_type", "unit_for"
        };

        String[] reqParamNames = {
                "Name", "Mobile", "Gender", "Category", "Vehicle", "Visiting"
        };

        for (int i = 0; i < reqParams.length; i++) {
            // Stops at the first blank required field in reqParams order. If both name and mobile
            // are blank, only "Name is required" is shown.
            if (StringUtils.isBlank(params.get(reqParams[i]))) {
                Toast.makeText(getApplicationContext(), reqParamNames[i] + " is required", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Compares the shown vehicle text with "None"; any other text makes the vehicle number
        // required.
        if (!"None".equals(params.get("vehicle_type")) && StringUtils.isBlank(params.get("vehicle_no"))) {
            Toast.makeText(getApplicationContext(), "Vehicle number is required", Toast.LENGTH_SHORT).show();
            return null;
        }

        // "Some Units" was chosen but no unit has been added.
        if ("units".equals(unitFor) && selectedUnits.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Flat/Unit is required", Toast.LENGTH_SHORT).show();
            return null;
        }

        if (StringUtils.isNotBlank(code)) {
            params.put("code", code);
        }

        return params;
    }

    /**
     * On success this chains checkParams, the request built here, apiClient.checkIn, and then
     * saveVisitor from the response handler.
     */
    private void onAddClick() {
        Map<String, String> checkedParams = checkParams();
        if (checkedParams == null) {
            addBtn.setEnabled(true);
            return;
        }

        // Replaces the labels from checkParams with value codes; for example, a shown "All Units"
        // is sent as "common".
        checkedParams.put("unit_for", unitFor);
        checkedParams.put("vehicle_type", vehicleType);

        String gender = checkedParams.get("gender");
        // Only the first letter of gender is sent, so "Male" becomes "M". checkParams has already
        // rejected blank text, so the text has at least one character.
        gender = gender.substring(0, 1);
        checkedParams.put("gender", gender);

        DateTime time = new DateTime();
        // Check-in time is the device's current time formatted by Utils.DT_OUTPUT_FORMATTER.
        checkedParams.put("time", Utils.DT_OUTPUT_FORMATTER.print(time));

        RequestParams params = new RequestParams(checkedParams);
        if ("units".equals(unitFor)) {
            // Unit ids go into a set; onFlatSelect already rejects duplicates by id.
            Set<Long> units = new HashSet<>();
            for (Unit unit : selectedUnits) {
                units.add(unit.id);
            }
            params.put("units", units);
        }

        if (imageStream != null) {
            // The upload file name comes from the first whitespace-separated word of the name, so
            // "Guest One" gives "Guest.jpg". If the name has no such word, the file is named
            // "visitor.jpg".
            String[] tokens = StringUtils.split(checkedParams.get("name"));
            String fileName = (ArrayUtils.isNotEmpty(tokens) ? tokens[0] : "visitor") + ".jpg";
            params.put("photo", new ByteArrayInputStream(imageStream.toByteArray()), fileName);
        } else if (photoId > 0) {
            params.put("photo_id", photoId);
        }

        ProgressDialog waitDialog = UiUtils.createWaitDialog(this, false);

        ResponseHandler responseHandler = new ResponseHandler(this, waitDialog, "Couldn't checkin visitor") {
            @Override
            public void processSuccess(final JSONObject response) throws JSONException {
                // On success the camera's full-size file is deleted and the photo state is
                // cleared. The visitor is then saved locally, and saving finishes the activity.
                Visitor visitor = Visitor.parse(response);
                if (imagePath != null) {
                    File imageFile = new File(imagePath);
                    imageFile.delete();
                    imagePath = null;
                    imageStream = null;
                }
                saveVisitor(visitor, "Added visitor");
            }
        };

        waitDialog.show();
        apiClient.checkIn(params, responseHandler);
    }

    /**
     * Input of 10 characters is treated as a mobile number and 6 as a code; only the length is
     * checked. A mobile lookup also needs a name of at least 2 characters, and a code lookup sends
     * the code alone.
     */
    private void onSearch() {
        hideError();

        String mobile = mobileText.getText().toString();
        if (StringUtils.isBlank(mobile) || (mobile.length() != 10 && mobile.length() != 6)) {
            showError("Please enter 10 digit mobile number/6 digit OTP");
            return;
        }

        final boolean isMobile = mobile.length() == 10;

        String name = nameText.getText().toString();
        if (isMobile && (StringUtils.isBlank(name) || name.length() < 2)) {
            showError("Please enter at-least 2 letters for name");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (isMobile) {
            params.put("mobile", mobile);
            params.put("name", name);
            Log.d(TAG, "Lookup by mobile");
        } else {
            params.put("code", mobile);
            Log.d(TAG, "Lookup by code");
        }

        ProgressDialog waitDialog = UiUtils.createWaitDialog(this, false);

        ResponseHandler responseHandler = new ResponseHandler(this, waitDialog, "Couldn't search visitor") {
            @Override
            public void processSuccess(JSONObject response) throws JSONException {
                // A response without an "id" field is treated as no match.
                if (response.has("id")) {
                    Visitor visitor = Visitor.parse(response);
                    fillVisitorData(visitor, isMobile);
                } else {
                    Toast.makeText(getApplicationContext(), "Visitor not found", Toast.LENGTH_SHORT).show();
                }
            }
        };

        waitDialog.show();
        apiClient.lookupVisitor(params, responseHandler);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Prefills the form from a looked-up visitor. A lookup by code also restores the mobile
     * number, the "visiting" choice and the units, and locks the identity fields.
     */
    private void fillVisitorData(Visitor visitor, boolean isMobile) {
        nameText.setText(visitor.name);
        genderText.setText(visitor.getGenderDisplay(), false);
        categoryText.setText(visitor.category, false);
        vehicleType = visitor.vehicleType;
        vehicleTypeText.setText(Utils.getVehicleTypeDisplay(vehicleType), false);

        // A blank vehicle type clears and hides the number field.
        if (StringUtils.isBlank(vehicleType)) {
            vehicleNoText.setText("");
            findViewById(R.id.vehicle_no_layout).setVisibility(View.GONE);
        } else {
            vehicleNoText.setText(visitor.vehicleNo);
            findViewById(R.id.vehicle_no_layout).setVisibility(View.VISIBLE);
        }

        // Common and society choices are applied for either kind of lookup. The "units" choice is
        // only restored below for a code lookup, where the visitor carries its unit list.
        if ("common".equals(visitor.unitFor) || "society".equals(visitor.unitFor)) {
            unitFor = visitor.unitFor;
            unitForText.setText(
                    UNITS_FOR_TYPES[ArrayUtils.indexOf(UNITS_FOR_TYPE_VALUES, visitor.unitFor)], false);
        }

        comingFromText.setText(visitor.comingFrom);

        // A new photo already taken is kept. Otherwise the stored photo is used only if it is
        // newer than 91 days, so one taken 90 days ago is loaded while one taken 92 days ago shows
        // the error.
        if (imageStream == null) {
            DateTime time = new DateTime().minusDays(91);
            // Load last photo only if it's not too old
            if (StringUtils.isNotBlank(visitor.photoUrl)
                    && visitor.photoId > 0
                    && visitor.photoTime != null && visitor.photoTime.isAfter(time)) {
                this.photoId = visitor.photoId;

                Picasso.with(this)
                        .load(visitor.photoUrl)
                        .transform(new RoundedCornersTransformation(5, 5))
                        .into(imageView);
            } else {
                showError("Photo old or not available, please take new photo");
            }
        }

        Toast.makeText(getApplicationContext(), "Found visitor", Toast.LENGTH_SHORT).show();

        View[] disableViews = new View[]{
                mobileText, nameText, genderText, categoryText, unitForText
        };

        // A mobile lookup clears any code left over from an earlier code lookup.
        if (isMobile) {
            code = "";
        } else {
            code = visitor.getCode();

            // A "+91" prefix is removed so that the field shows the 10-digit number that onSearch
            // expects.
            String mobile = visitor.mobile.startsWith("+91") ?
                    visitor.mobile.substring("+91".length()) : visitor.mobile;
            mobileText.setText(mobile);
            unitFor = visitor.unitFor;
            unitForText.setText(UNITS_FOR_TYPES[
                    ArrayUtils.indexOf(UNITS_FOR_TYPE_VALUES, visitor.unitFor)], false);

            // code is assigned above before these calls, so each restored unit is added with its
            // remove button hidden.
            if ("units".equals(visitor.unitFor)) {
                for (int i = 0; i < visitor.unitIds.size(); i++) {
                    onFlatSelect(new Unit(visitor.unitIds.get(i), visitor.unitNames.get(i)));
                }
            }

            // Mobile, name, gender, category and "visiting" are locked only after a code lookup.
            for (View view : disableViews) {
                view.setEnabled(false);
            }
        }
    }

    /**
     * The insert runs off the main thread. Afterwards the activity reports RESULT_OK to its
     * caller, shows the message and finishes.
     */
    private void saveVisitor(final Visitor visitor, final String message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                database.visitorDao().insert(visitor);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                Activity activity = AddVisitorActivity.this;
                activity.setResult(Activity.RESULT_OK);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }.execute();
    }

    @Override
    public void onFlatSelect(Unit unit) {
        // A unit already in the list, matched by id, is rejected with a toast.
        for (Unit selectedUnit : selectedUnits) {
            if (selectedUnit.id == unit.id) {
                Toast.makeText(getApplicationContext(),
                        "Flat/Unit is already selected", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        selectedUnits.add(unit);
        View flatView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.item_selected_flat, selectedFlatsLayout, false);
        TextView flatNameText = (TextView) flatView.findViewById(R.id.flat_no);
        flatNameText.setText(unit.displayName());

        TextView remove = (TextView) flatView.findViewById(R.id.remove);
        // The unit id is stored as the tag and read back on click to find which unit to remove.
        remove.setTag(unit.id);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long id = (long) view.getTag();
                onFlatRemove(id);
            }
        });

        // Do not allow to modify flats/units when loaded through OTP
        if (StringUtils.isNotBlank(code)) {
            remove.setVisibility(View.GONE);
        }

        selectedFlatsLayout.addView(flatView);
    }

    /**
     * Searches by id; if the id is not found, pos ends equal to the list size and nothing is
     * removed. The view at the same index is removed because views were added in the same order as
     * the units.
     */
    private void onFlatRemove(long id) {
        int pos = 0;
        while (pos < selectedUnits.size() && selectedUnits.get(pos).id != id) {
            pos += 1;
        }

        if (pos > -1 && pos < selectedUnits.size()) {
            selectedFlatsLayout.removeViewAt(pos);
            selectedUnits.remove(pos);
        }
    }

    /**
     * Takes the photo at once only if permission is already held; otherwise
     * onRequestPermissionsResult calls takePhoto once permission is granted.
     */
    private void onPhotoClick() {
        if (checkCameraPermission()) {
            takePhoto();
        }
    }

    private void takePhoto() {
        File image;
        try {
            // A failure to create the file, by exception or a null result, aborts without opening
            // the camera.
            image = Utils.createImageFile(getApplicationContext(), "orig");
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            return;
        }
        if (image == null) {
            Toast.makeText(getApplicationContext(), "Error taking photo", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is kept in a field because the camera result does not carry the image;
        // handleCameraResult decodes it from this path.
        imagePath = image.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A content Uri from the FileProvider with this authority lets the camera app write the
        // full image into the file.
        Uri fileUri = FileProvider.getUriForFile(this,
                "in.melverio.egate.fileprovider", image);
        Log.d(TAG, String.format("Image path is %s (%s)", imagePath, fileUri.getPath()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, Constants.REQUEST_CAMERA);
    }

    private boolean checkCameraPermission() {
        final String[] permissions = {Manifest.permission.CAMERA};
        final Context context = getApplicationContext();
        if (Utils.hasPermission(context, permissions[0])) {
            return true;
        }

        // When no rationale is needed, permission is requested directly; otherwise a dialog
        // explains the need first and requests it on "yes". Both paths return false so that the
        // caller waits for the result.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, permissions[0])) {
            ActivityCompat.requestPermissions(
                    this, permissions, Constants.PERMISSION_CAMERA);
            return false;
        }


        final Activity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle("Camera Permission");
        builder.setMessage("Please give camera permission to take photo");
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                activity, permissions, Constants.PERMISSION_CAMERA);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_CAMERA: {
                // An empty result array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "Camera permission granted");
                    takePhoto();
                } else {
                    Log.v(TAG, "Camera permission not granted");
                    Toast.makeText(getApplicationContext(),
                            "Camera permission not given", Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed camera result is ignored, and imagePath keeps the path from
        // takePhoto.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Constants.REQUEST_CAMERA:
                handleCameraResult(intent);
                break;
        }
    }

    private void handleCameraResult(Intent intent) {
        Log.v(TAG, "Camera result");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file is decoded at full resolution with default options; a null bitmap means it
        // could not be read.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "Error taking photo", Toast.LENGTH_SHORT).show();
            return;
        }

        changePhoto(bitmap);
    }

    private void changePhoto(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.v(TAG, String.format("Image resolution is %sx%s",
                width, height));
        // Either side below the minimum rejects the image; for example, 800x200 fails because 200
        // is less than 250, and any earlier photo stays in place.
        if (width < MIN_IMAGE_DIM || height < MIN_IMAGE_DIM) {
            Toast.makeText(this, String.format(
                    "Choose an image of minimum size %sx%s", MIN_IMAGE_DIM, MIN_IMAGE_DIM),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Limit the size before upload
        bitmap = Utils.resizeBitmap(bitmap, 800, 800);
        // This stream holds the resized image as JPEG at quality 85, and it is what onAddClick
        // uploads.
        imageStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, imageStream);

        // Create a preview
        bitmap = Utils.resizeBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
        // The preview is written to a temporary file so Picasso can load it with rounded corners.
        // If writing fails, the bitmap is shown directly without rounding.
        try {
            File tempFile = Utils.createImageFile(this, "thumb");
            FileOutputStream fileStream = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileStream);
            fileStream.close();

            Picasso.with(this)
                    .load(tempFile)
                    .transform(new RoundedCornersTransformation(5, 5))
                    .into(imageView);
        } catch (IOException ex) {
            Log.w(TAG, "Error loading through Picasso, showing directly");
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        }

        Log.v(TAG, "Image size is " + imageStream.size());
    }

    /**
     * Base for the check-in and search response handlers, where each subclass supplies
     * processSuccess. As an inner class it reaches addBtn to enable it again on a failure or
     * client error.
     */
    public abstract class ResponseHandler extends ApiResponseHandler {
        public ResponseHandler(Activity activity, ProgressDialog waitDialog,
                               String message) {
            super(activity, waitDialog, message);
        }

        @Override
        public void processFailure(int statusCode, String responseStr, Throwable exception) {
            addBtn.setEnabled(true);
            super.processFailure(statusCode, responseStr, exception);
        }

        @Override
        public boolean processClientError(int statusCode, List<String> errors) {
            // All client error messages are shown in one toast, one per line.
            Toast.makeText(context, StringUtils.join(errors, '\n'), Toast.LENGTH_SHORT).show();
            addBtn.setEnabled(true);
            return true;
        }
    }
}
