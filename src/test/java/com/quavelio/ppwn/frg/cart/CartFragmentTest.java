/*
 * Robolectric tests for one seller's checkout screen: its address, items and totals, the courier,
 * service and payment pickers, vouchers, the dropship and note fields, and the order it places.
 * Each test opens the checkout activity with the seller and origin extras, then works on whichever
 * fragment is in the container: the cart fragment or a picker pushed over it. Pickers are read and
 * clicked through their ListView. Toasts, fields and started intents show the outcome, while
 * placed orders and cart lines are checked in server.store. open sets the controller and activity
 * fields, and the helpers read them.
 */
package com.quavelio.ppwn.frg.cart;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.ord.OrderDriverFindActivity;
import com.quavelio.ppwn.act.ord.ordacpac;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.act.usr.AddressUpdActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CartFragmentTest extends AppTestBase {
    /**
     * Kept so tests can drive the lifecycle of this same activity, as the loading and address
     * tests do.
     */
    private ActivityController<ctact> controller;
    private ctact activity;

    /** Opens the checkout of a seller as the cart overview does. */
    private void open(String user, String seller, int province, int city, int district, String districtName) {
        // Logs in the same way as the shared login helper, with the tok- and bearer- token pair.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-" + user, "bearer-" + user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ctact.class)
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, seller)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, province)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, city)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, district)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, districtName);
        controller = Robolectric.buildActivity(ctact.class, intent).setup();
        activity = controller.get();
        // getCart stays null until the cart has loaded, so this wait keeps the helpers from
        // reading an empty screen.
        assertTrue(idleUntil(() -> activity.getCart() != null));
    }

    private void openGreenGrocer() {
        // This seller's origin is district 111 of city 11 in province 1, and the freight quotes
        // depend on it.
        open("carol", "cart-shop-a", 1, 11, 111, "Coblong");
    }

    private Fragment top() {
        // Only the fragment now in the container counts, so a picker pushed over the cart is
        // returned instead of it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        // Ids are looked up in the top fragment only, so cart views cannot be read while a picker
        // is on top.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Idling lets the click's fragment change or redraw finish before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The labels of the picker on top, once it has loaded. */
    private List<String> pickerLabels(Class<? extends Fragment> picker) {
        // The wait needs the given picker class and at least one row, so it keeps waiting while
        // the cart is still on top.
        assertTrue(idleUntil(() -> picker.isInstance(top()) && ((ListView) view(R.id.list)).getChildCount() > 0));
        ListView list = (ListView) view(R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Plain rows are TextViews themselves, while richer rows keep their label in a title
            // child.
            labels.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.title))).getText().toString());
        }
        // Only laid-out children are read, so a long list yields just its visible part.
        return labels;
    }

    private void pick(Class<? extends Fragment> picker, String label) {
        // A missing label gives -1, and getChildAt then returns null.
        int position = pickerLabels(picker).indexOf(label);
        ListView list = (ListView) view(R.id.list);
        // position is passed both as the adapter position and as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Picking closes the picker, so the wait ends when the cart is back on top.
        idleUntil(() -> top() instanceof CartFragment);
    }

    private void chooseJneRegular() {
        pick(CartExpeditionFragment.class, "JNE");
        tap(R.id.cart_expedition_type_button);
        // Service labels join courier, service, days and price, and must match exactly.
        pick(CartExpeditionTypeFragment.class, "JNE REG (2-3 days): USD 6");
        // The freight quote arrives later, so the helper waits for 6 before returning.
        assertTrue(idleUntil(() -> text(R.id.freight_charge).equals("6")));
    }

    private void choosePayment(String title) {
        tap(R.id.cart_payment_type_button);
        pick(PaymentTypeFragment.class, title);
    }

    private View itemRow(int position) {
        // The index counts visible child rows, not adapter positions, which matters once the list
        // scrolls.
        return ((ListView) view(R.id.list_cart)).getChildAt(position);
    }

    private void tapItem(int position, int button) {
        itemRow(position).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject placeOrder() {
        tap(R.id.button_checkout);
        // The activity finishes once the order is placed, so the stored order exists when this
        // wait ends.
        assertTrue(idleUntil(() -> activity.isFinishing()));
        // The newest order is taken to be the last row of the orders table.
        return server.store.table("orders").optJSONObject(server.store.table("orders").length() - 1);
    }

    private void assertOpened(Class<?> screen, JSONObject order) throws Exception {
        // Consumes the most recent start, then checks its screen and that it carries the order's
        // unique_id.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(order.getString("unique_id"), next.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void checkoutShowsTheCartTheAddressTheItemsAndTheTotals() {
        openGreenGrocer();
        // Opening the checkout pushes the courier picker first; waiting for it and pressing back
        // returns to the cart.
        pickerLabels(CartExpeditionFragment.class);
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof CartFragment && itemRow(1) != null));
        assertEquals("Checkout", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Carol Park", text(R.id.name_text));
        assertEquals("12 Garden Lane", text(R.id.address_text));
        assertEquals("Sukajadi", text(R.id.district_text));
        assertEquals("Apples", ((TextView) itemRow(0).findViewById(R.id.title)).getText().toString());
        assertEquals("13", text(R.id.total_item));
        assertEquals("USD", text(R.id.total_price_currency));
        assertEquals("13", text(R.id.total_price));

        tapItem(0, R.id.plus);
        assertEquals("3", ((TextView) itemRow(0).findViewById(R.id.quantity)).getText().toString());
        // One more of the first item raises the price from 13 to 17, so that item costs 4 and its
        // quantity goes from 2 to 3.
        assertEquals("17", text(R.id.total_price));
        for (int i = 0; i < 3; i++) tapItem(1, R.id.plus);
        assertEquals("27", text(R.id.total_item));
        // Three taps leave the second item at quantity 3 in the cart model, so the model follows
        // the screen.
        assertEquals(3, activity.getCart().items.get(1).qty);
    }

    @Test
    public void reusedRowsStepTheItemTheyShowAndUntrackedItemsPassTheirStock() throws Exception {
        // Three more lines are marked checked, which makes five items, more than the list shows at
        // once.
        for (String line : new String[]{"cart-l3", "cart-l4", "cart-l5"}) server.store.find("carts", "unique_id", line).put("checked", 1);
        openGreenGrocer();
        pickerLabels(CartExpeditionFragment.class);
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof CartFragment && itemRow(0) != null));
        ListView list = (ListView) view(R.id.list_cart);
        // a row by row scroll hands the first row's view to the last item
        for (int first = 1; first <= 2; first++) {
            // Each setSelection scrolls down one row, and the idle lets the list recycle its views
            // before the next step.
            list.setSelection(first);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last visible child is the fifth item, shown in a view reused from a row that
        // scrolled off.
        int melons = list.getChildCount() - 1;
        assertEquals("Melons", ((TextView) list.getChildAt(melons).findViewById(R.id.title)).getText().toString());
        tapItem(melons, R.id.plus);
        tapItem(melons, R.id.plus);
        // Two taps take the fifth item from 1 to 3 while the first stays at 2. The reused view
        // therefore steps the item it shows now, not the one it showed before.
        assertEquals(3, activity.getCart().items.get(4).qty);
        assertEquals(2, activity.getCart().items.get(0).qty);
        assertEquals("50", text(R.id.total_item));
    }

    @Test
    public void aPickerLeftWhileLoadingShowsItsListOnReturn() {
        openGreenGrocer();
        pickerLabels(CartExpeditionFragment.class);
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof CartFragment));
        synchronized (server.store) { // the stand-in answers only once the screen has stopped
            tap(R.id.cart_expedition_button);
            controller.pause().stop();
        }
        // Half a second of wall-clock time passes so the reply can arrive while the screen is
        // stopped. The wait's result is ignored because the condition only marks time.
        long waited = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        // On resume, the picker must show the courier list that arrived while it was stopped.
        controller.restart().start().resume();
        assertEquals(List.of("JNE", "POS", "City courier", "COD (cash on delivery)"), pickerLabels(CartExpeditionFragment.class));
    }

    @Test
    public void aCartThatNeverLoadedTakesAVoucherAndRefusesTheCheckout() {
        // Offline during setup, the cart never loads.
        setOnline(false);
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        activity = Robolectric.buildActivity(ctact.class, new Intent(RuntimeEnvironment.getApplication(), ctact.class)
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "cart-shop-a")).setup().get();
        // Coming back online and idling does not load it by itself, as the null check at the end
        // shows.
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view(R.id.discount)).setText("SAVE3");
        tap(R.id.button_checkout);
        // With no cart, checkout and the courier button each refuse with their own toast.
        assertEquals("There is nothing to order.", ShadowToast.getTextOfLatestToast());
        tap(R.id.cart_expedition_button);
        assertEquals("Set the delivery address first.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getCart());
    }

    @Test
    public void courierAndServiceSetTheFreightWhichQuantityChangesQuoteAgain() {
        openGreenGrocer();
        // The four couriers offered for this seller, in order.
        assertEquals(List.of("JNE", "POS", "City courier", "COD (cash on delivery)"), pickerLabels(CartExpeditionFragment.class));
        pick(CartExpeditionFragment.class, "JNE");
        assertEquals("JNE", text(R.id.expedition));
        tap(R.id.cart_expedition_type_button);
        // 2.5 kg within the city: 3 kg at 2 and at 5
        assertEquals(List.of("JNE REG (2-3 days): USD 6", "JNE YES (1 days): USD 15"), pickerLabels(CartExpeditionTypeFragment.class));
        pick(CartExpeditionTypeFragment.class, "JNE REG (2-3 days): USD 6");
        assertTrue(idleUntil(() -> text(R.id.freight_charge).equals("6")));
        assertEquals("REG", text(R.id.expedition_type));
        // 19 is 13 for the items plus 6 for freight.
        assertEquals("19", text(R.id.total_price));

        tapItem(0, R.id.plus);
        // One more item changes the weight, so the freight is quoted again at 8 and the total
        // becomes 17 + 8 = 25.
        assertTrue(idleUntil(() -> text(R.id.freight_charge).equals("8")));
        assertEquals("25", text(R.id.total_price));
        // no REG quote, then a refused quote: the old freight stays and the total follows the items
        server.store.remove("expedition_rates", server.store.find("expedition_rates", "service", "REG"));
        // With the REG rate gone, the new quote finds no match: the freight stays 8 and the total
        // is 21 + 8 = 29.
        tapItem(0, R.id.plus);
        assertTrue(idleUntil(() -> text(R.id.total_price).equals("29")));
        // With the courier gone, the quote is refused. 25 + 8 = 33 shows the items are still
        // counted with the old freight.
        server.store.remove("couriers", server.store.find("couriers", "expedition_name", "JNE"));
        tapItem(0, R.id.plus);
        assertTrue(idleUntil(() -> text(R.id.total_price).equals("33")));
        assertEquals("8", text(R.id.freight_charge));

        tap(R.id.cart_payment_type_button);
        assertEquals(List.of("Bank transfer", "Pay the seller"), pickerLabels(PaymentTypeFragment.class));
        pick(PaymentTypeFragment.class, "Bank transfer");
        assertEquals("Bank transfer", text(R.id.payment));
        // The cart model stores the choice as payment_type_id 1.
        assertEquals(1, activity.getCart().payment_type_id);
    }

    @Test
    public void aValidVoucherLowersTheTotalAndAWrongOneShowsTheServersMessage() {
        openGreenGrocer();
        chooseJneRegular();
        EditText voucher = (EditText) view(R.id.discount);
        voucher.setText("NOPE");
        tap(R.id.cart_discount_type_button);
        // The server's message for the unknown code is toasted, and the total stays at 19.
        assertTrue(idleUntil(() -> "Voucher NOPE not found.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("19", text(R.id.total_price));

        voucher.setText("SAVE3");
        tap(R.id.cart_discount_type_button);
        // SAVE3 takes 3 off, 19 − 3 = 16, and the discount row and its label show.
        assertTrue(idleUntil(() -> text(R.id.total_price).equals("16")));
        assertEquals("-3", text(R.id.discount_value));
        assertEquals("3 off orders of 10 or more", text(R.id.discount_info));
        assertEquals(View.VISIBLE, view(R.id.discount_label).getVisibility());

        // with a refused voucher a quantity change still redraws the total
        voucher.setText("NOPE");
        tapItem(0, R.id.plus);
        // 25 is 17 for the items plus 8 for freight, with no part of the earlier SAVE3 discount
        // left.
        assertTrue(idleUntil(() -> text(R.id.total_price).equals("25")));
    }

    @Test
    public void placingTheOrderSendsEverythingAndOpensThePaymentOfATransfer() throws Exception {
        openGreenGrocer();
        chooseJneRegular();
        choosePayment("Bank transfer");
        ((EditText) view(R.id.discount)).setText("SAVE3");
        // The voucher is applied before ordering, and the order must carry the resulting 16.
        tap(R.id.cart_discount_type_button);
        assertTrue(idleUntil(() -> text(R.id.total_price).equals("16")));
        // Ticking dropship shows its fields, which are filled in before the order is placed.
        tap(R.id.check_use_dropship);
        ((EditText) view(R.id.dropship_name)).setText("Dan Drop");
        ((EditText) view(R.id.dropship_phone)).setText("0800111222");
        ((EditText) view(R.id.note)).setText("Ring twice");

        JSONObject order = placeOrder();
        assertEquals(16, order.getLong("total_price"));
        assertEquals(1, order.getInt("status"));
        // The courier is sent as a lowercase code, though the screen shows JNE.
        assertEquals("jne", order.getString("courier"));
        assertEquals("REG", order.getString("expedition_type"));
        assertEquals("SAVE3", order.getString("voucher_code"));
        assertEquals("1", order.getString("use_dropship_flag"));
        assertEquals("Dan Drop", order.getString("dropship_name"));
        assertEquals("Ring twice", order.getString("note"));
        assertEquals(2, order.getJSONArray("lines").length());
        // The two lines ordered are removed from the carts table, while cart-l3, which was not
        // checked, stays.
        assertNull(server.store.find("carts", "unique_id", "cart-l1"));
        assertNull(server.store.find("carts", "unique_id", "cart-l2"));
        assertNotNull(server.store.find("carts", "unique_id", "cart-l3"));
        // A bank transfer order has status 1 and opens the payment screen.
        assertOpened(ordcpact.class, order);
    }

    @Test
    public void aSellerThatAcceptsAtOncePaidDirectlyOpensTheAcceptedOrder() throws Exception {
        // This second seller is in another province, and its checkout hides the voucher and
        // dropship sections.
        open("carol", "cart-shop-b", 2, 21, 211, "Tembalang");
        pick(CartExpeditionFragment.class, "JNE");
        assertEquals(View.GONE, view(R.id.discount_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_dropship).getVisibility());
        tap(R.id.cart_expedition_type_button);
        // 1.4 kg to another province: 2 kg at 6
        pick(CartExpeditionTypeFragment.class, "JNE REG (2-3 days): USD 12");
        choosePayment("Pay the seller");
        JSONObject order = placeOrder();
        // 18 is 6 for the items plus 12 for freight; the status is 2 and the accepted-order screen
        // opens.
        assertEquals(18, order.getLong("total_price"));
        assertEquals(2, order.getInt("status"));
        assertOpened(ordacpac.class, order);
    }

    @Test
    public void cashOnDeliveryNeedsNoServiceAndPaysOnDelivery() throws Exception {
        openGreenGrocer();
        pick(CartExpeditionFragment.class, "COD (cash on delivery)");
        // COD needs no service, so the service row is hidden and the freight is set at once: 13 +
        // 2 = 15.
        assertEquals(View.GONE, view(R.id.expedition_type_layout).getVisibility());
        assertEquals("2", text(R.id.freight_charge));
        assertEquals("15", text(R.id.total_price));
        tap(R.id.cart_payment_type_button);
        assertEquals(List.of("Cash on delivery"), pickerLabels(PaymentTypeFragment.class));
        // Nothing is picked here, yet the order below goes through with payment_type 2, so
        // choosing COD set the payment.
        activity.onBackPressed();
        idleUntil(() -> top() instanceof CartFragment);

        JSONObject order = placeOrder();
        assertEquals(2, order.getInt("payment_type"));
        assertEquals(2, order.getInt("exp_type"));
        assertEquals(0, order.getInt("status"));
        assertOpened(ordetact.class, order);
    }

    @Test
    public void aCourierPickedOnTheItemPageSetsThePriceAndItsOrderLooksForADriver() throws Exception {
        openGreenGrocer();
        pick(CartExpeditionFragment.class, "City courier");
        // The city courier opens the item page for a result, passing the item id and courier flag
        // 1.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ItmVActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("item_k1", started.intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals(1, started.intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 0));
        // The result supplies the price and the pickup and drop-off points that the order must
        // carry.
        Intent result = new Intent().putExtra("price", 7L).putExtra("origin_lat", "-6.9").putExtra("origin_lng", "107.6")
                .putExtra("origin_address", "Shop").putExtra("destination_lat", "-6.8").putExtra("destination_lng", "107.5")
                .putExtra("destination_address", "Home").putExtra("customer_lat", "-6.8").putExtra("customer_lng", "107.5");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(idleUntil(() -> top() instanceof CartFragment && text(R.id.freight_charge).equals("7")));
        // 13 for the items plus the courier's 7 gives 20.
        assertEquals("20", text(R.id.total_price));
        assertEquals(View.GONE, view(R.id.expedition_type_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_dropship).getVisibility());
        choosePayment("Pay the seller");

        JSONObject order = placeOrder();
        assertEquals(1, order.getInt("driver_flag"));
        assertEquals("-6.9", order.getString("origin_lat"));
        assertEquals("Home", order.getString("destination_address"));
        assertOpened(OrderDriverFindActivity.class, order);
        // Two screens were started. After assertOpened consumes the driver search, this call
        // returns the order detail flagged for driver search.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), first.getComponent().getClassName());
        assertEquals(1, first.getIntExtra(Utility.EXTRA_SELECTED_ORDER_DRIVER_FIND, 0));
    }

    @Test
    public void placingTheOrderRefusesWithEachMissingChoiceInTurn() {
        int orders = server.store.table("orders").length();
        openGreenGrocer();
        pickerLabels(CartExpeditionFragment.class);
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof CartFragment && itemRow(1) != null));
        tap(R.id.button_checkout);
        // Without a courier, both checkout and the service button refuse with the same toast.
        assertEquals("Choose a courier first.", ShadowToast.getTextOfLatestToast());
        tap(R.id.cart_expedition_type_button);
        assertEquals("Choose a courier first.", ShadowToast.getTextOfLatestToast());

        tap(R.id.cart_expedition_button);
        pick(CartExpeditionFragment.class, "JNE");
        tap(R.id.button_checkout);
        assertEquals("Choose a courier service.", ShadowToast.getTextOfLatestToast());

        tap(R.id.cart_expedition_type_button);
        pick(CartExpeditionTypeFragment.class, "JNE REG (2-3 days): USD 6");
        tap(R.id.button_checkout);
        assertEquals("Choose a payment type.", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 2; i++) tapItem(0, R.id.minus);
        tapItem(1, R.id.minus);
        // No payment type is chosen yet, but the empty-cart refusal appears, so that check comes
        // before the payment one.
        tap(R.id.button_checkout);
        assertEquals("There is nothing to order.", ShadowToast.getTextOfLatestToast());
        // None of the refusals created an order.
        assertEquals(orders, server.store.table("orders").length());
    }

    @Test
    public void withoutAnAddressTheAddressScreenOpensFirstAndTheNewAddressShows() throws Exception {
        open("bob", "cart-shop-b", 2, 21, 211, "Tembalang");
        // This user has no address, so opening the checkout starts the address screen for a
        // result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddressUpdActivity.class.getName(), started.intent.getComponent().getClassName());
        tap(R.id.button_checkout);
        assertEquals("Set the delivery address first.", ShadowToast.getTextOfLatestToast());
        tap(R.id.cart_expedition_button);
        assertEquals("Set the delivery address first.", ShadowToast.getTextOfLatestToast());

        server.store.table("addresses").put(new JSONObject().put("username", "bob").put("full_name", "Bob Reed")
                .put("address", "3 Mill Road").put("phone_number", "0811223344").put("province", 2).put("city", 21).put("district", 211));
        // The address row is inserted before RESULT_OK; the checkout then reloads and pushes the
        // courier picker.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> top() instanceof CartExpeditionFragment));
        activity.onBackPressed();
        assertTrue(idleUntil(() -> top() instanceof CartFragment));
        assertEquals("Bob Reed", text(R.id.name_text));
        assertEquals("Tembalang", text(R.id.district_text));
    }

    @Test
    public void anEditedAddressReplacesTheOldOneAndQuotesItsFreight() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ctact.class).putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "cart-shop-a")
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, 1).putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, 11)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 111).putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, "Coblong");
        // Built inline so that the kept controller belongs to this activity.
        controller = Robolectric.buildActivity(ctact.class, intent).setup();
        activity = controller.get();
        assertTrue(idleUntil(() -> activity.getCart() != null));
        chooseJneRegular();
        tap(R.id.update_address);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddressUpdActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is stopped, as it is while the address screen covers it, and the address is
        // edited meanwhile.
        controller.pause().stop();
        server.store.find("addresses", "username", "carol").put("province", 2).put("city", 21).put("district", 211);
        // as Android does: the result first, then the screen resumes
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.restart().start().resume();
        assertTrue(idleUntil(() -> text(R.id.district_text).equals("Tembalang")));
        // 3 kg to another province: 3 x 6
        assertTrue(idleUntil(() -> text(R.id.freight_charge).equals("18")));
        choosePayment("Bank transfer");
        // 13 for the items plus 18 for freight gives 31.
        assertEquals(31, placeOrder().getLong("total_price"));
    }
}
