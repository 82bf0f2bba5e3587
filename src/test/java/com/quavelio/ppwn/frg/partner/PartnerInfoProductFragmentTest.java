/*
 * Robolectric tests for the Products tab of the partner screen and the forms it opens. They cover
 * listing, creating and updating products, editing a variant, changing a product's component and
 * submenu, the forms' input checks, and the adapter picked for a place's children by its style.
 * Each form is driven end to end: it is built from the intent the list started, filled through its
 * EditTexts and saved. Its result is then fed back with receiveResult so that the list reloads.
 * Outcomes are checked against the server store that the base class exposes.
 */
package com.quavelio.ppwn.frg.partner;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.firstRow;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.text;
import static com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest.page;
import static com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest.partner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.mylist.MyListCreateActivity;
import com.quavelio.ppwn.act.mylist.MyListUpdateActivity;
import com.quavelio.ppwn.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.quavelio.ppwn.act.partner.PartnerInfoActivity;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridInfoAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridSpaceAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListListAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListListDetailAdapter;
import com.quavelio.ppwn.adpt.partner.PartnerInfoProductAdapter;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class PartnerInfoProductFragmentTest extends AppTestBase {

    private static String rowText(View row, int id) {
        // Only valid for ids of TextViews; any other view type makes the cast throw
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Runs the form the intent starts and waits until it has loaded. */
    private static <T extends Activity> T form(Class<T> type, Intent intent, int loadedField) {
        // Text appearing in loadedField shows that the form's asynchronous load has finished. A
        // field that stays empty fails the assert, so later steps never act on a blank form.
        T form = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue("form loaded", idleUntil(() -> text(form, loadedField).length() > 0));
        return form;
    }

    /** Saves the form; true when it closed with RESULT_OK. */
    private static boolean save(Activity form, int button) {
        form.findViewById(button).performClick();
        // Both conditions must hold: the form must finish and its result must be RESULT_OK. A save
        // that fails validation leaves the form open, so the method yields false.
        return idleUntil(form::isFinishing) && shadowOf(form).getResultCode() == Activity.RESULT_OK;
    }

    private static void selectSubmenu(Activity form, String title) {
        Spinner spinner = form.findViewById(R.id.account_mylist_submenu);
        // wait for the submenus of the item's (maybe just changed) component
        assertTrue(idleUntil(() -> {
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (spinner.getAdapter().getItem(i).equals(title)) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        }));
        // This final idle lets the spinner's selection listener run before the caller types or
        // saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView products(PartnerInfoActivity activity) {
        return page(activity, PartnerInfoProductFragment.class).findViewById(R.id.account_list);
    }

    @Test
    public void listAndCreateAProductInAChosenComponent() throws Exception {
        login("alice");
        PartnerInfoActivity activity = partner();
        View first = firstRow(products(activity), 5);
        assertEquals("Pancakes", rowText(first, R.id.title));
        assertEquals("USD 800", rowText(first, R.id.detail));

        // The add button shows a component picker inside the activity. Tapping its row at index 1
        // starts MyListCreateActivity for that component, which the form then shows as "Drinks".
        activity.findViewById(R.id.account_partner_add_fab).performClick();
        ListView components = activity.findViewById(R.id.account_partner_component_list);
        firstRow(components, 2);
        components.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyListCreateActivity.class.getName(), started.getComponent().getClassName());

        MyListCreateActivity form = form(MyListCreateActivity.class, started, R.id.account_mylist_component);
        assertEquals("Drinks", text(form, R.id.account_mylist_component));
        selectSubmenu(form, "Cold drinks");
        type(form, R.id.account_mylist_title, "Iced tea");
        type(form, R.id.account_mylist_price, "400");
        type(form, R.id.account_mylist_quantity, "8");
        type(form, R.id.account_mylist_weight, "250");
        // Saving stores the item under component acc-c2, with the chosen submenu acc-s3 as its
        // parent and the price kept as the integer 400.
        assertTrue(save(form, R.id.account_mylist_save));
        JSONObject item = server.store.find("items", "title", "Iced tea");
        assertEquals("acc-c2", item.getString("component_view_uid"));
        assertEquals("acc-s3", item.getString("parent_view_uid"));
        assertEquals(400, item.getInt("price"));

        // The list learns about the save only through this result. It then reloads to six rows and
        // hides the component picker again.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> products(activity).getAdapter().getCount() == 6));
        assertEquals(View.GONE, activity.findViewById(R.id.account_partner_component_layout).getVisibility());
    }

    @Test
    public void updateAProductItsComponentSubmenuAndAVariant() throws Exception {
        login("alice");
        PartnerInfoActivity activity = partner();
        firstRow(products(activity), 5).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyListUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("acc-pi1", started.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID));

        MyListUpdateActivity form = form(MyListUpdateActivity.class, started, R.id.account_mylist_title);
        assertEquals("Pancakes", text(form, R.id.account_mylist_title));
        assertEquals("Meals", text(form, R.id.account_mylist_component));
        ListView variants = form.findViewById(R.id.account_mylist_variants);
        // getView builds the row straight from the adapter. The description joins the variant's
        // name, price and stock, as in "Small: 800 (stock 10)".
        View small = variants.getAdapter().getView(0, null, variants);
        assertEquals("Small: 800 (stock 10)", rowText(small, R.id.description));

        // a variant: its own form, then the product form shows the change
        small.findViewById(R.id.update_button).performClick();
        Intent variantIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(MyListProductVariantUpdateActivity.class.getName(), variantIntent.getComponent().getClassName());
        MyListProductVariantUpdateActivity variantForm = form(MyListProductVariantUpdateActivity.class, variantIntent, R.id.account_variant_name);
        assertEquals("800", text(variantForm, R.id.account_variant_price));
        type(variantForm, R.id.account_variant_price, "900");
        assertTrue(save(variantForm, R.id.account_variant_save));
        // The product form reloads its variants only after it receives RESULT_OK. After that the
        // first row reads a price of 900.
        shadowOf(form).receiveResult(variantIntent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> rowText(variants.getAdapter().getView(0, null, variants), R.id.description).equals("Small: 900 (stock 10)")));

        // the component through the dialog, which reloads the submenus
        form.findViewById(R.id.account_mylist_component_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by its tag "select_component", the same tag the recreation test
        // later expects to be absent.
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("select_component");
        ListView components = dialog.getView().findViewById(R.id.component_list);
        assertTrue(idleUntil(() -> components.getAdapter() != null));
        // Clicking position 1 picks the second component, Drinks. The form then reloads the
        // submenus for it, which selectSubmenu waits for.
        components.performItemClick(null, 1, 1);
        assertEquals("Drinks", text(form, R.id.account_mylist_component));
        selectSubmenu(form, "Cold drinks");
        type(form, R.id.account_mylist_title, "Pancake stack");
        assertTrue(save(form, R.id.account_mylist_save));
        JSONObject item = server.store.find("items", "view_uid", "acc-pi1");
        assertEquals("Pancake stack", item.getString("title"));
        assertEquals("acc-c2", item.getString("component_view_uid"));
        assertEquals("acc-s3", item.getString("parent_view_uid"));

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // After the list reloads, the renamed product is still the first row.
        assertTrue(idleUntil(() -> rowText(products(activity).getChildAt(0), R.id.title).equals("Pancake stack")));
    }

    @Test
    public void formsRefuseAMissingTitleOrNameAndNumbersThatAreNot() throws Exception {
        login("alice");
        // The create form can be started directly with a component id and name, without going
        // through the picker.
        Intent intent = new Intent().putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, "acc-c1").putExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME, "Meals");
        MyListCreateActivity form = form(MyListCreateActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MyListCreateActivity.class), R.id.account_mylist_component);
        // The item count taken here is compared at the end to show that none of the refused saves
        // reached the server.
        int before = server.store.table("items").length();
        form.findViewById(R.id.account_mylist_save).performClick();
        // Each click reports a single message, and the checks run in the order title, price,
        // stock. "1.5" fails the whole-number price check; once the price is 150, an empty stock
        // fails the stock check.
        assertEquals("Title must be filled in.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.account_mylist_title, "Toast");
        type(form, R.id.account_mylist_price, "1.5");
        form.findViewById(R.id.account_mylist_save).performClick();
        assertEquals("Price must be a whole number.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.account_mylist_price, "150");
        type(form, R.id.account_mylist_quantity, "");
        form.findViewById(R.id.account_mylist_save).performClick();
        assertEquals("Stock must be a whole number.", ShadowToast.getTextOfLatestToast());

        // Started with no extras at all, the variant form hides its quantity field and still
        // refuses an empty name.
        MyListProductVariantUpdateActivity variantForm = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class).setup().get();
        assertEquals(View.GONE, variantForm.findViewById(R.id.account_variant_quantity).getVisibility());
        variantForm.findViewById(R.id.account_variant_save).performClick();
        assertEquals("Variant name must be filled in.", ShadowToast.getTextOfLatestToast());
        // Idling lets any pending request run before the item count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.store.table("items").length());
    }

    @Test
    public void theComponentDialogClosesWhenTheSystemRecreatesTheForm() {
        login("alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_ID, "acc-pi1");
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup();
        assertTrue(idleUntil(() -> text(controller.get(), R.id.account_mylist_title).length() > 0));
        synchronized (server.store) { // the first dialog's list arrives only after the recreation
            controller.get().findViewById(R.id.account_mylist_component_change).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Recreation destroys the form while the picker's list is still pending. The new
            // instance must come back without the dialog.
            controller.recreate();
        }
        // Half a second of idling gives the late list response time to arrive, so a dialog
        // reopened by it would be caught by the final check.
        long waited = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertTrue(idleUntil(() -> text(controller.get(), R.id.account_mylist_title).length() > 0));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("select_component"));
    }

    @Test
    public void aPlacesChildrenShowInThePlacesStyle() throws Exception {
        login("alice");
        Class<?>[] adapters = {MyComponentListListAdapter.class, MyComponentListListDetailAdapter.class, MyComponentListGridAdapter.class,
                MyComponentListGridInfoAdapter.class, MyComponentListGridSpaceAdapter.class};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ID, "acc-pi2");
        for (int style = 0; style < adapters.length; style++) {
            // The style stored on the server item decides the adapter. The same intent is reused,
            // so each pass loads a fresh form with the new style.
            server.store.find("items", "view_uid", "acc-pi2").put("style", style);
            MyListUpdateActivity form = form(MyListUpdateActivity.class, intent, R.id.account_mylist_title);
            GridView grid = form.findViewById(R.id.account_mylist_children_grid);
            ListView list = form.findViewById(R.id.account_mylist_children);
            // Styles 0 and 1 use the ListView and styles 2 to 4 use the GridView. For example,
            // style 3 expects MyComponentListGridInfoAdapter on the grid, and every style expects
            // two children.
            android.widget.ListAdapter adapter = style >= 2 ? grid.getAdapter() : list.getAdapter();
            assertEquals(adapters[style], adapter.getClass());
            assertEquals(View.VISIBLE, (style >= 2 ? grid : list).getVisibility());
            assertEquals(2, adapter.getCount());
            // Only style 1, the list-detail adapter, is checked for its content text.
            if (style == 1) assertEquals("Tomato and basil", rowText(adapter.getView(0, null, list), R.id.content));
        }
        // After the loop the stored style is 4, so this fresh form uses the grid-space adapter.
        // Its grid lays out two real children, the second priced "USD 2 / km".
        GridView grid = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get().findViewById(R.id.account_mylist_children_grid);
        assertTrue(idleUntil(() -> grid.getChildCount() == 2));
        assertEquals("Soup of the day", rowText(grid.getChildAt(0), R.id.title));
        assertEquals("USD 500", rowText(grid.getChildAt(0), R.id.price));
        assertEquals("USD 2 / km", rowText(grid.getChildAt(1), R.id.price));
    }

    @Test
    public void aReusedRowShowsNoOldPrice() throws Exception {
        // The activity is only built, not set up, because the adapter just needs a context.
        Activity activity = Robolectric.buildActivity(PartnerInfoActivity.class).get();
        // The JSON uses unquoted keys and values, which org.json's lenient parser accepts.
        JSONArray json = new JSONArray()
                .put(new JSONObject("{view_uid:a, title:A, image:a.png, currency:USD, price:800}"))
                .put(new JSONObject("{view_uid:b, title:B, image:b.png, currency:USD, price:0}"));
        ArrayList<Item> items = Item.fromJsonPartnerProductView(new ArrayList<Item>(), json);
        PartnerInfoProductAdapter adapter = new PartnerInfoProductAdapter(activity, R.layout.account_item_row, items, null);
        View row = adapter.getView(0, null, null);
        assertEquals("USD 800", rowText(row, R.id.detail));
        // The row built for position 0 is passed back as convertView for the item priced 0. The
        // adapter must clear detail to an empty string rather than leave "USD 800".
        assertEquals("", rowText(adapter.getView(1, row, null), R.id.detail));
    }
}
