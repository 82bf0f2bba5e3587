/*
 * Drives the item page through its product, variant, partner and courier cases, using records in
 * the server's items table. launch builds ItmVActivity for an item id and waits for the page
 * fragment in R.id.container to have a view. Tests then edit a record before launching to flip its
 * flags, tap buttons, and read the started intents, the dialogs found by tag, the toasts and
 * alice's cart rows. Buying, liking and messaging need login() first, otherwise each opens the
 * login screen. Courier items opened with the courier flag return their choice as the activity
 * result.
 */
package com.quavelio.ppwn.act.itm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ItmVActivityTest extends AppTestBase {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static void login() {
        new PrefManager(ctx()).setLogin("tok-alice", "bearer-alice");
    }

    public static ItmVActivity launch(String uid) {
        return launch(new Intent(ctx(), ItmVActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, uid));
    }

    public static ItmVActivity launch(Intent intent) {
        ItmVActivity activity = Robolectric.buildActivity(ItmVActivity.class, intent).setup().get();
        // The assertion fails if the page never gets a view, so every caller of launch may read
        // the page's views straight away.
        assertTrue("item shown", idleUntil(() -> page(activity) != null && page(activity).getView() != null));
        return activity;
    }

    static Fragment page(ItmVActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private JSONObject record(String uid) {
        return server.store.find("items", "view_uid", uid);
    }

    private JSONArray cart() {
        return rowsOf("carts", "alice");
    }

    private DialogFragment dialog(ItmVActivity activity, String tag) {
        // The wait's result is not asserted, and null is returned if no fragment with the tag
        // appears.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void productPageShowsTheItemAndOpensItsLinks() {
        ItmVActivity activity = launch("item_p1");
        assertEquals("Green Tea 100g", text(activity, R.id.toolbar_title));
        assertEquals("USD 1,200", text(activity, R.id.price));
        TextView before = activity.findViewById(R.id.price_before_discount);
        assertEquals("USD 1,500", before.getText().toString());
        // The old price is struck through by a paint flag rather than by its text, so the flag bit
        // is what gets tested.
        assertTrue((before.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Weight: 250 g", text(activity, R.id.product_info_weight));
        assertEquals("From: Coblong, Bandung, West Java", text(activity, R.id.product_info_origin));
        assertEquals("Market Hall", text(activity, R.id.seller_info_name));
        assertEquals("View shop", text(activity, R.id.seller_info_view_button));
        assertEquals("3", text(activity, R.id.product_sold));
        assertEquals("11", text(activity, R.id.product_seen));
        assertEquals("1", text(activity, R.id.product_like));
        assertEquals("2 reviews", text(activity, R.id.review_text));
        assertEquals("2 discussions", text(activity, R.id.discussion_text));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.slider_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slider_indicator).getVisibility());
        ListView reviews = activity.findViewById(R.id.review_list);
        assertEquals(4, reviews.getAdapter().getCount()); // two reviews between the empty header and footer
        assertEquals(5, ((android.view.ViewGroup) activity.findViewById(R.id.rating_layout)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_buy).getVisibility());

        // Each of the three links starts one screen. started takes the next intent from the queue,
        // so each check reads the screen opened by the click just before it.
        activity.findViewById(R.id.seller_info_view_button).performClick();
        Intent seller = started(activity);
        assertEquals(AppViewActivity.class.getName(), target(seller));
        assertEquals("item_app2", seller.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        activity.findViewById(R.id.review_see_all).performClick();
        Intent review = started(activity);
        assertEquals(itreact.class.getName(), target(review));
        assertEquals("item_p1", review.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        activity.findViewById(R.id.discussion_icon).performClick();
        Intent discussion = started(activity);
        assertEquals(itdact.class.getName(), target(discussion));
        assertEquals("item_p1", discussion.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
    }

    @Test
    public void hideFlagsAndUnpurchasableItemsHideTheirBlocks() throws Exception {
        // Each hide flag is set to 1, and a price_before_discount of 0 hides the old price too,
        // all before the page loads.
        record("item_p1").put("hide_info_like", 1).put("hide_info", 1).put("hide_info_seller", 1)
                .put("hide_info_product", 1).put("hide_info_message", 1).put("hide_info_menu", 1).put("price_before_discount", 0);
        ItmVActivity activity = launch("item_p1");
        // The share item is missing from the options menu while these flags are set.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        for (int id : new int[]{R.id.like_fab, R.id.info_layout, R.id.rating_discussion_layout, R.id.seller_info_layout,
                R.id.seller_info_text, R.id.product_info_layout, R.id.button_message, R.id.price_before_discount})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());

        // hide_info_rating keeps the reviews out; a single image has no indicator
        record("item_p1").put("hide_info_rating", 1).put("image2", JSONObject.NULL);
        activity = launch("item_p1");
        assertEquals(View.GONE, activity.findViewById(R.id.review_list).getVisibility());
        // Only the review list goes, while the review count text stays visible, and the indicator
        // becomes INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.review_text).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slider_indicator).getVisibility());

        // An item that cannot be bought and uses no expedition hides the buy button, the see-all
        // link, the expedition block and the info block.
        record("item_p1").put("purchasable", 0).put("use_expedition", 0);
        activity = launch("item_p1");
        for (int id : new int[]{R.id.button_buy, R.id.review_see_all, R.id.expedition_layout, R.id.info_layout})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void likeAndUnlikeFollowTheServer() {
        login();
        ItmVActivity activity = launch("item_p1");
        View fab = activity.findViewById(R.id.like_fab);
        fab.performClick();
        // Each tap is awaited through flag_like on the item. The server's like rows for item_p1 go
        // from 1 to 2 and back to 1.
        assertTrue(idleUntil(() -> activity.getItm().flag_like));
        assertEquals(2, ItemRoutesView.likes(server, "item_p1"));
        fab.performClick();
        assertTrue(idleUntil(() -> !activity.getItm().flag_like));
        assertEquals(1, ItemRoutesView.likes(server, "item_p1"));
        // The button is enabled again after both replies.
        assertTrue(fab.isEnabled());
    }

    @Test
    public void loggedOutLikeBuyAndMessageOpenTheLogin() {
        ItmVActivity activity = launch("item_p1");
        // Without a login, each of the three buttons starts LgnAct. The like count stays at its
        // starting 1 and the cart stays empty.
        for (int id : new int[]{R.id.like_fab, R.id.button_buy, R.id.button_message}) {
            activity.findViewById(id).performClick();
            assertEquals(LgnAct.class.getName(), target(started(activity)));
        }
        assertEquals(1, ItemRoutesView.likes(server, "item_p1"));
        assertEquals(0, cart().length());
    }

    @Test
    public void buyingAPlainProductAddsItToTheCartAndOffersTheCart() {
        login();
        ItmVActivity activity = launch("item_p1");
        activity.findViewById(R.id.button_buy).performClick();
        // The success dialog appears under the tag buy_success, and the cart row it follows holds
        // alice, the item and a quantity of 1.
        DialogFragment success = dialog(activity, "buy_success");
        JSONObject line = cart().optJSONObject(0);
        assertEquals("alice", line.optString("username"));
        assertEquals("item_p1", line.optString("item_view_uid"));
        assertEquals(1, line.optInt("qty"));

        success.getView().findViewById(R.id.dialog_cart).performClick();
        Intent cart = started(activity);
        assertEquals(ctact.class.getName(), target(cart));
        assertEquals("item_app2", cart.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));
        // Defaults of -1 make a missing extra fail the check instead of matching. The item's
        // origin reaches the cart as province 1, city 2 and district 3 with the district name, and
        // no partner id is sent.
        assertEquals(1, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, -1));
        assertEquals(2, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, -1));
        assertEquals(3, cart.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, -1));
        assertEquals("Coblong", cart.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT));
        assertFalse(cart.hasExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID));

        // Continue closes the item page instead of opening the cart.
        success.getView().findViewById(R.id.dialog_continue).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyingBeyondTheStockShowsTheServersMessage() throws Exception {
        login();
        // a list's product: its page and its list share one stock
        record("lists_i1").put("quantity", 1);
        ItmVActivity activity = launch("lists_i1");
        View buy = activity.findViewById(R.id.button_buy);
        buy.performClick();
        // The first buy takes the only unit, and its dialog is dismissed so that the second tap
        // meets the stock limit.
        dialog(activity, "buy_success").dismiss();
        buy.performClick();
        // The refusal arrives as the server's text in a toast. The button is usable again and the
        // cart row keeps quantity 1.
        assertTrue(idleUntil(() -> "Only 1 left in stock.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(buy.isEnabled());
        assertEquals(1, cart().optJSONObject(0).optInt("qty"));
    }

    @Test
    public void buyingVariantsAddsEachChosenVariant() {
        login();
        ItmVActivity activity = launch("item_v1");
        // An item with variants labels its buy button with a prompt and opens the product_variant
        // dialog instead of buying at once.
        assertEquals("Pick a size", text(activity, R.id.button_buy));
        activity.findViewById(R.id.button_buy).performClick();
        DialogFragment variants = dialog(activity, "product_variant");
        ListView list = variants.getView().findViewById(R.id.variant_list);
        View small = list.getAdapter().getView(0, null, list);
        View medium = list.getAdapter().getView(1, null, list);
        assertEquals("USD 900", ((TextView) small.findViewById(R.id.detail)).getText().toString());
        // Trace: small gets three pluses but stops at 2. Medium gets two pluses and a minus and
        // reads 0, a further minus at 0 keeps it at 0, and one more plus leaves 1 to buy.
        for (int i = 0; i < 3; i++) small.findViewById(R.id.plus).performClick();
        medium.findViewById(R.id.plus).performClick();
        medium.findViewById(R.id.plus).performClick();
        medium.findViewById(R.id.minus).performClick();
        assertEquals("2", ((TextView) small.findViewById(R.id.quantity)).getText().toString()); // stock 2
        assertEquals("0", ((TextView) medium.findViewById(R.id.quantity)).getText().toString());
        medium.findViewById(R.id.minus).performClick();
        assertEquals("0", ((TextView) medium.findViewById(R.id.quantity)).getText().toString());
        medium.findViewById(R.id.plus).performClick();

        // Buying adds one cart row per chosen variant in list order, small with 2 then medium with
        // 1, and closes the variant dialog.
        variants.getView().findViewById(R.id.buy_button).performClick();
        dialog(activity, "buy_success");
        assertEquals(2, cart().length());
        assertEquals("item_v1s", cart().optJSONObject(0).optString("variant_view_uid"));
        assertEquals(2, cart().optJSONObject(0).optInt("qty"));
        assertEquals("item_v1m", cart().optJSONObject(1).optString("variant_view_uid"));
        assertEquals(1, cart().optJSONObject(1).optInt("qty"));
        assertFalse(variants.isAdded());
    }

    @Test
    public void variantRulesWithoutStockAndARetryAfterNothingChosen() throws Exception {
        login();
        // use_quantity 0 lifts the stock cap, so the small variant reaches 4 where the previous
        // test stopped it at 2.
        record("item_v1").put("use_quantity", 0);
        ItmVActivity activity = launch("item_v1");
        activity.findViewById(R.id.button_buy).performClick();
        DialogFragment variants = dialog(activity, "product_variant");
        ListView list = variants.getView().findViewById(R.id.variant_list);
        View small = list.getAdapter().getView(0, null, list);
        for (int i = 0; i < 4; i++) small.findViewById(R.id.plus).performClick();
        assertEquals(4, activity.getItm().listProductVariants.get(0).qty); // no stock limit
        for (int i = 0; i < 4; i++) small.findViewById(R.id.minus).performClick();

        View buy = variants.getView().findViewById(R.id.buy_button);
        // Buying with every count at 0 shows a toast, keeps the dialog open with its button
        // usable, and writes no cart row.
        buy.performClick();
        assertTrue(idleUntil(() -> "Choose at least one variant.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(variants.isAdded());
        assertTrue(buy.isEnabled());
        assertEquals(0, cart().length());
        // the corrected count is bought without reopening the dialog
        small.findViewById(R.id.plus).performClick();
        buy.performClick();
        dialog(activity, "buy_success");
        assertEquals(1, cart().length());
    }

    @Test
    public void messageTheSellerShareAndSaveTheImage() throws Exception {
        login();
        ItmVActivity activity = launch("item_p1");
        activity.findViewById(R.id.button_message).performClick();
        Intent message = started(activity);
        assertEquals(msgcvnac.class.getName(), target(message));
        // The message goes from type 2 to the seller app item_app2 as type 1. Its content is the
        // item name, a newline, the share text and two newlines.
        assertEquals(2, message.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, -1));
        assertEquals("item_app2", message.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertEquals(1, message.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        // The share text is the item name, a space and the item's link under the server's base
        // address.
        String share = "Green Tea 100g " + server.base + "link/item/item_p1";
        assertEquals("Green Tea 100g\n" + share + "\n\n", message.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the inner intent in EXTRA_INTENT, and that intent holds the same
        // share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(share, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.download);
        // Saving the image inserts exactly one row through the content resolver, and its display
        // name is checked.
        assertTrue(idleUntil(() -> shadowOf(activity.getContentResolver()).getInsertStatements().size() == 1));
        assertEquals("item_p1a.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(android.provider.MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void aRebuiltPageShowsTheItemAgainAndARemovedOneTakesItsLateIcon() throws Exception {
        login();
        ItmVActivity activity = launch("item_p1");
        Fragment page = page(activity);
        // Detaching and reattaching rebuilds the page's view from the same fragment, and the price
        // and the like button must work again afterwards.
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertEquals("USD 1,200", text(activity, R.id.price));
        activity.findViewById(R.id.like_fab).performClick();
        assertTrue(idleUntil(() -> activity.getItm().flag_like));

        // a buy and a like whose replies come after the page went are dropped
        synchronized (server.store) {
            // The taps and the page's removal happen inside one block synchronized on
            // server.store, and the removal is committed at once.
            activity.findViewById(R.id.button_buy).performClick();
            activity.findViewById(R.id.like_fab).performClick();
            activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        // The wait runs for 500 ms with no assertion of its own, letting the late replies come in
        // while no page is attached.
        long replied = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > replied);

        // the page goes while a seller icon no screen loaded before is still on its way
        record("item_p1").put("app_name", "Tea Corner").put("app_icon", "tea-" + System.nanoTime() + ".png");
        // The controller is built but not set up, so the lifecycle callback is registered before
        // the first fragment view exists. It then removes each fragment held directly by this
        // manager, not by child managers, right after its view is created.
        ActivityController<ItmVActivity> other = Robolectric.buildActivity(ItmVActivity.class,
                new Intent(ctx(), ItmVActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "item_p1"));
        other.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                fm.beginTransaction().remove(f).commit();
            }
        }, false);
        other.setup();
        // After a 1.5 s wait the container must still hold no fragment.
        long waited = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertNull(page(other.get()));
    }

    @Test
    public void anItemWithoutAnImageListSavesNoImage() {
        record("item_p1").remove("currency"); // the item model then stops before its image list
        ItmVActivity activity = launch("item_p1");
        // With no image list, the download item performs no insert through the content resolver.
        shadowOf(activity).clickMenuItem(R.id.download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void aPartnersItemIsMessagedWithoutLogin() {
        // item_m1 belongs to a partner. Its seller button reads "Message seller", and the whole
        // seller block starts a message to item_partner1 as type 0, with no login and no prefilled
        // content.
        ItmVActivity activity = launch("item_m1");
        assertEquals("Message seller", text(activity, R.id.seller_info_view_button));
        activity.findViewById(R.id.seller_info_layout).performClick();
        Intent message = started(activity);
        assertEquals(msgcvnac.class.getName(), target(message));
        assertEquals("item_partner1", message.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertEquals(0, message.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        assertNull(message.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT));
    }

    @Test
    public void unknownItemShowsTheServersMessage() {
        // For an id the server does not know, the screen shows the server's text as a toast, and
        // no page is awaited.
        Robolectric.buildActivity(ItmVActivity.class,
                new Intent(ctx(), ItmVActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "nope")).setup();
        assertTrue(idleUntil(() -> "Item not found.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void courierItemReturnsTheChosenServicesNoteAndPrice() throws Exception {
        // The courier flag of 1 is what the confirm button depends on; the last test shows it GONE
        // without the flag.
        ItmVActivity activity = launch(new Intent(ctx(), ItmVActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "item_k1").putExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1));
        assertEquals("USD 3 / km", text(activity, R.id.price));
        assertEquals("3 km", text(activity, R.id.item_distance));
        assertEquals("USD 14", text(activity, R.id.item_total)); // 3 km x 3 + insurance 5
        RecyclerView services = activity.findViewById(R.id.item_service_list);
        // A RecyclerView creates child views only when laid out, so it is measured and laid out by
        // hand before rows 0 and 1 are read.
        services.measure(0, 0);
        services.layout(0, 0, 1000, 1000);
        View insurance = services.getChildAt(0);
        View box = services.getChildAt(1);

        // The insurance row refuses to drop below 1, with a toast saying the service is required.
        insurance.findViewById(R.id.minus).performClick();
        assertEquals("This service is required.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) insurance.findViewById(R.id.quantity)).getText().toString());
        // The box row stops short of the three pluses, at the 2 later seen in the result, and the
        // total rises from 14 to 18.
        for (int i = 0; i < 3; i++) box.findViewById(R.id.plus).performClick();
        assertEquals("No more of this service can be added.", ShadowToast.getTextOfLatestToast());
        assertEquals("USD 18", text(activity, R.id.item_total));

        activity.findViewById(R.id.item_note_button).performClick();
        // The note dialog's text field is filled directly, and OK copies the text onto the page.
        DialogFragment note = dialog(activity, "note");
        ((TextView) note.getView().findViewById(R.id.dialog_content)).setText("Ring the bell");
        note.getView().findViewById(R.id.dialog_ok).performClick();
        assertEquals("Ring the bell", text(activity, R.id.item_note));

        activity.findViewById(R.id.item_confirm).performClick();
        assertTrue(activity.isFinishing());
        // Confirming finishes with RESULT_OK and an intent holding the total of 18, the origin,
        // destination and customer details as strings, and the services JSON with the note and
        // each service's name and count.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(18, result.getLongExtra("price", 0));
        assertEquals("-6.9147", result.getStringExtra("origin_lat"));
        assertEquals("Ganesha St 10", result.getStringExtra("destination_address"));
        assertEquals("107.6107", result.getStringExtra("customer_lng"));
        JSONObject choice = new JSONObject(result.getStringExtra("services"));
        assertEquals("Ring the bell", choice.getString("note"));
        assertEquals("Extra box", choice.getJSONArray("services").getJSONObject(1).getString("name"));
        assertEquals(2, choice.getJSONArray("services").getJSONObject(1).getInt("qty"));
    }

    @Test
    public void courierItemOutsideTheCheckoutOffersNoChoice() {
        ItmVActivity activity = launch("item_k1");
        // Opened without the courier flag, the same item hides its confirm button.
        assertEquals(View.GONE, activity.findViewById(R.id.item_confirm).getVisibility());
    }

    /** Reads the stand-in's like table. */
    static final class ItemRoutesView {
        static int likes(stubserver.AppServer server, String uid) {
            // Counts the like rows for the uid by a linear scan, giving 0 when there are none.
            int n = 0;
            JSONArray likes = server.store.table("likes");
            for (int i = 0; i < likes.length(); i++)
                if (uid.equals(likes.optJSONObject(i).optString("item_view_uid"))) n++;
            return n;
        }
    }
}
