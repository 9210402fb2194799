/*
 * Shows one visitor record passed in the launching intent, with photo, units, approval marks, in
 * and out details and notes, and lets the user check the visitor out or call them. onCreate wires
 * the checkout and call buttons, shows the call button according to canCallVisitor, then setupData
 * fills the views. Checkout sends the visitor id through ApiClient; on success the returned record
 * is stored in the local database by saveVisitor, which sets RESULT_OK and finishes. A call needs
 * a confirmation and, if not yet granted, the CALL_PHONE permission, whose result places the call.
 */
package in.melverio.egate.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.listeners.ConfirmListener;
import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;
import in.melverio.egate.utils.ApiResponseHandler;
import in.melverio.egate.utils.Constants;
import in.melverio.egate.utils.Utils;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorDetailActivity extends AppCompatActivity {
	private static final String TAG = "VisitorDetailActivity";

	private ApiClient apiClient;
	private Account account;
	private AppDatabase database;
	private Button checkoutButton;
	private Visitor visitor;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.apiClient = ApiClient.instance(this);
		// Without an API client the activity logs and stops before setting a layout.
		if (this.apiClient == null) {
			Log.i(TAG, "Restarting app to initialize properly");
			return;
		}
		this.visitor = (Visitor) getIntent().getSerializableExtra("visitor");
		this.database = AppDatabase.getDatabase(getApplicationContext());

		setContentView(R.layout.activity_visitor_detail);
		setTitle(R.string.Visitor_Information);
		this.checkoutButton = (Button) findViewById(R.id.checkout);
		this.checkoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorDetailActivity.this.checkout();
			}
		});
		// The call button's visibility is decided once, when the screen is created.
		if (canCallVisitor()) {
			findViewById(R.id.call).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.call).setVisibility(View.GONE);
		}
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorDetailActivity.this.checkCallVisitor();
			}
		});
		setupData();
	}

	private void setupData() {
		if (this.visitor == null) {
			return;
		}
		ImageView photo = (ImageView) findViewById(R.id.photo);
		// A blank photo URL falls back to a bundled icon, the female one only when the gender is
		// exactly "F".
		if (StringUtils.isNotBlank(this.visitor.photoUrl)) {
			Picasso.with(this).load(this.visitor.photoUrl)
					.transform(new RoundedCornersTransformation(10, 5)).into(photo);
		} else {
			int drawableId = R.drawable.male_100_icons8;
			if ("F".equals(this.visitor.getGender())) {
				drawableId = R.drawable.female_100_icons8;
			}
			Picasso.with(this).load(drawableId)
					.transform(new RoundedCornersTransformation(5, 5)).into(photo);
		}
		((TextView) findViewById(R.id.name)).setText(this.visitor.name);
		((TextView) findViewById(R.id.status)).setText(this.visitor.getStatusDisplay());
		((TextView) findViewById(R.id.category)).setText(this.visitor.category);
		((TextView) findViewById(R.id.vehicle_type)).setText(this.visitor.getVehicleTypeDisplay());
		View vehicleNoLayout = findViewById(R.id.vehicle_no_layout);
		// The vehicle number row is shown only when a vehicle type is recorded.
		if (StringUtils.isNotBlank(this.visitor.vehicleType)) {
			((TextView) findViewById(R.id.vehicle_no)).setText(this.visitor.vehicleNo);
			vehicleNoLayout.setVisibility(View.VISIBLE);
		} else {
			vehicleNoLayout.setVisibility(View.GONE);
		}

		TextView visiting = (TextView) findViewById(R.id.visiting);
		// For "units" the unit names go one per line, and the approval column gets one line per
		// approvalList entry: a tick for "approved", a cross for "rejected", blank for any other
		// value. For example ["approved", "new", "rejected"] builds "✔\n\n✖\n", which becomes
		// "✔\n\n✖" once the last newline is dropped.
		if ("units".equals(this.visitor.unitFor)) {
			TextView approval = (TextView) findViewById(R.id.approval);
			visiting.setText(StringUtils.join(this.visitor.unitNames, '\n'));
			String approvalString = "";

			for (String approvalStatus : this.visitor.approvalList) {
				switch (approvalStatus) {
					case "approved":
						approvalString += "✔\n";
						break;
					case "rejected":
						approvalString += "✖\n";
						break;
					default:
						approvalString += "\n";
						break;
				}
			}
			// Drop the trailing newline
			approval.setText(approvalString.isEmpty() ? approvalString
					: approvalString.substring(0, approvalString.length() - 1));
		} else {
			visiting.setText(Utils.unitsDisplay(this.visitor.unitFor, this.visitor.unitNames));
		}

		((TextView) findViewById(R.id.coming_from)).setText(this.visitor.comingFrom);
		((TextView) findViewById(R.id.in_time)).setText(Utils.dateTimeStr(this.visitor.inTime));
		((TextView) findViewById(R.id.in_gate)).setText(this.visitor.inGate);
		((TextView) findViewById(R.id.in_by)).setText(this.visitor.inRecBy);
		View outTimeView = findViewById(R.id.out_time_layout);
		View outBy = findViewById(R.id.out_by_layout);
		// Status "out" shows the out time, gate and recorder and hides checkout; any other status
		// hides those rows and shows checkout.
		if ("out".equals(this.visitor.status)) {
			((TextView) findViewById(R.id.out_time))
					.setText(Utils.dateTimeStr(this.visitor.outTime));
			outTimeView.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.out_gate)).setText(this.visitor.outGate);
			((TextView) findViewById(R.id.out_by)).setText(this.visitor.outRecBy);
			outBy.setVisibility(View.VISIBLE);
			this.checkoutButton.setVisibility(View.GONE);
		} else {
			outTimeView.setVisibility(View.GONE);
			outBy.setVisibility(View.GONE);
			this.checkoutButton.setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.notes)).setText(this.visitor.notes);
	}

	/**
	 * Returns true when the visitor has no out time. Otherwise, for accounts holding one of the
	 * roles professional, security or security-supervisor, it returns false once more than a day
	 * has passed since the out time: out at 10:00 one day, it still returns true at 09:59 the next
	 * day and false at 10:01. Other roles always get true. It also stores the current account in
	 * the account field.
	 */
	private boolean canCallVisitor() {
		this.account = Account.instance();
		if (this.visitor.getOutTime() == null) {
			return true;
		}
		if (this.account.getCurCommunity()
				.hasRole("professional", "security", "security-supervisor")) {
			DateTime now = new DateTime();
			if (this.visitor.getOutTime().plusDays(1).compareTo(now) < 0) {
				return false;
			}
		}
		return true;
	}

	private void checkout() {
		ProgressDialog pendingDialog = UiUtils.createWaitDialog(getApplicationContext(), false);
		ApiResponseHandler responseHandler = new ApiResponseHandler(this, pendingDialog,
				"Couldn't checkout") {
			public void processSuccess(JSONObject response) throws JSONException {
				Visitor checkedOutVisitor = Visitor.parse(response);
				VisitorDetailActivity.this.saveVisitor(checkedOutVisitor, "Checked out");
			}

			public void processFailure(int statusCode, String code, Throwable throwable) {
				VisitorDetailActivity.this.checkoutButton.setEnabled(true);
				super.processFailure(statusCode, code, throwable);
			}

			public boolean processClientError(int statusCode, List<String> errors) {
				Toast.makeText(this.context, StringUtils.join(errors, '\n'), Toast.LENGTH_SHORT).show();
				VisitorDetailActivity.this.checkoutButton.setEnabled(true);
				return true;
			}
		};
		// Disabled so a second tap cannot send another request; the failure and client-error
		// handlers enable it again, while success closes the activity.
		this.checkoutButton.setEnabled(false);
		this.apiClient.checkOut(this.visitor.id, responseHandler);
	}

	/**
	 * Inserts the server's record on a background thread and only after that sets RESULT_OK, shows
	 * the message and finishes, so the caller sees the local copy already stored.
	 */
	private void saveVisitor(final Visitor visitor, final String message) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				VisitorDetailActivity.this.database.visitorDao().insert(visitor);
				return null;
			}

			protected void onPostExecute(Void v) {
				VisitorDetailActivity.this.setResult(RESULT_OK);
				Toast.makeText(VisitorDetailActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				VisitorDetailActivity.this.finish();
			}
		}.execute();
	}

	/**
	 * The call runs only after the user confirms the dialog.
	 */
	private void checkCallVisitor() {
		UiUtils.showConfirmDialog(this, "Call visitor?",
				"Really call visitor? This will be reported.", new ConfirmListener() {
					@Override
					public void onConfirm() {
						callVisitor();
					}
				});
	}

	/**
	 * Without CALL_PHONE permission it asks for it, and onRequestPermissionsResult places the call
	 * if the permission is granted.
	 */
	private void callVisitor() {
		if (Utils.hasPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)) {
			Utils.makeCall(this, this.visitor.mobile);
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
					Utils.makeCall(this, this.visitor.mobile);
				} else {
					Log.d(TAG, "Call permission not granted");
					Toast.makeText(getApplicationContext(), "Call permission not given", Toast.LENGTH_SHORT).show();
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
