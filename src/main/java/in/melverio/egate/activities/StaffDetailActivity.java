/*
 * Shows one staff member passed in the launching intent and lets the user check them in or out,
 * call them, or open the edit screen. onCreate wires the buttons and calls setupData, which fills
 * the views and, when isIn is set, loads the staff's visit records from the local database on a
 * background task to pick lastVisitor and choose which of the check-in or check-out buttons to
 * show. Check-in and check-out go to the server through ApiClient, and a successful response is
 * stored locally by saveVisitor, which returns RESULT_OK and closes the screen. When an edit
 * returns RESULT_OK, refreshStaff reloads the staff row and runs setupData again.
 */
package in.melverio.egate.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.listeners.ConfirmListener;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffDetailActivity extends AppCompatActivity {
	private static final String TAG = "StaffDetailActivity";

	private ApiClient apiClient;
	private AppDatabase database;
	private Button checkinButton;
	private Button checkoutButton;
	private Button editButton;
	private Staff staff;
	/**
	 * First visit record returned for this staff by the local database, or null; checkout sends
	 * its id, and setupVisitInfo shows the checkout button only when it is non-null.
	 */
	private Visitor lastVisitor;
	private View vehicleNoLayout;
	/**
	 * Server code for the chosen vehicle, "" meaning none; set by the dropdown in setupVehicle and
	 * read by checkin to decide whether a vehicle number is required.
	 */
	private String vehicleType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.apiClient = ApiClient.instance(this);
		// Without an API client the activity stops here, before any layout is set.
		if (this.apiClient == null) {
			return;
		}
		Account account = Account.instance();
		this.staff = (Staff) getIntent().getSerializableExtra("staff");
		// Without a staff extra or a current community the screen cannot be built, so
		// ApiClient.reinit is called and setup stops.
		if (this.staff == null || account.getCurCommunity() == null) {
			ApiClient.reinit(this);
			return;
		}
		this.database = AppDatabase.getDatabase(getApplicationContext());

		setContentView(R.layout.activity_staff_detail);
		setTitle(R.string.Staff_Information);
		this.checkinButton = (Button) findViewById(R.id.checkin);
		this.checkoutButton = (Button) findViewById(R.id.checkout);
		this.editButton = (Button) findViewById(R.id.edit);
		// One listener serves all three buttons; onButtonClick tells them apart by view id.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				StaffDetailActivity.this.onButtonClick(view);
			}
		};
		this.checkinButton.setOnClickListener(listener);
		this.checkoutButton.setOnClickListener(listener);
		this.editButton.setOnClickListener(listener);
		this.vehicleNoLayout = findViewById(R.id.vehicle_no_layout);

		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkCallStaff();
			}
		});

		// The edit button is made visible only for accounts that can manage staff in the current
		// community; otherwise it keeps the visibility the layout gives it.
		if (account.canManageStaff(account.getCurCommunity())) {
			findViewById(R.id.edit).setVisibility(View.VISIBLE);
		}
		setupData();
	}

	/**
	 * Fills every view from the staff field, so it can run again after refreshStaff swaps in a
	 * reloaded record.
	 */
	private void setupData() {
		if (this.staff == null) {
			return;
		}
		ImageView photo = (ImageView) findViewById(R.id.photo);
		// A blank photo URL falls back to a bundled icon, the female one only when gender is
		// exactly "F".
		if (StringUtils.isNotBlank(this.staff.photoUrl)) {
			Picasso.with(this).load(this.staff.photoUrl)
					.transform(new RoundedCornersTransformation(5, 5)).into(photo);
		} else {
			int drawableId = R.drawable.male_100_icons8;
			if ("F".equals(this.staff.gender)) {
				drawableId = R.drawable.female_100_icons8;
			}
			Picasso.with(this).load(drawableId)
					.transform(new RoundedCornersTransformation(5, 5)).into(photo);
		}
		((TextView) findViewById(R.id.name)).setText(this.staff.name);
		((TextView) findViewById(R.id.status)).setText(this.staff.presenceDisplay());
		((TextView) findViewById(R.id.category)).setText(this.staff.categories.get(0));
		((TextView) findViewById(R.id.vendor_name)).setText(this.staff.vendor);
		TextView staffStatus = (TextView) findViewById(R.id.staff_status);
		staffStatus.setText(this.staff.statusDisplay());
		// Only the status "inactive" gets the inactive colour; every other value, null included,
		// gets the active colour.
		if ("inactive".equals(this.staff.status)) {
			staffStatus.setTextColor(getResources().getColor(R.color.inactiveColor));
		} else {
			staffStatus.setTextColor(getResources().getColor(R.color.activeColor));
		}

		TextView visiting = (TextView) findViewById(R.id.visiting);
		// Any unitFor other than "units" is formatted by Utils.unitsDisplay; for "units" the unit
		// names are listed one per line.
		if (!"units".equals(this.staff.unitFor)) {
			visiting.setText(Utils.unitsDisplay(this.staff.unitFor, this.staff.unitNames));
		} else {
			visiting.setText(StringUtils.join(this.staff.unitNames, '\n'));
		}

		setupVehicle();
		// A null isIn skips the visit lookup: the time rows are hidden and the vehicle picker is
		// shown for a check-in.
		if (this.staff.isIn == null) {
			findViewById(R.id.in_time_layout).setVisibility(View.GONE);
			findViewById(R.id.out_time_layout).setVisibility(View.GONE);
			findViewById(R.id.vehicle_layout).setVisibility(View.VISIBLE);
		} else {
			// The query runs off the main thread; onPostExecute runs back on the main thread,
			// takes the first row getStaffVisitors returns, and only then lets setupVisitInfo
			// touch the views.
			new AsyncTask<Void, Void, List<Visitor>>() {
				protected List<Visitor> doInBackground(Void... params) {
					return StaffDetailActivity.this.database.visitorDao()
							.getStaffVisitors(StaffDetailActivity.this.staff.id);
				}

				protected void onPostExecute(List<Visitor> visitors) {
					if (visitors.size() > 0) {
						StaffDetailActivity.this.lastVisitor = visitors.get(0);
					} else {
						StaffDetailActivity.this.lastVisitor = null;
					}
					StaffDetailActivity.this.setupVisitInfo();
				}
			}.execute();
		}
	}

	private void setupVehicle() {
		// The arrays are parallel and indexed by dropdown position: picking "Two Wheeler"
		// (position 1) sets vehicleType to "2w" and shows the number row, while "None" (position
		// 0) sets "" and hides it.
		final String[] vehicleFor = {"None", "Two Wheeler", "Four Wheeler"};
		final String[] vehicleValues = {"", "2w", "4w"};
		ArrayAdapter<String> vehicleForAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, vehicleFor);
		AutoCompleteTextView vehicleForField = (AutoCompleteTextView) findViewById(R.id.vehicle_type);
		vehicleForField.setAdapter(vehicleForAdapter);
		// With no key listener the field cannot be typed into, so only dropdown values get in; the
		// touch handler opens the list and returns false so normal touch handling still runs.
		vehicleForField.setKeyListener(null);
		vehicleForField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				((AutoCompleteTextView) v).showDropDown();
				return false;
			}
		});
		vehicleForField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StaffDetailActivity.this.vehicleNoLayout
						.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				StaffDetailActivity.this.vehicleType = vehicleValues[position];
			}
		});
	}

	/**
	 * Sets the buttons from lastVisitor's status: "out" means the staff has left, so the out
	 * details, check-in button and vehicle picker show; any other status shows check-out and hides
	 * the picker.
	 */
	private void setupVisitInfo() {
		if (this.lastVisitor == null) {
			findViewById(R.id.in_time_layout).setVisibility(View.GONE);
			findViewById(R.id.out_time_layout).setVisibility(View.GONE);
			findViewById(R.id.vehicle_layout).setVisibility(View.VISIBLE);
			return;
		}
		((TextView) findViewById(R.id.in_time)).setText(Utils.dateTimeStr(this.lastVisitor.inTime));
		((TextView) findViewById(R.id.in_gate)).setText(this.lastVisitor.inGate);
		View outTimeView = findViewById(R.id.out_time_layout);
		if ("out".equals(this.lastVisitor.status)) {
			((TextView) findViewById(R.id.out_time))
					.setText(Utils.dateTimeStr(this.lastVisitor.outTime));
			outTimeView.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.out_gate)).setText(this.lastVisitor.outGate);
			this.checkoutButton.setVisibility(View.GONE);
			this.checkinButton.setVisibility(View.VISIBLE);
			findViewById(R.id.vehicle_layout).setVisibility(View.VISIBLE);
		} else {
			outTimeView.setVisibility(View.GONE);
			this.checkinButton.setVisibility(View.GONE);
			this.checkoutButton.setVisibility(View.VISIBLE);
			findViewById(R.id.vehicle_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Any id other than checkout or edit is taken as the check-in button.
	 */
	private void onButtonClick(View view) {
		if (view.getId() == R.id.checkout) {
			checkout();
		} else if (view.getId() == R.id.edit) {
			Intent intent = new Intent(getApplicationContext(), AddEditStaffActivity.class);
			intent.putExtra("action", "edit");
			intent.putExtra("staff", this.staff);
			// The result comes back to onActivityResult under REQUEST_EDIT_STAFF.
			startActivityForResult(intent, Constants.REQUEST_EDIT_STAFF);
		} else {
			checkin();
		}
	}

	private void checkin() {
		String vehicleNo = ((TextView) findViewById(R.id.vehicle_no)).getText().toString();
		// A vehicle number is required only when a type other than "None" is chosen.
		if (StringUtils.isNotBlank(this.vehicleType) && StringUtils.isBlank(vehicleNo)) {
			Toast.makeText(getApplicationContext(), "Vehicle number is required", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled so a second tap cannot send another request; failure and client-error handlers
		// enable it again, while success closes the activity.
		this.checkinButton.setEnabled(false);
		Map<String, String> checkin = new TreeMap<>();
		checkin.put("professional", Long.toString(this.staff.id));
		checkin.put("vehicle_type", this.vehicleType);
		checkin.put("vehicle_no", vehicleNo);
		DateTime now = new DateTime();
		// The check-in time is the device's current time, formatted by DT_OUTPUT_FORMATTER.
		checkin.put("time", Utils.DT_OUTPUT_FORMATTER.print(now));
		ProgressDialog pendingDialog = UiUtils.createWaitDialog(getApplicationContext(), false);
		this.apiClient.checkIn(checkin,
				new ApiResponseHandler(this, pendingDialog, "Couldn't checkin staff") {
					public void processSuccess(JSONObject response) throws JSONException {
						Visitor newVisitor = Visitor.parse(response);
						StaffDetailActivity.this.saveVisitor(newVisitor, "Checked in staff");
					}

					public void processFailure(int statusCode, String code, Throwable throwable) {
						StaffDetailActivity.this.checkinButton.setEnabled(true);
						super.processFailure(statusCode, code, throwable);
					}

					// Shows the server's error messages one per line and enables the button again
					// for a retry.
					public boolean processClientError(int statusCode, List<String> errors) {
						Toast.makeText(this.context, StringUtils.join(errors, '\n'), Toast.LENGTH_SHORT).show();
						StaffDetailActivity.this.checkinButton.setEnabled(true);
						return true;
					}
				});
	}

	/**
	 * Builds the response handler, disables the button, then asks the server to check out the
	 * visit held in lastVisitor.
	 */
	private void checkout() {
		ProgressDialog pendingDialog = UiUtils.createWaitDialog(getApplicationContext(), false);
		ApiResponseHandler responseHandler = new ApiResponseHandler(this, pendingDialog,
				"Couldn't checkout") {
			public void processSuccess(JSONObject response) throws JSONException {
				Visitor checkedOutVisitor = Visitor.parse(response);
				StaffDetailActivity.this.saveVisitor(checkedOutVisitor, "Checked out");
			}

			public void processFailure(int statusCode, String code, Throwable throwable) {
				StaffDetailActivity.this.checkoutButton.setEnabled(true);
				super.processFailure(statusCode, code, throwable);
			}

			public boolean processClientError(int statusCode, List<String> errors) {
				Toast.makeText(this.context, StringUtils.join(errors, '\n'), Toast.LENGTH_SHORT).show();
				StaffDetailActivity.this.checkoutButton.setEnabled(true);
				return true;
			}
		};
		this.checkoutButton.setEnabled(false);
		this.apiClient.checkOut(this.lastVisitor.id, responseHandler);
	}

	/**
	 * Inserts the server's record on a background thread and only after that sets RESULT_OK, shows
	 * the message and finishes, so the caller sees the local copy already stored.
	 */
	private void saveVisitor(final Visitor visitor, final String message) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				StaffDetailActivity.this.database.visitorDao().insert(visitor);
				return null;
			}

			protected void onPostExecute(Void v) {
				StaffDetailActivity.this.setResult(RESULT_OK);
				Toast.makeText(StaffDetailActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				StaffDetailActivity.this.finish();
			}
		}.execute();
	}

	/**
	 * The call runs only after the user confirms the dialog.
	 */
	private void checkCallStaff() {
		UiUtils.showConfirmDialog(this, "Call staff?", "Really call staff? This will be reported.",
				new ConfirmListener() {
					@Override
					public void onConfirm() {
						callStaff();
					}
				});
	}

	/**
	 * Without CALL_PHONE permission it asks for it, and onRequestPermissionsResult places the call
	 * if the permission is granted.
	 */
	private void callStaff() {
		if (Utils.hasPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)) {
			Utils.makeCall(this, this.staff.mobile);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, Constants.PERMISSION_CALL_PHONE);
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// The PERMISSION_CALL_PHONE case has no break, so it falls through and the superclass
		// method is called as well.
		switch (requestCode) {
			case Constants.PERMISSION_CALL_PHONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Utils.makeCall(this, this.staff.mobile);
				} else {
					Log.d(TAG, "Call permission not granted");
					Toast.makeText(getApplicationContext(), "Call permission not given", Toast.LENGTH_SHORT).show();
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reloads the staff by id, takes the first row returned and assigns it on the background
	 * thread; setupData then runs on the main thread to redraw.
	 */
	private void refreshStaff() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				StaffDetailActivity.this.staff = AppDatabase
						.getDatabase(StaffDetailActivity.this.getApplicationContext()).staffDao()
						.getStaffListById(StaffDetailActivity.this.staff.id).get(0);
				return null;
			}

			protected void onPostExecute(Void aVoid) {
				StaffDetailActivity.this.setupData();
			}
		}.execute();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for REQUEST_EDIT_STAFF leads to a refresh; every other result is ignored.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case Constants.REQUEST_EDIT_STAFF:
						Log.d(TAG, "Refreshing staff details");
						refreshStaff();
						return;
					default:
						return;
				}
			default:
		}
	}
}
