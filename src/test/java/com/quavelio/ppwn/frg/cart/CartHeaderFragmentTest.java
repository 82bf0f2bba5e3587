/*
 * Robolectric tests for the cart screen of the chact activity, run against the server store that
 * AppTestBase provides. openCart saves a login, builds and sets up the activity, and waits until a
 * second seller row exists in the cart list. The helpers walk the nested layout: supplierRow picks
 * a seller row of the outer list, and itemRow picks a line of that seller's inner list. tap clicks
 * a view and then drains the main looper, so click handlers and dialogs have run before the next
 * assertion. The tests compare on-screen text, the activity's model from getCarts and rows in
 * server.store.
 */
package com.quavelio.ppwn.frg.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.chact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartHeaderFragmentTest extends AppTestBase {
    private chact activity;

    @Before
    public void openCart() {
        // The login is saved before buildActivity, so it is already in place when setup drives the
        // activity through its lifecycle.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        activity = Robolectric.buildActivity(chact.class).setup().get();
        // Waiting for row 1 rather than row 0 makes sure both seller rows are laid out before any
        // test indexes them.
        assertTrue(idleUntil(() -> supplierRow(1) != null));
    }

    private View supplierRow(int position) {
        ListView list = activity.findViewById(R.id.list_cart);
        // Returning null while the list is absent lets the wait in openCart poll before layout
        // without throwing; getChildAt also gives null for a position with no child.
        return list == null ? null : list.getChildAt(position);
    }

    private View itemRow(int supplier, int position) {
        // Assumes the seller row exists; a null here throws NullPointerException instead of
        // failing an assertion.
        return ((ListView) supplierRow(supplier).findViewById(R.id.list_item)).getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tap(View row, int id) {
        row.findViewById(id).performClick();
        // Idling runs the work the click posted, such as a list refresh or a confirmation dialog,
        // so answerDialog and later reads see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog must already be showing from an earlier tap; button is one of the AlertDialog
     * BUTTON_ constants.
     */
    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void overviewGroupsTheLinesBySellerWithTheFirstSelected() {
        assertEquals("Cart", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Green Grocer", text(supplierRow(0), R.id.supplier_name));
        assertEquals("Bandung", text(supplierRow(0), R.id.supplier_city));
        assertEquals("Baker Street", text(supplierRow(1), R.id.supplier_name));
        // Only the first seller starts selected, and the radio buttons behave as one group across
        // rows.
        assertTrue(((RadioButton) supplierRow(0).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) supplierRow(1).findViewById(R.id.radio_button)).isChecked());
        View apples = itemRow(0, 0);
        assertEquals("Apples", text(apples, R.id.title));
        assertEquals("USD 4", text(apples, R.id.price));
        assertEquals("2", text(apples, R.id.quantity));
        assertTrue(((CheckBox) apples.findViewById(R.id.check_box)).isChecked());
        // The first line starts ticked and the third unticked, so the fixture holds both states.
        assertFalse(((CheckBox) itemRow(0, 2).findViewById(R.id.check_box)).isChecked());
        assertEquals("Rye bread", text(itemRow(1, 0), R.id.title));

        // Tapping the seller name, not the radio button itself, is enough to move the selection.
        tap(supplierRow(1), R.id.supplier_name);
        assertTrue(((RadioButton) supplierRow(1).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) supplierRow(0).findViewById(R.id.radio_button)).isChecked());
    }

    @Test
    public void stepsStopAtZeroAndAtTheStock() {
        View pears = itemRow(0, 1);
        // Pears starts at 1 (one plus gives 2 in the delete test), so three taps would reach 4;
        // the stock stops it at 3.
        tap(pears, R.id.plus);
        tap(pears, R.id.plus);
        tap(pears, R.id.plus);
        assertEquals("3", text(pears, R.id.quantity));
        assertEquals(3, activity.getCarts().get(0).items.get(1).qty);
        // Four steps down from 3 would reach -1, but the count stops at 0.
        for (int i = 0; i < 4; i++) tap(pears, R.id.minus);
        assertEquals("0", text(pears, R.id.quantity));
        assertEquals(0, activity.getCarts().get(0).items.get(1).qty);
    }

    @Test
    public void deleteRemovesTheLineAfterConfirmationAndReusedRowsActOnTheirNewItem() {
        tap(itemRow(0, 0), R.id.delete);
        // Cancelling leaves the line in place, so Apples is still first.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Apples", text(itemRow(0, 0), R.id.title));

        tap(itemRow(0, 0), R.id.delete);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The server row is polled because the delete completes asynchronously; only once the row
        // is gone is the list expected to have shifted up.
        assertTrue(idleUntil(() -> server.store.find("carts", "unique_id", "cart-l1") == null));
        assertEquals("Pears", text(itemRow(0, 0), R.id.title));

        // the row that showed Apples now shows Pears: its buttons act on Pears
        tap(itemRow(0, 0), R.id.plus);
        assertEquals("Pears", activity.getCarts().get(0).items.get(0).title);
        // Pears starts at 1, so 2 shows the plus went to Pears and not to the removed Apples.
        assertEquals(2, activity.getCarts().get(0).items.get(0).qty);
        tap(itemRow(0, 0), R.id.check_box);
        // Pears starts ticked, so one tap clears it.
        assertFalse(activity.getCarts().get(0).items.get(0).checked);
        tap(itemRow(0, 0), R.id.delete);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> server.store.find("carts", "unique_id", "cart-l2") == null));
        assertEquals("Plums", text(itemRow(0, 0), R.id.title));
        // Successful deletes show no toast, so the toast awaited below can only come from the
        // refusal.
        assertNull(ShadowToast.getTextOfLatestToast());

        // a refused delete puts the line back
        new PrefManager(activity).setLogin("tok-expired", "bearer-expired");
        // The login was switched to a token the server rejects without reopening the screen, so
        // this delete fails.
        tap(itemRow(0, 0), R.id.delete);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Plums", text(itemRow(0, 0), R.id.title));
    }

    @Test
    public void continuePostsTheSelectedSellersLinesAndOpensItsCheckout() throws Exception {
        // Apples goes from 2 to 3, Pears is unticked and the third line is ticked; the server rows
        // cart-l1 to cart-l3 are checked against exactly these changes below.
        tap(itemRow(0, 0), R.id.plus);
        tap(itemRow(0, 1), R.id.check_box);
        tap(itemRow(0, 2), R.id.check_box);
        synchronized (server.store) { // the stand-in answers only once another seller is selected
            // The seller is switched after Continue is pressed, so the lines and extras checked
            // below must come from the selection at the moment of the click.
            activity.findViewById(R.id.button_checkout).performClick();
            tap(supplierRow(1), R.id.supplier_name);
        }
        // The intent is read only after finishing is seen, because finishing is the signal that
        // the answer was handled.
        assertTrue(idleUntil(() -> activity.isFinishing()));

        assertEquals(3, server.store.find("carts", "unique_id", "cart-l1").getInt("qty"));
        assertEquals(0, server.store.find("carts", "unique_id", "cart-l2").getInt("checked"));
        assertEquals(1, server.store.find("carts", "unique_id", "cart-l3").getInt("checked"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ctact.class.getName(), next.getComponent().getClassName());
        assertEquals("cart-shop-a", next.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        // The origin arrives as three ints, district down to province, plus the district's name.
        assertEquals(111, next.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 0));
        assertEquals(11, next.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, 0));
        assertEquals(1, next.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, 0));
        assertEquals("Coblong", next.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT));
    }

    @Test
    public void continueRefusesWithTheFirstFailingCheck() {
        View checkout = activity.findViewById(R.id.button_checkout);
        tap(itemRow(0, 0), R.id.check_box);
        // With the third line unticked from the start, no line of the first seller is ticked now.
        tap(itemRow(0, 1), R.id.check_box);
        checkout.performClick();
        // Each later step clears exactly one failing check, so each toast names the first check
        // still failing, in the order ticked lines, login, network.
        assertEquals("Tick at least one product.", ShadowToast.getTextOfLatestToast());

        tap(itemRow(0, 0), R.id.check_box);
        new PrefManager(activity).setLogin(null, null);
        checkout.performClick();
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());

        new PrefManager(activity).setLogin("tok-carol", "bearer-carol");
        // A null active network is what the connection check sees as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkout.performClick();
        assertEquals("No connection. Check your network and try again.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals starts the next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continueShowsTheServersRefusalAndCanBeTriedAgain() {
        // Removing a line on the server behind the screen's back makes the posted cart out of
        // date.
        server.store.remove("carts", server.store.find("carts", "unique_id", "cart-l2"));
        View checkout = activity.findViewById(R.id.button_checkout);
        checkout.performClick();
        // The button being enabled again marks that the refusal was handled and the step can be
        // retried.
        assertTrue(idleUntil(() -> checkout.isEnabled()));
        assertEquals("Your cart has changed. Open it again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
