/*
 * Robolectric tests for the driver registration screen inside DriverInfoActivity, for a user who
 * in most tests has no driver row in the store. openRegister opens the activity and waits for the
 * apply button; type fills an EditText and error reads its TextInputLayout's error. Applying
 * validates the fields and the optional extra form from FormViewFragment, needs location access,
 * then posts the vehicle and position. The activity finishing with RESULT_OK marks success. The
 * last test covers an approved driver returning from an order, after which the screen switches to
 * the map view.
 */
package com.quavelio.ppwn.frg.driver;

import static com.quavelio.ppwn.act.driver.DriverTestSupport.at;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.camera;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.fragment;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.login;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.markers;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.driver.DriverInfoActivity;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.form.FormViewFragment;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DriverRegisterFragmentTest extends AppTestBase {
    private DriverInfoActivity activity;

    @Before
    public void alice() {
        login("alice");
    }

    private JSONObject aliceRecord() {
        // A null result means nothing has been posted yet, which several tests assert after a
        // refused apply.
        return server.store.find("drivers", "username", "alice");
    }

    private void openRegister() {
        activity = open();
        // Both null and visibility are polled because the apply button may not be inflated yet.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.button_apply) != null
                && activity.findViewById(R.id.button_apply).getVisibility() == View.VISIBLE));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        // getError returns null once the field's error has been cleared.
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    @Test
    public void applyingChecksTheFieldsAndSendsTheVehicleAndPosition() throws Exception {
        at(-6.21, 106.82);
        openRegister();
        Button apply = activity.findViewById(R.id.button_apply);
        assertEquals(View.VISIBLE, apply.getVisibility());
        // The map stays hidden until the application is accepted.
        assertEquals(View.GONE, activity.findViewById(R.id.map_view).getVisibility());
        Spinner types = activity.findViewById(R.id.type_spinner);
        // Three vehicle types are offered; selection 2 below is stored as driver_type 2, so the
        // spinner position is sent unchanged.
        assertEquals(3, types.getCount());

        // With both fields empty, one apply sets both errors at once, keeps the button enabled and
        // posts nothing.
        apply.performClick();
        assertEquals("License plate must be filled in.", error(R.id.driver_license_plate_layout).toString());
        assertEquals("Vehicle model must be filled in.", error(R.id.driver_model_layout).toString());
        assertTrue(apply.isEnabled());
        assertNull(aliceRecord());

        type(R.id.driver_license_plate, "D 42 AB");
        // Typing into the plate field clears its error without another apply.
        assertNull(error(R.id.driver_license_plate_layout));
        type(R.id.driver_model, "Yamaha NMax");
        types.setSelection(2);
        apply.performClick();
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject record = aliceRecord();
        assertEquals(1, record.getInt("driver_status"));
        assertEquals("D 42 AB", record.getString("driver_license_plate"));
        assertEquals("Yamaha NMax", record.getString("driver_model"));
        assertEquals(2, record.getInt("driver_type"));
        // The position is posted as strings taken from the faked coordinates.
        assertEquals("-6.21", record.getString("driver_lat"));
        assertEquals("106.82", record.getString("driver_lng"));
    }

    @Test
    public void theExtraFormMustBeFilledAndIsSentAfterTheApplication() throws Exception {
        // register_form_flag of 1 on the settings row makes the screen add the extra form.
        server.store.find("driver_settings", "app_view_uid", "app1").put("register_form_flag", 1);
        at(-6.21, 106.82);
        openRegister();
        // The form is treated as ready once its view has three children; the two fields filled
        // below sit at positions 1 and 2.
        assertTrue(idleUntil(() -> fragment(activity, FormViewFragment.class) != null
                && ((android.view.ViewGroup) fragment(activity, FormViewFragment.class).getView()).getChildCount() == 3));
        android.view.ViewGroup form = (android.view.ViewGroup) fragment(activity, FormViewFragment.class).getView();
        type(R.id.driver_license_plate, "D 42 AB");
        type(R.id.driver_model, "Yamaha NMax");
        Button apply = activity.findViewById(R.id.button_apply);
        apply.performClick();
        TextInputLayout idNumber = (TextInputLayout) form.getChildAt(1);
        assertEquals("ID card number must be filled in.", idNumber.getError().toString());
        // A missing required form field blocks the whole application, so no driver row is written.
        assertNull(aliceRecord());

        idNumber.getEditText().setText("3174-0001");
        ((TextInputLayout) form.getChildAt(2)).getEditText().setText("0812 555 010");
        apply.performClick();
        assertTrue(idleUntil(activity::isFinishing));
        // The driver row and the form answer are stored separately; the answer carries form type 1
        // and its values keyed by field name.
        assertEquals(1, aliceRecord().getInt("driver_status"));
        JSONObject answer = server.store.find("form_answers", "username", "alice");
        assertEquals("drv-form1", answer.getString("form_view_uid"));
        assertEquals(1, answer.getInt("form_type"));
        assertEquals("3174-0001", answer.getJSONObject("values").getString("id_number"));
        assertEquals("0812 555 010", answer.getJSONObject("values").getString("phone"));
    }

    @Test
    public void withoutLocationAccessTheApplicationAsksAndSendsNothing() {
        // No at call, so location is unavailable when apply is pressed.
        openRegister();
        type(R.id.driver_license_plate, "D 42 AB");
        type(R.id.driver_model, "Yamaha NMax");
        activity.findViewById(R.id.button_apply).performClick();
        assertEquals("Allow location access so that your position can be sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The button stays enabled so the user can apply again after granting access.
        assertTrue(activity.findViewById(R.id.button_apply).isEnabled());
        assertNull(aliceRecord());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPendingApplicantApprovedMeanwhileSendsHisPositionOnReturnFromHisOrder() throws Exception {
        // A driver row with status 1, the value applying posts in the first test, is inserted
        // directly, and the fixture order is assigned to this user.
        server.store.table("drivers").put(new JSONObject().put("username", "alice").put("driver_status", 1)
                .put("driver_order", 0).put("driver_type", 0).put("driver_model", "Vespa").put("driver_license_plate", "D 7 X"));
        server.store.find("orders", "unique_id", "drv-o1").put("driver_username", "alice");
        at(-6.3, 106.7);
        activity = open();
        assertTrue(idleUntil(() -> activity.findViewById(R.id.driver_order_active) != null
                && activity.findViewById(R.id.driver_order_active).getVisibility() == View.VISIBLE));
        // The apply button is gone and the fields show the stored vehicle.
        assertEquals(View.GONE, activity.findViewById(R.id.button_apply).getVisibility());
        assertEquals("Vespa", ((EditText) activity.findViewById(R.id.driver_model)).getText().toString());
        Button order = activity.findViewById(R.id.driver_order_active);
        assertEquals("Active order D-1001", order.getText().toString());

        order.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ordetact.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1, detail.intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        assertEquals("drv-o1", detail.intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        // Status is changed to 2 while the order detail is open; on return the screen reloads,
        // shows the map, posts the position and locks the fields.
        aliceRecord().put("driver_status", 2);
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK, null);
        View map = activity.findViewById(R.id.map_view);
        assertTrue(idleUntil(() -> map.getVisibility() == View.VISIBLE));
        assertEquals(-6.3, camera(activity.findViewById(R.id.map_view)).latitude, 1e-9);
        assertEquals("-6.3", aliceRecord().getString("driver_lat"));
        assertFalse(activity.findViewById(R.id.driver_model).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());

        // An update: the button comes back 800 ms after the answer; the map keeps one marker.
        Button update = activity.findViewById(R.id.button_update);
        update.performClick();
        // The toast marks the server's answer, yet the button is still disabled at that point.
        assertTrue(idleUntil(() -> "You are not taking orders.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(update.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(update.isEnabled());
        assertEquals(1, markers(activity.findViewById(R.id.map_view)));
    }
}
