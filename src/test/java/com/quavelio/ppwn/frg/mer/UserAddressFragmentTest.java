/*
 * Robolectric tests for AddressUpdActivity, where the address form and a list fragment for picking
 * a place take turns in R.id.container. The helpers always act on whichever fragment is on top at
 * the time. choose opens a picker from a button, clicks the matching entry and waits for the form
 * to come back, and save fires the options menu's check item. The tests cover a stored address
 * being shown and changed, a delayed response arriving while the screen is stopped or covered, and
 * the checks on an empty address. They also cover picking province, city and district in order,
 * and a new province clearing the levels below it. The ids that are saved are read back from
 * server.store.
 */
package com.quavelio.ppwn.frg.mer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.usr.AddressUpdActivity;
import com.quavelio.ppwn.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class UserAddressFragmentTest extends AppTestBase {
    /**
     * The activity is set by open or directly by a test, and every helper below reads its fragment
     * container.
     */
    private AddressUpdActivity activity;

    private void open(String user) {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-" + user, "bearer-" + user);
        activity = Robolectric.buildActivity(AddressUpdActivity.class).setup().get();
        // A non-null getAddress is taken as the sign that loading has finished and the form has
        // been filled.
        assertTrue(idleUntil(() -> activity.getAddress() != null));
    }

    private Fragment top() {
        // The form and the picker replace each other in the same container, so this returns
        // whichever one is showing now.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private EditText field(int id) {
        return top().getView().findViewById(id);
    }

    private String error(int id) {
        CharSequence error = ((TextInputLayout) top().getView().findViewById(id)).getError();
        // Returning null when no error is set lets the tests use assertNull for a field that
        // passed.
        return error == null ? null : error.toString();
    }

    private void choose(int button, String place) {
        top().getView().findViewById(button).performClick();
        // The wait also needs laid-out rows, because the click below passes the child view at each
        // matching position.
        assertTrue(idleUntil(() -> top() instanceof UserAddressProvinceFragment && ((ListView) top().getView().findViewById(R.id.list)).getChildCount() > 0));
        ListView list = top().getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Child i lines up with adapter item i only while the list shows its rows from the
            // top.
            if (place.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // Choosing an entry returns to the form, and the next step reads its fields.
        assertTrue(idleUntil(() -> top() instanceof UserAddressFragment));
    }

    private void save() {
        MenuItem check = shadowOf(activity).getOptionsMenu().findItem(R.id.check);
        // The check item is fired through onMenuItemSelected with the options panel feature, just
        // as the menu would deliver it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, check);
        // Running the main looper's pending tasks makes the validation errors and the request
        // visible as soon as save returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theStoredAddressShowsAndAChangedDistrictIsSaved() throws Exception {
        open("carol");
        assertEquals("Carol Park", field(R.id.address_name).getText().toString());
        assertEquals("12 Garden Lane", field(R.id.address_address).getText().toString());
        assertEquals("Bandung", field(R.id.address_city).getText().toString());
        assertEquals("Sukajadi", field(R.id.address_district).getText().toString());

        choose(R.id.address_district_button, "Coblong");
        assertEquals("Coblong", field(R.id.address_district).getText().toString());
        save();
        assertTrue(idleUntil(() -> activity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Picking Coblong saves district id 111; the saved record holds ids rather than names.
        assertEquals(111, server.store.find("addresses", "username", "carol").getInt("district"));
    }

    @Test
    public void leavingBeforeTheAddressArrivesStillFillsTheForm() {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        ActivityController<AddressUpdActivity> home;
        // Holding the store keeps the server from answering until the screen is left.
        synchronized (server.store) {
            // setup, pause and stop all run while the answer is held back, so the address can only
            // arrive after the screen has stopped.
            home = Robolectric.buildActivity(AddressUpdActivity.class).setup().pause().stop();
        }
        activity = home.start().resume().get();
        assertTrue(idleUntil(() -> activity.getAddress() != null));
        assertEquals("Carol Park", field(R.id.address_name).getText().toString());

        synchronized (server.store) {
            // The second case holds the answer back while the province picker covers the form, and
            // idleFor moves the main looper's clock one second ahead meanwhile.
            activity = Robolectric.buildActivity(AddressUpdActivity.class).setup().get();
            top().getView().findViewById(R.id.address_province_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(top() instanceof UserAddressProvinceFragment);
        }
        // Back is pressed after the lock is released, and the form that comes back must show the
        // address that arrived while it was off screen.
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof UserAddressFragment && activity.getAddress() != null));
        assertEquals("Carol Park", field(R.id.address_name).getText().toString());
        assertEquals("Bandung", field(R.id.address_city).getText().toString());
    }

    @Test
    public void aNewAddressIsCheckedThenPickedLevelByLevel() throws Exception {
        open("bob");
        assertEquals("Bob Reed", field(R.id.address_name).getText().toString());
        // Bo has 2 characters, one short of the 3 the name check needs, so save shows five field
        // errors and stores nothing.
        field(R.id.address_name).setText("Bo");
        save();
        assertEquals("Name needs at least 3 characters.", error(R.id.address_name_layout));
        assertEquals("Address must be filled in.", error(R.id.address_address_layout));
        assertEquals("Phone number must be filled in.", error(R.id.address_phone_number_layout));
        assertEquals("Province must be filled in.", error(R.id.address_province_layout));
        assertEquals("District must be filled in.", error(R.id.address_district_layout));
        // Bob has no stored address, so a null lookup shows that the refused save wrote nothing.
        assertNull(server.store.find("addresses", "username", "bob"));

        top().getView().findViewById(R.id.address_city_button).performClick();
        // The city picker needs a province first, so the refusal comes as a toast; back then
        // returns to the form, and this wait is not asserted.
        assertTrue(idleUntil(() -> "Choose the province first.".equals(ShadowToast.getTextOfLatestToast())));
        activity.onBackPressed();
        idleUntil(() -> top() instanceof UserAddressFragment);

        // Each level limits the next: Central Java is saved as 2, Semarang as 21 and Tembalang as
        // 211.
        choose(R.id.address_province_button, "Central Java");
        choose(R.id.address_city_button, "Semarang");
        choose(R.id.address_district_button, "Tembalang");
        field(R.id.address_name).setText("Bob Reed");
        field(R.id.address_address).setText("3 Mill Road, Semarang");
        field(R.id.address_phone_number).setText("0811223344");
        assertNull(error(R.id.address_name_layout));
        save();
        assertTrue(idleUntil(() -> activity.isFinishing()));
        JSONObject saved = server.store.find("addresses", "username", "bob");
        assertEquals(2, saved.getInt("province"));
        assertEquals(21, saved.getInt("city"));
        assertEquals(211, saved.getInt("district"));

        // a new province drops the city and district chosen under the old one
        activity.getAddress().city = 21;
        choose(R.id.address_province_button, "West Java");
        assertEquals("", field(R.id.address_city).getText().toString());
        assertEquals(-1, activity.getAddress().district);
    }
}
