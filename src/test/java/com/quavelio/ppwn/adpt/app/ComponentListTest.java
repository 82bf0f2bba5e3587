/*
 * Robolectric tests of how an app's list component shows items, handles taps and keeps a cart.
 * open forces the stored app into list-menu layout, builds AppViewActivity, clicks a drawer entry
 * and returns the fragment view placed in the container. items picks whichever of the list or grid
 * is visible, and row scrolls a position into view because an AbsListView has children only for
 * shown positions. Tests edit the fake server's store before opening and read the cart rows it
 * keeps through rowsOf.
 */
package com.quavelio.ppwn.adpt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.CartPPOBAct;
import com.quavelio.ppwn.act.crt.csact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.main.SearchActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A list component's items in its five styles (componentgenerator with AppListListAdapter,
 * AppListListDetailAdapter, AppListGridAdapter, AppListGridInfoAdapter, AppListGridSpaceAdapter),
 * their taps, the quantity stepper and the cart summary bar.
 */
public class ComponentListTest extends AppTestBase {
    /**
     * Each open replaces this field; startedActivities and the tap assertions read whichever
     * activity was opened last.
     */
    private AppViewActivity activity;

    /** Opens the app's component at that menu position (the app shown as a list menu). */
    private View open(String appUid, int position) throws JSONException {
        // The layout is changed in the store before the activity is built, because the app's data
        // is read during the load that follows.
        server.store.find("apps", "view_uid", appUid).put("layout", 4);
        Intent intent = new Intent().putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, appUid);
        activity = Robolectric.buildActivity(AppViewActivity.class, intent).setup().get();
        android.view.ViewGroup frame = activity.findViewById(R.id.app_frame);
        // app_frame fills asynchronously; drawer_list exists only after that.
        assertTrue(idleUntil(() -> frame.getChildCount() > 0));
        AbsListView menu = frame.findViewById(R.id.drawer_list);
        // Clicks the menu entry with a null view, using the position as both position and id.
        menu.performItemClick(null, position, position);
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null));
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The component's items load after the fragment attaches, so the test waits for at least
        // one child.
        assertTrue("items shown", idleUntil(() -> items(page).getChildCount() > 0));
        return page;
    }

    /** The list or grid that shows the items. */
    private static AbsListView items(View page) {
        View list = page.findViewById(R.id.lists_list);
        // The component's style decides which of the two is visible; the other is hidden.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : page.findViewById(R.id.lists_grid));
    }

    /** The shown row of that position, scrolled to. */
    private static View row(View page, int position) {
        AbsListView list = items(page);
        // Only shown positions have child views. For an off-screen position the list is scrolled
        // there first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            // The 50 ms idle lets the layout pass that follows setSelection run before the shown
            // range is checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            assertTrue(idleUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()));
        }
        // Children are indexed from the first shown position; with position 6 shown from 4, child
        // 2 is returned.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        // Idling the main looper applies posted updates before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds an item row of the app lists_app2 for the store, with the uid as title and image
     * name, stock 9, and both purchasable and use_quantity set.
     */
    private static JSONObject item(String uid, String component, int type, long price, int before) throws JSONException {
        return new JSONObject().put("view_uid", uid).put("component_view_uid", component).put("app_view_uid", "lists_app2")
                .put("title", uid).put("image", uid + ".png").put("currency", "USD").put("price", price)
                .put("price_before_discount", before).put("purchasable", 1).put("type", type).put("quantity", 9).put("use_quantity", 1);
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        // Each popped intent is inserted at the front, so the list ends in the order the
        // activities were started.
        for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) started.add(0, intent);
        return started;
    }

    @Test
    public void listStylesShowImageTitlePriceContentAndTheBuyControlPerType() throws Exception {
        View groceries = open("app1", 1);
        View apples = row(groceries, 0);
        assertEquals("Red apples", text(apples, R.id.title));
        assertEquals("USD 3", text(apples, R.id.detail));
        TextView before = apples.findViewById(R.id.price_before_discount);
        assertEquals("USD 4", before.getText().toString());
        // The old price is drawn struck through.
        assertTrue((before.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, apples.findViewById(R.id.plus).getVisibility());
        // Items that use a quantity show the stepper and hide the buy button.
        assertEquals(View.GONE, apples.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, row(groceries, 1).findViewById(R.id.price_before_discount).getVisibility());

        View market = open("lists_app2", 0);
        View tea = row(market, 0);
        assertEquals("Loose leaves, three sizes.", text(tea, R.id.content));
        assertEquals("Choose", text(tea, R.id.buy_button));
        assertEquals(View.GONE, tea.findViewById(R.id.plus).getVisibility());
        assertEquals("Book", text(row(market, 2), R.id.buy_button));
        assertEquals("Send", text(row(market, 3), R.id.buy_button));
        assertEquals("", text(row(market, 3), R.id.detail));
        assertEquals("Top up", text(row(market, 4), R.id.buy_button));
        // Row 5 is the item that runs a search when clicked (see the tap test).
        assertEquals("the CTA's value is not shown", "", text(row(market, 5), R.id.content));
        assertEquals(View.GONE, row(market, 6).findViewById(R.id.cart_layout).getVisibility());
        assertEquals(View.GONE, market.findViewById(R.id.lists_cart_summary).getVisibility());

        // Menu position 4 is a closed list. Its titles take the closed colour, the cart controls
        // are hidden and a tap starts nothing.
        View closed = open("lists_app2", 4);
        View soup = row(closed, 0);
        assertEquals(ContextCompat.getColor(activity, R.color.closed), ((TextView) soup.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.GONE, soup.findViewById(R.id.cart_layout).getVisibility());
        tap(soup, R.id.title);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void gridStylesShowTheirCells() throws Exception {
        View gallery = open("lists_app2", 1);
        assertEquals(2, items(gallery).getCount());
        assertTrue(row(gallery, 0).findViewById(R.id.image) instanceof android.widget.ImageView);

        View offers = open("lists_app2", 2);
        View cheese = row(offers, 0);
        assertEquals("Cheese box", text(cheese, R.id.top_text));
        assertEquals("USD 15", text(cheese, R.id.bottom_text));
        assertEquals("USD 20", text(cheese, R.id.price_before_discount));
        // A price per kilometre carries a "/ km" suffix.
        assertEquals("USD 3 / km", text(row(offers, 1), R.id.bottom_text));

        View picks = open("lists_app2", 3);
        assertEquals("Olive oil", text(row(picks, 0), R.id.title));
        assertEquals("USD 9", text(row(picks, 0), R.id.price));
        // INVISIBLE rather than GONE keeps the empty price's space, so cells stay the same height.
        assertEquals(View.INVISIBLE, row(picks, 1).findViewById(R.id.price).getVisibility());
    }

    @Test
    public void tappingAnItemOpensItsPageOrRunsItsAction() throws Exception {
        View market = open("lists_app2", 0);
        tap(row(market, 1), R.id.title);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ItmVActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("lists_i5", page.intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        // The item page is started for a result with REQUEST_ITEM_VIEW.
        assertEquals(Utility.REQUEST_ITEM_VIEW, page.requestCode);

        tap(row(market, 2), R.id.buy_button);
        tap(row(market, 4), R.id.buy_button);
        // The whole row is clicked, since this item acts on a row click.
        row(market, 5).performClick();
        List<Intent> started = startedActivities();
        // Four starts include the item page from the first tap, because a start for a result also
        // lands in the started queue.
        assertEquals(4, started.size());
        assertEquals(csact.class.getName(), started.get(1).getComponent().getClassName());
        // The buy button of lists_i6 opens csact with both the item and app ids.
        assertEquals("lists_i6", started.get(1).getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals("lists_app2", started.get(1).getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        assertEquals(CartPPOBAct.class.getName(), started.get(2).getComponent().getClassName());
        assertEquals("lists_i8", started.get(2).getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals(SearchActivity.class.getName(), started.get(3).getComponent().getClassName());
        // The search carries a value and a label.
        assertEquals("juice", started.get(3).getStringExtra(Utility.EXTRA_SELECTED_SEARCH_VALUE));
        assertEquals("drink", started.get(3).getStringExtra(Utility.EXTRA_SELECTED_SEARCH_LABEL));

        // Without the premium flag a CTA item opens its page like any other.
        server.store.find("apps", "view_uid", "lists_app2").put("premium_flag", 0);
        market = open("lists_app2", 0);
        row(market, 5).performClick();
        assertEquals("lists_i9", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
    }

    @Test
    public void stepperKeepsToItsLimitsAndToOneSeller() throws Exception {
        View groceries = open("app1", 1);
        View bar = groceries.findViewById(R.id.lists_cart_summary);
        View apples = row(groceries, 0), bread = row(groceries, 1), honey = row(groceries, 2);
        // Minus at 0 stays at 0, and the summary bar stays hidden while nothing is chosen.
        tap(bread, R.id.minus);
        assertEquals("0", text(bread, R.id.quantity));
        assertEquals(View.GONE, bar.getVisibility());
        // a typed count is where the steppers go on from
        ((android.widget.EditText) bread.findViewById(R.id.quantity)).setText("5");
        tap(bread, R.id.plus);
        assertEquals("6", text(bread, R.id.quantity));
        assertEquals("Items: 6", text(bar, R.id.num_item));
        ((android.widget.EditText) bread.findViewById(R.id.quantity)).setText("1");
        // Minus from 1 reaches 0, which hides the bar again.
        tap(bread, R.id.minus);
        assertEquals(View.GONE, bar.getVisibility());
        for (int i = 0; i < 7; i++) tap(apples, R.id.plus);
        // Seven plus taps stop at 5, the cap for apples.
        assertEquals("5", text(apples, R.id.quantity));
        tap(bread, R.id.plus);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Items: 6", text(bar, R.id.num_item));
        // Apples cost USD 3 each, so 5 apples make 15; the total of 17 leaves USD 2 for one bread.
        // The bar counts 5 + 1 = 6 items.
        assertEquals("USD 17", text(bar, R.id.total_cart));

        tap(honey, R.id.plus);
        assertEquals("0", text(honey, R.id.quantity));
        // Honey comes from another seller, so it is refused while the cart holds other sellers'
        // items.
        assertEquals(activity.getString(R.string.not_same_partner), ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 5; i++) tap(apples, R.id.minus);
        tap(bread, R.id.minus);
        assertEquals(View.GONE, bar.getVisibility());
        // With the cart emptied, honey is accepted, and twelve taps give 12.
        for (int i = 0; i < 12; i++) tap(honey, R.id.plus);
        assertEquals("no stock limit", "12", text(honey, R.id.quantity));
        assertEquals("Items: 12", text(bar, R.id.num_item));
    }

    @Test
    public void summaryBarAddsTheChosenQuantitiesAndOpensCheckout() throws Exception {
        // Checkout requires a login (see the next test), so tokens are stored first.
        new PrefManager(org.robolectric.RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-alice");
        View groceries = open("app1", 1);
        tap(row(groceries, 0), R.id.plus);
        tap(row(groceries, 0), R.id.plus);
        tap(row(groceries, 1), R.id.plus);
        groceries.findViewById(R.id.lists_cart_summary).performClick();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(ctact.class.getName(), checkout.getComponent().getClassName());
        assertEquals("app1", checkout.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        // The origin location extras come from the chosen items.
        assertEquals(1, checkout.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, -1));
        assertEquals(11, checkout.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, -1));
        assertEquals(111, checkout.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, -1));
        assertEquals("Old Town", checkout.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT));
        // These groceries send no partner id.
        assertFalse(checkout.hasExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID));
        JSONArray carts = rowsOf("carts", "alice");
        assertEquals(2, carts.length());
        assertEquals("alice", carts.getJSONObject(0).getString("username"));
        assertEquals("lists_i1", carts.getJSONObject(0).getString("item_view_uid"));
        // The two cart rows hold 2 apples and 1 bread, in that order.
        assertEquals(2, carts.getJSONObject(0).getInt("qty"));
        assertEquals(1, carts.getJSONObject(1).getInt("qty"));

        // Again: the lines grow; a partner's item names its partner.
        tap(row(groceries, 1), R.id.minus);
        groceries.findViewById(R.id.lists_cart_summary).performClick();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        shadowOf(activity).getNextStartedActivity();
        // Bread is back at 0, so only apples are sent; the 2 new apples add to the stored 2,
        // giving 4.
        assertEquals(4, carts.getJSONObject(0).getInt("qty"));
        tap(row(groceries, 0), R.id.minus);
        tap(row(groceries, 0), R.id.minus);
        // With apples and bread at 0, one honey is chosen; its checkout then carries partner
        // lists_p1.
        tap(row(groceries, 2), R.id.plus);
        groceries.findViewById(R.id.lists_cart_summary).performClick();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("lists_p1", shadowOf(activity).getNextStartedActivity().getStringExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID));
    }

    @Test
    public void summaryBarNeedsAConnectionALoginAndStock() throws Exception {
        View groceries = open("app1", 1);
        View bar = groceries.findViewById(R.id.lists_cart_summary);
        tap(row(groceries, 0), R.id.plus);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is removed, then restored after the toast so the login check can run.
        shadowOf(cm).setActiveNetworkInfo(null);
        bar.performClick();
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        bar.performClick();
        // Without a login the bar opens LgnAct.
        assertEquals(LgnAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        new PrefManager(activity).setLogin("tok-alice", "bearer-alice");
        // A stored cart row already holds 5 apples, so one more would exceed the stock and is
        // refused.
        server.store.table("carts").put(new JSONObject().put("unique_id", "x1").put("username", "alice")
                .put("item_view_uid", "lists_i1").put("variant_view_uid", JSONObject.NULL).put("qty", 5).put("checked", 1));
        bar.performClick();
        assertTrue(idleUntil(() -> "Only 5 of Red apples left.".equals(ShadowToast.getTextOfLatestToast())));
        // The bar is disabled while the request runs and is enabled again after the refusal.
        assertTrue(idleUntil(bar::isEnabled));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal leaves the stored row at 5 and adds no second row.
        assertEquals(5, server.store.find("carts", "unique_id", "x1").getInt("qty"));
        assertEquals(1, rowsOf("carts", "alice").length());

        // a reply that can't be read is told, not swallowed
        server.store.remove("carts", server.store.find("carts", "unique_id", "x1"));
        // Removing district_name from the item makes the checkout reply unreadable.
        server.store.find("items", "view_uid", "lists_i1").remove("district_name");
        bar.performClick();
        assertTrue(idleUntil(() -> activity.getString(R.string.reply_error).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(bar.isEnabled());
    }

    @Test
    public void aCellOfAClosedListTakesItsOpenColourBackWhenReused() throws Exception {
        ArrayList<Item> items = Item.fromJsonAppListView(
                new ArrayList<>(), new JSONArray().put(item("a", "c", 0, 5, 0)));
        // The adapter is built directly, not through a screen, to test reuse of one cell.
        AppListGridSpaceAdapter cells = new AppListGridSpaceAdapter(Robolectric.buildActivity(AppViewActivity.class).get(), R.layout.lists_cell_space, items, null, false);
        cells.setIsOpen(0);
        // With no convertView a new cell is inflated; it is later passed back as convertView.
        View cell = cells.getView(0, null, null);
        TextView title = cell.findViewById(R.id.title);
        int closed = ContextCompat.getColor(title.getContext(), R.color.closed);
        assertEquals(closed, title.getCurrentTextColor());
        assertFalse(cell.hasOnClickListeners());
        cells.setIsOpen(1);
        // Reusing the closed cell after opening the list restores its click listener and moves its
        // title off the closed colour.
        assertTrue(cells.getView(0, cell, null).hasOnClickListeners());
        assertTrue(closed != title.getCurrentTextColor());
    }

    @Test
    public void rowsShowTheirOwnItemAfterScrolling() throws Exception {
        List<String> titles = new ArrayList<>();
        // These seven are the titles the component already holds; the twelve added items follow
        // them in position order.
        for (String title : new String[]{"Green tea", "Orange juice", "House cleaning", "Bike courier", "Phone credit", "Find drinks", "Market news"}) titles.add(title);
        for (int i = 0; i < 12; i++) {
            server.store.table("items").put(item("lists_v" + i, "lists_c1", 0, 2, 0));
            titles.add("lists_v" + i);
            // Picks: priced cells with an old price between cells without a price; Offers: couriers
            // (which show no old price) between discounted products.
            server.store.table("items").put(item("lists_t" + i, "lists_c4", 0, i % 2 == 0 ? 0 : 5, 9));
            server.store.table("items").put(item("lists_u" + i, "lists_c3", i % 2 == 0 ? 3 : 0, 5, 9));
        }
        for (int style : new int[]{0, 1}) {
            // Styles 0 and 1 of component 0 are both walked, so list reuse is checked in each.
            server.store.find("apps", "view_uid", "lists_app2").getJSONArray("components").getJSONObject(0).put("style", style);
            View market = open("lists_app2", 0);
            for (int step = 0; step < 2 * titles.size(); step += 3) {
                // Steps of 3 go down the list and then back up. With 19 titles, step 21 maps to 37
                // - 21 = 16, so rows are rebound in both directions.
                int position = step < titles.size() ? step : 2 * titles.size() - 1 - step;
                assertEquals("style " + style, titles.get(position), text(row(market, position), R.id.title));
            }
        }
        for (int component : new int[]{2, 3}) {
            View grid = open("lists_app2", component);
            // Position 2 holds the first added item (i = 0), so odd positions are the discounted
            // ones.
            for (int position = 2; position < 14; position++) {
                boolean discounted = position % 2 == 1;
                assertEquals(discounted ? View.VISIBLE : View.GONE, row(grid, position).findViewById(R.id.price_before_discount).getVisibility());
            }
        }
    }
}
