/*
 * Covers the visitor check-in form in three cases: a submit refused for a missing field, a full
 * check-in with two flats and a camera photo, and a lookup by code that prefills the form. Results
 * are checked against the visitor list the service returns through ApiClient as well as against
 * the screen. The static helpers fillForm, selectFlat and openForm are also called from other
 * tests. Those callers rely on the order used here: open the form and wait for the flats, fill it,
 * then pick flats.
 */
package in.melverio.egate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.melverio.egate.AppTestCase;
import in.melverio.egate.R;
import in.melverio.egate.utils.ApiClient;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddVisitorActivityTest extends AppTestCase {

    private static AutoCompleteTextView field(Activity activity, int id) {
        return (AutoCompleteTextView) activity.findViewById(id);
    }

    /**
     * Fetches the service's visitor list with a null first argument and returns its "_data" array;
     * callers count its entries or read the newest at index 0.
     */
    private static JSONArray serverVisitors() throws Exception {
        return call(handler -> ApiClient.instance().getVisitors(null, handler)).getJSONArray("_data");
    }

    /** Fills all that the form requires but the flats. */
    static void fillForm(Activity activity) {
        type(activity, R.id.mobile, "9812345678");
        type(activity, R.id.name, "Asha Menon");
        pick(field(activity, R.id.gender), 1);
        type(activity, R.id.category, "Friend");
        pick(field(activity, R.id.vehicle_type), 0);
        pick(field(activity, R.id.unit_for), 0);
    }

    /** Picks a flat in the flats dialog, as a person does. */
    static void selectFlat(AddVisitorActivity activity, int block, int unit) {
        // The dialog is found by its fragment tag "SelectFlat", so it must be showing before the
        // lookup; block is picked before unit, then the positive button adds the flat.
        click(activity.findViewById(R.id.select_flat));
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectFlat");
        android.app.AlertDialog dialog = (android.app.AlertDialog) fragment.getDialog();
        pick((AutoCompleteTextView) dialog.findViewById(R.id.block), block);
        pick((AutoCompleteTextView) dialog.findViewById(R.id.unit), unit);
        click(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    /** Opens the check-in form and waits until it has the flats from the local store. */
    static AddVisitorActivity openForm(Intent intent) {
        AddVisitorActivity activity = launch(AddVisitorActivity.class, intent).get();
        // Waits on the unit_for adapter, which is set once the flats are read, so the index picks
        // in fillForm have choices to land on.
        waitFor("the flats", () -> field(activity, R.id.unit_for).getAdapter() != null);
        return activity;
    }

    @Test
    public void missingFieldIsRefused() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        AddVisitorActivity activity = launch(AddVisitorActivity.class, null).get();
        type(activity, R.id.mobile, "9812345678");
        type(activity, R.id.name, "Asha Menon");

        click(activity.findViewById(R.id.add));

        // With mobile and name typed, gender is the first missing field, so its toast shows, and
        // the button stays enabled for another try.
        assertEquals("Gender is required", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.add).isEnabled());
        // Four is the service's visitor count before any check-in, so nothing was sent.
        assertEquals(4, serverVisitors().length());
    }

    @Test
    public void filledFormWithTwoFlatsAndPhotoIsCheckedInAndListed() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        ListView list = (ListView) main.get().findViewById(R.id.visitor_list);
        // Both the 2 listed visitors and the 4 stored flats must be present before the form opens,
        // since selectFlat picks flats by index.
        waitFor("the visitors and flats", () -> list.getAdapter().getCount() == 2 && unitCount() == 4);
        click(main.get().findViewById(R.id.add));
        Intent addIntent = waitForStarted("the check-in form");
        AddVisitorActivity activity = openForm(addIntent);
        fillForm(activity);
        // Block 0 unit 1, then block 1 unit 0, adds two different flats, giving two rows in
        // selected_flats and two units on the saved visitor.
        selectFlat(activity, 0, 1);
        selectFlat(activity, 1, 0);
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.selected_flats)).getChildCount());

        click(activity.findViewById(R.id.photo));
        // The photo button needs the runtime permissions granted before it starts the camera
        // intent.
        allowPermissions(activity);
        Intent camera = waitForStarted("the camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written at the URI the form put in EXTRA_OUTPUT, and the result carries
        // an empty intent, so the form has to read the picture from that URI.
        takePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        click(activity.findViewById(R.id.add));
        waitFor("the check-in", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Index 0 is the newest visitor, the one just checked in.
        JSONObject visitor = serverVisitors().getJSONObject(0);
        assertEquals("Asha Menon", visitor.getString("name"));
        assertEquals(2, visitor.getJSONArray("units").length());
        assertFalse(visitor.isNull("photo"));
        shadowOf(main.get()).receiveResult(addIntent, Activity.RESULT_OK, null);
        // The list grows from 2 to 3 only after the result reaches main, and the new visitor is
        // listed first.
        waitFor("the new visitor in the list", () -> list.getAdapter().getCount() == 3);
        assertEquals("Asha Menon", names(list).get(0));
    }

    /** The camera app writes its picture where it was asked to. */
    private void takePhoto(Uri uri) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            ImageIO.write(image, "jpg", out);
        }
    }

    @Test
    public void lookupByCodeFillsTheForm() throws Exception {
        logInAtGate("guard1", "guard123", "GRNM", "Main Gate");
        AddVisitorActivity activity = launch(AddVisitorActivity.class, null).get();
        EditText mobile = (EditText) activity.findViewById(R.id.mobile);
        // A six-digit value in the mobile field is used as a visitor code for the lookup.
        mobile.setText("482913");

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch at the field's right edge, x = getRight() and y = 5, starts the
        // lookup that fills the form.
        mobile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mobile.getRight(), 5, 0));

        TextView name = (TextView) activity.findViewById(R.id.name);
        // A non-empty name marks the end of the lookup.
        waitFor("the visitor's data", () -> name.getText().length() > 0);
        assertEquals("Deepak Verma", name.getText().toString());
        assertEquals("9899999999", mobile.getText().toString());
        assertEquals("Male", field(activity, R.id.gender).getText().toString());
        LinearLayout flats = (LinearLayout) activity.findViewById(R.id.selected_flats);
        assertEquals(1, flats.getChildCount());
        assertEquals("A-102", ((TextView) flats.getChildAt(0).findViewById(R.id.flat_no)).getText().toString());
        // Looked-up data is locked against editing, as the disabled name field shows.
        assertFalse(name.isEnabled());

        click(activity.findViewById(R.id.add));
        waitFor("the check-in", activity::isFinishing);
        JSONObject visitor = serverVisitors().getJSONObject(0);
        assertEquals("Deepak Verma", visitor.getString("name"));
        // The saved visitor has unit_for "units" and unit id 102, matching the one flat shown as
        // A-102.
        assertEquals("units", visitor.getString("unit_for"));
        assertEquals(102, visitor.getJSONArray("units").getJSONObject(0).getInt("id"));
    }
}
